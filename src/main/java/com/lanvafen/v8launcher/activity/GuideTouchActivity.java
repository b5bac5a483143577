/*
 * Shows a full-screen guide layout that closes when its frame is tapped, with a translucent status
 * bar on KitKat and later, and reports resume and pause to PageTracker.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.vsharelauncher.R;

public class GuideTouchActivity extends Activity {

	ImageView head;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide_touch);
		Log.d("Activity", getClass().getName().toString());

		// FLAG_TRANSLUCENT_STATUS exists only from API 19.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}

		head = (ImageView) findViewById(R.id.guide_head);
		// A tap anywhere on the frame closes the guide.
		findViewById(R.id.guide_touch_frame).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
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
