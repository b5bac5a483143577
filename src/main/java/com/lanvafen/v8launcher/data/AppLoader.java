/*
 * Builds the launcher's home-screen model. It queries the package manager for launcher activities,
 * adds built-in shortcut items, restores each item's saved page, position or folder, and returns
 * the folders and standalone apps to show. reloadAll drives a fixed order: stored folders, stored
 * apps, the activity query, the app list, per-app placement with icons, then folder building and
 * checks. When nothing is stored, apps without a saved place are sorted into category groups that
 * become new folders. Well-known activities get fixed slots on page 0 or the pin bar (page -2),
 * plus a themed icon resource. Search, recents and package add or remove then work on the app list
 * from the last reload.
 */
package com.lanvafen.v8launcher.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.lanvafen.v8launcher.activity.DisplaySettingsActivity;
import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Used as a single shared instance from getInstance. Several maps are static, so they are shared
 * across reloads rather than rebuilt per instance.
 */
public class AppLoader {
	private final String logTag = "AppLoader";
	/**
	 * Created lazily on the first getInstance call, which also fills iconResMap once.
	 */
	private static AppLoader instance;
	PackageManager packageManager;
	/**
	 * Set at the start of reloadAll and read by composeIcon. composeIcon therefore needs a reload
	 * to have run first, because Bitmap.createBitmap rejects a zero width or height.
	 */
	private static int iconWidth;
	private static int iconHeight;
	/**
	 * Starts true and becomes false as soon as loadStoredApps finds any stored item. It selects
	 * between category grouping and stored folders.
	 */
	private boolean grouped = true;
	/**
	 * Apps shown on their own (not hidden, not inside a folder) after the last reloadAll.
	 */
	private ArrayList<AppItem> placedApps = new ArrayList<AppItem>();
	/**
	 * Every launcher activity except this launcher's own package and the disappear activity,
	 * followed by the built-in special items.
	 */
	private ArrayList<AppItem> allApps = new ArrayList<AppItem>();
	private ArrayList<FolderInfo> folders = new ArrayList<FolderInfo>();
	private ArrayList<AppItem> recentApps = new ArrayList<AppItem>();
	/**
	 * Saved app records keyed as packageName + "_" + activityName, the same key format as
	 * launcherActivities.
	 */
	private HashMap<String, AppItem> storedApps = new HashMap<String, AppItem>();
	/**
	 * Saved folders by folder id; restoreAppPlacement appends member apps to their items lists.
	 */
	private HashMap<Long, FolderInfo> storedFolders = new HashMap<Long, FolderInfo>();
	/**
	 * ResolveInfo for each launcher activity, keyed like storedApps, so loadAppIcon can find the
	 * activity for an app.
	 */
	private HashMap<String, ResolveInfo> launcherActivities = new HashMap<String, ResolveInfo>();
	/**
	 * Number of launcher activities per package. loadActivityIcon uses it to choose between the
	 * application icon and the activity's own icon.
	 */
	private HashMap<String, Integer> packageActivityCount = new HashMap<String, Integer>();
	private int appCount;
	private int folderCount;
	/**
	 * Appended after the category folders in grouped mode, but only when non-null.
	 */
	private static FolderInfo pinnedFolder;
	/**
	 * Maps an activity name to a drawable resource. placeByCandidates adds entries, and any entry
	 * makes refreshAppIcon reload the themed icon even when a stored icon exists.
	 */
	private static HashMap<String, Integer> iconResMap = new HashMap<String, Integer>();
	/**
	 * Category name to member apps, filled during placement and turned into folders by
	 * buildFolders. It is cleared at the start of every reloadAll.
	 */
	private static HashMap<String, ArrayList<AppItem>> appGroups = new HashMap<String, ArrayList<AppItem>>();
	/**
	 * Read from preferences on every reloadAll, defaulting to 0 when unset.
	 */
	private static int displayMode = 0;

	// --- candidate lists for default items ---
	private String[] dialerCandidates = { "com.android.dialer.DialtactsActivity",
			"com.android.contacts.activities.DialtactsActivity", "com.android.contacts.activities.TwelveKeyDialer",
			"com.google.android.dialer.extensions.GoogleDialtactsActivity" };
	/**
	 * Fallback messaging names, used only when resolveMessagingActivities finds no matching
	 * activity.
	 */
	private String[] messagingCandidates = { "com.android.mms.ui.ConversationList",
			"com.android.mms.ui.ConversationComposer", "com.android.mms.ui.BootActivity",
			"com.google.android.apps.messaging.ui.ConversationListActivity" };
	private String[] settingsCandidates = { "com.android.settings.Settings" };
	private String[] browserCandidates = { "com.android.browser.BrowserActivity" };

