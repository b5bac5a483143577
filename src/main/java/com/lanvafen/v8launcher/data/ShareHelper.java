/*
 * Builds ACTION_SEND intents that carry the fixed shareText, then opens the system chooser either
 * over every text share target or for one matched app. isAppInstalled checks a package by name.
 * All methods are static and read the public static package and text fields.
 */
package com.lanvafen.v8launcher.data;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
	public static String facebookPackage = "com.facebook.katana";
	public static String twitterPackage = "com.twitter.android";
	public static String googlePlusPackage = "com.google.android.apps.plus";
	
	public static String shareText = "Share OS9 Launcher APP The BEST os style laucner Ever and Top Rated on Google Play-OS9 Launcher! GET IT NOW! https://play.google.com/store/apps/details?id=YOUR_APP_ID";

	/**
	 * Builds one intent per text share target, each pinned with setPackage, so the chooser lists
	 * only these. Targets whose package or class name contains "bluetooth" are left out. Mail-like
	 * ones (package containing "gm" or class name containing "mail") and "zxing" packages get
	 * empty text; the rest get caption as subject and shareText as text.
	 */
	public static void shareTextToApps(Context context, String caption,
			String description, String imageUrl) {

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");

		// Find all matching share results.
		List<ResolveInfo> resInfo = context.getPackageManager()
				.queryIntentActivities(share, 0);
		if (!resInfo.isEmpty()) {
			List<Intent> targetShareIntents = new ArrayList<Intent>();
			for (ResolveInfo info : resInfo) {
				Intent targetShare = new Intent(Intent.ACTION_SEND);
				targetShare.setType("text/plain");
				ActivityInfo activityInfo = info.activityInfo;
				if (activityInfo.packageName.contains("bluetooth")
						|| activityInfo.name.contains("bluetooth"))
					continue;

				if (activityInfo.packageName.contains("gm")
						|| activityInfo.name.contains("mail")) {
					targetShare.putExtra(Intent.EXTRA_TEXT, "");
				} else if (activityInfo.packageName.contains("zxing")) {
					targetShare.putExtra(Intent.EXTRA_TEXT, "");
				} else {
					targetShare.putExtra(Intent.EXTRA_SUBJECT, caption);
					targetShare.putExtra(Intent.EXTRA_TEXT, shareText);
				}
				// target this app only
				targetShare.setPackage(activityInfo.packageName);
				targetShareIntents.add(targetShare);
			}

			// The first intent becomes the chooser's main target and the rest go in as
			// EXTRA_INITIAL_INTENTS, which is why remove(0) runs before toArray.
			Intent chooserIntent = Intent.createChooser(
					targetShareIntents.remove(0), "Select app to share");
			if (chooserIntent != null) {
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						targetShareIntents.toArray(new Parcelable[] {}));

				try {
					context.startActivity(chooserIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(context,
							"Can't find share component to share",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Sends to the first share target whose lower-cased package or class name contains
	 * packageName. packageName itself is not lower-cased, so it only matches when given in lower
	 * case. A non-empty imagePath switches the type to image/jpeg and attaches the file as
	 * EXTRA_STREAM.
	 */
	public static void shareToMatchingApp(Context context, String packageName,
			String caption, String description, String imagePath) {
		Intent share = new Intent(Intent.ACTION_SEND);
		if (imagePath != null && !imagePath.equals(""))
			share.setType("image/jpeg");
		else
			share.setType("text/plain");

		// Find all matching share results.
		List<ResolveInfo> resInfo = context.getPackageManager()
				.queryIntentActivities(share, 0);
		boolean foundApp = false;
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.packageName.toLowerCase().contains(
						packageName)
						|| info.activityInfo.name.toLowerCase().contains(
								packageName)) {
					share.putExtra(Intent.EXTRA_SUBJECT, caption);
					share.putExtra(Intent.EXTRA_TEXT, shareText);
					if (imagePath != null && !imagePath.equals(""))
						share.putExtra(Intent.EXTRA_STREAM,
								Uri.fromFile(new File(imagePath)));
					// target the matching app only
					share.setPackage(info.activityInfo.packageName);
					foundApp = true;
					break;
				}
			}
		}

		// With no match this returns without telling the user.
		if (!foundApp) {
			return;
		} else {
			context.startActivity(Intent.createChooser(share, "Select"));
		}
	}
	
	/**
	 * The GET_UNINSTALLED_PACKAGES flag also finds apps that were removed but kept their data, so
	 * those count as installed.
	 */
	public static boolean isAppInstalled(Context context, String appPackage) {
		if (appPackage == null || "".equals(appPackage)) {
			return false;
		}

		try {
			context.getPackageManager()
					.getApplicationInfo(appPackage,
							PackageManager.GET_UNINSTALLED_PACKAGES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
