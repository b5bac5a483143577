/*
 * Shows one theme's details, screenshots, banner ad and like button, and takes it from purchase
 * through download to being applied. onCreate unpacks the VSCommonItem extra into a ThemePackage,
 * fills the views and schedules the gallery load. The single download button then applies an
 * installed theme, starts a background download, or opens the purchase flow. The download and like
 * requests run on worker threads, which report back through messageHandler; its messages run on
 * the main thread and update ThemeManager, preferences and the views.
 */
package com.lanvafen.v8launcher.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.ImageLoader2;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.StoragePaths;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.data.ThemePackage;
import com.lanvafen.v8launcher.mvp.model.VSCommonItem;
import com.lanvafen.v8launcher.pay.PurchaseActivity;
import com.lanvafen.vsharelauncher.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.parceler.Parcels;

public class ThemeDetailActivity extends PurchaseActivity implements
		View.OnClickListener {
	private String TAG = ThemeDetailActivity.class.getSimpleName();
	/**
	 * Built once from the intent; its fields are reused, so widgetVersion holds the store product
	 * id, widgetName the price string, author the download URL and extraPath the download count.
	 */
	private ThemePackage theme;
	private LinearLayout gallery;
	private TextView downloadButton;
	private FrameLayout adContainer;
	private String themeFilePath;
	/**
	 * Set on the main thread when a download starts and cleared on the download thread once the
	 * file request returns; while true the button is disabled.
	 */
	private boolean downloading;

	ImageLoader2 imageLoader;
	private ImageView likeButton;

	/**
	 * Wraps the item with Parceler under "theme_item", the key loadThemeFromIntent reads back.
	 */
	public static Intent createIntent(Context context, VSCommonItem item) {
		Intent i = new Intent(context, ThemeDetailActivity.class);
		i.putExtra("theme_item", Parcels.wrap(item));
		return i;
	}

	/**
	 * Blocking network call, so it runs only on the thread started by reportInBackground. For id
	 * "a b" and a like it requests "...?theme_id=a+b&type=like".
	 */
	private void reportThemeAction(Context ctx, String themeid, boolean isLike) {
		String url = AppConfig.themeLikeDownloadUrl();
		String encodedThemeId = themeid;
		try {
			encodedThemeId = URLEncoder.encode(themeid, "utf-8");
		} catch (UnsupportedEncodingException e) {
			// keep the unencoded id
		}
		url = url + "?theme_id=" + encodedThemeId;
		if (isLike)
			url += "&type=like";
		else
			url += "&type=download";
		// A null result (no response) skips parsing, so a failed like simply never shows success.
		String ret = HttpHelper.httpGet(url);
		if (ret != null) {
			try {
				JSONObject obj = new JSONObject(ret);
				String datas;
				// The "data" field is itself a JSON string that is parsed again; success needs a
				// "data" key inside it, and only likes act on it.
				if (obj != null && obj.has("data")
						&& (datas = obj.getString("data")) != null) {
					JSONObject objData = new JSONObject(datas);
					if (objData != null && objData.has("data")) {
						if (isLike)
							messageHandler
									.sendEmptyMessage(msgLikeSuccess);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Runs the report on a new thread so the UI never waits on the request.
	 */
	private void reportInBackground(final String themeid, final boolean like) {
		new Thread() {
			@Override
			public void run() {
				reportThemeAction(ThemeDetailActivity.this, themeid, like);
				// The request is over, whether it failed or not, so the button takes taps again.
				if (like)
					messageHandler.post(new Runnable() {
						public void run() {
							likeEnabled = true;
						}
					});
			}
		}.start();
	}

	private void loadThemeFromIntent() {
		// Unwraps once to check the type and again to cast; anything other than a VSCommonItem is
		// treated as missing.
		Parcelable value = getIntent().getParcelableExtra("theme_item");
		VSCommonItem item = null;
		if (value != null && Parcels.unwrap(value) instanceof VSCommonItem)
			item = (VSCommonItem) Parcels.unwrap(value);
		if (item == null) {
			// finish() does not stop onCreate, so initViews must cope with a null theme, which it
			// does by skipping all setup.
			finish();
		} else {
			theme = new ThemePackage();
			theme.themeId = item.id;
			theme.size = item.size;
			theme.name = item.title;
			theme.size = item.size;
			theme.description = item.content;
			theme.extraPath = item.downloadCount;
			theme.widgetVersion = item.gp_paid_id;
			theme.widgetName = item.price;
			// Remote detail images become iconPaths, the list loadGalleryImages falls back to when
			// no local screenshots exist.
			Collections.addAll(theme.iconPaths, item.detailImages);
			theme.author = item.downloadUrl;
		}

	}

	private void initViews() {
		if (theme != null) {
			gallery = (LinearLayout) findViewById(R.id.gallery);
			downloadButton = (TextView) findViewById(R.id.download_btn);
			downloadButton.setOnClickListener(this);
			adContainer = (FrameLayout) findViewById(R.id.theme_detail_ad_container);
			findViewById(R.id.back_btn).setOnClickListener(this);

			((TextView) findViewById(R.id.title)).setText(theme.name);
			((TextView) findViewById(R.id.description)).setText(theme.description);
			((TextView) findViewById(R.id.theme_size)).setText(theme.size
					+ "");
			((TextView) findViewById(R.id.theme_download_num))
					.setText(theme.extraPath);

			likeButton = (ImageView) findViewById(R.id.btn_theme_like);
			likeButton.setOnClickListener(this);
			// The heart image reflects the per-theme "|like" preference that msgLikeSuccess
			// writes.
			if ((DeviceUtil.getBoolPref(this, theme.themeId + "|like", false)) == false) {
				likeButton.setImageResource(R.drawable.heart_blue);
			} else {
				likeButton.setImageResource(R.drawable.heart_blue_2);
			}
			// The gallery load is posted 500 ms later rather than run inline, so onCreate finishes
			// first.
			messageHandler.postDelayed(new Runnable() {
				public void run() {
					loadGalleryImages();
				}
			}, 500);
		}
	}

	private void initAd() {
		String strIsOpen = "true";
		// Ads are shown unless the boolean preference stored under the key "true" has been set to
		// false; it defaults to true.
		boolean isOpen = PrefsUtil.getBoolean2(this, strIsOpen, true);
		
		if (isOpen) {
			AdView adView = new AdView(this);
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(getString(R.string.admob_theme_detail_id));
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			adContainer.addView(adView);	
		}
	}

	private void refreshTextViews() {
		((TextView) findViewById(R.id.title)).setText(theme.name);
		((TextView) findViewById(R.id.description)).setText(theme.description);
	}

	/**
	 * Fills exactly the two views detail_pic1 and detail_pic2, so the chosen list is expected to
	 * have at least two entries.
	 */
	private void loadGalleryImages() {
		ArrayList<String> images = null;
		boolean fromLocal = false;
		// Local screenshot paths win and are shown by URI; otherwise remote icon URLs go through
		// ImageLoader2.
		if (theme.screenshotPaths != null && theme.screenshotPaths.size() != 0) {
			images = theme.screenshotPaths;
			fromLocal = true;
		} else {
			images = theme.iconPaths;
		}
		int[] imageViewIds = new int[] { R.id.detail_pic1, R.id.detail_pic2 };
		for (int i = 0; i < imageViewIds.length; i++) {
			String path = images.get(i);
			ImageView imageView = (ImageView) findViewById(imageViewIds[i]);
			imageView.setBackgroundColor(Color.WHITE);
			imageView.setImageResource(R.drawable.loading_img);
			if (fromLocal) {
				imageView.setImageURI(Uri.parse(path));
			} else {
				if (path != null) {
					// The loader is created lazily and kept, so onDestroy can clear its memory.
					if (imageLoader == null) {
						imageLoader = new ImageLoader2();
					}
					imageLoader.loadBitmap(path, new ImageLoader2.ImageLoadListener() {
						@Override
						public void onLoaded(String url, Bitmap bitmap) {
							// A failed load leaves the loading placeholder set above in place.
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							}
						}

						@Override
						public void onCleared() {
						}

						@Override
						public ImageLoader2.TargetSize getSize() {
							return null;
						}
					});
				}
			}
		}
	}

	/**
	 * Picks the label in priority order: downloading, installed ("use"), paid and not bought
	 * (price), else download with size.
	 */
	private void updateDownloadButton() {
		boolean isFree = true;
		// "0", "0.0" and "0.00" all count as free
		if (!theme.widgetName.equals("0") && !theme.widgetName.equals("0.0")
				&& !theme.widgetName.equals("0.00"))
			isFree = false;
		// Purchases are remembered as a boolean preference keyed by the product id.
		boolean purchased = PrefsUtil.getBoolean2(
				this, theme.widgetVersion, false);
		if (downloading) {
			downloadButton.setText(getResources().getString(R.string.theme_btn_downloading));
			downloadButton.setEnabled(false);
		} else if (ThemeManager.getInstance().getTheme(theme.themeId) != null) {
			downloadButton.setText(getResources().getString(R.string.theme_btn_use));
			downloadButton.setEnabled(true);
		} else if (!isFree && !purchased) {
			downloadButton.setText(getString(R.string.get_it_for, theme.widgetName));
			downloadButton.setEnabled(true);
		} else {
			downloadButton.setText(getResources().getString(R.string.theme_btn_download_and_use) + "(" + theme.size + ")");
			downloadButton.setEnabled(true);
		}
	}

	/**
	 * Uses the same free/purchased test as updateDownloadButton so the click does what the label
	 * promised.
	 */
	private void onDownloadClicked() {
		// Classify click type.
		boolean isFree = true;
		if (!theme.widgetName.equals("0") && !theme.widgetName.equals("0.0")
				&& !theme.widgetName.equals("0.00")) {
			isFree = false;
		}
		boolean purchased = PrefsUtil.getBoolean2(this,
				theme.widgetVersion, false);

		boolean isExist = ThemeManager.getInstance().getTheme(theme.themeId) != null;
		// If not purchased, then goto buy
		if (isExist)
			applyThemeAndNotify();
		else if (isFree || purchased) {
			startDownload();
		} else {
			// Passes this and the product id to the inherited purchase flow; onProductPurchased
			// later refreshes the button.
			startProductPurchase(this, theme.widgetVersion);
		}
		// startDownload sets downloading synchronously, so this refresh already shows the disabled
		// downloading label.
		updateDownloadButton();
	}

	private void downloadTheme() {
		// The file goes to the theme directory as "<themeId>.theme", the same path
		// ThemeLocalDownloadActivity rebuilds when reapplying.
		themeFilePath = StoragePaths.getThemeDir() + File.separator
				+ theme.themeId + ".theme";
		int status = HttpHelper.downloadFile(theme.author, themeFilePath);
		// Cleared before either message is sent, so the refresh done while handling it no longer
		// shows the downloading state.
		downloading = false;
		// A status of 0 means the download failed; any other value is treated as success.
		if (status == 0) {
			messageHandler.sendEmptyMessage(msgDownloadFailed);
		} else {
			// The download count is reported on yet another thread, so its result never delays
			// installing the theme.
			reportInBackground(theme.themeId, false);
			messageHandler.sendEmptyMessage(msgDownloaded);
		}
	}

	/**
	 * Created on the main thread with the activity, so every message and posted runnable runs on
	 * the main thread.
	 */
	private Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Registers the file with ThemeManager first, since applyThemeAndNotify applies the
			// theme by id.
			case msgDownloaded:
				applyDownloadedTheme();
				refreshTextViews();
				applyThemeAndNotify();
				break;
			case msgLikeSuccess:
				// Persisting the like makes later taps show like_failed instead of sending another
				// request.
				DeviceUtil.setBoolPref(
						ThemeDetailActivity.this, theme.themeId + "|like",
						true);
				likeButton.setImageResource(R.drawable.heart_blue_2);
				Toast.makeText(ThemeDetailActivity.this,
						R.string.like_success, Toast.LENGTH_SHORT).show();
				// Re-enables the heart here as well as in the runnable reportInBackground posts
				// after every like request.
				likeEnabled = true;
				break;
			case msgDownloadFailed:
				Toast.makeText(ThemeDetailActivity.this,
						"Download failed!", Toast.LENGTH_LONG).show();
				updateDownloadButton();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * What codes for messageHandler; the handler ignores any code without a case.
	 */
	private final int msgDownloaded = 1;
	private final int msgStep2 = 2;
	private final int msgLikeSuccess = 3;
	private final int msgDownloadFailed = 5;

	private void applyDownloadedTheme() {
		// add theme
		ThemeManager.getInstance().addTheme(themeFilePath, theme.themeId);
		updateDownloadButton();
	}

	/**
	 * Applies by id through ThemeManager, reports the use event only on success, and refreshes the
	 * button either way.
	 */
	private void applyThemeAndNotify() {
		// 应用主题
		boolean ret = ThemeManager.getInstance().applyTheme(
				ThemeDetailActivity.this, theme.themeId);
		if (ret) {
			Toast.makeText(this, R.string.set_theme_success,
					Toast.LENGTH_SHORT).show();
			StatisticHelper.reportEvent(StatisticHelper.EVENT_THEME_USE, theme.name);
		} else {
			Toast.makeText(this, R.string.set_theme_failed, Toast.LENGTH_SHORT)
					.show();
		}
		updateDownloadButton();
	}

	public void startDownload() {
		StatisticHelper.reportEvent(StatisticHelper.EVENT_THEME_DOWNLOAD, theme.name);
		downloading = true;
		new Thread() {
			@Override
			public void run() {
				downloadTheme();
			}
		}.start();
	}

	@Override
	protected void onProductPurchased(String productId) {
		// Purchases of other products are ignored.
		if (theme.widgetVersion.equals(productId)) {
			updateDownloadButton();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.download_btn:
			onDownloadClicked();
			break;
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_theme_like:
			// While a like request is in flight, further taps are dropped.
			if (!likeEnabled)
				break;
			// Only an unliked theme sends a request; an already liked one just shows like_failed.
			if ((DeviceUtil.getBoolPref(this, theme.themeId + "|like", false)) == false) {
				likeEnabled = false;
				reportInBackground(theme.themeId, true);
			} else {
				Toast.makeText(this, R.string.like_failed, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.theme_detail_layout);
		Log.d("Activity", this.getClass().getName().toString());
		loadThemeFromIntent();
		initViews();
		initAd();
		StatisticHelper.reportEvent(StatisticHelper.EVENT_THEME_LOOK, theme.name);
	}

	private boolean likeEnabled = true;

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
		// Refreshing on every resume picks up purchases and installs that happened while the
		// activity was in the background.
		updateDownloadButton();
	}
}
