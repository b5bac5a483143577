/*
 * Fetches a remote app list and stores the wallpaper app's package, activity and download URL as
 * string preferences. getWallpaperPackage reads the stored package, falling back to a built-in
 * default until a refresh has saved one. refreshInnerApps runs on its own thread and leaves the
 * preferences unchanged when the request returns null or the JSON lacks the expected fields.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.util.Log;

import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.DeviceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperConfig 
{

	private final static String TAG = WallpaperConfig.class.getSimpleName();
	public static String getWallpaperPackage()
	{
		Context ctx = LaucherApplication.getInstance();
		return DeviceUtil.getStringPref(ctx, "wallpaper_pkg", "com.vsun.oswallpaperhd");
	}
	
	public static void refreshInnerApps()
	{
		new Thread(){
	
			@Override
			public void run() 
			{
				// The response is expected as an object whose "data" object holds an array also
				// named "data", with icon_id, package, activity and url in each entry.
				String urlString = AppConfig.wallpaperDownloadUrl();
				Log.d(TAG, "updateInnerAppInfo url=" + urlString);
				String result = HttpHelper.httpGet(urlString);
				Log.d(TAG, "updateInnerAppInfo result=" + result);
				if (result != null) 
				{
					try {
						JSONObject json = new JSONObject(result);
						if (!json.has("data")) 
							return ;
						JSONObject data = json.getJSONObject("data");
						if (data == null) 
							return ;
						// In org.json a missing key makes getJSONObject or getJSONArray throw,
						// which the catch below handles, ending the whole refresh.
						JSONArray items = data.getJSONArray("data");
						if (items == null) 
							return ;
						for (int i = 0; i < items.length(); i++)
						{
							JSONObject item = items.getJSONObject(i);
							String iconId = item.getString("icon_id");
							String pkgName = item.getString("package");
							String activityName = item.getString("activity");
							String downUrl = item.getString("url");
							// Only entries with icon_id "9001" are stored; if several match, the
							// last one processed wins.
							if (iconId.equals("9001")) 
							{
								Context ctx = LaucherApplication.getInstance();
								// key, packageName, activity name, download url
								DeviceUtil.setStringPref(ctx, "wallpaper_pkg", pkgName);
								DeviceUtil.setStringPref(ctx, "wallpaper_activity", activityName);
								DeviceUtil.setStringPref(ctx, "wallpaper_url", downUrl);
							}
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			
		}.start();
	}
}
