/*
 * Sends ad tracking requests in the background. fireTrackingUrls chooses URLs from an InMobiAd by
 * event type, puts the current time in place of a $TS placeholder for a fixed set of hosts, and
 * issues GET requests through HttpHelper with a caller-given user agent, which getUserAgent can
 * supply from a WebView's settings.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.HttpHelper;

import java.util.Date;

public class InmobiHelper 
{
	private static Context appContext;
	private static String TAG = "InmobiHelper";
	static
	{
		appContext = LaucherApplication.getInstance();
	}
	
	/**
	 * Builds a temporary WebView only to read its default user agent string; WebView must be
	 * created on the UI thread.
	 */
	public static String getUserAgent(Context ctx)
	{
		WebView webview = new WebView(ctx);
	   	webview.layout(0, 0, 0, 0);
	   	WebSettings settings = webview.getSettings();
	   	return settings.getUserAgentString();
	}
	
	/**
	 * userAgent is passed as the first argument to HttpHelper.httpGetWithUserAgent. Type 8 fires
	 * each non-null URL on its own thread, 18 and 120 their one if not null; other types do nothing.
	 */
	public static void fireTrackingUrls(final String userAgent, final InMobiAd ad, final int type)
	{
		// The outer thread keeps the caller from waiting; for type 8, each URL gets a further
		// thread, so up to three requests run at once.
		new Thread(new Runnable(){

			@Override
			public void run() 
			{
				if (type == 120) 
				{
					// Like type 8, types 120 and 18 fire only a URL the ad has.
					if (ad.urlEt120 != null) {
						String url120 = replaceTimestamp(ad.urlEt120);
						HttpHelper.httpGetWithUserAgent(userAgent, url120);
					}
				}
				else if (type == 18) 
				{
					if (ad.urlEt18 != null) {
						String url18 = replaceTimestamp(ad.urlEt18);
						HttpHelper.httpGetWithUserAgent(userAgent, url18);
					}
				}
				else if (type == 8) 
				{
					if (ad.urlEt8_1 != null) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								String urlet81 = replaceTimestamp(ad.urlEt8_1);
								HttpHelper.httpGetWithUserAgent(userAgent, urlet81);
							}
						}).start();
					}
					
					if (ad.urlEt8_2 != null) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								String urlet82 = replaceTimestamp(ad.urlEt8_2);
								HttpHelper.httpGetWithUserAgent(userAgent, urlet82);
							}
						}).start();
					}
					
					if (ad.urlEt8_3 != null) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								String urlet83 = replaceTimestamp(ad.urlEt8_3);
								HttpHelper.httpGetWithUserAgent(userAgent, urlet83);
							}
						}).start();
					}
				}
			}
			
		}).start();
	}
	
	private static String replaceTimestamp(String str)
	{
		// Only URLs that contain one of the three listed hosts and the $TS token are changed;
		// every $TS becomes the current time in milliseconds since the epoch, e.g. "t=$TS" turns
		// into "t=" followed by that count.
		if (str.contains("au.w.inmobi.com") || str.contains("et.w.inmobi.com") || str.contains("c.w.inmobi.com")) 
		{
			if (str.contains("$TS")) 
			{
				long timeStamp = (new Date(System.currentTimeMillis())).getTime();
				str = str.replace("$TS", timeStamp + "");
			}
		}
		return str;
	}
}
