/*
 * Resolves the device's city and country on a background thread and keeps the results in string
 * preferences. setLocationCallback stores a Handler and starts the thread. The thread takes the
 * freshest last-known fix from the location providers and reverse-geocodes it over HTTP. It falls
 * back to a second HTTP service when there is no fix, no response, or a stored city or country is
 * still missing. getCachedLocation reads back what the lookups stored, while getCurrentLocation
 * and saveCurrentLocation use a separate current_city/current_country pair. The handler gets at
 * most one empty message per registration.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.activity.LaucherApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationHelper {

	/**
	 * Result of findLastKnownLocation; provider stays null when no enabled provider had a
	 * last-known fix, and both coordinates then stay 0.0.
	 */
	class GeoPoint {
		double latitude;
		double longitude;
		String provider = null;
	}
	/**
	 * Read and nulled by the lookup thread but set by setLocationCallback on the caller's thread;
	 * once nulled, no further message goes out until the next registration.
	 */
	private Handler callback;
	private int callbackWhat;
	private String tag = LocationHelper.class.getSimpleName();
	/**
	 * Each of these is one shared instance, refilled from preferences on every get call, so an
	 * object a caller keeps changes under it on the next call.
	 */
	private LocationInfo currentLocation;
	private LocationInfo cachedLocation;
	
	LocationManager locationManager;
	Geocoder geocoder;

	private static LocationHelper instance;


	public static LocationHelper getInstance() {
		if (instance == null) {
			instance = new LocationHelper();
		}
		return instance;
	}

	private void startLocationThread() {
		Thread t = new Thread() {
			public void run() {
				resolveGoogleLocation();
			}
		};
		t.start();
	}

	private void fetchLocationByHttp() {
		// The response must be JSON with error equal to 0 and a data object holding country, city
		// and country_code; otherwise this returns without storing anything or sending a message.
		String result = HttpHelper.httpGet(AppConfig.locationUrl());
		Log.d("Location", "doGetLocationWithHttp!!!" + result);
		if (result == null) {
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject == null)
				return;

			if (jsonObject.has("error")
					&& jsonObject.getInt("error") == 0) {
				JSONObject dataObject = jsonObject.getJSONObject("data");
				if (dataObject != null) {
					String country = dataObject.getString("country");
					if (country == null) {
						return;
					}
					String city = dataObject.getString("city");

					if (city == null)
						return;
					LaucherApplication context = LaucherApplication.getInstance();
					DeviceUtil.setStringPref(context, "location_city", city);
					DeviceUtil.setStringPref(context, "location_country", country);
					// The short name is written only when non-empty, so an earlier stored value
					// survives an empty one.
					String shortName = dataObject.getString("country_code");
					if(!TextUtils.isEmpty(shortName))
						DeviceUtil.setStringPref(context, "key_location_country_short_name", shortName);
					// The callback fires at most once per registration: it is cleared after
					// sending so the send after the fallback does not notify twice.
					if (callback != null) {
						callback.sendEmptyMessage(callbackWhat);
						callback = null;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the lookup thread. The geocoder's values are written to preferences first and only
	 * then read back, so the fallback runs only when a value is still unknown after this pass.
	 */
	private void resolveGoogleLocation() {
		LaucherApplication context = LaucherApplication.getInstance();
		String city = null;
		String country = null;

		String mapUrl = AppConfig.geocodeUrl();
		GeoPoint point = findLastKnownLocation(context);
		Log.d("Location", "google location aix!!!" + point.latitude + "||" + point.longitude + "||"
				+ point.provider);
		// With no fix the fallback alone decides whether a message is sent, because this branch
		// returns before the send at the end.
		if (point.provider != null)
			mapUrl += "?latlng=" + point.latitude + "," + point.longitude + "&language=en";
		else {
			Log.d("Location", "google location error!!!");
			fetchLocationByHttp();
			return;
		}

		Log.d("Location", "google location result url!!!" + mapUrl);
		String result = HttpHelper.httpGet(mapUrl);
		if (result == null) {
			Log.d("Location", "google location null error!!!");
			fetchLocationByHttp();
			return;
		}

		try {
			JSONObject jsonObject = new JSONObject(result);
			// Only the first result is used; an empty results array throws JSONException, which
			// skips straight to the preference check below.
			JSONArray addr = jsonObject.getJSONArray("results");
			addr = addr.getJSONObject(0)
					.getJSONArray("address_components");
			for (int i = 0; i < addr.length(); i++) {
				// types is read as the text of its JSON array and matched by substring, e.g.
				// ["locality","political"] with long_name Paris stores location_city=Paris; a
				// later matching component overwrites an earlier one.
				String types = addr.getJSONObject(i).getString("types");
				if (types.contains("locality") && types.contains("political")) {
					city = addr.getJSONObject(i).getString("long_name");
					DeviceUtil.setStringPref(context, "location_city", city);
				} else if (types.contains("country")
						&& types.contains("political")) {
					country = addr.getJSONObject(i).getString("long_name");
					String shortName = addr.getJSONObject(i).getString("short_name");
					DeviceUtil.setStringPref(context, "location_country",
							country);
					DeviceUtil.setStringPref(context, "key_location_country_short_name",
							shortName);
				}
			}

			Log.d("Location", "google location!!!" + city + "||" + country);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("Location", "google location json error!!!");
		}

		// getCachedLocation substitutes "Unknown" for missing prefs.
		LocationInfo locationInfo = getCachedLocation(context);
		// Values stored by an earlier lookup count as known here, so the fallback runs only for a
		// value never stored at all.
		if (locationInfo.city.equals("Unknown") || locationInfo.country.equals("Unknown")) {
			fetchLocationByHttp();
		}
		// The callback is sent even if neither the geocoder nor the fallback found a city, unless
		// the fallback sent it already.
		if (callback != null) {
			callback.sendEmptyMessage(callbackWhat);
			callback = null;
		}
	}

	/**
	 * Reads the user-set location, defaulting each part to "Unknown"; it never touches the
	 * looked-up location_city/location_country pair.
	 */
	public LocationInfo getCurrentLocation(Context context) {
		if (currentLocation == null) {
			currentLocation = new LocationInfo();
		}

		currentLocation.city = DeviceUtil.getStringPref(context, "current_city", "Unknown");
		currentLocation.country = DeviceUtil.getStringPref(context, "current_country", "Unknown");

		return currentLocation;
	}

	public void saveCurrentLocation(Context context, String city, String country) {
		if (currentLocation == null) {
			currentLocation = new LocationInfo();
		}

		// A null argument leaves both the field and its preference unchanged, so either part can
		// be updated on its own.
		if (city != null) {
			currentLocation.city = new String(city);
			DeviceUtil.setStringPref(context, "current_city", city);
		}
		if (country != null) {
			currentLocation.country = new String(country);
			DeviceUtil.setStringPref(context, "current_country", country);
		}
		// The flag defaults to true and is cleared on the first save whatever the country, so
		// later saves here leave temperature_unit alone.
		boolean firstLocation = DeviceUtil.getBoolPref(context, "first_location_for_unit", true);

		if (firstLocation) {
			// A country still unset (null) is not the United States.
			if ("United States".equals(currentLocation.country)) {
				DeviceUtil.setIntPref(context, "temperature_unit", 0);
			}
			DeviceUtil.setBoolPref(context, "first_location_for_unit", false);
		}
	}

	/**
	 * Registers the handler for a single notification with the given what, then starts a lookup
	 * thread; a second call before completion replaces the first handler.
	 */
	public void setLocationCallback(Handler handler, int what) {
		callback = handler;
		callbackWhat = what;
		startLocationThread();
	}

	public LocationInfo getCachedLocation(Context context) {
		if (cachedLocation == null) {
			cachedLocation = new LocationInfo();
		}

		cachedLocation.city = DeviceUtil.getStringPref(context, "location_city", "Unknown");
		cachedLocation.country = DeviceUtil.getStringPref(context,
				"location_country", "Unknown");

		return cachedLocation;
	}

	/**
	 * Checks GPS, then network, then passive, using each only if the provider is enabled and has a
	 * fix. Example: GPS at time 100, network at 200, passive at 150 yields the passive fix,
	 * because both beat 100 and passive is checked last.
	 */
	public GeoPoint findLastKnownLocation(Context context) {
		GeoPoint point = new GeoPoint();
		long lastTime = 0;

		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		geocoder = new Geocoder(context);

		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Location location = locationManager
					.getLastKnownLocation((LocationManager.GPS_PROVIDER));
			if (location != null) {
				lastTime = location.getTime();
				point.latitude = location.getLatitude();
				point.longitude = location.getLongitude();
				point.provider = LocationManager.GPS_PROVIDER;
			}
		}

		// network and passive fixes are only compared against the GPS fix time
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			Location location = locationManager
					.getLastKnownLocation((LocationManager.NETWORK_PROVIDER));
			if (location != null) {
				if (lastTime < location.getTime()) {
					point.latitude = location.getLatitude();
					point.longitude = location.getLongitude();
					point.provider = LocationManager.NETWORK_PROVIDER;
				}
			}
		}

		if (locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
			Location location = locationManager
					.getLastKnownLocation((LocationManager.PASSIVE_PROVIDER));
			if (location != null) {
				if (lastTime < location.getTime()) {
					point.latitude = location.getLatitude();
					point.longitude = location.getLongitude();
					point.provider = LocationManager.PASSIVE_PROVIDER;
				}

			}
		}

		return point;
	}

    public static class LocationInfo {
        public String city;
        public String country;
    }
}
