/*
 * Reads and writes single values in the app's private SharedPreferences file, named after the
 * package with _preferences added. That is the same file getDefaultSharedPreferences returns.
 * Writers use commit, which saves synchronously and returns whether the write succeeded.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil {
	public static long getLong2(Context context, String key, long defaultValue) {
		SharedPreferences setting = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
		return setting.getLong(key, defaultValue);
	}
	
	/**
	 * Example: package a.b gives the file a.b_preferences.
	 */
	private static String getPrefsName(Context context) {
		return context.getPackageName() + "_preferences";
	}
	
	public static boolean putInt(Context context, String key, int value) {
		SharedPreferences settings = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(key, value);
		return editor.commit();
	}
	
	public static boolean putBoolean(Context context, String key, boolean value) {
	    SharedPreferences settings = context.getSharedPreferences(getPrefsName(context),
	            Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean(key, value);
	    return editor.commit();
	}
	
	public static int getInt2(Context context, String key, int defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(getPrefsName(context),
	            Context.MODE_PRIVATE);
		return settings.getInt(key, defaultValue);
	}
	
	public static boolean getBoolean2(Context context, String key, boolean defaultValue) {
	    SharedPreferences setting = context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE);
	    return setting.getBoolean(key, defaultValue);
	}
}