	/**
	 * placeByCandidates compares these arrays by reference to pick an item type, so the same array
	 * objects must be passed in.
	 */
	private String[] calculatorActivities = { "com.android.calculator.Calculator",
			"com.android.calculator2.Calculator",
			"com.sec.android.app.popupcalculator.Calculator" };
	private String[] calendarActivities = { "com.android.calendar.AllInOneActivity",
			"com.google.android.calendar.AllInOneActivity" };
	private String[] clockActivities = { "com.android.deskclock.DeskClock",
			"com.google.android.deskclock.DeskClock", "com.android.deskclock.DeskClockTabActivity",
			"com.android.deskclock.AlarmsMainActivity",
			"com.sec.android.app.clockpackage.ClockPackage" };
	private String[] contactsActivities = { "com.android.contacts.activities.PeopleActivity" };
	private String[] gmailActivities = { "com.google.android.gm.ConversationListActivityGmail" };
	private String[] mapsActivities = { "com.google.android.maps.MapsActivity" };
	private String[] musicActivities = { "com.android.music.MusicBrowserActivity",
			"com.google.android.music.MusicBrowserActivity",
			"com.android.music.activitymanagement.TopLevelActivity",
			"com.android.mediacenter.PageActivity",
			"com.sec.android.app.music.MusicActionTabActivity" };
	private String[] emailActivities = { "com.android.email.activity.Welcome",
			"com.google.android.email.activity.Welcome" };
	private String[] cameraActivities = { "com.android.camera.CameraActivity",
			"com.android.camera.CameraLauncher", "com.android.camera.Camera",
			"com.huawei.camera", "com.sec.android.app.camera.Camera" };
	private String[] galleryActivities = { "com.android.gallery3d.app.GalleryActivity",
			"com.android.gallery3d.app.Gallery", "com.google.android.gallery3d.app.GalleryActivity",
			"com.miui.gallery.app.Gallery", "com.huawei.gallery.app.GalleryActivity",
			"com.sec.android.gallery3d.app.Gallery", "com.google.android.apps.photos.home.HomeActivity" };
	private String[] storeActivities = { "com.android.vending.AssetBrowserActivity" };
	private String[] youtubeActivities = { "com.google.android.youtube.app.honeycomb.Shell$HomeActivity" };
	private String[] downloadActivities = { "com.android.providers.downloads.ui.DownloadList" };

	/**
	 * Resolved lazily the first time placeSpecialApp reaches each branch, then reused. The resolve
	 * methods need packageManager, so queryLaunchableActivities must run first.
	 */
	private String[] messagingActivities, dialerActivities, settingsActivities, browserActivities;

	/**
	 * The first call creates the instance and fills iconResMap, so the map is populated before any
	 * reload.
	 */
	public static AppLoader getInstance() {
		if (instance == null) {
			instance = new AppLoader();
			fillIconMap();
		}
		return instance;
	}

	public static void setDisplayMode(int mode) {
		displayMode = mode;
	}

	/**
	 * In reset mode the old bitmap is recycled and dropped first. A new icon is then loaded when
	 * none is present, or when the activity has a mapped resource, so a themed icon wins over the
	 * stored one.
	 */
	private void refreshAppIcon(Context context, AppItem app) {
		if (LaucherApplication.getInstance().isReset()) {
			Log.d(logTag, "setAppIcon IsReset app page=" + app.page + ", pos=" + app.position + ", name=" + app.title
					+ ", folderid=" + app.folderId);
			if (app.icon != null) {
				app.icon.recycle();
				app.icon = null;
			}
		}
		if (app.icon == null || iconResMap.get(app.activityName) != null) {
			loadAppIcon(app);
		}
	}

	/**
	 * Returns true whenever the type matches, even if the app already had a place. A default slot
	 * is only written when page or position is still -1, so a restored place is kept.
	 */
	private boolean assignPlaceIfType(int type, int page, int position, AppItem app) {
		if (app.itemType == type) {
			if (app.page == -1 || app.position == -1) {
				app.page = page;
				app.position = position;
			}
			return true;
		}
		return false;
	}

