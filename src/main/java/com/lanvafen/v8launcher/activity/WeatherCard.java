/*
 * Inflates the card once in the constructor and fills it from the CityWeather passed in.
 * loadWeather asks WeatherManager to fetch fresh data and to post MSG_WEATHER_LOADED to the card's
 * handler. The handler then reads the city back from WeatherManager, binds it again and replays
 * the chart animation. The chart and the day labels are filled only when at least five forecast
 * days are present.
 */
package com.lanvafen.v8launcher.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.v8launcher.widget.LineGraphicView;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;

/**
 * One city's page of WeatherDetailActivity: the current temperature and condition, and the next five
 * days' highs and lows as a LineGraphicView chart.
 */
public class WeatherCard {
	/**
	 * The number of forecast days charted. bind skips the chart when the forecast has fewer
	 * entries than this.
	 */
	private static final int DAYS = 5;
	private static final int MSG_WEATHER_LOADED = 1;

	private Context context;
	private WeatherManager.CityWeather cityInfo;
	private View contentView;
	private ImageView icon;
	private TextView temperature;
	private TextView condition;
	private LinearLayout days;
	private LineGraphicView chart;

	/**
	 * Created without a looper argument, so it uses the looper of the thread that builds the card;
	 * each rebind runs on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_WEATHER_LOADED) {
				// Looks the city up again by city and country rather than reading data from the
				// message. When the lookup returns null, the card keeps showing its old data.
				WeatherManager.CityWeather info = WeatherManager.getInstance().getCityWeather(cityInfo.city, cityInfo.country);
				if (info != null) {
					cityInfo = info;
					bind();
					if (chart.getVisibility() == View.VISIBLE) {
						chart.startAnimation();
					}
				}
			}
		}
	};

	public WeatherCard(Context context, WeatherManager.CityWeather cityInfo) {
		this.context = context;
		this.cityInfo = cityInfo;
		// With a null parent, the layout_ attributes on the root of weather_card are not applied;
		// the container that adds the view decides its size.
		contentView = LayoutInflater.from(context).inflate(R.layout.weather_card, null);
		icon = (ImageView) contentView.findViewById(R.id.weather_icon);
		temperature = (TextView) contentView.findViewById(R.id.weather_temperature);
		condition = (TextView) contentView.findViewById(R.id.weather_condition);
		days = (LinearLayout) contentView.findViewById(R.id.weather_days);
		chart = (LineGraphicView) contentView.findViewById(R.id.weather_chart);
		// Binds whatever the passed CityWeather already holds, so data on hand shows before any
		// reload arrives.
		bind();
	}

	public View getContentView() {
		return contentView;
	}

	/** Fetches this city's weather and shows it when it arrives. */
	public void loadWeather() {
		// A city missing its name or its country is never requested, so its card stays as it was
		// first bound.
		if (cityInfo.city != null && cityInfo.country != null) {
			WeatherManager.getInstance().requestCityWeather(cityInfo.city, cityInfo.country, handler, MSG_WEATHER_LOADED);
		}
	}

	/** Draws the chart again each time the page comes into view. */
	public void onPageSelected() {
		if (chart.getVisibility() == View.VISIBLE) {
			chart.startAnimation();
		}
	}

	private void bind() {
		// Without a condition, the card shows the unknown-weather text and leaves the icon,
		// temperature and chart unchanged.
		if (cityInfo.weather == null) {
			condition.setText(R.string.unkown_weather);
			return;
		}
		icon.setImageBitmap(cityInfo.icon);
		temperature.setText(formatTemperature(cityInfo.temperature));
		condition.setText(cityInfo.weather);
		// Needs at least DAYS entries; any entries after the fifth are ignored.
		if (cityInfo.forecast == null || cityInfo.forecast.size() < DAYS) {
			return;
		}
		ArrayList<Double> highs = new ArrayList<Double>();
		ArrayList<Double> lows = new ArrayList<Double>();
		ArrayList<String> labels = new ArrayList<String>();
		// Seeded with the extreme ints so that the first day always replaces them. For example,
		// highs 20, 25, 22, 18, 24 and lows 10, 12, 9, 11, 13 give max 25 and min 9 as the chart's
		// range.
		int max = Integer.MIN_VALUE;
		int min = Integer.MAX_VALUE;
		// Cleared before adding, so a repeated bind, such as after a reload, leaves exactly five
		// day labels.
		days.removeAllViews();
		for (int i = 0; i < DAYS; i++) {
			WeatherManager.ForecastItem item = cityInfo.forecast.get(i);
			// High and low must be integer strings; a value such as "21.5" throws
			// NumberFormatException and the bind stops.
			int high = Integer.parseInt(item.high);
			int low = Integer.parseInt(item.low);
			highs.add((double) high);
			lows.add((double) low);
			labels.add(item.day);
			max = Math.max(max, high);
			min = Math.min(min, low);
			TextView day = new TextView(context);
			day.setGravity(Gravity.CENTER);
			day.setTextColor(Color.WHITE);
			day.setText(item.day);
			day.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
			// A zero width with weight 1 gives each day an equal fifth of the row.
			days.addView(day, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		chart.setChartData(highs, lows, labels, max, min);
		chart.setVisibility(View.VISIBLE);
	}

	/** Celsius, or Fahrenheit when temperature_unit is 0, as the weather widget shows it. */
	private String formatTemperature(String celsius) {
		if (DeviceUtil.getIntPref(context, "temperature_unit", 1) == 0) {
			// Converts with C*1.8+32 and cuts the result toward zero, so 21 gives 69.8, shown as
			// 69. The celsius string must parse as an integer. The pref default of 1 means an
			// unset unit shows Celsius.
			return (int) (Integer.parseInt(celsius) * 1.8 + 32) + "\u2109";
		}
		return celsius + "\u2103";
	}
}
