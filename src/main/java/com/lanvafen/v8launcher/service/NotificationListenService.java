/*
 * Turns system notification callbacks into broadcasts limited to this app's own package, and lets
 * callers check whether the user has granted this app notification access. A posted or removed
 * notification is forwarded only when it has ticker text. Its id and posting package go along as
 * extras under the keys below.
 */
package com.lanvafen.v8launcher.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

public class NotificationListenService extends NotificationListenerService {
	public static String ACTION_POSTED = "com.lanvafen.launcher.notification.action.post";
	public static String ACTION_REMOVED = "com.lanvafen.launcher.notification.action.remove";
	public static String ACTION_REFRESH = "com.lanvafen.launcher.notification.action.remove.all";
	public static String ACTION_UPDATE = "com.lanvafen.launcher.notification.action.update";

	public static String EXTRA_TYPE = "notification_id";
	public static String EXTRA_KEY = "notification_package";
	public static String EXTRA_COUNT = "notification_count";
	public static String EXTRA_ITEM_ID = "notification_item_id";

	private String logTag;

	/**
	 * The secure setting holds colon-separated flattened component names, and any entry whose
	 * package matches this app's counts. An empty or absent setting, or entries that fail to
	 * parse, give false.
	 */
	public static boolean isListenerEnabled(Context context) {
		boolean enabled = false;
		String pkgname = context.getPackageName();
		final String flat = Settings.Secure.getString(
				context.getContentResolver(), "enabled_notification_listeners");
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName
						.unflattenFromString(names[i]);
				if (cn != null) {
					if (TextUtils.equals(pkgname, cn.getPackageName())) {
						enabled = true;
					}
				}
			}
		}
		return enabled;
	}

	public NotificationListenService() {
		// Taken from the runtime class, so a subclass logs under its own name.
		logTag = getClass().getSimpleName();
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Log.d(logTag, "onNotificationPosted id=" + sbn.getId() + ", pkg="
				+ sbn.getPackageName() + ", text="
				+ sbn.getNotification().tickerText);
		// Notifications without ticker text produce only the log line.
		if (sbn.getNotification().tickerText != null) {
			Intent i = new Intent(ACTION_POSTED);
			i.setPackage(getPackageName());
			i.putExtra(EXTRA_TYPE, sbn.getId());
			i.putExtra(EXTRA_KEY, sbn.getPackageName());
			sendBroadcast(i);
		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		Log.d(logTag, "onNotificationRemoved id=" + sbn.getId() + ", pkg="
				+ sbn.getPackageName() + ", text="
				+ sbn.getNotification().tickerText);
		if (sbn.getNotification().tickerText != null) {
			Intent i = new Intent(ACTION_REMOVED);
			// Carries the same extras as a posted broadcast, so a receiver can match the removal
			// to the earlier post by id and package.
			i.setPackage(getPackageName());
			i.putExtra(EXTRA_TYPE, sbn.getId());
			i.putExtra(EXTRA_KEY, sbn.getPackageName());
			sendBroadcast(i);
		}
	}
}
