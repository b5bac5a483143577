/*
 * Application class that keeps a static reference to itself and a reset flag, installs multidex
 * before anything else loads, and on create sets up the HTTP helper, channel config, storage
 * directories, layout metrics and page tracking.
 */
package com.lanvafen.v8launcher.activity;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.BaseApplication;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.StoragePaths;
import com.lanvafen.v8launcher.mvp.model.VSHttpHelper;

public class LaucherApplication extends BaseApplication {

	/**
	 * Set in onCreate; getInstance returns null before that.
	 */
	static LaucherApplication instance;

	boolean reset;

	public static LaucherApplication getInstance() {
		return instance;
	}

	public void setReset(Boolean reset) {
		this.reset = reset;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install has to run here, before classes from secondary dex files are loaded.
		MultiDex.install(this);
	}

	public boolean isReset() {
		return reset;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		VSHttpHelper.init(this);
		AppConfig.loadChannel(this);
		StoragePaths.createDirs();
		LayoutMetrics.init(getApplicationContext());
		PageTracker.setEnabled(true);
	}
}
