/*
 * Previews one wallpaper full screen and sets it as the system wallpaper when the set button is
 * tapped. initViews reads the image id and URLs from the intent and asks ImageLoader2 for the
 * small and the full image. Both are reported to imageLoadListener, which shows each bitmap as it
 * arrives and keeps it in bitmap. Only the full image's arrival sets bitmapLoaded and relabels the
 * button, and onClick applies the wallpaper only after that. When no full URL is given, the id
 * names a bundled drawable that is decoded directly.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvafen.v8launcher.ImageLoader;
import com.lanvafen.v8launcher.ImageLoader2;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.vsharelauncher.R;

import java.io.IOException;

public class WallpaperPreviewActivity extends Activity implements View.OnClickListener {

	private ImageView previewImage;

	private ProgressBar progressBar;

	private Bitmap bitmap;
	public static String picIdExtra = "picId";
	public static String smallPicUrlExtra="smallPicUrl";
	public static String picUrlExtra = "picUrl";
	private String picId;
	private String smallPicUrl;
	private String picUrl;
	private ImageLoader2 imageLoader;
	private int statusBarHeight;
	private TextView setButton;
	private boolean bitmapLoaded = false;
	/**
	 * Suggests the screen's size as the wallpaper size, then sets the bitmap. An IOException
	 * returns false, and the caller then neither shows the success toast nor closes.
	 */
	private boolean applyWallpaper(Bitmap wallpaper) {
		WallpaperManager wpm = WallpaperManager.getInstance(this);
		try {
			wpm.suggestDesiredDimensions(LayoutMetrics.getScreenWidth(),
					LayoutMetrics.getScreenHeight());

			wpm.setBitmap(wallpaper);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void initViews() {
		progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		setButton = (TextView) findViewById(R.id.btn_set);
		setButton.setOnClickListener(this);
		previewImage = (ImageView) findViewById(R.id.pic);
		previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		picId = getIntent().getStringExtra(picIdExtra);
		smallPicUrl = getIntent().getStringExtra(smallPicUrlExtra);
		picUrl = getIntent().getStringExtra(picUrlExtra);
		// The small image, loaded first, shows quickly while the full image downloads, and
		// whichever arrives later replaces what is shown.
		if (smallPicUrl != null) {
			if (imageLoader == null) {
				imageLoader = new ImageLoader2();
			}
			imageLoader.loadBitmap(smallPicUrl, imageLoadListener);
		}
		if (picUrl != null) {
			if (imageLoader == null) {
				imageLoader = new ImageLoader2();
			}
			imageLoader.loadBitmap(picUrl, imageLoadListener);
		}

		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// A bundled wallpaper comes by its drawable's name alone.
		if (picUrl == null && picId != null) {
			// Copying the id into picUrl makes the listener treat this decoded drawable as the
			// full image, so it marks the bitmap loaded and lets the set button apply it.
			picUrl = picId;
			imageLoadListener.onLoaded(picId, BitmapFactory.decodeResource(getResources(),
					getResources().getIdentifier(picId, "drawable", getPackageName())));
		}
	}

	Handler handler = new Handler();

	/**
	 * Reads the platform's status_bar_height dimension; getIdentifier returns 0 when no such
	 * resource exists, and the result then stays 0.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	public void onClick(View view) {
		final int vid = view.getId();
		if (vid == R.id.btn_cancel) {
			finish();
		} else if (vid == R.id.btn_set) {
			if (bitmap != null && bitmapLoaded && applyWallpaper(bitmap)) {
				Toast.makeText(this, R.string.wallpaper_set_success,
						Toast.LENGTH_SHORT).show();
				finish();
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallpaper_preview_layout);
		// From KitKat on, the status bar is made translucent so the preview can draw beneath it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			statusBarHeight = getStatusBarHeight();
		}
		initViews();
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
		PageTracker.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		PageTracker.onResume(this);
	}

	ImageLoader2.ImageLoadListener imageLoadListener = new ImageLoader2.ImageLoadListener() {

		@Override
		public ImageLoader2.TargetSize getSize() {
			// Gives the loader the screen's width and height as the target size for both images.
			return new ImageLoader2.TargetSize(LayoutMetrics.getScreenWidth(), LayoutMetrics.getScreenHeight());
		}

		@Override
		public void onLoaded(final String url, final Bitmap bitmap) {
			// Only the full image's URL ends the loading state; the small image just fills the
			// preview until then.
			if(progressBar!=null && url.equals(picUrl)){
				progressBar.setVisibility(ProgressBar.INVISIBLE);
				bitmapLoaded = true;
				setButton.setText(getResources().getString(R.string.use));
			}
			if (bitmap != null) {
				WallpaperPreviewActivity.this.bitmap = bitmap;
				previewImage.setImageBitmap(bitmap);
			}
		}

		@Override
		public void onCleared() {

		}
	};

}
