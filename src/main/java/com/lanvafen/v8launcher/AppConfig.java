/*
 * Holds app-wide settings as public, non-final static fields and builds the server endpoint
 * strings the rest of the app requests. Most endpoints are fixed strings returned by methods.
 * marketUrl formats its query parameters, while adPositionUrl and adsSourceUrl append values read
 * through DeviceUtil. loadChannel overwrites the static channel field from the application's
 * manifest meta-data, so any code that reads channel before that call sees the default "web".
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Locale;

public class AppConfig {

    private static final String TAG = AppConfig.class.getSimpleName();

	public static String os9LauncherPackage = "com.lanvafen.os9launcherhd";
	public static String i9LauncherPackage = "com.vsun.i9launcherhd";
	public static String launcherPackage = "com.lanvafen.vsharelauncher";
	public static String defaultCountry = "United States";
	/**
	 * Default channel that loadChannel replaces; since the field is a non-final static, any class
	 * can also reassign it.
	 */
	public static String channel = "web";
	public static String marketPackage = "com.android.vending";
	public static String adNetwork = "Admob";
	public static String themeName = "os9theme";
	public static String themeVersion = "ios20160118";

	public static String latestThemeCheckUrl() {
		return "http://api.service.example/api/checklatesttheme/";
	}

	public static String upgradeUrl() {
		return "http://api.service.example/api/ilaucherclient/upgrade/";
	}

	/**
	 * Returns null, so callers must handle a null url; passing it to ListPresenter.Builder.setUrl
	 * makes the ListPresenter constructor throw NullPointerException.
	 */
	public static String emptyUrl() {
		return null;
	}

	/**
	 * Locale.ENGLISH keeps %d in ASCII digits whatever the device locale. deviceId and gaid are
	 * inserted as given, without URL encoding, and a null argument becomes the text "null".
	 */
	public static String marketUrl(int versionCode, String deviceId, String gaid) {
		// version_code: version of the app, device_id: id of this device, gaid: google ad id
		return String.format(Locale.ENGLISH, "http://www.product.example/osmarket/?version_code=%d&device_id=%s&gaid=%s", versionCode, deviceId, gaid);
	}

	/**
	 * Load the channel from the file: AndroidManifest.xml
	 *
	 * @param context which context to look at
	 */
	public static void loadChannel(Context context) {
		// Expects the manifest to declare application meta-data. Only a missing package is caught;
		// it is logged and channel is left unchanged.
		try {
			ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = applicationInfo.metaData;
			// If the key is absent, Bundle.getString returns null and channel becomes null instead
			// of keeping its default.
			channel = metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String reportUrl() {
		return "http://stats.service.example/ilaucher/";
	}

	public static String adPositionUrl(Context context) {

		// The country short name comes from a stored preference, falling back to "GLOBAL" when
		// none is stored, and is appended without encoding.
		return "http://api.service.example/api/adposition/list/?countries=" +
				DeviceUtil.getStringPref(context, "key_location_country_short_name", "GLOBAL");
	}

	public static String appCategoryUrl() {
		return "http://stats.service.example/ilaucher_appcategory/";
	}

	public static String adsSourceUrl(Context context) {
		// The channel comes from DeviceUtil.getChannel, not from the static channel field above.
		return "http://api.service.example/api/ads/source/?channel=" + DeviceUtil.getChannel(context);
	}

	public static String categoryUrl() {
		return  "http://api.service.example/api/category/";
	}

	public static String categoryDetailUrl() {
		return "http://api.service.example/api/category/detail/";
	}

	public static String themeLikeDownloadUrl() {
		return "http://api.service.example/api/themebag/like_download/";
	}

    public static String feedbackPushUrl() {
        return "http://api.service.example/api/feedback/push/";
    }

    public static String feedbackPullUrl() {
        return "http://api.service.example/api/feedback/pull/";
    }

    public static String locationUrl() {
        return  "http://api.service.example/api/location/";
    }

    public static String weatherUrl() {
        return  "http://api.service.example/api/weather/";
    }

    public static String geocodeUrl() {
        return "http://maps.google.com/maps/api/geocode/json";
    }

    public static String wallpaperDownloadUrl() {
        return  "http://wallpapers.service.example/api/advancedown/";
    }

	public static String adsUrl() {
		return "http://api.service.example/api/ads/";
	}

    public static int pageSize() {
        return 150;
    }

    public static String forumUrl() {
        return "http://www.product.example/forum/forum-2-1.html";
    }

    public static String facebookUrl() {
        return "https://www.facebook.com/sample-page/";
    }

    public static String twitterUrl() {
        return "https://twitter.com/sample_account";
    }

    public static String googlePlusUrl() {
        return "https://plus.google.com/u/0/collection/samplecollection";
    }
}
