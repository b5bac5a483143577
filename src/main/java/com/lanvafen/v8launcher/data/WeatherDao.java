/*
 * Caches weather text per city and country in the weather_city_info SQLite table, with the save
 * time kept as a millisecond string. The constructor opens one writable database through
 * WeatherDbHelper, and every method then uses that handle. saveCity looks the pair up with
 * findCity and either updates the existing row or inserts a new one, so repeated saves for the
 * same pair refresh it. The name Unknown is reserved: findCity maps a null city or country to it,
 * and the three writing methods return without touching the table when either value equals it.
 */
package com.lanvafen.v8launcher.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class WeatherDao {
	
	private static String DB_NAME = "weather_manage.db";
	
	private static int DB_VERSION = 2;
	
	private SQLiteDatabase database;
	
	private WeatherDbHelper helper;

	public WeatherDao(Context context) {
		helper = new WeatherDbHelper(context, DB_NAME, null, DB_VERSION);
		database = helper.getWritableDatabase();
	}

	/**
	 * Returns null when no row matches; when several rows match, the last one the cursor yields is
	 * used.
	 */
	public WeatherManager.CityInfo findCity(String city, String country) {
		String tempCity = city == null ? "Unknown" : city;
		String tempCountry = country == null ? "Unknown" : country;
		WeatherManager.CityInfo info = new WeatherManager.CityInfo();
		Cursor cursor = database.rawQuery("select * from weather_city_info where city=? and country = ?",
				new String[] { tempCity, tempCountry });
		if(cursor.moveToFirst()){
			if (cursor.moveToLast()) {
				String storedCity = cursor.getString(cursor.getColumnIndex("city"));
				String storedCountry = cursor.getString(cursor.getColumnIndex("country"));
				String weatherData = cursor.getString(cursor.getColumnIndex("data"));
				String updatetime = cursor.getString(cursor.getColumnIndex("updatetime"));
				info.city = storedCity;
				info.country = storedCountry;
				info.data = weatherData;
				// updatetime must hold a decimal number, as the writing methods store it; any
				// other text makes Long.parseLong throw NumberFormatException.
				info.updateTime = Long.parseLong(updatetime);
			}
			cursor.close();
		}else{
			cursor.close();
			info = null;
		}
		return info;
	}	

	public ArrayList<WeatherManager.CityInfo> getAllCities(){
		ArrayList<WeatherManager.CityInfo> list = new ArrayList<WeatherManager.CityInfo>();
		Cursor cursor = database.rawQuery("select * from weather_city_info", null);
		while (cursor.moveToNext()) {
			String cityName = cursor.getString(cursor.getColumnIndex("city"));
			String countryName = cursor.getString(cursor.getColumnIndex("country"));
			String weatherData = cursor.getString(cursor.getColumnIndex("data"));
			String updatetime = cursor.getString(cursor.getColumnIndex("updatetime"));
			WeatherManager.CityInfo info = new WeatherManager.CityInfo();
			info.city = cityName;
			info.country = countryName;
			info.data = weatherData;
			info.updateTime = Long.parseLong(updatetime);
			list.add(info);
		}
		cursor.close();
		return list;
	}
	
	
	/**
	 * Changes only data and updatetime on matching rows; a pair with no row stays absent, since
	 * the update touches zero rows.
	 */
	public void updateCity(String city, String country, String data){
		if (city.equals("Unknown") || country.equals("Unknown")) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("data", data);
		values.put("updatetime", String.valueOf(System.currentTimeMillis()));
		database.update("weather_city_info", values,  "city = ? and country = ?", new String[] { city, country });
	}
	
	public void deleteCity(String city, String country){
		if (city.equals("Unknown") || country.equals("Unknown")) {
			return;
		}
		database.delete("weather_city_info", "city = ? and country = ?", new String[] { city, country });
	}
	
	/**
	 * Each save stamps the current time, whether it updates an existing row or inserts a new one.
	 */
	public void saveCity(String city, String country, String data) {
		if (city.equals("Unknown") || country.equals("Unknown")) {
			return;
		}
		WeatherManager.CityInfo info = findCity(city, country);
		if (info != null) {
			updateCity(city, country, data);
		}else{
			ContentValues values = new ContentValues();
			values.put("city", city);
			values.put("country", country);
			values.put("data", data);
			values.put("updatetime", String.valueOf(System.currentTimeMillis()));
			database.insert("weather_city_info", "_id", values);
		}
	}
}
