/*
 * Lets the user search cities by typed text and pick one to save as the weather city, and also as
 * the current location when the launching intent sets SET_CURRENT_CITY. Each non-empty text change
 * starts a background query against CityDatabase. The query thread signals the main thread through
 * handler, where refreshList copies the stored result into displayedCities and notifies
 * CityAdapter. Each row view carries a ViewHolder tag, and itemClickListener reads the city it
 * holds, saves it and closes the activity.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.data.CityDatabase;
import com.lanvafen.v8launcher.data.LocationHelper;
import com.lanvafen.v8launcher.data.LocationHelper.LocationInfo;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;

public class CityListActivity extends Activity implements OnClickListener{
		
	
	private ListView listView;
	private EditText searchText;
	private View clearButton;
	private CityAdapter adapter;
	private LayoutInflater inflater;
	
	/**
	 * Written by the search thread and read by refreshList on the main thread, both under resultLock.
	 */
	private ArrayList<LocationInfo> searchResults;
	/**
	 * The text of the latest search; a search for older text does not store its result.
	 */
	private volatile String latestKey;
	/**
	 * The only list the adapter reads; it is changed only in refreshList on the main thread, so
	 * the adapter never sees the search thread's list directly.
	 */
	private ArrayList<LocationInfo> displayedCities = new ArrayList<LocationInfo>();
	/**
	 * Set from the intent extra in onCreate; when true, a picked city is also saved as the current
	 * location.
	 */
	private boolean setCurrentCity = false;
	private Object lock  = new Object();
	private Object resultLock = new Object();
	
	private final int MSG_REFRESH_LIST = 6;
	private final int MSG_SEARCH_FAILED = 7;
	/**
	 * Created during construction of the activity, so it is bound to the main thread's looper; it
	 * carries the search thread's signals back to the UI.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				refreshList();
				break;
			case MSG_SEARCH_FAILED:
				// Shown when the query throws; a refresh message still follows, so the list is
				// redrawn from the previous stored result.
				Toast.makeText(CityListActivity.this, "Please Waiting for Download City infomation\u2026\u2026try again later", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Must run after setContentView, because every lookup here reads the inflated layout.
	 */
	private void initViews() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.list);
		adapter = new CityAdapter();
		listView.setAdapter(adapter);
		inflater = LayoutInflater.from(this);
		searchText = (EditText) findViewById(R.id.search_text);
		searchText.addTextChangedListener(searchWatcher);
		
		clearButton = findViewById(R.id.clear_btn);
		clearButton.setOnClickListener(this);
	}
	
	/**
	 * Runs the query off the main thread. Each keystroke starts a new thread; lock makes them run
	 * one at a time, and searchResults keeps only the result of the latest text.
	 */
	private void searchCities(String keyword){
		final String searchKey = keyword;
		latestKey = keyword;
		new Thread(){
			public void run() {
				// lock is held through the query; refreshList waits only on resultLock, which is
				// held while the result is stored.
				synchronized (lock) {
					try {
						ArrayList<LocationInfo> found = CityDatabase.getInstance().searchCities(searchKey);
						synchronized (resultLock) {
							if (searchKey.equals(latestKey))
								searchResults = found;
						}
					} catch (Exception e) {
						e.printStackTrace();
						handler.sendEmptyMessage(MSG_SEARCH_FAILED);
					}
					// Sent after failures too, so the list always redraws, from the last stored
					// result or empty if none was stored.
					handler.sendEmptyMessage(MSG_REFRESH_LIST);
				}
			};
		}.start();
	}
	
	/**
	 * Copies rather than shares the result. For example, if no search has stored a result yet,
	 * searchResults is null and the list becomes empty.
	 */
	private void refreshList(){
		synchronized (resultLock) {
			displayedCities.clear();
			if(searchResults != null){
				displayedCities.addAll(searchResults);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if(id == R.id.back_btn){
			finish();
		}else if(id == R.id.clear_btn){
			// Clearing the text fires afterTextChanged with empty text, which hides this button
			// but starts no search, so the rows shown stay as they were.
			searchText.setText("");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d("Activity", getClass().getName().toString());
		setContentView(R.layout.city_list_layout);
		setCurrentCity = getIntent().getBooleanExtra("SET_CURRENT_CITY", false);
		initViews();
	}
	
	TextWatcher searchWatcher = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable s) {
			 String searchKey = s.toString();
			 // Empty text starts no search and leaves the current rows in place.
			 if(searchKey.length() == 0){
				 clearButton.setVisibility(View.INVISIBLE);
			 }else {
				searchCities(searchKey);
				clearButton.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};
	
	OnClickListener itemClickListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// The tag is the ViewHolder attached in getView; a view without one is ignored.
			ViewHolder holder = (ViewHolder) v.getTag();
			if(holder == null)
				return;
			// Both branches save the city to WeatherManager; only the current-city mode also
			// records it through LocationHelper.
			if(setCurrentCity){
				LocationHelper.getInstance().saveCurrentLocation(CityListActivity.this, holder.city.city, holder.city.country);
				WeatherManager.getInstance().saveCity(holder.city.city, holder.city.country);
			}else {
				WeatherManager.getInstance().saveCity(holder.city.city, holder.city.country);
			}
			finish();
		}
		
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		PageTracker.onPagePause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		PageTracker.onPageResume(this);
	}
	
	class ViewHolder{
		public LocationInfo city;
		public TextView title;
	}
	
	class CityAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return displayedCities != null ? displayedCities.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views keep their holder, so a holder is created only when a row is first
			// inflated.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.city_list_item, null);
				TextView textView = (TextView) convertView.findViewById(R.id.title);
				ViewHolder holder = new ViewHolder();
				holder.title = textView;
				convertView.setTag(holder);
			}
			LocationInfo info = displayedCities.get(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if(holder != null){
				holder.title.setText(info.city);
				// Rebound on every call, so a recycled row's click always reads the city it now
				// shows.
				holder.city = info;
			}
			// One shared listener serves all rows; it tells rows apart by their tag.
			convertView.setOnClickListener(itemClickListener);
			return convertView;
		}
		
	}
}
