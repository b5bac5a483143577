/*
 * Keeps watch while the guide overlay is up and takes it down once another launcher comes to the
 * front. On start it collects the packages of every other activity that answers the home intent,
 * then a Timer polls once a second on its own thread. Each poll stops the service if the overlay
 * is already gone. Otherwise, when a foreground process belongs to one of those packages, it posts
 * the hide to the main-thread handler and stops. The home list is static, and after onDestroy
 * clears it the next start builds it again.
 */
package com.lanvafen.v8launcher.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lanvafen.v8launcher.widget.GuidingOverlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GuidingService extends Service {
	static String TAG = "GuidingService";
	private int pollIntervalMs = 1000;
	private Timer timer;
	private static List<String> homePackages;
	/**
	 * Only processes marked as foreground count, and each one is matched by the first package in
	 * its pkgList alone.
	 */
	private static boolean isHomeForeground(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> tasks = am.getRunningAppProcesses();

		boolean result = false;
		for (int i = 0; i < tasks.size(); i++) {
			RunningAppProcessInfo task = tasks.get(i);

			if (task.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
				continue;
			} else{
				// Read once: onDestroy may clear the static list on the main thread meanwhile.
				List<String> homes = homePackages;
				if(homes==null){
					return false;
				}
				if(homes.contains(task.pkgList[0])){
					return true;
				}
			}
		}
		return result;
	}
	private final int MSG_HIDE_GUIDE = 1;
	/**
	 * Built with no looper argument while the service is created, so the hide runs on the main
	 * thread rather than on the timer thread that sends the message.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_HIDE_GUIDE:
				GuidingOverlay.hide();
				break;
			default:
				break;
			}
		}
		
	};

	class GuidePollTask extends TimerTask {

		@Override
		public void run() {
			if (!GuidingOverlay.isShowing()) {
				// 引导已关闭，停止服务
				stopSelf();
			} else {
				// 其他桌面在前台时隐藏引导
				if (isHomeForeground(GuidingService.this)) {
					handler.sendEmptyMessage(MSG_HIDE_GUIDE);
					stopSelf();
				}
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		homePackages = null;
		timer.cancel();
		timer = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// Both null checks keep repeated start commands from querying again or stacking a second
		// timer.
		if (homePackages == null) {
			homePackages = queryHomePackages(GuidingService.this);
		}
		if (timer == null) {
			timer = new Timer();
			// A zero delay makes the first check run at once.
			timer.scheduleAtFixedRate(new GuidePollTask(), 0, pollIntervalMs);
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private static List<String> queryHomePackages(Context context) {
		List<String> packages = new ArrayList<String>();
		PackageManager pm = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		for (ResolveInfo info : resolveInfos) {
			if (!info.activityInfo.packageName.equals(context.getPackageName())){
				packages.add(info.activityInfo.packageName);
			}
		}
		return packages;
	}

}
