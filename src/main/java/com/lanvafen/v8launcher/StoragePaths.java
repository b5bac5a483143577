/*
 * Builds the launcher's folder paths as Android/data/<package> under external storage, with img,
 * cache, theme, temp and file subfolders, and creates them on demand. Each call recomputes every
 * path from the mount state and the application package name.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.os.Environment;

import com.lanvafen.v8launcher.activity.LaucherApplication;

import java.io.File;

public class StoragePaths {
	public static String APP_DATA_DIR = "Android/data";
	
	/**
	 * mkdirs creates missing parents and returns false when a folder exists or cannot be made.
	 * Those results are not used.
	 */
	public static void createDirs() {
		new File(getAppDir()).mkdirs();
		new File(getCacheDir()).mkdirs();
		new File(getImageDir()).mkdirs();
		new File(getThemeDir()).mkdirs();
		new File(getTempDir()).mkdirs();
		new File(getFileDir()).mkdirs();
	}
	
	public static String getAppDir() {
		Context context = LaucherApplication.getInstance();
		String packageName = context.getPackageName();
		return getExternalStorageRoot() + File.separator + APP_DATA_DIR + File.separator + packageName;
	}
	
	public static String getImageDir() {
		return getAppDir() + File.separator + "img";
	}
	
	public static String getCacheDir() {
		return getAppDir() + File.separator + "cache";
	}
	
	public static String getThemeDir() {
		return getAppDir() + File.separator + "theme";
	}
	
	public static String getTempDir() {
		return getAppDir() + File.separator + "temp";
	}
	
	public static String getFileDir() {
		return getAppDir() + File.separator + "file";
	}
	
	private static String getExternalStorageRoot() {
		// The root is the external storage directory only when the state is MEDIA_MOUNTED.
		// Read-only media count as not mounted, and the result then stays empty.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String result = "";
		if (sdCardExist) {
			result = Environment.getExternalStorageDirectory().toString();
		}

		return result;
	}
}
