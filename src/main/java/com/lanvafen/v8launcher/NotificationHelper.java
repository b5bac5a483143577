/*
 * Broadcasts an update to NotificationListenService carrying a count of 1 for the settings item.
 * This happens only when the version code from DeviceUtil equals 16, the system is Android 4.3
 * (API 18) or newer, the settings item has no recorded views and the setting_notification_read
 * preference is false.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.ViewCounter;
import com.lanvafen.v8launcher.service.NotificationListenService;

public class NotificationHelper {
	
	/**
	 * Delegates to sendNotificationAccessIntent with no checks of its own.
	 */
	public static void checkNotificationAccess(Context context) {
		sendNotificationAccessIntent(context);
	}

	private static void sendNotificationAccessIntent(Context context) {
		if (DeviceUtil.getVersionCode(context) == 16) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)  {
				boolean readFlag = DeviceUtil.getBoolPref(context, "setting_notification_read", false);
				int count = ViewCounter.getInstance().getTotal(AppItem.settingsId);
				if (count == 0 && !readFlag) {
					Intent intent = new Intent(NotificationListenService.ACTION_UPDATE);
					intent.putExtra(NotificationListenService.EXTRA_COUNT, 1);
					intent.putExtra(NotificationListenService.EXTRA_ITEM_ID, AppItem.settingsId);
					context.sendBroadcast(intent);
				}
			}
		}
	}

}
