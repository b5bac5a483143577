/*
 * Fetches remote configuration on background threads and keeps the results in shared preferences
 * and static fields. loadAdSource stores the first ad source from the server; loadFeedback pulls
 * the feedback list at most once a day unless forced, stores it with its reply count, and raises
 * the static hasNewFeedback flag when an unforced pull finds more replies than before.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.util.Log;

import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.HttpHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigManager {

	private String logTag = "AdLoader";
	public static RemoteConfigManager instance;
	public static boolean hasNewFeedback = false;
	public static AdRule adRule = new AdRule();
	public static ArrayList<Object> cache = new ArrayList<Object>();
	public static HashMap<String, ArrayList<Object>> cacheMap = new HashMap<String, ArrayList<Object>>();
	/**
	 * 86,400,000 ms, which still fits in int arithmetic before widening to long.
	 */
	private final long oneDayMillis = 1000 * 60 * 60 * 24;
	private String lastAdKey = "LASTGATAD";
	private String ruleTimeKey = "get_rule_time";
	private String ruleIconKey = "get_rule_icon";

	public RemoteConfigManager() {
	};

	/**
	 * Creates the shared instance on the first call; ensureCache only replaces cache if it has
	 * been set to null.
	 */
	public static RemoteConfigManager getInstance() {
		if (instance == null) {
			instance = new RemoteConfigManager();
			ensureCache();
		}
		return instance;
	}

	public static void ensureCache() {
		if (cache == null)
			cache = new ArrayList<Object>();
	}

	/**
	 * Expects {data:{data:[{source:...}]}}; a null response, a missing data object or any JSON
	 * error, including an empty array, returns before anything is stored, leaving the previous
	 * AdSource value.
	 */
	public void loadAdSource(final Context context) {

		new Thread(new Runnable() {
			public void run() {

				String serverResponse = HttpHelper
						.httpGet(AppConfig.adsSourceUrl(context));
				if (null != serverResponse) {
					String source = null;
					JSONObject firstEntry = null;
					JSONObject dataObject = null;
					try {

						JSONObject jsonObject = new JSONObject(serverResponse);
						if (jsonObject.has("data")) {
							dataObject = jsonObject.getJSONObject("data");
						}
						if (dataObject == null)
							return;
						JSONArray dataArray = dataObject.getJSONArray("data");
						firstEntry = dataArray.getJSONObject(0);
						source = firstEntry.getString("source");

					} catch (JSONException e) {
						e.printStackTrace();
						return;
					}
					DeviceUtil.setStringPref(context, "AdSource", source);
				}
			}
		}).start();

	}

	public void loadFeedback(boolean isForce) {
		final Context context = LaucherApplication.getInstance();
		// The last pull time is stored as a millisecond string defaulting to 0, so the first
		// unforced call always fetches; later ones fetch once more than a day has passed.
		if (isForce || new Date(System.currentTimeMillis()).getTime() - Long.parseLong(DeviceUtil
				.getStringPref(context, "feedback_content_time", "0")) > oneDayMillis) {
			new Thread(new Runnable() {
				public void run() {

					String serverResponse = HttpHelper
							.httpGet(AppConfig.feedbackPullUrl());
					if (null != serverResponse) {
						String data = null;
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(serverResponse);
							if (jsonObject.has("data")) {
								// The array is read once as raw text to store and once parsed for
								// counting.
								data = jsonObject.getString("data");
							}
							if (data == null)
								return;
							JSONArray newArray = jsonObject
									.getJSONArray("data");
							JSONObject json;
							int newRplNum = 0;
							// Counts entries with status 1 that carry reply_content.
							for (int i = 0; i < newArray.length(); i++) {
								json = (JSONObject) newArray.get(i);
								if (json.has("status")
										&& json.getInt("status") == 1
										&& json.has("reply_content")) {
									newRplNum++;
								}
							}

							// 如果new的rpl数量多于old的reply num，说明需要提醒用户
							if (newRplNum > DeviceUtil.getIntPref(context,
									"feedback_content_rpl_num", 0) && !isForce) {
								 Log.d(logTag, "getUserFeedbackListUrl  HAVE_NEW_FEEDBACK");
								hasNewFeedback = true;
							}

							DeviceUtil.setStringPref(context,
									"feedback_content", "{\"data\":" + data
											+ "}");
							// The count is saved even on a forced pull, which never raises the
							// flag, so replies seen by a forced pull are not flagged by a later
							// pull.
							DeviceUtil.setIntPref(context,
									"feedback_content_rpl_num", newRplNum);
							// Written only after a successful parse, so a failed pull is retried
							// on the next call.
							DeviceUtil.setStringPref(context,
									"feedback_content_time",
									System.currentTimeMillis() + "");

						} catch (JSONException e) {
							e.printStackTrace();
							return;
						}

					}
				}
			}).start();
		}
	}

}
