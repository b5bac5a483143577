/*
 * Shows the temperature-unit radio group, the current city and one row per saved city. A unit
 * change is written to the pref as soon as it is made. The city rows are rebuilt from
 * WeatherManager each time the screen resumes. Adding a city or choosing the current one opens
 * CityListActivity, and deleting a row removes that city from WeatherManager and redraws the list.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.data.LocationHelper;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.vsharelauncher.R;

/**
 * Weather settings: the temperature unit (pref temperature_unit, 0 Fahrenheit, 1 Celsius), the
 * current city, and the saved cities, which can be added and deleted.
 */
public class SettingWeatherActivity extends Activity implements View.OnClickListener {
	private LinearLayout cityList;
	private TextView currentCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because the platform requires window features to be
		// requested first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting_weather);
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.add_city_btn).setOnClickListener(this);
		findViewById(R.id.set_current_city_btn).setOnClickListener(this);
		cityList = (LinearLayout) findViewById(R.id.city_list);
		currentCity = (TextView) findViewById(R.id.current_city_text);
		RadioGroup unitGroup = (RadioGroup) findViewById(R.id.unit_group);
		// The default of 1 checks Celsius when the pref was never set; any stored value other than
		// 0 also shows Celsius.
		unitGroup.check(DeviceUtil.getIntPref(this, "temperature_unit", 1) == 0 ? R.id.unit_fahrenheit : R.id.unit_celsius);
		unitGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the Fahrenheit button maps to 0. Any other checked id, including -1 when
				// the group is cleared, stores 1.
				DeviceUtil.setIntPref(SettingWeatherActivity.this, "temperature_unit", checkedId == R.id.unit_fahrenheit ? 0 : 1);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding on every resume picks up a city added, or a current city chosen, in
		// CityListActivity once the user comes back from it.
		refresh();
	}

	private void refresh() {
		currentCity.setText(getString(R.string.weather_current_city) + ": "
				+ LocationHelper.getInstance().getCurrentLocation(this).city);
		// The old rows are cleared first, so a refresh never shows a city twice.
		cityList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		for (WeatherManager.CityWeather city : WeatherManager.getInstance().getCities()) {
			View row = inflater.inflate(R.layout.setting_weather_city_item, cityList, false);
			((TextView) row.findViewById(R.id.title)).setText(city.city + ", " + city.country);
			View delete = row.findViewById(R.id.delete_btn);
			// The row's city is stored on its delete button, so onClick knows which city to remove
			// without looking up a position.
			delete.setTag(city);
			delete.setOnClickListener(this);
			cityList.addView(row);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.add_city_btn) {
			startActivity(new Intent(this, CityListActivity.class));
		} else if (id == R.id.set_current_city_btn) {
			// Starts the same screen as the add button; the only difference is the
			// SET_CURRENT_CITY extra set to true.
			startActivity(new Intent(this, CityListActivity.class).putExtra("SET_CURRENT_CITY", true));
		} else if (id == R.id.delete_btn) {
			WeatherManager.CityWeather city = (WeatherManager.CityWeather) v.getTag();
			// Removes the city by city and country together. The list is then redrawn at once,
			// because onResume does not run for a click.
			WeatherManager.getInstance().deleteCity(city.city, city.country);
			refresh();
		}
	}
}
