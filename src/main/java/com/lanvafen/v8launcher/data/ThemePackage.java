/*
 * Imports a theme shipped as a zip. The archive is extracted into a per-id folder under the theme
 * directory, then the folder's top-level entries are matched by exact name into a ThemePackage.
 * themeInfo.xml and widgetInfo.xml are parsed as JSON text: the first gives the descriptive
 * fields, the second the widget styling fields. Image files found by name become absolute paths on
 * the theme. A theme counts as loaded only if its info file supplied a name, so importTheme and
 * loadTheme return null otherwise.
 */
package com.lanvafen.v8launcher.data;

import android.util.Log;

import com.lanvafen.v8launcher.StoragePaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemePackage {
	private static String TAG = ThemePackage.class.getSimpleName();
	/**
	 * Names loadTheme matches against the extracted folder's top-level entries; matching is exact
	 * and case-sensitive.
	 */
	public static String THEME_INFO_FILE = "themeInfo.xml";
	public static String WIDGET_INFO_FILE = "widgetInfo.xml";
	public static String PREVIEW_FILE = "pic.jpg";
	public static String WALLPAPER1_FILE = "wallpaper1.jpg";
	public static String WALLPAPER2_FILE = "wallpaper2.jpg";
	public static String WALLPAPER3_FILE = "wallpaper3.jpg";
	public static String ICONS_DIR = "icons";
	public static String SCREENSHOTS_DIR = "screenshots";
	
	public String themeId;
	public String name;
	public String version;
	public String size;
	public String versionName;
	public String description;
	public String author;
	
	public String previewPath;
	public String wallpaper1Path;
	public String wallpaper2Path;
	public String wallpaper3Path;
	public ArrayList<String> iconPaths = new ArrayList<String>();
	public ArrayList<String> screenshotPaths = new ArrayList<String>();
	public String extraPath;

	public String widgetName;
	public String widgetVersion;
	public String themeDir;
	
	/**
	 * Widget styling from widgetInfo.xml; a key absent from the file leaves the field at 0 or
	 * null, except touchPanelTitle, which starts at 1.
	 */
	public int calendarDaySize;
	public int calendarDateSize;
	public String calendarDayColor;
	public String calendarDateColor;
	public int calendarDayPosition;
	public int calendarDatePosition;
	public String touchPanelColor;
	public String touchPanelFontColor;
	public int touchPanelCorner = 0;
	public int touchPanelTitle = 1;
	public int touchPanelHaveTitleDiv = 0;
	public int touchPanelHaveItemDiv = 0;
	public String touchPanelDivColor;
	public String touchPanelWeatherColor;
	public String touchPanelWeatherFontColor;
	public int clockHourHandWidth;
	public int clockMinuteHandWidth;
	public int clockSecondHandWidth;
	public String clockHourHandColor;
	public String clockMinuteHandColor;
	public String clockSecondHandColor;

	/**
	 * Extracts every entry under targetDir, passing each path through entryFile so that an entry
	 * resolving outside targetDir throws IOException and ends extraction. Directory entries create
	 * one level with mkdir. File entries first create their parents with mkdirs, since a zip need
	 * not list directories before their files. Data is copied in 1024-byte chunks, and the return
	 * value is always 0.
	 */
	private static int unzip(File sourceFile, String targetDir) throws IOException {
		ensureDirExists(targetDir);
		ZipFile zipFile = null;
		OutputStream os = null;
		InputStream is = null;
		zipFile = new ZipFile(sourceFile);
		Enumeration<?> entryEnum = zipFile.entries();
		ZipEntry zipEntry = null;
		String dirName = "";
		byte[] buffer = new byte[1024];
		while (entryEnum.hasMoreElements()) {
			zipEntry = (ZipEntry) entryEnum.nextElement();
			if (zipEntry.isDirectory()) {
				dirName = zipEntry.getName();
				Log.d(TAG, "upZipFile folder=" + dirName);
				String path = targetDir + File.separator + dirName;
				Log.d(TAG, "upZipFile str = " + path);
				File folder = entryFile(targetDir, path, dirName);
				folder.mkdir();
			} else {
				Log.d(TAG, "upZipFile file=" + zipEntry.getName());
				String path = targetDir + File.separator + zipEntry.getName();
				File destFile = entryFile(targetDir, path, zipEntry.getName());
				destFile.getParentFile().mkdirs();
				os = new BufferedOutputStream(new FileOutputStream(destFile));
				is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
				int readLen = 0;
				while ((readLen = is.read(buffer, 0, 1024)) != -1) {
					os.write(buffer, 0, readLen);
				}
				is.close();
				os.close();
			}
		}
		zipFile.close();
		Log.d(TAG, "upZipFile finish");
		return 0;
	}

	/**
	 * Compares canonical paths, which resolve "..". Example: targetDir /t with entry ../x gives
	 * /x, which neither equals /t nor starts with /t/, so it throws; entry a/b gives /t/a/b and
	 * passes. Appending the separator stops /t2 from passing as inside /t.
	 */
	private static File entryFile(String targetDir, String path, String entryName) throws IOException {
		File file = new File(path);
		String basePath = new File(targetDir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
			throw new IOException("Zip entry is outside the target directory: " + entryName);
		}
		return file;
	}
	
	/**
	 * Extracts into StoragePaths.getThemeDir()/themeId, reusing the folder if it already exists.
	 * Any zip or IO failure returns null. On success the source archive is only marked for
	 * deletion at VM exit, and the folder is loaded.
	 */
	public static ThemePackage importTheme(String themeFilePath, String themeId) {
		String themeDir = StoragePaths.getThemeDir() + File.separator + themeId;
		boolean result = true;

		File zipFile = new File(themeFilePath);
		try {
			unzip(zipFile, themeDir);
		} catch (ZipException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		
		if (!result) {
			return null;
		}
		zipFile.deleteOnExit();

		return loadTheme(themeDir, themeId);
	}
	
	/**
	 * Reads the file in a single read sized by available() and decodes it as UTF-8. On any
	 * exception it returns the empty string, which both parsers treat as nothing to parse.
	 */
	private static String readFileText(String filePath) {
		String res="";
		try {
			FileInputStream fin = new FileInputStream(filePath);
			int length = fin.available();
			byte [] buffer = new byte[length];
			fin.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");
			fin.close(); 
		}catch(Exception e){
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Sets name, size, version and description only for keys present; a JSON error keeps what was
	 * set before it, and a file without a name key makes loadTheme reject the theme.
	 */
	private static void parseThemeInfo(String filePath, ThemePackage theme) {
		String result = readFileText(filePath);
		if (result == null || result.length() == 0) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject == null)
				return;
			
			if(jsonObject.has("name"))
				theme.name = jsonObject.getString("name");
			if(jsonObject.has("size"))
				theme.size = jsonObject.getString("size");
			if(jsonObject.has("version"))
				theme.version = jsonObject.getString("version");
			if(jsonObject.has("description"))
				theme.description = jsonObject.getString("description");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * filePath must be an existing directory. The icons folder is skipped, leaving iconPaths as it
	 * was, and screenshots are collected in listFiles order, which is unsorted. Each info parser
	 * runs at most once, since names are unique within a folder.
	 */
	public static ThemePackage loadTheme(String filePath, String id) {
		Log.d(TAG, "readThemeFile filePath=" + filePath + ", themeId=" + id);
		ThemePackage theme = new ThemePackage();
		theme.themeId = new String(id);
		theme.themeDir = filePath;
	
		File pathFile = new File(filePath);
		File[] files = pathFile.listFiles();
		for (int i = 0; i < files.length; i++) {
			File itemFile = files[i];
			if (itemFile.getName().equals(THEME_INFO_FILE)) {
				parseThemeInfo(itemFile.getAbsolutePath(), theme);
			} else if (itemFile.getName().equals(PREVIEW_FILE)) {
				theme.previewPath = itemFile.getAbsolutePath();
			} else if (itemFile.getName().equals(WALLPAPER1_FILE)) {
				theme.wallpaper1Path = itemFile.getAbsolutePath();
			} else if (itemFile.getName().equals(WALLPAPER2_FILE)) {
				theme.wallpaper2Path = itemFile.getAbsolutePath();
			} else if (itemFile.getName().equals(WALLPAPER3_FILE)) {
				theme.wallpaper3Path = itemFile.getAbsolutePath();
			} else if (itemFile.getName().equals(ICONS_DIR)) {
				continue;
			} else if (itemFile.getName().equals(WIDGET_INFO_FILE)) {
				parseWidgetInfo(itemFile.getAbsolutePath(), theme);
			} else if (itemFile.getName().equals(SCREENSHOTS_DIR)) {
				if (itemFile.isDirectory()) {
					// The list is replaced rather than appended to.
					theme.screenshotPaths = new ArrayList<String>();
					File screenshotsFile = new File(itemFile.getAbsolutePath());
					File[] screenshots = screenshotsFile.listFiles();
					for (int j = 0; j < screenshots.length; j++) {
						File screenshotFile =  screenshots[j];
						theme.screenshotPaths.add(screenshotFile.getAbsolutePath());
					}
				}
			}
		}		
		
		// The name is the only required field; without it the theme is discarded even if its
		// images were found.
		if (theme.name == null) 
			return null;
		else
			return theme;
	}
	
	private static void ensureDirExists(String path) {
		File file = new File(path);
		if (!file.exists())
			file.mkdirs();
	}
	
	/**
	 * Each key is optional. getInt accepts numbers and numeric strings, and a value it cannot
	 * convert throws, so fields after the failing key keep their defaults.
	 */
	private static void parseWidgetInfo(String filePath, ThemePackage theme) {
		String result = readFileText(filePath);
		if (result == null || result.length() == 0) {
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject == null)
				return;
			
			if(jsonObject.has("calendar_day_size"))
				theme.calendarDaySize = jsonObject.getInt("calendar_day_size");		
			if(jsonObject.has("calendar_date_size"))
				theme.calendarDateSize = jsonObject.getInt("calendar_date_size");	
			if(jsonObject.has("calendar_day_color"))
				theme.calendarDayColor = jsonObject.getString("calendar_day_color");	
			if(jsonObject.has("calendar_date_color"))
				theme.calendarDateColor = jsonObject.getString("calendar_date_color");	
			if(jsonObject.has("calendar_day_position"))
				theme.calendarDayPosition = jsonObject.getInt("calendar_day_position");
			if(jsonObject.has("calendar_date_position"))
				theme.calendarDatePosition = jsonObject.getInt("calendar_date_position");
			if(jsonObject.has("touch_panel_color"))
				theme.touchPanelColor = jsonObject.getString("touch_panel_color");
			if(jsonObject.has("touch_panel_font_color"))
				theme.touchPanelFontColor = jsonObject.getString("touch_panel_font_color");
			if(jsonObject.has("touch_panel_corner"))
				theme.touchPanelCorner = jsonObject.getInt("touch_panel_corner");
			if(jsonObject.has("touch_panel_title"))
				theme.touchPanelTitle = jsonObject.getInt("touch_panel_title");
			if(jsonObject.has("touch_panel_have_title_div"))
				theme.touchPanelHaveTitleDiv = jsonObject.getInt("touch_panel_have_title_div");
			if(jsonObject.has("touch_panel_have_item_div"))
				theme.touchPanelHaveItemDiv = jsonObject.getInt("touch_panel_have_item_div");
			if(jsonObject.has("touch_panel_div_color"))
				theme.touchPanelDivColor = jsonObject.getString("touch_panel_div_color");
			if(jsonObject.has("touch_panel_weather_color"))
				theme.touchPanelWeatherColor = jsonObject.getString("touch_panel_weather_color");
			if(jsonObject.has("touch_panel_weather_font_color"))
				theme.touchPanelWeatherFontColor = jsonObject.getString("touch_panel_weather_font_color");
			if(jsonObject.has("clock_hour_hand_width"))
				theme.clockHourHandWidth = jsonObject.getInt("clock_hour_hand_width");
			if(jsonObject.has("clock_minute_hand_width"))
				theme.clockMinuteHandWidth = jsonObject.getInt("clock_minute_hand_width");
			if(jsonObject.has("clock_second_hand_width"))
				theme.clockSecondHandWidth = jsonObject.getInt("clock_second_hand_width");
			if(jsonObject.has("clock_hour_hand_color"))
				theme.clockHourHandColor = jsonObject.getString("clock_hour_hand_color");
			if(jsonObject.has("clock_minute_hand_color"))
				theme.clockMinuteHandColor = jsonObject.getString("clock_minute_hand_color");
			if(jsonObject.has("clock_second_hand_color"))
				theme.clockSecondHandColor = jsonObject.getString("clock_second_hand_color");			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
