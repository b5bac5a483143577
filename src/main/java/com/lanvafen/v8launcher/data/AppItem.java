/*
 * Models one launcher grid entry and moves it between memory, the appinfo_table behind Provider,
 * and the screen. Factory methods build the built-in entries with a blank placeholder icon of the
 * scaled icon size; loadAppItems reads every stored row, and saveItem writes one back as an insert
 * or update keyed by package plus activity, then clears whatever else sat in its slot. launchItem
 * turns a tap into an activity start by itemType, and the market getters and setters keep the ad
 * entry's target in shared preferences.
 */
package com.lanvafen.v8launcher.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvafen.v8launcher.activity.CityListActivity;
import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.activity.DisplaySettingsActivity;
import com.lanvafen.v8launcher.activity.WallpaperActivityOnline;
import com.lanvafen.v8launcher.activity.WeatherDetailActivity;
import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.mvp.view.business.activity.ThemeListActivity;
import com.lanvafen.vsharelauncher.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class AppItem {
	/**
	 * Values for itemType, matched in launchItem; only wallpaper, theme, settings, weather and ad
	 * have a branch there, so the other values start nothing.
	 */
	public static int TYPE_MESSAGING = 1;
	public static int TYPE_DIALER = 2;
	public static int TYPE_BOOST = 3;
	public static int TYPE_CALENDAR = 4;
	public static int TYPE_CLOCK = 5;
	public static int TYPE_WEATHER = 6;
    public static int TYPE_WALLPAPER = 7;
    public static int TYPE_SETTINGS = 8;
    public static int TYPE_THEME = 9;
    public static int TYPE_MARKET = 10;
    public static int TYPE_AD = 11;
    
    /**
     * Each built-in factory puts the same id in both packageName and activityName, giving saveItem
     * a stable package-and-activity key for rows that have no real component.
     */
    public static String boostId = "boost";
    public static String wallpaperId = "wallpaper";
    public static String settingsId = "home.setting";
    public static String themeId = "theme";
    public static String weatherId = "weather";
    public static String marketPackage = "com.lanvafen.v8.market";
    public static String adPackage = "com.lanvafen.ad";
    public static String marketLiteSplash = "com.vshare.market.lite.SplashActivity";
    public static String marketLitePackage = "com.vshare.market.lite";
    public static String marketPlayUrl = "https://play.google.com/store/apps/details?id=com.vshare.market.lite";
    /**
     * Preference keys behind the market getters and setters; the market update key is only read,
     * defaulting to the string 0.
     */
    public static String marketActivityKey = "market_activity";
    public static String marketPackageKey = "market_pkgname";
    public static String marketUrlKey = "market_download_url";
    public static String marketUpdateKey = "market_update_time";
	
	/**
	 * Set only by the factories; the constructors and loadAppItems leave it 0, which matches no
	 * launchItem branch.
	 */
	public int itemType;
	
	public String title;
	
	public String packageName;
	public String activityName;
    public String splashActivity;
    public String marketPackageName;
    public String playUrl;
    
	/* which folder the item belongs to */
	public long folderId;
	
	/**
	 * Not written to or read from the database, so an item from loadAppItems is false here even
	 * when it was saved from a factory item.
	 */
	public boolean isBuiltIn = false;
	    
	/* -1 if it is not stored on SPage scren*/ 
	public int page;
	    
	/* -1 if it is not stored on SPage scren*/
	public int position;
	    
	/* -1 if it is not stored on SPage scren*/ 
	public int storedPage;
	    
	/* -1 if it is not stored on SPage scren*/
	public int storedPosition;
	    
	/**
	 * Stored in the issystem column; the factories use 1 and the no-argument constructor 0.
	 */
	public int isSystem;
	public String iconUrl;
	public String updateTime;
	/**
	 * A blank bitmap for factory items, decoded from the stored PNG for loaded ones, and null when
	 * the row's icon blob is null or undecodable.
	 */
	public Bitmap icon;
	
	/**
	 * Uses -1 as the not-placed value for folder, page and position; saveItem skips slot clearing
	 * while page or position is -1.
	 */
	public AppItem() {
		packageName = null;
		activityName = null;
		title = null;
	    folderId = -1;
	    page = -1;
	    position = -1;
	    storedPage = -1;
	    storedPosition = -1;
		isSystem = 0;
	    icon = null;
	}

	/**
	 * Copies the placement fields and shares the same icon Bitmap object; new String throws on a
	 * null packageName, activityName or title, so the source needs all three. itemType, isBuiltIn
	 * and the market fields keep their defaults.
	 */
	public AppItem(AppItem duplicated) {
	    packageName = new String(duplicated.packageName);
	    activityName = new String(duplicated.activityName);
	    title = new String(duplicated.title);
	    folderId = duplicated.folderId;
	    page = duplicated.page;
	    position = duplicated.position;
		storedPage = duplicated.storedPage;
		storedPosition = duplicated.storedPosition;
		isSystem = duplicated.isSystem;
	    icon = duplicated.icon;
	}
	
    /**
     * Column names of appinfo_table; loadAppItems looks each up by name, so their order here does
     * not matter.
     */
    static private String[] PROJECTION = new String[] {
        "_id", "title", "activity", "package", "icon",
        "issystem",  "page", "position", "folder_id"
    };

   
	/**
	 * Boost entry: title from resources, id boost for both component fields, flagged system and
	 * built-in.
	 */
	public static AppItem createBoostItem() {
		Context context = LaucherApplication.getInstance();
		
		AppItem item = new AppItem();
		item.title = context.getResources().getString(R.string.item_boost_title);
		item.itemType = AppItem.TYPE_BOOST;
		item.activityName = boostId;
		item.packageName = boostId;
		item.isSystem = 1;
		item.isBuiltIn = true;

		item.icon = Bitmap.createBitmap(LayoutMetrics.getScaledIconWidth(),
				LayoutMetrics.getScaledIconHeight(), Bitmap.Config.ARGB_8888);
		
		return item;
	}
	
    /**
     * Also fills splashActivity, marketPackageName and playUrl with the lite market defaults,
     * though launchItem's ad branch reads the stored preferences instead of these fields.
     */
    public static AppItem createAdItem() {
        Context context = LaucherApplication.getInstance();
        
        AppItem item = new AppItem();
        item.title = context.getResources().getString(R.string.v8_market);
        item.itemType = AppItem.TYPE_AD;
        item.activityName = adPackage;
        item.packageName = adPackage;
        item.splashActivity = marketLiteSplash;
        item.marketPackageName = marketLitePackage;
        item.playUrl = marketPlayUrl;
        item.isSystem = 1;
        item.isBuiltIn = true;

        item.icon = Bitmap.createBitmap(LayoutMetrics.getScaledIconWidth(),
                LayoutMetrics.getScaledIconHeight(), Bitmap.Config.ARGB_8888);
        
        return item;
    }
	
	public static AppItem createSettingsItem() {
		Context context = LaucherApplication.getInstance();
		
		AppItem item = new AppItem();
		item.title = context.getResources().getString(R.string.launcher_settings);
		item.itemType = AppItem.TYPE_SETTINGS;
		item.activityName = settingsId;
		item.packageName = settingsId;
		item.isSystem = 1;
		item.isBuiltIn = true;

		item.icon = Bitmap.createBitmap(LayoutMetrics.getScaledIconWidth(),
				LayoutMetrics.getScaledIconHeight(), Bitmap.Config.ARGB_8888);
		
		return item;
    }

	public static AppItem createWallpaperItem() {
		Context context = LaucherApplication.getInstance();
		
		AppItem item = new AppItem();
		item.title = context.getResources().getString(R.string.item_wallpaper_title);
		item.itemType = AppItem.TYPE_WALLPAPER;
		item.activityName = wallpaperId;
		item.packageName = wallpaperId;
		item.isSystem = 1;
		item.isBuiltIn = true;

		item.icon = Bitmap.createBitmap(LayoutMetrics.getScaledIconWidth(),
				LayoutMetrics.getScaledIconHeight(), Bitmap.Config.ARGB_8888);
		
		return item;		
	}
	
    public static AppItem createThemeItem() {
        Context context = LaucherApplication.getInstance();
        
        AppItem item = new AppItem();
        item.title = context.getResources().getString(R.string.item_theme_title);
        item.itemType = AppItem.TYPE_THEME;
        item.activityName = themeId;
        item.packageName = themeId;
        item.isSystem = 1;
        item.isBuiltIn = true;

        item.icon = Bitmap.createBitmap(LayoutMetrics.getScaledIconWidth(),
                LayoutMetrics.getScaledIconHeight(), Bitmap.Config.ARGB_8888);
        
        return item;        
    }

    
	public static AppItem createWeatherItem() {
		Context context = LaucherApplication.getInstance();
		
		AppItem item = new AppItem();
		item.title = context.getResources().getString(R.string.weather_item);
		item.itemType = AppItem.TYPE_WEATHER;
		item.activityName = weatherId;
		item.packageName = weatherId;
		item.isSystem = 1;
		item.isBuiltIn = true;

		item.icon = Bitmap.createBitmap(LayoutMetrics.getScaledIconWidth(),
				LayoutMetrics.getScaledIconHeight(), Bitmap.Config.ARGB_8888);
		
		return item;		
	}
	
	/**
	 * Unlike the other built-ins, this entry's id is the market package name itself, which
	 * loadAppItems and saveItem also match when choosing what to log.
	 */
	public static AppItem createMarketItem() {
        Context context = LaucherApplication.getInstance();
        
        AppItem item = new AppItem();
        item.title = context.getResources().getString(R.string.v8_market);
        item.itemType = AppItem.TYPE_MARKET;
        item.activityName = marketPackage;
        item.packageName = marketPackage;
        item.isSystem = 1;
        item.isBuiltIn = true;

        item.icon = Bitmap.createBitmap(LayoutMetrics.getScaledIconWidth(),
                LayoutMetrics.getScaledIconHeight(), Bitmap.Config.ARGB_8888);
        
        return item;        
    }
	   
    /**
     * Returns null, not an empty list, when the query gives no cursor or no rows, so callers must
     * check for null. Each row becomes an item whose stored page and position start equal to its
     * page and position.
     */
    public static ArrayList<AppItem> loadAppItems(Context context) {
        
        Cursor cursor = context.getContentResolver().query(Provider.appInfoUri, PROJECTION, null, null, null);
        ArrayList<AppItem> contents = null;
        
        if (cursor != null) {
        	if (!cursor.moveToFirst()) {
        		cursor.close();
        		return contents;
        	}

        	contents = new ArrayList<AppItem>();

        	// The earlier moveToFirst has already succeeded, so this loop visits every row at
        	// least once.
        	for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

        		AppItem item = new AppItem();
        		item.title = cursor.getString(cursor.getColumnIndex("title"));
        		item.packageName = cursor.getString(cursor.getColumnIndex("package"));
        		item.activityName = cursor.getString(cursor.getColumnIndex("activity"));
        		item.folderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
        		item.isSystem = cursor.getInt(cursor.getColumnIndex("issystem"));
        		
        		item.page = cursor.getInt(cursor.getColumnIndex("page"));
        		item.position = cursor.getInt(cursor.getColumnIndex("position"));
        		item.storedPage = item.page;
        		item.storedPosition = item.position;
        		
               byte[] data = cursor.getBlob(cursor.getColumnIndex("icon"));
               if (data != null) {
            	   item.icon = BitmapFactory.decodeByteArray(data, 0, data.length);
               }   

               // contains is a substring test: any package name holding wallpaper, theme or the
               // market package, not just the built-ins, is logged.
               if (item.packageName.contains(wallpaperId) ||
                   item.packageName.contains(themeId) ||
                   item.packageName.contains(marketPackage)) {
            
               	Log.d("icon", "readIcon++++" + item.title + 
               			" page=" + item.page + " position=" +
        			item.position + " storedPage=" + item.storedPage +
        			" storePosition=" + item.storedPosition +
        			" FolderID=" + item.folderId);
               }
        		contents.add(item);
        	}
        	cursor.close();
        }
        return contents;
    }    
    
    /**
     * Returns null for a null or recycled bitmap, which saveItem stores as a null icon column; the
     * quality 100 is ignored because PNG is lossless.
     */
    private static byte[] toPngBytes(Bitmap icon) {
    	byte[] data = null;
    	
    	if ((icon==null) || (icon.isRecycled()))
    	       return data;
    	
    	ByteArrayOutputStream stream = new ByteArrayOutputStream();
       icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
       data = stream.toByteArray();
		   try {
				   stream.close();
			} catch (Exception e) {
			   e.printStackTrace();
			}          
			return data;
    }
    
    /**
     * Writes one item as an upsert keyed on package and activity, then frees its slot. A null
     * cursor or zero matching rows leads to an insert with the icon; otherwise every matching row
     * is updated. Slot clearing runs only when the query returned a cursor.
     */
    public static void saveItem(Context context, AppItem item) {
        if (item == null)
        	return;
        	
        if (item.icon == null) {

        }
       
        ContentValues values = new ContentValues();
        values.put("title", item.title);
        values.put("package", item.packageName);
        values.put("activity", item.activityName);
        values.put("folder_id", item.folderId);
        values.put("issystem", item.isSystem);
        values.put("page", item.page);
        values.put("position", item.position);        
        
        ContentResolver contentResolver = context.getContentResolver();
        // Queried only to count existing rows for this key; the column values are not read.
        Cursor cursor = contentResolver.query(Provider.appInfoUri, PROJECTION, 
           "package=? and activity=?", new String[] { item.packageName, item.activityName }, null);

    	if (item.packageName.contains(wallpaperId) ||
            item.packageName.contains(themeId) ||
            item.packageName.contains(marketPackage)) {
    	  Log.d("icon", "saveIcon++++ AppInfo" + item.title + " page=" + item.page + " position=" + item.position +
          " storedPage=" + item.storedPage + " storePosition=" + item.storedPosition 
            + " FolderID=" + item.folderId);
    	}      
        
        if (cursor == null) {
            // New rows always get an icon column, either the PNG bytes or null.
            values.put("icon", toPngBytes(item.icon));
       	    contentResolver.insert(Provider.appInfoUri, values);
        } else if (cursor.getCount() == 0) {
            values.put("icon", toPngBytes(item.icon));
            contentResolver.insert(Provider.appInfoUri, values);
        } else {
            // On update the icon is rewritten only while the application's reset flag is set;
            // otherwise the stored icon stays.
            if (LaucherApplication.getInstance().isReset()) {
                values.put("icon", toPngBytes(item.icon));
            }
        	contentResolver.update(Provider.appInfoUri, 
                values, "package=? and activity=?", new String[] { item.packageName, item.activityName });
        }
        // The upsert runs before the clearing, and the delete excludes this item's own key, so the
        // item survives while anything else at its slot is removed.
        if (cursor != null) {
            cursor.close();
            cursor = null; 

            /* because the new added item may replace 
             * the old item on the old page and position
             */
            if ((item.page != -1) && (item.position != -1)) {
                
                /* if the position of the item has been occupied,
                 * remove the old item at the position
                 */
            	String where = "page=" + item.page + " and position=" + item.position + " and folder_id=" + item.folderId
            	   + " and not (package=? and activity=?)";
                // Example: page 2, position 5, folderId -1 builds page=2 and position=5 and
                // folder_id=-1 and not (package=? and activity=?), deleting any other app at that
                // top-level slot; the numbers go into the SQL text while package and activity are
                // bound as arguments.
                contentResolver.delete(Provider.appInfoUri, where, new String[] { item.packageName, item.activityName });

                // Only a top-level item also removes a folder at the same page and position
                // through FolderInfo.
                if (item.folderId == -1)
            	    FolderInfo.deleteItemAt(context, item.page, item.position);
            }
        }
       
    }
    
    /**
     * Deletes every app row at the slot in the given folder, without excluding any particular
     * package.
     */
    public static void deleteItemAt(Context context, int page, int position, long folderId) {
		ContentResolver contentResolver = context.getContentResolver();
		String where = "page=" + page + " and position=" + position
			+ " and folder_id=" + folderId;
		contentResolver.delete(Provider.appInfoUri, where, null);
	}
	
	/**
	 * Dispatches on itemType only; any type without a branch, including the 0 left on loaded
	 * items, starts nothing.
	 */
	public static void launchItem(Context context, AppItem item) {
		if (item.itemType == AppItem.TYPE_WALLPAPER) {
			Intent intent = new Intent(context, WallpaperActivityOnline.class);
			context.startActivity(intent);
		} else if (item.itemType == AppItem.TYPE_THEME) {
            Intent intent = new Intent(context, ThemeListActivity.class);
            context.startActivity(intent);
        } else if (item.itemType == AppItem.TYPE_SETTINGS) {
            Intent intent = new Intent(context, DisplaySettingsActivity.class);
            context.startActivity(intent);
        } else if (item.itemType == AppItem.TYPE_WEATHER) {
		    // A location counts as known only when it is non-null and neither city nor country is
		    // the literal Unknown; otherwise the city list opens with SET_CURRENT_CITY true so the
		    // user picks one.
		    LocationHelper.LocationInfo locationInfo = LocationHelper.getInstance().getCurrentLocation(context);
		    if (locationInfo != null && (locationInfo.city.equals("Unknown") == false)
		        && (locationInfo.country.equals("Unknown") == false)) {
		        Intent intent = new Intent(context, WeatherDetailActivity.class);
		        context.startActivity(intent);
		    } else {
		        Intent intent = new Intent(context, CityListActivity.class);
		        intent.putExtra("SET_CURRENT_CITY", true);
		        context.startActivity(intent);
		    }
        }  else if (item.itemType == AppItem.TYPE_AD) {
            
            // The target comes from preferences, falling back to the lite market package, splash
            // activity and Play URL when nothing was saved.
            String packageName = getMarketPackage(context);
            String activityName = getMarketActivity(context);
            String downUrl = getMarketUrl(context);
            
            // An explicit component launch is tried only when the stored package is installed;
            // otherwise a non-empty download URL is opened with ACTION_VIEW, and with neither
            // nothing happens.
            if ((packageName != null || activityName != null) && DeviceUtil.isPackageInstalled(context, packageName)) {
                //start activity
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(packageName, activityName);
                // NEW_TASK lets the launch work when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (downUrl != null && !downUrl.equals("")){
                //open market url
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(downUrl));
                context.startActivity(intent);
                
                String launcherName = context.getPackageName();
                if (launcherName.equals(AppConfig.os9LauncherPackage) || launcherName.equals(AppConfig.i9LauncherPackage)) {
                }else if (launcherName.equals(AppConfig.launcherPackage)){
                }
               
            }
        }
	}
	
	/**
     * Launch The specified packageName.
     * @param packageName
     */
     public static void launchPackage(Context context, String packageName) {
          // A null context or a null or empty package name returns without doing anything.
          if (context == null || TextUtils.isEmpty(packageName)) {
               return ;
          }
          // Null when the package is not installed or has no launcher entry point, a case that is
          // only logged.
          Intent mainIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
          if (mainIntent != null) {
               mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               context.startActivity(mainIntent);
          } else {
               Log.d("startActByPck", "can not get launcher intent with package name:"+packageName);
          }
     }
	
	/**
	 * Each save pairs with the getter below under the same key; the getters' defaults make the ad
	 * entry usable before any save.
	 */
	public static void saveMarketActivity(Context context,String activity) {
	    DeviceUtil.setStringPref(context, marketActivityKey, activity);
	}
	
	public static String getMarketActivity(Context context) {
	    return DeviceUtil.getStringPref(context, marketActivityKey, marketLiteSplash);
	}
	
	public static void saveMarketPackage(Context context,String packageName) {
	    DeviceUtil.setStringPref(context, marketPackageKey, packageName);
	}
	
	public static String getMarketPackage(Context context) {
	    return DeviceUtil.getStringPref(context, marketPackageKey, marketLitePackage);
	}
	
	public static void saveMarketUrl(Context context,String downUrl) {
	    DeviceUtil.setStringPref(context, marketUrlKey, downUrl);
	}
    
    public static String getMarketUrl(Context context) {
        return DeviceUtil.getStringPref(context, marketUrlKey, marketPlayUrl);
    }
	
    /**
     * Returns the stored value as text, or the string 0 if none was saved.
     */
    public static String getMarketUpdateTime(Context context) {
        return DeviceUtil.getStringPref(context, marketUpdateKey,"0");
    }
}
