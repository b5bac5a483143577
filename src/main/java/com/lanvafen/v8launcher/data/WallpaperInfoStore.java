/*
 * Writes a wallpaper info string to "wallpaper.info" in the app cache directory, through an
 * instance shared by getInstance. saveInfo replaces the file's content on each call and only
 * prints any exception.
 */
package com.lanvafen.v8launcher.data;

import com.lanvafen.v8launcher.StoragePaths;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class WallpaperInfoStore 
{
	private static WallpaperInfoStore instance;
	private String TAG = WallpaperInfoStore.class.getSimpleName();
	
	private HashMap<String, String> cache;
	private HashMap<String, String> pending;
	public WallpaperInfoStore()
	{
		super();
		cache = new HashMap<String, String>();
		pending = new HashMap<String, String>();
	}
	
	/**
	 * Creates the shared instance on the first call and returns it afterwards.
	 */
	public static WallpaperInfoStore getInstance()
	{
		if (instance == null) {
			instance = new WallpaperInfoStore();
		}
		return instance;
	}
	
	private String getInfoPath()
	{
		return StoragePaths.getCacheDir() + File.separator + "wallpaper.info";
	}
	
	/**
	 * Opening the stream empties the file first, so a null str, caught by the last catch, leaves
	 * it empty. getBytes uses the platform default charset.
	 */
	public void saveInfo(String str) 
	{
		String filePath = getInfoPath();
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filePath);
			fos.write(str.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
