/*
 * Reports usage events and ad clicks. Events go to PageTracker as a one-entry map, while ad clicks
 * are sent as GET requests through HttpHelper.httpGet, which also adds the device parameters.
 * buildAdClickUrl only builds a click URL for a package and leaves sending it to the caller.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvafen.v8launcher.activity.LaucherApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class StatisticHelper {

	private static String LOG_TAG = "Statistic";
	
	public static String EVENT_ITEM_CLICK = "USS_ITEM_CLICK";
	public static String EVENT_SEARCH_LEFT = "USS_SEARCH_LEFT";
	public static String EVENT_SEARCH_DROP = "USS_SEARCH_DROP";
	public static String EVENT_THEME_LOOK = "USS_THEME_LOOK";
	public static String EVENT_THEME_DOWNLOAD = "USS_THEME_DOWNLOAD";
	public static String EVENT_THEME_USE = "USS_THEME_USE";
	public static String EVENT_3DTOUCH_USE = "USS_3DTOUCH_USE";
	public static String EVENT_SETTING_USE = "USS_SETTING_USE";
	public static String EVENT_AD_CELL = "USS_AD_CELL";
	
	public static String KEY_PKG_NAME = "USS_PKG_NAME";
	
	public static String EVENT_MARKET = "USS_MARKET";
	
	public static void reportAdClick(String aid) {
		String baseUrl = "http://api.example/link/adclick/?";
		String param_name;
		String param_value;
		
		param_name = "is_installed";
		param_value = "1";
		baseUrl = TextUtils.concat(baseUrl, param_name, "=", param_value, "&").toString();
		
		param_name = "ad_appid";
		param_value = aid;
		baseUrl = TextUtils.concat(baseUrl, param_name, "=", param_value).toString();
		
		final String adUrl = baseUrl;
		
		// Network calls on the Android main thread throw, so from the UI thread the request moves
		// to a new thread. From any other thread it blocks the caller.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					HttpHelper.httpGet(adUrl);
				}
				
			}).start();	
		} else {
			HttpHelper.httpGet(adUrl);
		}
	}
	
	public static void reportEvent(String eventName, String eventValue) {
		// Stores the value under the fixed key Value.
		reportEventWithKey(eventName, "Value", eventValue);
	}
	
	public static void reportEventWithKey(String eventName, String eventKey, String eventValue) {
		Context mContext = LaucherApplication.getInstance().getApplicationContext();
		// Each call builds a fresh map that holds a single key-value pair.
		Map<String, String> map = new HashMap<String, String>(1);
		map.put(eventKey, eventValue);
		PageTracker.onEvent(mContext, eventName, map);
	}
	
	public static String buildAdClickUrl(String pkgName, String aid) {
		String result = null;
		String baseUrl = "http://api.example/link/adclick/?";
		String url = pkgName;
		String encodedUrl = null;
		try {
			encodedUrl = URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return result;
		}
		
		StringBuilder sb = new StringBuilder();
		String param_name;
		String param_value;
		
		sb.append(baseUrl);
		param_name = "url";
		param_value = encodedUrl;
		sb.append(param_name).append("=").append(param_value);
		
		param_name = "is_installed";
		param_value = "0";
		sb.append("&").append(param_name).append("=").append(param_value);
		
		param_name = "channel";
		param_value = AppConfig.channel;
		sb.append("&").append(param_name).append("=").append(param_value);

		param_name = "package";
		param_value = LaucherApplication.getInstance().getApplicationInfo().packageName;
		sb.append("&").append(param_name).append("=").append(param_value);
		
		param_name = "deviceId";
		param_value = DeviceUtil.getDeviceHash(LaucherApplication.getInstance());
		sb.append("&").append(param_name).append("=").append(param_value);
		
		param_name = "ad_appid";
		param_value = aid;
		sb.append("&").append(param_name).append("=").append(param_value);
		
		result = sb.toString();
		return result;
	}
}
