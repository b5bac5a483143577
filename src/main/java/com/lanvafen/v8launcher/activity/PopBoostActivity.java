/*
 * Pops up a result screen after memory is freed. The freed-memory text comes from the intent extra
 * releasedMen, and a round progress bar counts down from 100 toward the current used-memory
 * percent. onCreate shows the container and starts animateProgress only when that extra is
 * present, and adds a medium-rectangle AdView when HttpHelper.popupEnabled and the stored
 * preference allow it. onNewIntent replaces the intent and runs the countdown again.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.TaskUtil;
import com.lanvafen.v8launcher.widget.RoundProgressBar;
import com.lanvafen.vsharelauncher.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PopBoostActivity extends Activity implements View.OnClickListener {

	private ViewGroup adContainer;
	private RoundProgressBar progressBar;
	private TextView freeMemoryText;

	private View container;

	/**
	 * Shared by every countdown and never reset. A later countdown continues from where the last
	 * one stopped, and does nothing if progress is already below the new target.
	 */
	private int progress = 100;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private void animateProgress() {
		String s = null;
		try {
			// getExtras returns null when the intent has no extras, and the exception that follows
			// hides the container.
			s = this.getIntent().getExtras().getString("releasedMen", null);
		} catch (Exception e) {
			container.setVisibility(View.GONE);
		}
		if (s != null) {
			container.setVisibility(View.VISIBLE);
		}

		final int target = TaskUtil.getMemInfo().usedPercent;
		freeMemoryText.setText(s);
		new Thread(new Runnable() {

			@Override
			public void run() {

				// One countdown at a time: a second one, started by onNewIntent, waits for the first.
				synchronized (PopBoostActivity.this) {
					// Example: with target 40 the bar steps 97, 94, …, 40, 37 and stops once below
					// the target. That is 21 steps at 150 ms each, about 3.2 seconds.
					while (progress >= target) {
						progress = progress - 3;
						System.out.println(progress);
						progressBar.setProgress(progress);
						try {
							Thread.sleep(150);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pop_boost);
		container = findViewById(R.id.pop_boost_container);
		adContainer = (ViewGroup) findViewById(R.id.ad_layout);
		progressBar = (RoundProgressBar) findViewById(R.id.progressbar_round);
		freeMemoryText = (TextView) findViewById(R.id.free_memory_txt);

		String s = null;
		try {
			s = this.getIntent().getExtras().getString("releasedMen", null);
		} catch (Exception e) {
			container.setVisibility(View.GONE);
		}
		if (s != null) {
			container.setVisibility(View.VISIBLE);
			animateProgress();
		}

		if (HttpHelper.popupEnabled) {
			// The ad is added only when both checks pass; the stored preference defaults to true.
			if (PrefsUtil.getBoolean2(this, "true", true)) {
				AdView mAdView = new AdView(this);
				LayoutParams para = new LayoutParams(LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				mAdView.setLayoutParams(para);
				mAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
				mAdView.setAdUnitId(getString(R.string.admob_clean_banner_id));
				AdRequest adRequest = new AdRequest.Builder().build();
				// Start loading the ad.
				mAdView.loadAd(adRequest);
				adContainer.addView(mAdView);
			}
		}


		if (Build.VERSION.SDK_INT >= VERSION_CODES.KITKAT)
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		findViewById(R.id.pop_cancle).setOnClickListener(this);
		findViewById(R.id.pop_frame_ly).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Tapping either the frame or the cancel button closes the popup.
		if (v.getId() == R.id.pop_frame_ly)
			finish();
		else if (v.getId() == R.id.pop_cancle)
			finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();

		// Only a stored 0 is changed to 1, so any other value already saved is kept.
		if (DeviceUtil.getIntPref(this, "SHOW_GUIDE_TOUCH", 0) == 0)
			DeviceUtil.setIntPref(this, "SHOW_GUIDE_TOUCH", 1);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		animateProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageTracker.onResume(this);
	}

}
