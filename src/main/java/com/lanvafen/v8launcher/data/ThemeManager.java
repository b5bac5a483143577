/*
 * Manages launcher themes: it scans the theme directory into a map of theme packages keyed by
 * folder name, keeps the chosen theme name in a string preference, and serves icons, wallpaper and
 * calendar and touch panel style values for that theme. The single instance is built lazily by
 * getInstance, which registers the icon file names, loads the themes and reads the default_theme
 * meta-data before any caller can use it. Icon lookups build a file path from the theme directory,
 * the saved theme name and the package's icon folder, and fall back to scaled app resources when
 * no usable file exists. Each style getter reads the saved name, looks up its package and uses a
 * built-in default when none is found; some defaults depend on the iosTheme flag. Applying a theme
 * saves its name first, then sets the wallpaper and broadcasts a reset on a background thread.
 */
package com.lanvafen.v8launcher.data;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.StoragePaths;
import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.activity.Launcher;
import com.lanvafen.vsharelauncher.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThemeManager {
	private static final String TAG = ThemeManager.class.getSimpleName();
	
	private static ThemeManager instance;
	
	/**
	 * Set only in loadDefaultTheme, from the manifest meta-data, and chooses between two sets of
	 * fallback panel styles when no theme package is loaded for the saved name.
	 */
	private static boolean iosTheme = false;
	
	/**
	 * Maps each drawable resource id to the file name looked up in a theme's icon folder;
	 * registerIcons fills it before any icon is requested.
	 */
	private HashMap<Integer, String> iconFileNames = new HashMap<Integer, String>();
	
	private HashMap<String, String> extraMap = new HashMap<String, String>();
	
	// themes
	private HashMap<String, ThemePackage> themes =
		new HashMap<String, ThemePackage>();
	
	private HashMap<String, ThemePackage> themeCache =
			new HashMap<String, ThemePackage>();
	
	/**
	 * The first call builds the instance and runs loadDefaultTheme before storing nothing else, so
	 * the icon table and theme map are filled before it is returned; later calls return the same
	 * object.
	 */
	public static ThemeManager getInstance() {
		
		if (instance == null) {
			instance = new ThemeManager();
			instance.loadDefaultTheme();
		}
		
		return instance;
	}
	
	private void applyWallpaper(final ThemePackage theme, Context context){
		int screenWidth = LayoutMetrics.getScreenWidth();
		int screenHeight = LayoutMetrics.getScreenHeight();
		
		// Picks the wallpaper by screen width: up to 480 px uses the first path, up to 720 px the
		// second, anything wider the third; e.g. a 600 px wide screen takes wallpaper2Path.
		String wallpaperPath = screenWidth <= 480 ? theme.wallpaper1Path :
			(screenWidth <= 720 ? theme.wallpaper2Path :
				theme.wallpaper3Path);
		
		// Nothing changes when the chosen size has no path or its file is missing; the other two
		// sizes are not tried instead.
		if (wallpaperPath != null && new File(wallpaperPath).exists()) {
			
			WallpaperManager wm = WallpaperManager.getInstance(context);
			
			Bitmap bmp = BitmapFactory.decodeFile(wallpaperPath);
			// A file that does not decode leaves the current wallpaper as it is.
			if (bmp == null) {
				return;
			}
			try {
				// Requests a wallpaper the size of the screen before setting the bitmap; an
				// IOException from either call is only printed.
				wm.suggestDesiredDimensions(screenWidth, screenHeight);
				wm.setBitmap(bmp);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Fills the icon table and theme map, then sets iosTheme when the default_theme meta-data
	 * equals IOS exactly, with case mattering; a failed package lookup leaves the flag false.
	 */
	private void loadDefaultTheme() {
		
		registerIcons();
		
		loadThemes();
		
		Context context = LaucherApplication.getInstance();
		ApplicationInfo appInfo = null;
		try {
			appInfo = context.getPackageManager().getApplicationInfo(
				    context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (appInfo != null && appInfo.metaData.getString(
				"default_theme").equals("IOS")) {
			iosTheme = true;
		}
	}
	
	/**
	 * Clears and refills the id-to-file table, so a theme's icon folder must use these exact file
	 * names for its images to replace the resources.
	 */
	private void registerIcons() {
		iconFileNames.clear();
		
		iconFileNames.put(R.drawable.app__browser, "app__browser.png");
		iconFileNames.put(R.drawable.app__calculator, "app__calculator.png");
		iconFileNames.put(R.drawable.app__camera, "app__camera.png");
		iconFileNames.put(R.drawable.app__clock, "app__clock.png");
		iconFileNames.put(R.drawable.app__contacts, "app__contacts.png");
		iconFileNames.put(R.drawable.app__dialer, "app__dialer.png");
		iconFileNames.put(R.drawable.app__download, "app__download.png");
		iconFileNames.put(R.drawable.app__gallery, "app__gallery.png");
		iconFileNames.put(R.drawable.app__gsettings, "app__gsettings.png");
		iconFileNames.put(R.drawable.app__mail, "app__mail.png");
		iconFileNames.put(R.drawable.app__map, "app__map.png");
		iconFileNames.put(R.drawable.app__music, "app__music.png");
		iconFileNames.put(R.drawable.app__settings, "app__settings.png");
		iconFileNames.put(R.drawable.app__text, "app__text.png");
		iconFileNames.put(R.drawable.app__videos, "app__videos.png");
		iconFileNames.put(R.drawable.app_chrome, "app_chrome.png");
		iconFileNames.put(R.drawable.app_com_google_android_talk, "app_com_google_android_talk.png");
		iconFileNames.put(R.drawable.app_facebook, "app_facebook.png");
		iconFileNames.put(R.drawable.app_gamecenter, "app_gamecenter.png");
		iconFileNames.put(R.drawable.app_gmail, "app_gmail.png");
		iconFileNames.put(R.drawable.app_google, "app_google.png");
		iconFileNames.put(R.drawable.app_googleplus, "app_googleplus.png");
		iconFileNames.put(R.drawable.app_store, "app_store.png");
		iconFileNames.put(R.drawable.app_wallpaper, "app_wallpaper.png");
		iconFileNames.put(R.drawable.app_youtube, "app_youtube.png");
		iconFileNames.put(R.drawable.calendar, "calendar.png");
		iconFileNames.put(R.drawable.home_setting, "home_setting.png");
		
		// Background images go through the same lookup as app icons, so getIconBitmap scales them
		// to the icon size as well.
		iconFileNames.put(R.drawable.boost_bg, "boost_bg.png");
		iconFileNames.put(R.drawable.calendar_bg, "calendar_bg.png");
		iconFileNames.put(R.drawable.app_theme, "app_theme.png");
		iconFileNames.put(R.drawable.weather_bg, "weather_bg.png");
		iconFileNames.put(R.drawable.app_common_bg, "app_common_bg.png");
	}
	
	/**
	 * Returns the saved theme's image for iconId, scaled to the launcher icon size, or the scaled
	 * resource image when no theme name is saved, the file is missing or it fails to decode.
	 */
	public Bitmap getIconBitmap(int iconId) {
		
		Bitmap bitmap = null;
		if (iconFileNames == null) {
			return getDefaultIcon(iconId);
		}
		String currentTheme = getCurrentTheme();
		if (currentTheme == null) {
			return getDefaultIcon(iconId);
		}
		
		String fileName = iconFileNames.get(iconId);
		// Path layout is theme directory, then saved theme name, then ThemePackage.ICONS_DIR, then
		// the registered file name.
		String filePath = StoragePaths.getThemeDir()
				+ File.separator
				+ currentTheme
				+ File.separator
				+ ThemePackage.ICONS_DIR
				+ File.separator
				+ fileName;
		File iconFile = new File(filePath);
		if (iconFile.exists()) {
			bitmap = BitmapFactory.decodeFile(filePath);
			if (bitmap == null) {
				return getDefaultIcon(iconId);
			} else {
				
				int scaledWidth = LayoutMetrics.getScaledIconWidth();
				int scaledHeight = LayoutMetrics.getScaledIconHeight();
				
				// Redraws only when a side differs; e.g. a 96x96 file with a 120x120 target is
				// stretched with filtering into a new 120x120 ARGB_8888 bitmap, while a file
				// already 120x120 is returned as decoded.
				if (bitmap.getWidth() != scaledWidth ||
					bitmap.getHeight() != scaledHeight) {
					
					Bitmap tempBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight,
							Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(tempBitmap);
					canvas.setDrawFilter(
							new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
					
					Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					Rect destRect = new Rect(0, 0, scaledWidth, scaledHeight);
					canvas.drawBitmap(bitmap, srcRect, destRect, null);
					
					bitmap = tempBitmap;
				}
				
				return bitmap;
			}
		} else {
			return getDefaultIcon(iconId);
		}
	}
	
	/**
	 * Stored under the same current_theme key that getCurrentTheme reads, so every style getter
	 * and icon lookup follows this value.
	 */
	public void saveCurrentTheme(String theme) {
		DeviceUtil.setStringPref(LaucherApplication.getInstance(), 
				"current_theme", theme);
	}
	
	/**
	 * An unknown name returns false and saves nothing. Otherwise the name is saved at once and
	 * true is returned before the wallpaper is set, since that work and the reset broadcast run on
	 * a new thread.
	 */
	public boolean applyTheme(final Context context, String themeName) {
		
		final ThemePackage theme = themes.get(themeName);
		if (theme == null) {
			return false;
		}
		
		saveCurrentTheme(themeName);
		
		if (theme != null) {
			new Thread() {
				@Override
				public void run() {
					applyWallpaper(theme, context);
					//桌面重置
					Intent intent = new Intent(Launcher.ACTION_RESET);
					// The reset follows the wallpaper step on the same thread, and the new name
					// was saved before the thread started.
					context.sendBroadcast(intent);
				};
			}.start();
		}
		
		return true;
	}
	
	/**
	 * Registers the imported package under name, replacing any entry with that name; the saved
	 * theme is not changed, so applyTheme is still needed to switch to it.
	 */
	public boolean addTheme(String path, String name) {
		ThemePackage theme = ThemePackage.importTheme(path, name);
		if (theme == null) {
			return false;
		}
		themes.put(name, theme);
		
		return true;
	}
	
	/**
	 * Scales the resource image on every call, even when it already has the icon size; the
	 * resource must be a bitmap drawable for the cast to work.
	 */
	public Bitmap getDefaultIcon(int resId) {
		
		int scaledWidth = LayoutMetrics.getScaledIconWidth();
		int scaledHeight = LayoutMetrics.getScaledIconHeight();
		
		Drawable drawable = LaucherApplication.getInstance().getResources().getDrawable(resId);
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
		
		Bitmap tempBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(tempBitmap);
		canvas.setDrawFilter(
				new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG));
		
		Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect destRect = new Rect(0, 0, scaledWidth, scaledHeight);
		canvas.drawBitmap(bitmap, srcRect, destRect, null);
		return tempBitmap;
	}
	
	public ThemePackage getTheme(String theme) {
		return themes.get(theme);
	}
	
	/**
	 * Rebuilds the map from scratch: each subfolder that ThemePackage.loadTheme accepts is stored
	 * under its folder name, and plain files and rejected folders are skipped.
	 */
	public void loadThemes() {
		themes.clear();
		
		// load user themes
		String themePath = StoragePaths.getThemeDir();
		
		File themeFolder = new File(themePath);
		if (!themeFolder.exists()) {
			// A freshly created directory holds no themes, so the saved name is reset to an empty
			// name.
			themeFolder.mkdirs();
			saveCurrentTheme("");
		} else {
			File[] themeFolders = themeFolder.listFiles();
			// A folder that can't be listed keeps the current theme as it is.
			if (themeFolders == null) {
				return;
			}
			for (int i = 0; i < themeFolders.length; i ++) {
				File themeDir = themeFolders[i];
				if (themeDir.isDirectory()) {
					String themeName = themeDir.getName();
					ThemePackage theme = ThemePackage.loadTheme(
							themeDir.getAbsolutePath(), themeName);
					if (theme != null) {
						themes.put(themeName, theme);
					}
				}
			}
			// If the saved theme did not load, the saved name is reset so lookups no longer point
			// at it.
			String currentThemeName = getCurrentTheme();
			if (themes.get(currentThemeName) == null) {
				saveCurrentTheme("");
			}
		}
	}
	
	/**
	 * Returns null until a name has been saved.
	 */
	public String getCurrentTheme() {
		return DeviceUtil.getStringPref(LaucherApplication.getInstance(), "current_theme", null);
	}
	
	/**
	 * Returns a new list of the loaded packages in HashMap iteration order, not sorted by name.
	 */
	public ArrayList<ThemePackage> getThemes() {
		ArrayList<ThemePackage> list = new ArrayList<ThemePackage>();
		Iterator<Map.Entry<String, ThemePackage>> iterator = themes.entrySet().iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, ThemePackage> entry = iterator.next();
			list.add(entry.getValue());
		}
		return list;
	}
	
	/**
	 * Calendar sizes and positions treat 0 in the theme as unset: e.g. a calendarDaySize of 0
	 * falls back to the dot spacing, while 24 is used as given.
	 */
	public int getCalendarDaySize() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.calendarDaySize != 0) {
			return theme.calendarDaySize;
		} else {
			return LayoutMetrics.getDotSpacing();
		}
	}

	public int getCalendarDateSize() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.calendarDateSize != 0) {
			return theme.calendarDateSize;
		} else {
			return LayoutMetrics.getPageDotSize();
		}
	}

	public int getCalendarDayPosition() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.calendarDayPosition != 0) {
			return theme.calendarDayPosition;
		} else {
			Context context = LaucherApplication.getInstance();
			String packageName = context.getPackageName();
			// Without a theme value, two specific package names get position 3 and any other
			// package gets 0.
			if (packageName.equals("com.lanvafen.os9launcherhd") || packageName.equals("com.lanvafen.vsharelauncher")) {
				return 3;
			} else {
				return 0;
			}
		}
	}
	
	public int getCalendarDatePosition() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.calendarDatePosition != 0) {
			return theme.calendarDatePosition;
		} else {
			return -2;
		}
	}

	/**
	 * Color getters treat a null theme field as unset and return the fallback as a hex string.
	 */
	public String getCalendarDayColor() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.calendarDayColor != null) {
			return theme.calendarDayColor;
		} else {
			return "#ffffff";
		}
	}
	
	public String getCalendarDateColor() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.calendarDateColor != null) {
			return theme.calendarDateColor;
		} else {
			return "#000000";
		}
	}
	
	public String getTouchPanelColor() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.touchPanelColor != null) {
			return theme.touchPanelColor;
		} else {
			// The default used when iosTheme is set has an alpha byte in front of the RGB digits.
			return iosTheme ? "#96FFFFFF" : "#ffffff";
		}
	}
	
	public String getTouchPanelFontColor() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.touchPanelFontColor != null) {
			return theme.touchPanelFontColor;
		} else {
			return "#000000";
		}
	}
	
	/**
	 * Unlike the calendar getters, the panel's integer settings use the theme's value whenever a
	 * theme is loaded, even 0; only without a theme do the fallbacks apply.
	 */
	public int getTouchPanelTitle() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null) {
			return theme.touchPanelTitle;
		} else {
			return iosTheme ? 0 : 1;
		}
	}
	
	public int getTouchPanelCorner() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null) {
			return theme.touchPanelCorner;
		} else {
			return iosTheme ? 30 : 0;
		}
	}
	
	public int getTouchPanelHaveTitleDiv() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null) {
			return theme.touchPanelHaveTitleDiv;
		} else {
			return 0;
		}
	}
	
	public int getTouchPanelHaveItemDiv() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null) {
			return theme.touchPanelHaveItemDiv;
		} else {
			return iosTheme ? 1 : 0;
		}
	}
	
	public String getTouchPanelDivColor() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.touchPanelDivColor != null) {
			return theme.touchPanelDivColor;
		} else {
			return iosTheme ? "#e2e3e3" : "#ffffff";
		}
	}
	
	public String getTouchPanelWeatherColor() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.touchPanelWeatherColor != null) {
			return theme.touchPanelWeatherColor;
		} else {
			return iosTheme ? "#95b0de" : "#1f98ff";
		}
	}
	
	public String getTouchPanelWeatherFontColor() {
		String themeName = getCurrentTheme();
		ThemePackage theme = getTheme(themeName);
		if (theme != null && theme.touchPanelWeatherFontColor != null) {
			return theme.touchPanelWeatherFontColor;
		} else {
			return "#ffffff";
		}
	}
	
	// copies the bundled theme from assets to the temp dir, then imports and applies it
	public void copyAssetTheme() {
		Context context = LaucherApplication.getInstance();
		AssetManager assets = context.getAssets();

		InputStream is = null;
		OutputStream os = null;
		// The copy goes to the temp directory under the asset's own name and overwrites any
		// earlier copy there.
		String destStr = StoragePaths.getTempDir() +
				File.separator + AppConfig.themeName;
		try {
			os = new FileOutputStream(destStr);
			is = assets.open(AppConfig.themeName);

			int length;
			byte[] buffer = new byte[1024];
			// The buffer is 1024 bytes, so each write copies at most that many bytes.
			length = is.read(buffer);
			// Copying stops when read returns 0 or -1. The streams are closed whether or not the
			// copy succeeds.
			while (length > 0) {
				os.write(buffer, 0, length);
				length = is.read(buffer);
			}

			os.flush();
		} catch (IOException e) {
			Log.d(TAG, "copy assets file failed msg="+e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (is != null)
					is.close();
				if (os != null)
					os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Import and apply run even if the copy failed; the package is keyed by themeVersion, not
		// by the file name, and if import returns null applyTheme finds no entry and returns
		// false.
		addTheme(destStr, AppConfig.themeVersion);
		applyTheme(context, AppConfig.themeVersion);
	}
}
