package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.vsharelauncher.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The weather of the saved cities and of the current city. Each city's last reply from the weather
 * address is kept as text through WeatherDao and parsed when it is read.
 */
public class WeatherManager {

	/** A row of WeatherDao: data is the weather reply as it came, "" before the first fetch. */
	public static class CityInfo {
		public String city;
		public String country;
		public String data;
		public long updateTime;
	}

	/** A city's parsed weather; weather (the condition text) is null while no weather is known. */
	public static class CityWeather {
		public String city;
		public String country;
		/** whole degrees Celsius */
		public String temperature;
		public Bitmap icon;
		public String weather;
		public ArrayList<ForecastItem> forecast;
	}

	/** One day of a forecast; low and high in whole degrees Celsius. */
	public static class ForecastItem {
		public String day;
		public String low;
		public String high;
		public int iconRes;
	}

	/**
	 * CODES, ICONS and TEXTS are parallel: index i of each belongs to the same condition, so a new
	 * code needs an entry at the same index in all three.
	 */
	private static final String[] CODES = { "sunny", "cloudy", "overcast", "rain", "snow", "storm", "fog" };
	private static final int[] ICONS = { R.drawable.weather_sunny, R.drawable.weather_cloudy,
			R.drawable.weather_overcast, R.drawable.weather_rain, R.drawable.weather_snow,
			R.drawable.weather_storm, R.drawable.weather_fog };
	private static final int[] TEXTS = { R.string.weather_sunny, R.string.weather_cloudy,
			R.string.weather_overcast, R.string.weather_rain, R.string.weather_snow,
			R.string.weather_storm, R.string.weather_fog };

	private static WeatherManager instance;

	private WeatherDao dao;

	/**
	 * Created on first use; synchronized so two threads cannot each create one.
	 */
	public static synchronized WeatherManager getInstance() {
		if (instance == null) {
			instance = new WeatherManager();
		}
		return instance;
	}

	/**
	 * Synchronized because requestCityWeather reaches the dao from its own background threads.
	 */
	private synchronized WeatherDao getDao() {
		if (dao == null) {
			dao = new WeatherDao(LaucherApplication.getInstance());
		}
		return dao;
	}

	/** The weather of the current city, or null when it has none yet. */
	public CityWeather getWeatherInfo(Context context) {
		LocationHelper.LocationInfo location = LocationHelper.getInstance().getCurrentLocation(context);
		CityWeather info = getCityWeather(location.city, location.country);
		// A saved city with no reply yet, or with a reply that failed to parse, has weather null
		// and is reported as no weather at all.
		return info != null && info.weather != null ? info : null;
	}

	/** The saved city, with its weather parsed, or null when the city is not saved. */
	public CityWeather getCityWeather(String city, String country) {
		CityInfo info = getDao().findCity(city, country);
		return info == null ? null : parse(info);
	}

	/** The forecast of the current city, or null. */
	public ArrayList<ForecastItem> getForecast() {
		CityWeather info = getWeatherInfo(LaucherApplication.getInstance());
		return info == null ? null : info.forecast;
	}

	public ArrayList<CityWeather> getCities() {
		ArrayList<CityWeather> cities = new ArrayList<CityWeather>();
		for (CityInfo info : getDao().getAllCities()) {
			cities.add(parse(info));
		}
		return cities;
	}

	/** Adds the city to the saved cities, with no weather until it is fetched. */
	public void saveCity(String city, String country) {
		// Only a city not yet saved is added, so a city's stored reply is never replaced by "".
		if (getDao().findCity(city, country) == null) {
			getDao().saveCity(city, country, "");
		}
	}

	public void deleteCity(String city, String country) {
		getDao().deleteCity(city, country);
	}

	/** Fetches the current city's weather in the background, then sends what to handler. */
	public void requestWeather(Context context, Handler handler, int what) {
		LocationHelper.LocationInfo location = LocationHelper.getInstance().getCurrentLocation(context);
		requestCityWeather(location.city, location.country, handler, what);
	}

	public void loadWeather(Context context, Handler handler, int what) {
		requestWeather(context, handler, what);
	}

	/**
	 * Fetches one city's weather in the background and saves the reply (the city joins the saved
	 * cities), then sends what to handler; a failed fetch keeps the weather saved before.
	 */
	public void requestCityWeather(final String city, final String country, final Handler handler, final int what) {
		// Each call starts its own thread. The message is sent whether or not the fetch succeeded,
		// so receivers must read the weather again rather than assume it changed.
		new Thread() {
			public void run() {
				String reply = fetch(city, country);
				if (reply != null) {
					getDao().saveCity(city, country, reply);
				}
				if (handler != null) {
					// Sent from the background thread; the handler delivers it on its own thread.
					handler.sendEmptyMessage(what);
				}
			}
		}.start();
	}

	/** The reply for the city when it holds weather, else null. */
	private String fetch(String city, String country) {
		// A location of null or "Unknown" is never sent to the weather address.
		if (city == null || country == null || city.equals("Unknown") || country.equals("Unknown")) {
			return null;
		}
		try {
			String reply = HttpHelper.httpGet(AppConfig.weatherUrl() + "?city=" + URLEncoder.encode(city, "UTF-8")
					+ "&country=" + URLEncoder.encode(country, "UTF-8"));
			// Only a reply with error 0 is kept; a missing error field counts as 1, and a reply
			// that is not JSON throws and yields null.
			if (reply != null && new JSONObject(reply).optInt("error", 1) == 0) {
				return reply;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private CityWeather parse(CityInfo info) {
		CityWeather parsed = new CityWeather();
		parsed.city = info.city;
		parsed.country = info.country;
		// No reply yet: only the city and country are set, so weather stays null.
		if (TextUtils.isEmpty(info.data)) {
			return parsed;
		}
		Context context = LaucherApplication.getInstance();
		try {
			JSONObject data = new JSONObject(info.data).getJSONObject("data");
			JSONObject current = data.getJSONObject("current");
			int index = codeIndex(current.optString("code"));
			parsed.temperature = current.getString("temp");
			// An unlisted code still gives weather text (unkown_weather) but no icon.
			parsed.weather = index < 0 ? context.getString(R.string.unkown_weather) : context.getString(TEXTS[index]);
			parsed.icon = index < 0 ? null : BitmapFactory.decodeResource(context.getResources(), ICONS[index]);
			parsed.forecast = new ArrayList<ForecastItem>();
			JSONArray days = data.getJSONArray("forecast");
			for (int i = 0; i < days.length(); i++) {
				JSONObject day = days.getJSONObject(i);
				ForecastItem item = new ForecastItem();
				item.day = day.getString("day");
				item.low = day.getString("low");
				item.high = day.getString("high");
				index = codeIndex(day.optString("code"));
				// iconRes 0 marks a day with no icon.
				item.iconRes = index < 0 ? 0 : ICONS[index];
				parsed.forecast.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			parsed.temperature = null;
			parsed.weather = null;
			parsed.icon = null;
			parsed.forecast = null;
		}
		return parsed;
	}

	/**
	 * Index into CODES, or -1 for an unlisted or empty code. CODES[i].equals(code) also copes with
	 * a null code.
	 */
	private static int codeIndex(String code) {
		for (int i = 0; i < CODES.length; i++) {
			if (CODES[i].equals(code)) {
				return i;
			}
		}
		return -1;
	}
}