	/**
	 * Clears a place that no longer fits the grid. For example, a 4-column, 5-row grid has 20
	 * slots, so position 20 on page 0 becomes -1/-1. Page -2 is checked against the pin-bar
	 * columns instead. Only an empty folder is reported invalid; the range check just unplaces the
	 * folder.
	 */
	private boolean validateFolder(Context context, FolderInfo folder) {
		if (folder.page >= 0) {
			int pageSize = LayoutMetrics.getColumns() * LayoutMetrics.getRows();
			if (folder.position >= pageSize) {
				folder.page = -1;
				folder.position = -1;
			}
		} else if (folder.page == -2) {
			int barSize = LayoutMetrics.getFolderColumns();
			if (folder.position >= barSize) {
				folder.page = -1;
				folder.position = -1;
			}
		}
		if (folder.items.size() == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Matches the activity name exactly. On a match it records the icon resource, so loadAppIcon
	 * uses the themed drawable. The type checks compare array identity, not contents: a resolved
	 * one-element array is a different object, which is why placeSpecialApp sets those types
	 * itself.
	 */
	private boolean placeByCandidates(String[] candidates, int iconRes, int page, int position, AppItem app) {
		for (int i = 0; i < candidates.length; i++) {
			if (candidates[i].equals(app.activityName)) {
				if (app.page == -1 || app.position == -1) {
					app.page = page;
					app.position = position;
				}
				iconResMap.put(app.activityName, iconRes);
				if (dialerCandidates == candidates) {
					app.itemType = AppItem.TYPE_DIALER;
				} else if (calendarActivities == candidates) {
					app.itemType = AppItem.TYPE_CALENDAR;
				} else if (clockActivities == candidates) {
					app.itemType = AppItem.TYPE_CLOCK;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Static and run once from getInstance. Two entries are keyed by package-style names rather
	 * than activity names; loadPackageApps looks icons up by package name.
	 */
	public static void fillIconMap() {
		iconResMap.put("com.android.calendar.AllInOneActivity", R.drawable.calendar_sample);
		iconResMap.put("com.google.android.calendar.AllInOneActivity", R.drawable.calendar_sample);
		iconResMap.put("com.android.gallery3d.app.GalleryActivity", R.drawable.app__gallery);
		iconResMap.put("com.android.gallery3d.app.Gallery", R.drawable.app__gallery);
		iconResMap.put("com.google.android.gallery3d.app.GalleryActivity", R.drawable.app__gallery);
		iconResMap.put("com.android.camera.CameraActivity", R.drawable.app__camera);
		iconResMap.put("com.android.camera.CameraLauncher", R.drawable.app__camera);
		iconResMap.put("com.android.contacts.activities.PeopleActivity", R.drawable.app__contacts);
		iconResMap.put("com.android.calculator2.Calculator", R.drawable.app__calculator);
		iconResMap.put("com.android.calculator.Calculator", R.drawable.app__calculator);
		iconResMap.put("com.android.email.activity.Welcome", R.drawable.app__mail);
		iconResMap.put("com.google.android.email.activity.Welcome", R.drawable.app__mail);
		iconResMap.put("com.android.music.MusicBrowserActivity", R.drawable.app__music);
		iconResMap.put("com.google.android.music.MusicBrowserActivity", R.drawable.app__music);
		iconResMap.put("com.android.music.activitymanagement.TopLevelActivity", R.drawable.app__music);
		iconResMap.put("com.google.android.gm.ConversationListActivityGmail", R.drawable.app_gmail);
		iconResMap.put("com.facebook.katana.LoginActivity", R.drawable.app_facebook);
		iconResMap.put("com.google.android.apps.chrome.Main", R.drawable.app_chrome);
		iconResMap.put("com.android.vending.AssetBrowserActivity", R.drawable.app_store);
		iconResMap.put("com.google.android.gms.games.ui.destination.main.MainActivity", R.drawable.app_gamecenter);
		iconResMap.put("com.google.android.youtube.app.honeycomb.Shell$HomeActivity", R.drawable.app_youtube);
		iconResMap.put("com.google.android.apps.plus.phone.HomeActivity", R.drawable.app_googleplus);
		iconResMap.put("com.google.android.googlequicksearchbox.SearchActivity", R.drawable.app_google);
		iconResMap.put("com.google.android.gms.app.settings.GoogleSettingsActivity", R.drawable.app__gsettings);
		iconResMap.put("com.android.music.VideoBrowserActivity", R.drawable.app__videos);
		iconResMap.put("com.google.android.talk.SigningInActivity", R.drawable.app_com_google_android_talk);
		iconResMap.put("com.google.android.maps.MapsActivity", R.drawable.app__map);

		// special apps
		iconResMap.put("com.lanvafen.v8.market", R.drawable.icon_market);
		iconResMap.put(AppItem.adPackage, R.drawable.icon_vshare);
	}

	/**
	 * Must run after the placement loop in reloadAll, because that loop fills appGroups and the
	 * items of stored folders. Grouped mode builds one new unplaced folder per category and points
	 * each member's folderId at it. Otherwise it keeps only stored folders that received at least
	 * one item.
	 */
	private void buildFolders(Context context) {
		folderCount = 0;
		folders.clear();
		if (grouped) {
			Iterator<Map.Entry<String, ArrayList<AppItem>>> iter = appGroups.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ArrayList<AppItem>> entry = iter.next();
				String title = entry.getKey();
				ArrayList<AppItem> items = entry.getValue();
				FolderInfo folder = new FolderInfo();
				// The id adds the current time to an offset from FolderInfo, so folders created
				// within the same millisecond can still get distinct ids.
				folder.folderId = System.currentTimeMillis() + FolderInfo.nextOffset(context);
				folder.title = title;
				folder.page = -1;
				folder.originalPage = -1;
				folder.position = -1;
				folder.originalPosition = -1;
				folder.items = items;
				for (AppItem item : items) {
					item.folderId = folder.folderId;
				}
				folders.add(folder);
				folderCount++;
			}
			if (pinnedFolder != null) {
				folders.add(pinnedFolder);
			}
		} else {
			Iterator<Map.Entry<Long, FolderInfo>> iter = storedFolders.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, FolderInfo> entry = iter.next();
				FolderInfo folder = entry.getValue();
				if (folder.items != null && folder.items.size() > 0) {
					folders.add(folder);
					folderCount++;
				}
			}
		}
	}

	/**
	 * Follows the same reset rule as refreshAppIcon. The folder icon is rendered only when none is
	 * present, so outside reset mode an existing folder icon is reused.
	 */
	private void loadFolderIcon(Context context, FolderInfo folder) {
		if (LaucherApplication.getInstance().isReset()) {
			Log.d(logTag, "setAppIcon IsReset app page=" + folder.page + ", pos=" + folder.position + ", name="
					+ folder.title + ", folderid=" + folder.folderId);
			if (folder.icon != null) {
				folder.icon.recycle();
				folder.icon = null;
			}
		}
		if (folder.icon == null) {
			folder.icon = folder.renderIcon(context);
		}
	}

	/**
	 * Used only by matchesFolderType. It returns true on a type match and sets page 0 at the given
	 * slot only when the app has no place yet.
	 */
	private boolean checkPlaceIfType(int type, int page, int position, AppItem app) {
		if (app.itemType == type) {
			if (app.page == -1 || app.position == -1) {
				app.page = page;
				app.position = position;
			}
			return true;
		}
		return false;
	}

	// returns true when the app is shown on its own, false when it is hidden or put into a folder/group
	private boolean restoreAppPlacement(Context context, AppItem app) {
		// The key has the same format as those in storedApps and launcherActivities. A package "p"
		// with activity "p.Main" gives "p_p.Main".
		String key = app.packageName + "_" + app.activityName;

		Log.d("icon", "saveIcon++++ AppLoader" + app.title + " page=" + app.page + " position=" + app.position
				+ " storedPage=" + app.storedPage + " storePosition=" + app.storedPosition + " FolderID="
				+ app.folderId + " activity=" + app.activityName);

		// hidden apps: reset the stored position
		String disappearActivity = HiddenAppManager.getInstance().getDisappearActivity();
		// The disappear activity's stored record is wiped and saved, so it holds no place at the
		// next load. Returning false keeps it out of placedApps.
		if (disappearActivity != null && disappearActivity.equals(app.activityName)) {
			AppItem storedApp = storedApps.get(key);
			if (storedApp != null) {
				storedApp.page = -1;
				storedApp.position = -1;
				storedApp.folderId = -1;
				storedApp.storedPage = -1;
				storedApp.storedPosition = -1;
				AppItem.saveItem(context, storedApp);
			}
			return false;

		} else if (HiddenAppManager.getInstance().isHidden(app.activityName)) {
			AppItem storedApp = storedApps.get(key);
			if (storedApp != null) {
				storedApp.page = -1;
				storedApp.position = -1;
				storedApp.folderId = -1;
				storedApp.storedPage = -1;
				storedApp.storedPosition = -1;
				AppItem.saveItem(context, storedApp);
			}
			HiddenAppManager.getInstance().addHiddenApp(app);
			return false;

		} else {
			// set position according to stored config
			AppItem storedApp = storedApps.get(key);
			boolean assignNew = true;
			if (storedApp != null) {
				app.title = storedApp.title;
				app.page = storedApp.page;
				app.position = storedApp.position;
				app.storedPage = storedApp.page;
				app.storedPosition = storedApp.position;
				app.icon = storedApp.icon;
				app.folderId = storedApp.folderId;

				if (LaucherApplication.getInstance().isReset()) {
					Log.d("Icon", "resetAllIcon app page=" + app.page + ", pos=" + app.position + ", name=" + app.title
							+ ", folderid=" + app.folderId);
					app.storedPage = -1;
					app.storedPosition = -1;

				}

				assignNew = false;
				// A folderId of 0 or less means the app sits on a page or the pin bar. That place
				// gets the same range check as validateFolder.
				if (app.folderId <= 0) {
					// page position
					if (app.page >= 0) {
						int pageSize = LayoutMetrics.getColumns() * LayoutMetrics.getRows();
						if (app.position >= pageSize) {
							app.page = -1;
							app.position = -1;
						}
					} else if (app.page == -2) {
						// pin bar
						int pinSize = LayoutMetrics.getFolderColumns();
						if (app.position >= pinSize) {
							app.page = -1;
							app.position = -1;
						}
					}
				} else {
					// check whether valid
					FolderInfo folder = storedFolders.get(app.folderId);
					// The stored folder still exists, so the app joins its items and is not shown
					// alone. placeSpecialApp still runs for its icon resource and type, but its
					// result is ignored here.
					if (folder != null) {
						if (folder.items == null) {
							folder.items = new ArrayList<AppItem>();
						}
						folder.items.add(app);
						placeSpecialApp(app);
						return false;
					} else {
						// The saved folder is gone, so the app is treated as new. In grouped mode
						// it may then be sorted into a category.
						app.page = -1;
						app.position = -1;
						app.folderId = -1;
						app.storedPage = -1;
						app.storedPosition = -1;
						assignNew = true;
					}
				}

			}

			// check special apps
			if (placeSpecialApp(app)) {
				return true;
			} else {
				if (grouped && matchesFolderType(app)) {
					return false;
				}
				// apps needing a new place go into category groups
				else if (grouped && assignNew) {

					// search category list
					AppCategory category = AppCategory.lookup(app.packageName);
					// Apps with no known category stay standalone and unplaced (-1). Apps with a
					// category go into that category's group.
					if (category != null) {
						ArrayList<AppItem> items = appGroups.get(category.categoryName);
						if (items == null) {
							items = new ArrayList<AppItem>();
							appGroups.put(category.categoryName, items);
						}
						// The place within the group comes from the group's current size. With 9
						// items per folder page, an app added when the group holds 10 gets page 1,
						// position 1.
						int page = items.size() / FolderInfo.maxItemsPerPage;
						int position = items.size() % FolderInfo.maxItemsPerPage;

						app.page = page;
						app.position = position;
						items.add(app);
						return false;
					} else {
						return true;
					}
				} else {
					// Reached in ungrouped mode, or for a restored app. The app is shown alone
					// with its restored place, or with -1 if it has none.
					return true;
				}
			}
		}
	}

	/**
	 * Loaded folders may arrive with null or stale items; restoreAppPlacement later appends
	 * members, creating the list when it is null.
	 */
	private void loadStoredFolders(Context context) {
		storedFolders.clear();
		ArrayList<FolderInfo> storedFolderList = FolderInfo.loadFolders(context);
		if (storedFolderList != null && storedFolderList.size() > 0) {
			for (FolderInfo folder : storedFolderList) {
				storedFolders.put(folder.folderId, folder);
			}
		} else {
			Log.d(logTag, "readStoredFolders  stored folders is empty");
		}
	}

	/**
	 * A mapped resource wins and is drawn through ThemeManager. Otherwise the activity icon is
	 * composed onto the common background. Any exception falls back to ic_launcher: a missing
	 * ResolveInfo (as for special items), a drawable that is not a BitmapDrawable, or a zero icon
	 * size.
	 */
	private void loadAppIcon(AppItem app) {
		int iconRes = iconResMap.get(app.activityName) != null ? iconResMap.get(app.activityName) : 0;
		if (iconRes > 0) {
			app.icon = ThemeManager.getInstance().getIconBitmap(iconRes);
		} else {
			String key = app.packageName + "_" + app.activityName;
			ResolveInfo resolveInfo = launcherActivities.get(key);
			try {
				app.icon = composeIcon(((BitmapDrawable) loadActivityIcon(resolveInfo.activityInfo)).getBitmap(),
						ThemeManager.getInstance().getIconBitmap(R.drawable.app_common_bg), false);
			} catch (Exception e) {
				e.printStackTrace();
				app.icon = BitmapFactory.decodeResource(LaucherApplication.getInstance().getResources(), R.drawable.ic_launcher);
			}
		}
	}

	/**
	 * Finding even one stored app switches the loader to stored-folder mode. This decides how
	 * buildFolders and restoreAppPlacement treat new apps.
	 */
	private void loadStoredApps(Context context) {
		storedApps.clear();
		ArrayList<AppItem> storedAppList = AppItem.loadAppItems(context);
		if (storedAppList != null && storedAppList.size() > 0) {
			for (AppItem app : storedAppList) {
				storedApps.put(app.packageName + "_" + app.activityName, app);
			}
			grouped = false;
		} else {
			Log.d(logTag, "readStoredFolders  stored apps is empty");
		}
	}

	/**
	 * Checks run in order and the first match wins. Known apps take page 0 slots 0 to 12, built-in
	 * types take slots 15 to 21, and messaging, dialer, settings and browser take pin-bar slots 0
	 * to 3. Each check keeps an existing place. Returns false only when nothing matches.
	 */
	private boolean placeSpecialApp(AppItem app) {
		if (placeByCandidates(calculatorActivities, R.drawable.app__calculator, 0, 0, app)) {
		} else if (placeByCandidates(calendarActivities, R.drawable.calendar_sample, 0, 1, app)) {
			app.itemType = AppItem.TYPE_CALENDAR;
		} else if (placeByCandidates(clockActivities, R.drawable.app__clock, 0, 2, app)) {
			app.itemType = AppItem.TYPE_CLOCK;
		} else if (placeByCandidates(contactsActivities, R.drawable.app__contacts, 0, 3, app)) {
		} else if (placeByCandidates(gmailActivities, R.drawable.app_gmail, 0, 4, app)) {
		} else if (placeByCandidates(mapsActivities, R.drawable.app__map, 0, 5, app)) {
		} else if (placeByCandidates(musicActivities, R.drawable.app__music, 0, 6, app)) {
		} else if (placeByCandidates(emailActivities, R.drawable.app__mail, 0, 7, app)) {
		} else if (placeByCandidates(cameraActivities, R.drawable.app__camera, 0, 8, app)) {
		} else if (placeByCandidates(galleryActivities, R.drawable.app__gallery, 0, 9, app)) {
		} else if (placeByCandidates(storeActivities, R.drawable.app_store, 0, 10, app)) {
		} else if (placeByCandidates(youtubeActivities, R.drawable.app_youtube, 0, 11, app)) {
		} else if (placeByCandidates(downloadActivities, R.drawable.app__download, 0, 12, app)) {
		} else if (assignPlaceIfType(AppItem.TYPE_BOOST, 0, 15, app)) {
		} else if (assignPlaceIfType(AppItem.TYPE_WEATHER, 0, 16, app)) {
		} else if (assignPlaceIfType(AppItem.TYPE_SETTINGS, 0, 17, app)) {
		} else if (assignPlaceIfType(AppItem.TYPE_WALLPAPER, 0, 18, app)) {
		} else if (assignPlaceIfType(AppItem.TYPE_THEME, 0, 19, app)) {
		} else if (assignPlaceIfType(AppItem.TYPE_MARKET, 0, 20, app)) {
		} else if (assignPlaceIfType(AppItem.TYPE_AD, 0, 21, app)) {
		} else if (placeByCandidates(messagingActivities != null ? messagingActivities : (messagingActivities = resolveMessagingActivities()),
				R.drawable.app__text, -2, 0, app)) {
			// Set here because a resolved array is not the fallback array object, so
			// placeByCandidates's identity check would not set the type.
			app.itemType = AppItem.TYPE_MESSAGING;
		} else if (placeByCandidates(dialerActivities != null ? dialerActivities : (dialerActivities = resolveDialerActivities()),
				R.drawable.app__dialer, -2, 1, app)) {
			app.itemType = AppItem.TYPE_DIALER;
		} else if (placeByCandidates(settingsActivities != null ? settingsActivities : (settingsActivities = resolveSettingsActivities()),
				R.drawable.app__settings, -2, 2, app)) {
		} else if (placeByCandidates(browserActivities != null ? browserActivities : (browserActivities = resolveBrowserActivities()),
				R.drawable.app__browser, -2, 3, app)) {
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Must run before loadAllApps and before any resolve method, since it sets packageManager and
	 * fills both maps. The count goes up once per returned ResolveInfo for the package.
	 */
	private void queryLaunchableActivities(Context context) {
		launcherActivities.clear();
		packageActivityCount.clear();
		packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> launchables = packageManager.queryIntentActivities(intent, 0);
		for (int i = 0; i < launchables.size(); i++) {
			ResolveInfo resolveInfo = launchables.get(i);
			Integer count = packageActivityCount.get(resolveInfo.activityInfo.packageName);
			if (count == null) {
				packageActivityCount.put(resolveInfo.activityInfo.packageName, 1);
			} else {
				count++;
				packageActivityCount.put(resolveInfo.activityInfo.packageName, count);
			}
			launcherActivities
					.put(resolveInfo.activityInfo.packageName + "_" + resolveInfo.activityInfo.name, resolveInfo);
		}
	}

	/**
	 * The || operator stops at the first matching type. Only that check can assign its default
	 * slot (0 to 3 on page 0).
	 */
	private boolean matchesFolderType(AppItem app) {
		return checkPlaceIfType(AppItem.TYPE_WALLPAPER, 0, 0, app) || checkPlaceIfType(AppItem.TYPE_THEME, 0, 1, app)
				|| checkPlaceIfType(AppItem.TYPE_MARKET, 0, 2, app) || checkPlaceIfType(AppItem.TYPE_AD, 0, 3, app);
	}

	/**
	 * Every item starts unplaced with no icon, so placement and icons come only from
	 * restoreAppPlacement and refreshAppIcon. appCount counts real activities only, not the
	 * special items appended at the end.
	 */
	private void loadAllApps(Context context) {
		appCount = 0;
		allApps.clear();
		Iterator<Map.Entry<String, ResolveInfo>> iter = launcherActivities.entrySet().iterator();

		while (iter.hasNext()) {
			Map.Entry<String, ResolveInfo> entry = iter.next();
			ResolveInfo resolveInfo = entry.getValue();
			ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;
			if (context.getPackageName().equals(appInfo.packageName)
					|| resolveInfo.activityInfo.name.equals(HiddenAppManager.getInstance().disappearActivity)) {
				continue;
			}
			AppItem appItem = new AppItem();
			appItem.title = resolveInfo.loadLabel(packageManager).toString();
			appItem.packageName = appInfo.packageName;
			appItem.activityName = resolveInfo.activityInfo.name;
			// Tests the FLAG_SYSTEM bit and stores 1 when it is set, 0 otherwise.
			appItem.isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? 1 : 0;
			appItem.page = -1;
			appItem.position = -1;
			appItem.folderId = -1;
			appItem.storedPage = -1;
			appItem.storedPosition = -1;
			appItem.icon = null;
			allApps.add(appItem);
			appCount++;
		}

		ArrayList<AppItem> specialAppsList = getSpecialApps(context);
		allApps.addAll(specialAppsList);
	}

	// built-in shortcut items
	private ArrayList<AppItem> getSpecialApps(Context context) {
		ArrayList<AppItem> specialApps = new ArrayList<AppItem>();
		
		// boost
		AppItem appItem = AppItem.createBoostItem();
		if (appItem != null) {
			specialApps.add(appItem);
		}

		// settings
		appItem = AppItem.createSettingsItem();
		if (appItem != null) {
			specialApps.add(appItem);
		}

		// weather
		appItem = AppItem.createWeatherItem();
		if (appItem != null) {
			specialApps.add(appItem);
		}

		// wallpaper
		appItem = AppItem.createWallpaperItem();
		if (appItem != null) {
			specialApps.add(appItem);
		}

		// theme
		appItem = AppItem.createThemeItem();
		if (appItem != null) {
			specialApps.add(appItem);
		}

		// market
		appItem = AppItem.createMarketItem();
		if (appItem != null) {
			specialApps.add(appItem);
			Log.i("icon", "getMarketInfo");
		}

		// ad
		appItem = AppItem.createAdItem();
		if (appItem != null) {
			specialApps.add(appItem);
			Log.i("icon", "getAdAppInfo");
		}

		return specialApps;
	}

	public static int getDisplayMode() {
		return displayMode;
	}

	// ----- resolve system defaults -----
	private String[] resolveMessagingActivities() {
		ArrayList<String> resolved = new ArrayList<String>();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addCategory(Intent.CATEGORY_APP_MESSAGING);
		List<ResolveInfo> candidates = packageManager.queryIntentActivities(intent, 0);
		if (candidates != null && candidates.size() > 0) {
			resolved.add(candidates.get(0).activityInfo.name);
			String[] result = new String[resolved.size()];
			resolved.toArray(result);
			return result;
		} else {
			return messagingCandidates;
		}
	}

	/**
	 * GET_RESOLVED_FILTER asks the PackageManager for resolved filter info. The TOUCH_DIALER query
	 * runs only when the result is null, not when it is empty.
	 */
	private String[] resolveDialerActivities() {
		ArrayList<String> resolved = new ArrayList<String>();
		Intent intent = new Intent(Intent.ACTION_DIAL, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> candidates = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
		if (candidates == null) {
			intent = new Intent("com.android.phone.action.TOUCH_DIALER", null);
			candidates = packageManager.queryIntentActivities(intent, PackageManager.GET_RESOLVED_FILTER);
		}
		// With no match this returns the dialerCandidates object itself. placeByCandidates then
		// recognises it by identity and sets the dialer type.
		if (candidates != null && candidates.size() > 0) {
			resolved.add(candidates.get(0).activityInfo.name);
			String[] result = new String[resolved.size()];
			resolved.toArray(result);
			return result;
		} else {
			return dialerCandidates;
		}
	}

	private String[] resolveSettingsActivities() {
		ArrayList<String> resolved = new ArrayList<String>();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// setAction replaces ACTION_MAIN, so the query is the settings action combined with the
		// launcher category.
		intent.setAction("android.settings.SETTINGS");
		List<ResolveInfo> candidates = packageManager.queryIntentActivities(intent, 0);
		if (candidates != null && candidates.size() > 0) {
			resolved.add(candidates.get(0).activityInfo.name);
			String[] result = new String[resolved.size()];
			resolved.toArray(result);
			return result;
		} else {
			return settingsCandidates;
		}
	}

	private String[] resolveBrowserActivities() {
		ArrayList<String> resolved = new ArrayList<String>();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addCategory(Intent.CATEGORY_APP_BROWSER);
		List<ResolveInfo> candidates = packageManager.queryIntentActivities(intent, 0);
		if (candidates != null && candidates.size() > 0) {
			resolved.add(candidates.get(0).activityInfo.name);
			String[] result = new String[resolved.size()];
			resolved.toArray(result);
			return result;
		} else {
			return browserCandidates;
		}
	}

	// ----- icon composition -----

	public Bitmap composeIcon(Bitmap icon, Bitmap bg, boolean changeLayer) {
		Bitmap tmpIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(tmpIcon);
		c.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		int appWidth = (int) (iconWidth * 0.80f);
		int appHeight = (int) (iconHeight * 0.80f);
		int appLeft = (iconWidth - appWidth) / 2;
		int appTop = (iconHeight - appHeight) / 2;
		Rect appRect = new Rect(appLeft, appTop, iconWidth - appLeft, iconHeight - appTop);
		Rect bgRect = new Rect(0, 0, bg.getWidth(), bg.getHeight());
		Rect srcRect = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		if (!changeLayer) {
			c.drawBitmap(bg, bgRect, new Rect(0, 0, iconWidth, iconHeight), null);
		}
		c.drawBitmap(icon, srcRect, appRect, null);
		if (changeLayer) {
			c.drawBitmap(bg, bgRect, new Rect(0, 0, iconWidth, iconHeight), null);
		}
		// clip to round
		Shader shader = new BitmapShader(tmpIcon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(shader);
		tmpIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
		c = new Canvas(tmpIcon);
		int rad = LayoutMetrics.getIconRound();
		RectF rect = new RectF(0, 0, iconWidth, iconHeight);
		c.drawRoundRect(rect, rad, rad, paint);
		return tmpIcon;
	}

	/**
	 * Packages with one launcher activity, or packages not counted, use the application icon. If
	 * that package is not found, the default icon is used.
	 */
	public Drawable loadActivityIcon(ActivityInfo info) {
		Integer count = packageActivityCount.get(info.packageName);
		Drawable d = null;
		if (count == null || count == 1) {
			try {
				ApplicationInfo appInfo = packageManager.getApplicationInfo(info.packageName, 0);
				return appInfo.loadIcon(packageManager);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				return getDefaultIcon();
			}
		} else {
			// packages with several launcher activities use the activity's own icon
			Resources res = null;
			try {
				res = packageManager.getResourcesForApplication(info.applicationInfo);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (res != null) {
				// getIconResource returns the activity's icon, or the application's icon when the
				// activity declares none. 0 means neither exists, so the default icon is used.
				int iconId = info.getIconResource();
				if (iconId != 0) {
					d = loadResourceIcon(res, iconId);
				}
			}
			if (d == null) {
				d = getDefaultIcon();
			}
			return d;
		}
	}

	/**
	 * A missing resource id gives the platform default icon instead of an exception.
	 */
	public Drawable loadResourceIcon(Resources res, int id) {
		Drawable d = null;
		try {
			d = res.getDrawable(id);
		} catch (Resources.NotFoundException e) {
		}
		if (d == null) {
			d = getDefaultIcon();
		}
		return d;
	}

	/**
	 * Synchronized so that two reloads cannot rebuild the shared lists at the same time. The
	 * returned list holds valid folders first, then standalone apps; that order comes from the two
	 * addAll steps at the end.
	 */
	public synchronized ArrayList<Object> reloadAll(Context context) {
		iconWidth = LayoutMetrics.getScaledIconWidth();
		iconHeight = LayoutMetrics.getScaledIconHeight();

		ArrayList<Object> allItems = new ArrayList<Object>();
		placedApps.clear();
		appGroups.clear();

		displayMode = DeviceUtil.getIntPref(context, DisplaySettingsActivity.effectTypeKey, 0);

		// app categories
		AppCategory.initCategories(context);
		// stored apps
		loadStoredFolders(context);
		loadStoredApps(context);
		// all launchable apps
		queryLaunchableActivities(context);
		loadAllApps(context);

		// Set after loadAllApps has built the list. restoreAppPlacement checks the disappear
		// activity again for each app.
		if (DeviceUtil.isPackageInstalled(context, AppItem.getMarketPackage(context))) {
			HiddenAppManager.getInstance().setDisappearActivity(context, AppItem.getMarketActivity(context));
		}

		// get all apps
		ArrayList<AppItem> appsInUse = new ArrayList<AppItem>();
		for (int i = 0; i < allApps.size(); i++) {
			AppItem app = allApps.get(i);

			Log.d(logTag, "loadApps  app=" + app.title + ", pkg=" + app.packageName + ", activity=" + app.activityName);
			if (restoreAppPlacement(context, app)) {
				appsInUse.add(app);
				placedApps.add(app);
			}
			// Runs for every app, including hidden and foldered ones, so icons exist when a folder
			// renders or a hidden app is shown again.
			refreshAppIcon(context, app);
		}

		// build folders from the category groups or the stored folders
		buildFolders(context);

		// Icons are loaded even for folders rejected as empty; only valid folders are returned.
		for (int i = 0; i < folders.size(); i++) {
			FolderInfo folder = folders.get(i);
			boolean isValid = validateFolder(context, folder);
			if (isValid) {
				allItems.add(folder);
			}

			// set default icon
			loadFolderIcon(context, folder);
		}

		// add shortcuts
		allItems.addAll(appsInUse);
		return allItems;
	}

	/**
	 * Builds fresh items for one package, independent of allApps, and replaces the packageManager
	 * field. Here the icon lookup uses the package name, whereas loadAppIcon uses the activity
	 * name.
	 */
	public List<AppItem> loadPackageApps(Context context, String pkg) {
		List<AppItem> result = new ArrayList<AppItem>();
		packageManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.setPackage(pkg);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> launchables = packageManager.queryIntentActivities(intent, 0);

		for (int i = 0; i < launchables.size(); i++) {
			ResolveInfo resolveInfo = launchables.get(i);
			ApplicationInfo appInfo = launchables.get(i).activityInfo.applicationInfo;

			AppItem appItem = new AppItem();
			appItem.title = resolveInfo.loadLabel(packageManager).toString();

			appItem.packageName = appInfo.packageName;
			appItem.activityName = resolveInfo.activityInfo.name;
			appItem.isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0 ? 1 : 0;
			appItem.page = -1;
			appItem.position = -1;
			appItem.folderId = -1;
			appItem.storedPage = -1;
			appItem.storedPosition = -1;

			int iconRes = iconResMap.get(appItem.packageName) != null ? iconResMap.get(appItem.packageName) : 0;
			if (iconRes > 0) {
				appItem.icon = ThemeManager.getInstance().getIconBitmap(iconRes);
			} else {
				try {
					appItem.icon = composeIcon(
							((BitmapDrawable) loadActivityIcon(resolveInfo.activityInfo)).getBitmap(),
							ThemeManager.getInstance().getIconBitmap(R.drawable.app_common_bg), false);
				} catch (Exception e) {
					e.printStackTrace();
					appItem.icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
				}
			}
			result.add(appItem);
		}
		return result;
	}

	/**
	 * Matches case-insensitively on a title substring; "cam" matches "Camera". Boost items never
	 * appear. The ad item is put at index 0 whatever the term, and if several exist the last one
	 * seen is used.
	 */
	public List<AppItem> search(String term) {
		ArrayList<AppItem> results = null;
		if (allApps != null) {
			results = new ArrayList<AppItem>();
			term = term.toLowerCase();

			AppItem adItem = null;

			for (int i = 0; i < allApps.size(); i++) {
				AppItem app = allApps.get(i);
				if (app.itemType == AppItem.TYPE_BOOST) {
					continue;
				}

				if (app.itemType == AppItem.TYPE_AD) {
					adItem = app;
					continue;
				}

				if (app.title.toLowerCase().contains(term)) {
					results.add(app);
				}
			}

			// the ad item always comes first
			if (adItem != null) {
				results.add(0, adItem);
			}
		}
		return results;
	}

	/**
	 * Moves an app already present to the front. Trimming to 3 happens before insertion, so the
	 * list holds at most 4 items. For example, [a,b,c,d] plus e becomes [e,a,b,c].
	 */
	public void addRecent(AppItem app) {
		if (recentApps.contains(app)) {
			recentApps.remove(recentApps.indexOf(app));
		}
		while (recentApps.size() > 3) {
			recentApps.remove(recentApps.size() - 1);
		}
		recentApps.add(0, app);
	}

	/**
	 * Skipped when any item from the same package is already listed, so a second activity of a
	 * listed package is not added. The disappear activity is also skipped.
	 */
	public void addApp(AppItem item) {
		if (!hasPackage(item.packageName) && !item.activityName.equals(HiddenAppManager.getInstance().disappearActivity)) {
			allApps.add(item);
		}
	}

	/**
	 * A linear scan over allApps comparing package names.
	 */
	public boolean hasPackage(String pkg) {
		boolean contains = false;
		for (int i = 0; i < allApps.size(); i++) {
			if (allApps.get(i).packageName.equals(pkg)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * Matches are collected first and removed afterwards, so the index loop never runs over a list
	 * that is changing. Only allApps changes; placedApps and folders keep their items.
	 */
	public void removePackage(String pkg) {
		ArrayList<AppItem> toRemove = new ArrayList<AppItem>();
		for (int i = 0; i < allApps.size(); i++) {
			AppItem item = allApps.get(i);
			if (item.packageName.equals(pkg)) {
				toRemove.add(item);
			}
		}
		for (int i = 0; i < toRemove.size(); i++) {
			AppItem item = toRemove.get(i);
			allApps.remove(item);
		}
	}

	public boolean isGrouped() {
		return grouped;
	}

	/**
	 * Returns the live list, so callers see later addRecent changes.
	 */
	public List<AppItem> getRecentApps() {
		return recentApps;
	}

	/**
	 * The platform's default app icon from the system resources, used as the last fallback for
	 * icon loading.
	 */
	public Drawable getDefaultIcon() {
		Resources res = Resources.getSystem();
		return loadResourceIcon(res, android.R.mipmap.sym_def_app_icon);
	}

	public ArrayList<AppItem> getPlacedApps() {
		return placedApps;
	}

	/**
	 * Counts launcher activities from the last reload only; special items and later addApp calls
	 * are not included.
	 */
	public int getAppCount() {
		return appCount;
	}

	/**
	 * In grouped mode this counts category folders but not the pinned folder; in stored mode it
	 * counts the non-empty stored folders.
	 */
	public int getFolderCount() {
		return folderCount;
	}

	public ArrayList<AppItem> getAllApps() {
		return allApps;
	}
}
