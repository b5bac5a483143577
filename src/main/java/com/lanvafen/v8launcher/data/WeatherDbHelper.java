/*
 * Creates the table the first time the database is opened. When the version is raised, it drops
 * the table and creates it again empty.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the weather_city_info table that WeatherDao reads and writes; updatetime keeps milliseconds
 * as text.
 */
public class WeatherDbHelper extends SQLiteOpenHelper {

	public WeatherDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no unique constraint on city and country, so the table itself allows the same
		// city to appear twice.
		db.execSQL("CREATE TABLE weather_city_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, city TEXT, country TEXT, data TEXT, updatetime TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade discards every stored row, so all weather data has to be fetched again
		// afterward.
		db.execSQL("DROP TABLE IF EXISTS weather_city_info");
		onCreate(db);
	}
}
