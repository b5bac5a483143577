/*
 * Shows four bundled wallpapers as thumbnails in a grid and opens a preview screen for the one
 * tapped. Every thumbnail gets the same size, based on the screen width and the first wallpaper's
 * aspect ratio. A separate button hands off to the system's wallpaper chooser.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.vsharelauncher.R;

import java.util.HashMap;

public class WallpaperActivity extends Activity implements View.OnClickListener {
	
	private GridLayout wallpaperGrid;
	private HashMap<String, String> tagCache = new HashMap<String, String>();
	int titleBarTopMargin = 0;
	/**
	 * Parallel to wallpaperTags: entry i of each describes the same wallpaper, and the loop
	 * indexes both by this array's length.
	 */
	private int[] wallpaperResIds = new int[] { R.drawable.wallpaper_1, R.drawable.wallpaper_2, R.drawable.wallpaper_3, R.drawable.wallpaper_4 };
	private String[] wallpaperTags = new String[] { "wallpaper_1", "wallpaper_2", "wallpaper_3", "wallpaper_4" };
	
	private void initViews() {
		findViewById(R.id.other_wallpaper).setOnClickListener(this);
		wallpaperGrid = (GridLayout) findViewById(R.id.wallpaper_grid);
		LinearLayout.LayoutParams titleBarParams = (LinearLayout.LayoutParams)findViewById(R.id.title_bar).getLayoutParams();
		// Overrides the title bar's top margin with titleBarTopMargin.
		titleBarParams.topMargin = titleBarTopMargin;
		populateWallpaperGrid();
	}
	
	/**
	 * Clears the grid first, so calling this again does not add duplicate thumbnails.
	 */
	private void populateWallpaperGrid() {
		wallpaperGrid.removeAllViews();

		int resId = wallpaperResIds[0];
		// Only the first wallpaper is decoded, and only for its size; it must be a BitmapDrawable
		// for the cast to succeed.
		Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(resId)).getBitmap();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int columnCount = wallpaperGrid.getColumnCount();
		int thumb_w = LayoutMetrics.getScreenWidth() / columnCount;
		// Height keeps the first wallpaper's aspect ratio: with a 1080-px screen and 3 columns,
		// thumb_w is 360, and a 1080x1920 bitmap gives 360*1920/1080 = 640. Multiplying before
		// dividing keeps integer precision.
		int thumb_h = thumb_w * bitmapHeight / bitmapWidth;
		
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < wallpaperResIds.length; ++i) {
			View v = inflater.inflate(R.layout.wallpaper_grid_item, null);
			ImageView iconView = (ImageView)v.findViewById(R.id.icon);
			
			resId = wallpaperResIds[i];
			String picId = wallpaperTags[i];
			iconView.setImageResource(resId);
			// The tag carries the wallpaper name that the click listener passes to the preview as
			// picIdExtra.
			iconView.setTag(picId);
			iconView.setOnClickListener(itemClickListener);
			GridLayout.LayoutParams layoutParams =
					new GridLayout.LayoutParams(new ViewGroup.LayoutParams(thumb_w, thumb_h));
			wallpaperGrid.addView(v, layoutParams);
		}
	}
	
	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only views tagged in populateWallpaperGrid open a preview; an untagged view is
			// ignored.
			String picId = (String)v.getTag();
			if (picId != null) {
				Intent i = new Intent();
				i.setClass(WallpaperActivity.this, WallpaperPreviewActivity.class);
				i.putExtra(WallpaperPreviewActivity.picIdExtra, picId);
				startActivity(i);
			}
		}
	};
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.other_wallpaper:
			// Use system wallpaper chooser instead
			Intent wallpaperIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, wallpaperIntent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE, 
					getString(R.string.choose_wallpaper));  
			startActivity(chooserIntent);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallpaper_seting_layout);
		Log.d("Activity", this.getClass().getName().toString());
		initViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		PageTracker.pageEnd(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		PageTracker.pageStart(this);
	}
}
