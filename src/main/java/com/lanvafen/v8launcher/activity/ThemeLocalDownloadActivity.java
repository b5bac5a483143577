/*
 * Lists the themes ThemeManager already has in a two-column grid, marks the current one as in use,
 * and lets the user apply another, which closes the screen. Previews come from a local path or are
 * loaded from a URL by ImageLoader2, whose callback finds its target view through pendingViews.
 * onResume rereads the current theme id and redraws the grid so the in-use mark stays correct.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanvafen.v8launcher.ImageLoader2;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.StoragePaths;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.data.ThemePackage;
import com.lanvafen.vsharelauncher.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ThemeLocalDownloadActivity extends Activity implements
		View.OnClickListener {

	private ImageLoader2 imageLoader;
	private GridView gridView;
	private ThemeGridAdapter adapter;

	private String currentThemeId;
	private String themeIdKey = "theme_id";
	/**
	 * Message code finishHandler waits for; sent only after a theme has been applied.
	 */
	private int finishWhat = 888;

	private ArrayList<ThemePackage> themeList = new ArrayList<ThemePackage>();

	// image url to view map
	private HashMap<String, ImageView> pendingViews = new HashMap<String, ImageView>();

	private Handler finishHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == finishWhat) {
				// use the download theme completed, finish self.
				ThemeLocalDownloadActivity.this.finish();
			}
		}
	};

	// ImageLoadListener
	ImageLoader2.ImageLoadListener imageCallback = new ImageLoader2.ImageLoadListener() {

		@Override
		public void onCleared() {

		}

		// Results for URLs no longer in the map are dropped, as are null bitmaps.
		@Override
		public void onLoaded(String url, Bitmap bitmap) {
			if (bitmap == null)
				return;
			ImageView imageView = pendingViews.get(url);
			if (imageView != null) {
				imageView.setImageBitmap(bitmap);
			}
		}

		@Override
		public ImageLoader2.TargetSize getSize() {
			return null;
		}
	};

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.icon_back:
			this.finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_theme_local);
		Log.d("Activity", this.getClass().getName().toString());
		// The adapter reads this list directly; it is fetched once here and not refreshed on
		// resume.
		themeList = ThemeManager.getInstance().getThemes();
		gridView = (GridView) this.findViewById(R.id.grid_theme_local_item);
		adapter = new ThemeGridAdapter();
		gridView.setAdapter(adapter);

		findViewById(R.id.icon_back).setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			imageLoader.clearMemory(null);
		}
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
	    currentThemeId = ThemeManager.getInstance().getCurrentTheme();
		adapter.notifyDataSetChanged();
	}

	private class ThemeGridAdapter extends BaseAdapter {

		/**
		 * Pads an odd count to even so the last row stays full: 3 themes give 4 cells, the fourth
		 * a hidden filler.
		 */
		@Override
		public int getCount() {
			if (themeList.size() % 2 == 0)
				return themeList.size();
			return themeList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ThemeItemHolder holder = null;
			if (null == convertView) {
				convertView = LayoutInflater.from(ThemeLocalDownloadActivity.this).inflate(R.layout.item_theme_local, null);
				holder = new ThemeItemHolder();
				holder.previewImage = (ImageView) convertView.findViewById(R.id.img_main);
				holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.img_layout);
				holder.buttonLayout = (RelativeLayout) convertView.findViewById(R.id.btn_layout);
				holder.useButton = (RelativeLayout) convertView.findViewById(R.id.btn_use_theme);
				holder.usingButton = (RelativeLayout) convertView.findViewById(R.id.btn_using_theme);
				convertView.setTag(holder);
			} else {
				holder = (ThemeItemHolder) convertView.getTag();
			}

			// The filler cell only exists when the count is odd and sits at index
			// themeList.size().
			if ((themeList.size() % 2 != 0) && position == themeList.size()) {
				holder.previewImage.setVisibility(View.INVISIBLE);
				holder.imageLayout.setVisibility(View.INVISIBLE);
				holder.buttonLayout.setVisibility(View.INVISIBLE);
			} else {
				// Both buttons start hidden because a recycled view may still show the other
				// theme's state; exactly one is shown again below.
				holder.useButton.setVisibility(View.INVISIBLE);
				holder.usingButton.setVisibility(View.INVISIBLE);
				holder.previewImage.setVisibility(View.VISIBLE);
				holder.imageLayout.setVisibility(View.VISIBLE);
				holder.buttonLayout.setVisibility(View.VISIBLE);
				final ThemePackage theme = themeList.get(position);
				holder.theme = theme;
				// A load still pending for the theme this view showed before must not reach it.
				pendingViews.values().remove(holder.previewImage);
				if (theme.previewPath != null) {
					Uri uri = Uri.parse(theme.previewPath);
					holder.previewImage.setImageURI(uri);
				} else if (theme.versionName != null) {
					if (imageLoader == null) {
						imageLoader = new ImageLoader2();
					}
					pendingViews.put(theme.versionName, holder.previewImage);
					imageLoader.loadBitmap(theme.versionName, imageCallback);
				}

				// Compared against the id read in onResume; the current theme gets the
				// non-clickable "using" marker.
				if( theme.themeId.equals(currentThemeId)  ){
					holder.usingButton.setVisibility(View.VISIBLE);
				}else {
					holder.useButton.setVisibility(View.VISIBLE);
					// The theme rides in the button's tag so one shared listener serves every
					// cell.
					holder.useButton.setTag(theme);
					holder.useButton.setOnClickListener(useThemeClickListener);
				}

				// The cell itself takes taps without acting, so only the use button applies a
				// theme.
				convertView.setOnClickListener(noopClickListener);
			}

			return convertView;
		}
	}

	View.OnClickListener noopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	
	/**
	 * Re-registers the theme file at "<themeId>.theme" in the theme directory before applying it
	 * by id, then finishes whatever the result.
	 */
	View.OnClickListener useThemeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ThemePackage theme = (ThemePackage) v.getTag();
			if (theme != null) {
				String themeId = theme.themeId;
				String themeFilePath = StoragePaths.getThemeDir()
						+ File.separator + themeId + ".theme";
				ThemeManager.getInstance().addTheme(themeFilePath, themeId);

				// 应用主题
				boolean ret = ThemeManager.getInstance().applyTheme(
						LaucherApplication.getInstance(), themeId);
				if (ret) {
					StatisticHelper.reportEvent(
							StatisticHelper.EVENT_THEME_USE, theme.name);
					Toast.makeText(ThemeLocalDownloadActivity.this,
							R.string.set_theme_success, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(ThemeLocalDownloadActivity.this,
							R.string.set_theme_failed, Toast.LENGTH_SHORT)
							.show();
				}

				// Finish the activity.
				finishHandler.sendEmptyMessage(finishWhat);
			}
		}
	};

	class ThemeItemHolder {
		public ThemePackage theme;
		public ImageView previewImage;
		public RelativeLayout imageLayout;
		public RelativeLayout buttonLayout;
		public RelativeLayout useButton;
		public RelativeLayout usingButton;
	}
}
