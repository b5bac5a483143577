/*
 * Shows one swipeable weather page per saved city, with a title naming the city and a row of dots
 * marking the current page. onResume rebuilds everything from WeatherManager each time the screen
 * comes back. It clears and refills the pages, cities and cards, moves the city at the current
 * location to the front, and tells each card whose city has no weather yet to load it. cities and
 * cards stay index-aligned with the pager's pages, and the page-change listener relies on that.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.data.LocationHelper;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.v8launcher.widget.PageContainerX;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;

public class WeatherDetailActivity extends Activity implements View.OnClickListener {
    private TextView cityTitle;
    private ImageView settingIcon;

    private LinearLayout indicatorLayout;
    private PageContainerX pager;
    private String tag = "WeatherDetailActivity";

    //有多少个天气页
    private ArrayList<WeatherManager.CityWeather> cities = new ArrayList<WeatherManager.CityWeather>();
    //详细天气信息页
    private ArrayList<WeatherCard> cards = new ArrayList<WeatherCard>();

    private LocationHelper.LocationInfo location;
    
    /**
     * Redraws every dot: one 10dp square with 3dp margins per city, with the dot at index using
     * the selected drawable. An index past the end selects none, and with no cities no dots are
     * drawn.
     */
    private void updateIndicator(int index){
    	indicatorLayout.removeAllViews();
    	for(int i=0;i<cities.size();i++){
    		ImageView dot = new ImageView(this);
    		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutMetrics.dpToPx(this, 10), LayoutMetrics.dpToPx(this, 10));
    		int margin = LayoutMetrics.dpToPx(this, 3);;
    		params.setMargins(margin, margin, margin, margin);
    		params.gravity = Gravity.CENTER_VERTICAL;
    		dot.setLayoutParams(params);
    		if(i==index){
    			dot.setImageResource(R.drawable.weather_indicator_selected);
    		}else {
    			dot.setImageResource(R.drawable.weather_indicator_no);
    		}
    		indicatorLayout.addView(dot);
    	}
    }
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.weather_setting_icon:
                Intent intent = new Intent(this, SettingWeatherActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_weather_detail);
        cityTitle = (TextView) findViewById(R.id.current_city_title);
        settingIcon = (ImageView) findViewById(R.id.weather_setting_icon);
        settingIcon.setOnClickListener(this);
        indicatorLayout = (LinearLayout) findViewById(R.id.weather_indicator);
        pager = (PageContainerX) findViewById(R.id.weather_page);
        pager.setOnPageChangeListener(new PageContainerX.OnPageChangeListener() {
            @Override
            public void onPageChanged(int pageIndex) {
                Log.i(tag, "focusPageIndex=" + pageIndex);

                // Skips indices with no city, such as the placeholder page shown when cities is
                // empty. Because cards is built in the same order as cities, the same index finds
                // this city's card.
                if (cities.size() > pageIndex) {
                    String city = cities.get(pageIndex).city;
                    cityTitle.setText(city);
                    updateIndicator(pageIndex);
                    cards.get(pageIndex).onPageSelected();
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Old pages are removed before the refill, so coming back to the screen doesn't stack a
        // second set.
        pager.removeAllPages();
        cities.clear();

        cities.addAll(WeatherManager.getInstance().getCities());
        // With no saved cities a single placeholder page is added; it is not put into cards,
        // so page-change callbacks skip it.
        if(cities.size()<1){
        	WeatherManager.CityWeather cityInfo = new WeatherManager.CityWeather();
        	cityInfo.city = "Unknown";
        	cityInfo.country = "Unknown";
        	WeatherCard card = new WeatherCard(WeatherDetailActivity.this, new WeatherManager.CityWeather());
            pager.addPage(card.getContentView());
        }
        cards.clear();
        location = LocationHelper.getInstance().getCurrentLocation(this);
        // A matching city is removed and reinserted at index 0, which makes it the first page and
        // the one updateIndicator(0) marks. An unknown or missing location leaves the saved order.
        if (location != null && !location.city.equals("Unknown") && !location.country.equals("Unknown")) {
            for (int i = 0; i < cities.size(); i++) {
                if(cities.get(i).city.equals(location.city)&&cities.get(i).country.equals(location.country)){
                	WeatherManager.CityWeather ci = cities.remove(i);
                	cities.add(0, ci);
                }
            }
        }
        for (int i = 0; i < cities.size(); i++) {
            WeatherCard card = new WeatherCard(WeatherDetailActivity.this, cities.get(i));
            cards.add(card);
            pager.addPage(card.getContentView());
            // Cities whose weather is already held show it at once; only the others ask their card
            // to fetch it.
            if (cities.get(i).weather == null) {
                card.loadWeather();
            }

        }
        pager.refreshPages();
        updateIndicator(0);
    }
}
