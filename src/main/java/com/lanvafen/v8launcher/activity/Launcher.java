package com.lanvafen.v8launcher.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvafen.v8launcher.AdIdProvider;
import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceInfo;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.NotificationHelper;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.UpdateChecker;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.v8launcher.data.FolderInfo;
import com.lanvafen.v8launcher.data.LocationHelper;
import com.lanvafen.v8launcher.data.LocationHelper.LocationInfo;
import com.lanvafen.v8launcher.data.RemoteConfigManager;
import com.lanvafen.v8launcher.data.ShareHelper;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.data.ViewCounter;
import com.lanvafen.v8launcher.data.WallpaperConfig;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.v8launcher.pay.PurchaseActivity;
import com.lanvafen.v8launcher.service.NotificationListenService;
import com.lanvafen.v8launcher.widget.GuidingOverlay;
import com.lanvafen.v8launcher.widget.StyledDialog;
import com.lanvafen.v8launcher.widget.Workspace;
import com.lanvafen.vsharelauncher.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Launcher extends PurchaseActivity implements OnClickListener{
    private final int REFRESH_INTERVAL = 1000 * 60 * 60 * 6;
    private final int MSG_LOAD_APPS = 1;
    private final int MSG_UPDATE_BADGE = 2;
    private final int MSG_RELOAD_NOTIFICATIONS = 3;
    public static String ACTION_RESET = "com.lanvafen.launcher.launcher.action.reset";
    private final int MSG_RESET = 4;
    
    private final int MSG_CHECK_DEFAULT_HOME = 5;
    private final int MSG_REFRESH_LAYOUT = 6;
    private final int MSG_GUIDE_TOUCH = 7;
    private final int MSG_SHOW_PROMO = 8;
    
    private Dialog shareDialog;
    private Dialog rateDialog;
    private Dialog locationDialog;
    private Dialog setDefaultHomeDialog;
    private String currentHome;
    
    private ResetReceiver resetReceiver;
    private PackageReceiver packageReceiver;
    private MessageObserver messageObserver;
    private CallReceiver callReceiver;
    private NotificationReceiver notificationReceiver;
    private View bootView;
    private Workspace workspace;
    private ArrayList<Object> appList;
    private boolean appsLoaded;
    private Timer refreshTimer;
    
    private String TAG = Launcher.class.getSimpleName();
    private Object appListLock = new Object();
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_LOAD_APPS:
                onAppsLoaded();
                break;
            case MSG_UPDATE_BADGE:
                ViewCounter.Report report = (ViewCounter.Report) msg.obj;
                workspace.updateBadgeByPackage(report.total, report.key);
                break;
            case MSG_REFRESH_LAYOUT:
              workspace.refreshWeather();
              break;
            case MSG_GUIDE_TOUCH:
               if(!DeviceUtil.getBoolPref(Launcher.this, "GuideTouch", false)) {
                  startActivity(new Intent(Launcher.this, GuideTouchActivity.class));
                  DeviceUtil.setBoolPref(Launcher.this, "GuideTouch", true);
               }
              break;
            case MSG_RELOAD_NOTIFICATIONS:
                workspace.clearBadges();
                break;
            case MSG_RESET:
            	LaucherApplication.getInstance().setReset(true);
            	recreate();
    
            	break;
            case MSG_CHECK_DEFAULT_HOME:
            	LocationInfo locationInfo = LocationHelper.getInstance().getCurrentLocation(Launcher.this);
            	LocationInfo cacheInfo = LocationHelper.getInstance().getCachedLocation(Launcher.this);
            	if(locationInfo.city == null && cacheInfo.city != null && cacheInfo.country != null){
            		LocationHelper.getInstance().saveCurrentLocation(Launcher.this, cacheInfo.city, cacheInfo.country);
            		locationInfo.city = new String(cacheInfo.city);
            		locationInfo.country = new String(cacheInfo.country);
            	}
                if (locationInfo.city != null) {
                    currentHome = new String(locationInfo.city);
                }
                WeatherManager.getInstance().loadWeather(Launcher.this, handler, MSG_REFRESH_LAYOUT);
                if (locationInfo.city != null && !locationInfo.city.equals("Unknown") && cacheInfo.city != null && !locationInfo.city.equals(cacheInfo.city)) {
                	showLocationDialog(cacheInfo.city);
            	}else if(locationInfo.city != null && locationInfo.city.equals("Unknown") && cacheInfo.city != null && !locationInfo.city.equals(cacheInfo.city)){
            		LocationHelper.getInstance().saveCurrentLocation(Launcher.this, cacheInfo.city, cacheInfo.country);
            		LocationHelper.getInstance().setLocationCallback(handler, MSG_CHECK_DEFAULT_HOME);
            	}
            	checkSwitchTheme();
            	break;
            case MSG_SHOW_PROMO:
                requestNotificationSync();
            default:
                break;
            }
        }
    };
    TimerTask refreshTask = new TimerTask() {
        @Override
        public void run() {
        	    LocationHelper.getInstance().setLocationCallback(handler, MSG_CHECK_DEFAULT_HOME);
        }
    };
    
    private void onLoadComplete() {
        
    }
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.home);
        
        
        HttpHelper.fetchPopupConfig();
        
        ViewCounter.getInstance().init(this, handler, MSG_UPDATE_BADGE);
        startRefreshTimer();
        initViews();
        loadAppsAsync();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // register status bar height
            int statusBarHeight = getStatusBarHeight();
            workspace.setStatusBarHeight(statusBarHeight);
            LayoutMetrics.setStatusBarHeight(statusBarHeight);
        }
        WallpaperConfig.refreshInnerApps();
        StatisticHelper.reportEvent(StatisticHelper.KEY_PKG_NAME, this.getPackageName());
    }
	class ResetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_RESET)) {
            	handler.sendEmptyMessage(MSG_RESET);
            }
        }
    }
    
    private void registerResetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RESET);
        if (resetReceiver == null) {
        	resetReceiver = new ResetReceiver();
        }
        registerReceiver(resetReceiver, filter);
    }
    private void unregisterResetReceiver() {
        if (resetReceiver != null) {
            unregisterReceiver(resetReceiver);
            resetReceiver = null;
        }
    }
    
    Dialog switchThemeDialog;
    private void fetchServerNotice() {
        new Thread() {
            public void run() {
                String baseUrl = AppConfig.latestThemeCheckUrl();
                String source = HttpHelper.httpGet(baseUrl);
                if (source != null) {
                    try {
                        JSONObject json = new JSONObject(source);
                        if (json.has("data") && json.getJSONObject("data") != null) {
                            handler.sendEmptyMessage(MSG_SHOW_PROMO);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    
    private void requestNotificationSync() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Intent intent = new Intent(NotificationListenService.ACTION_REFRESH);
            intent.setPackage(getPackageName());
            intent.putExtra(NotificationListenService.EXTRA_TYPE, 1);
            intent.putExtra(NotificationListenService.EXTRA_KEY, AppItem.themeId);
            sendBroadcast(intent);
            
            intent = new Intent(NotificationListenService.ACTION_POSTED);
            intent.setPackage(getPackageName());
            intent.putExtra(NotificationListenService.EXTRA_TYPE, 1);
            intent.putExtra(NotificationListenService.EXTRA_KEY, AppItem.themeId);
            sendBroadcast(intent);
        }
    }
    
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        refreshTimer.scheduleAtFixedRate(refreshTask, 0, REFRESH_INTERVAL);
    }
    
    private void stopRefreshTimer() {
        refreshTimer.cancel();
        refreshTimer = null;
    }
    
    
    private void dismissLocationDialog() {
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
    }
    
    private void showShareDialog() {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
        shareDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        shareDialog.show();
        View view = LayoutInflater.from(this).inflate(R.layout.pop_share_dialog, null);
        LinearLayout faceBook = (LinearLayout) view.findViewById(R.id.facebook_icon_layout);
        LinearLayout twitter = (LinearLayout) view.findViewById(R.id.twitter_icon_layout);
        LinearLayout google_plus = (LinearLayout) view.findViewById(R.id.google_plus_icon_layout);
        View more = view.findViewById(R.id.more_share_icon_layout);
        more.setOnClickListener(this);
        faceBook.setOnClickListener(this);
        twitter.setOnClickListener(this);
        google_plus.setOnClickListener(this);
        if(!ShareHelper.isAppInstalled(this, "com.facebook.katana"))
        	faceBook.setVisibility(View.GONE);
        if(!ShareHelper.isAppInstalled(this, "com.twitter.android"))
        	twitter.setVisibility(View.GONE);
        if(!ShareHelper.isAppInstalled(this, "com.google.android.apps.plus"))
        	google_plus.setVisibility(View.GONE);
        shareDialog.getWindow().setContentView(view);
    }
    private void dismissShareDialog() {
        if (shareDialog != null && shareDialog.isShowing()) {
            shareDialog.dismiss();
        }
    }
    
    private boolean isAnyDialogShowing() {
        boolean isShowing = false;
        if (shareDialog != null && shareDialog.isShowing()) {
            isShowing = true;
        }
        if (rateDialog != null && rateDialog.isShowing()) {
            isShowing = true;
        }
        if (locationDialog != null && locationDialog.isShowing()) {
            isShowing = true;
        }
        if (setDefaultHomeDialog != null && setDefaultHomeDialog.isShowing()) {
            isShowing = true;
        }
        return isShowing;
    }
    private void showRateDialog() {
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
        rateDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        rateDialog.show();
        View view = LayoutInflater.from(this).inflate(R.layout.pop_rate_dialog, null);
        View cancel = view.findViewById(R.id.rate_cancel_layout);
        View certain = view.findViewById(R.id.rate_certain_layout);
        cancel.setOnClickListener(this);
        certain.setOnClickListener(this);
        rateDialog.getWindow().setContentView(view);
    }
    private void dismissRateDialog() {
        if (rateDialog != null && rateDialog.isShowing()) {
            rateDialog.dismiss();
        }
    }
    
    
    /**
     * 检查是否需要切换主题
     */
    private void checkSwitchTheme() {
        boolean hasChecked = DeviceUtil.getBoolPref(this, "has_check_switch_theme", false);
        if (!hasChecked) {
            LocationInfo locationInfo = LocationHelper.getInstance().getCachedLocation(this);
            if (locationInfo != null && locationInfo.country != null
                    && !locationInfo.country.equals(AppConfig.defaultCountry) && !locationInfo.country.equals("Unknown")) {
                showSwitchThemeDialog();
                DeviceUtil.setBoolPref(this, "has_check_switch_theme", true);
            }
        }
    }
    /**
     * 显示自动切换主题的提示框
     */
    private void showSwitchThemeDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.switch_theme_message);
        this.switchThemeDialog = builder.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ThemeManager.getInstance().copyAssetTheme();
                if (switchThemeDialog != null) {
                    switchThemeDialog.dismiss();
                }
                switchThemeDialog = null;
            }
        }, 2000);
    }
    
    private void initViews() {
        workspace = (Workspace) findViewById(R.id.workspace);
        workspace.updateLayout();
        bootView = findViewById(R.id.boot_view);
        bootView.setOnClickListener(this);
    }
    private void loadAppsAsync(){
        new Thread() {
            public void run() {
                synchronized (appListLock) {
                    fetchAdvertisingId();
                    appList = AppLoader.getInstance().reloadAll(Launcher.this);
                }
                handler.sendEmptyMessage(MSG_LOAD_APPS);
            }
        }.start();
    }
    
    private void fetchAdvertisingId() {
        String cachedAdId = DeviceUtil.getStringPref(this, "PREF_GAID", null);
        if (!TextUtils.isEmpty(cachedAdId)) {
            return;
        }
        try {
            String adId = AdIdProvider.from(this).getAdvertisingId();
            if (!TextUtils.isEmpty(adId)) {
                DeviceUtil.setStringPref(this, "PREF_GAID", adId);
            }
        } catch (Exception e) {
            
        }
    }
    
    private void onAppsLoaded() {
        // add items to space
        ArrayList<Object> pendingObjs = new ArrayList<Object>();
        synchronized (appListLock) {
            for (int i = 0; i < appList.size(); i++) {
                Object obj = appList.get(i);
                if (obj instanceof AppItem) {
                    AppItem item = (AppItem) obj;
                    if (item.page == -1 || item.position < 0) {
                        pendingObjs.add(item);
                    } else {
                        workspace.addItemToPage(item);
                    }
                } else if (obj instanceof FolderInfo) {
                    FolderInfo folder = (FolderInfo) obj;
                    if (folder.page == -1 || folder.position < 0) {
                        pendingObjs.add(folder);
                    } else {
                        workspace.addFolderToPage(folder);
                    }
                }
            }
            
            if (AppLoader.getInstance().isGrouped()) {
                workspace.addPage();
            }
            for (int i = 0; i < pendingObjs.size(); i++) {
                Object obj = pendingObjs.get(i);
                if (obj instanceof AppItem) {
                    workspace.addItemToLastPage((AppItem) obj);
                } else if (obj instanceof FolderInfo) {
                    workspace.addFolderToLastPage((FolderInfo) obj);
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                workspace.onDataChanged();
                bootView.setVisibility(View.INVISIBLE);
                if (DeviceUtil.isFirstStart(Launcher.this)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (hasResolverActivity()) {
                                showSetDefaultHomeDialog();
                            }
                        }
                    }, 2000);
                }
                DeviceUtil.setFirstStart(Launcher.this, false);
                registerPackageReceiver();
                registerMessageObservers();
                registerCallReceiver();
                registerNotificationReceiver();
                registerResetReceiver();
                appsLoaded = true;
                NotificationHelper.checkNotificationAccess(Launcher.this);
                Launcher.this.onLoadComplete();
                fetchServerNotice();
            }
        });
        if (AppLoader.getInstance().isGrouped())
            reportDeviceInfo();
    }
    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_INSTALL");
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction("android.intent.action.PACKAGE_RESTARTED");
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        filter.addDataScheme("package");
        if (packageReceiver == null) {
            packageReceiver = new PackageReceiver();
        }
        registerReceiver(packageReceiver, filter);
    }
    private void unregisterPackageReceiver() {
        if (packageReceiver != null) {
            unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }
    private class PackageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!appsLoaded) return;
            String action = intent.getAction();
            String dataString = intent.getData().toString();
            String packageName = dataString.replace("package:", "");
            if (packageName != null && packageName.length() != 0) {
                if (action.equals("android.intent.action.PACKAGE_INSTALL")
                        || action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    List<AppItem> items = AppLoader.getInstance().loadPackageApps(Launcher.this, packageName);
                    int count = items.size();
                    for (AppItem item : items) {
                        if (!item.packageName.equals(WallpaperConfig.getWallpaperPackage())) {
                            workspace.addItemToLastPage(item);
                            AppLoader.getInstance().addApp(item);
                        }
                    }
                    if (count > 0) {
                        workspace.reloadItems();
                    }
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    if (!packageName.equals(WallpaperConfig.getWallpaperPackage())) {
                        AppLoader.getInstance().removePackage(packageName);
                        workspace.removeItemByPackage(packageName);
                        workspace.reloadItems();
                    }
                }
            }
        }
    }
    
    @SuppressLint("SimpleDateFormat")
	private boolean isNewDay() {
        String lastDate = getReportDate();
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = formatter.format(now);
        if (nowDate.equals(lastDate)) {
            return false;
        } else {
            return true;
        }
    }
    
    @SuppressLint("SimpleDateFormat")
	private void saveReportDate() {
        Date now = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = formatter.format(now);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        settings.edit().putString("last_report_time", nowDate).commit();
    }
    private String getReportDate() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return settings.getString("last_report_time", "");
    }
    private void reportOpen() {
        new Thread() {
            public void run() {
                String url = AppConfig.reportUrl();
                String[] postNames = new String[] { "screen", "ram", "extra", "default_home" };
                String[] postValues = new String[] {
                        DeviceUtil.getScreenSize(getApplicationContext()),
                        String.valueOf(DeviceUtil.getTotalMemoryMb()),
                        DeviceUtil.getDeviceInfoJson(Launcher.this),
                        DeviceUtil.getHomePackage(Launcher.this) };
                String source = HttpHelper.httpPost(url, postNames, postValues);
                if (source != null) {
                    try {
                        JSONObject json = new JSONObject(source);
                        if (json.has("message") && "OK".equals(json.getString("message"))) {
                            saveReportDate();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    private void reportDeviceInfo() {
        new Thread() {
            public void run() {
                String url = AppConfig.appCategoryUrl();
                String[] postNames = new String[] { "deviceId", "root", "system", "version", "network", "ip",
                        "language", "channel", "categoryinfo" };
                String deviceId = DeviceUtil.getDeviceHash(Launcher.this);
                int isRoot = DeviceUtil.getNoneValue();
                String system = DeviceUtil.getOsVersion();
                String version = DeviceUtil.getVersionName(Launcher.this);
                String network = DeviceUtil.isWifiConnected(Launcher.this) ? "wifi" : "2/3/4G";
                String ip = DeviceUtil.getLocalIp();
                String language = DeviceUtil.getLanguage(Launcher.this);
                String channel = AppConfig.channel;
                String category = buildAppsJson();// Base64-encoded JSON string
                String[] postValues = new String[] { deviceId, String.valueOf(isRoot), system, version, network, ip,
                        language, channel, category };
                String source = HttpHelper.httpPost(url, postNames, postValues);
                if (source != null) {
                    try {
                        new JSONObject(source);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    private String buildAppsJson() {
        String json = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("total_app", AppLoader.getInstance().getAppCount());
            obj.put("category_count", AppLoader.getInstance().getFolderCount());
            JSONArray array = new JSONArray();
            ArrayList<AppItem> items = AppLoader.getInstance().getPlacedApps();
            for (int i = 0; i < items.size(); i++) {
                AppItem item = items.get(i);
                
                JSONObject itemObj = new JSONObject();
                itemObj.put("package", item.packageName);
                itemObj.put("activity", item.activityName);
                array.put(itemObj);
            }
            obj.put("other_apps", array);
            json = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Base64.encodeToString(json.getBytes(), Base64.DEFAULT);
    }
    
    
    class CallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int count = getMissedCallCount();
            workspace.setPhoneCallCount(count);
        }
    }
    
    class MessageObserver extends ContentObserver {
        public MessageObserver(Handler handler) {
            super(handler);
        }
        
        @Override
        public void onChange(boolean selfChange) {
            int smsCount = getUnreadSmsCount();
            int mmsCount = getUnreadMmsCount();
            int count = smsCount + mmsCount;
            workspace.setMessageCount(count);
        }
    }
    private boolean hasResolverActivity() {
        PackageManager pm = getPackageManager();
        Intent startIntent = new Intent(Intent.ACTION_MAIN);
        ComponentName componentName = new ComponentName("android","com.android.internal.app.ResolverActivity");
        startIntent.setComponent(componentName);
        ResolveInfo resolveInfo = pm.resolveActivity(startIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null ) {
            return false;
        }
        return true;
    }
    
    private void unregisterMessageObserver() {
        try {
            if(messageObserver != null)
             getContentResolver().unregisterContentObserver(messageObserver);
        } catch (Exception e) {
        }
        messageObserver = null;
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void registerMessageObservers() {
        unregisterMessageObserver();
        if (messageObserver == null)
            messageObserver = new MessageObserver(new Handler());
        Uri uri = Uri.parse("content://sms");
        getContentResolver().registerContentObserver(uri, true, messageObserver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getContentResolver().registerContentObserver(Telephony.MmsSms.CONTENT_URI, true, messageObserver);
        }
        int smsCount = getUnreadSmsCount();
        int mmsCount = getUnreadMmsCount();
        int count = smsCount + mmsCount;
        workspace.setMessageCount(count);
    }
    private int getUnreadSmsCount() {
        String SMS_READ_COLUMN = "read";
        String WHERE_CONDITION = SMS_READ_COLUMN + " = 0";
        Cursor cursor = getContentResolver().query(Uri.parse("content://sms"), null, "type = 1 and " + WHERE_CONDITION,
                null, null);
        if (cursor != null) {
            int c = cursor.getCount();
            cursor.close();
            return c;
        } else {
            return 0;
        }
    }
    private int getUnreadMmsCount() {
        String SMS_READ_COLUMN = "read";
        String WHERE_CONDITION = SMS_READ_COLUMN + " = 0";
        Cursor cursor = getContentResolver().query(Uri.parse("content://mms/inbox"), null, WHERE_CONDITION, null,
                null);
        if (cursor != null) {
            int c = cursor.getCount();
            cursor.close();
            return c;
        } else {
            return 0;
        }
    }
    private int getMissedCallCount() {
        int count = 0;
        try {
            Cursor missedCallCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {
                    CallLog.Calls.TYPE }, " type=? and new=?", new String[] { "3", "1" }, "date desc");
            if (missedCallCursor != null) {
                count = missedCallCursor.getCount();
                missedCallCursor.close();
            }
        } catch (Exception e) {
        }
        return count;
    }
    
    
    private void unregisterCallReceiver() {
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
        }
        callReceiver = null;
    }
    private void registerCallReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.phone.NotificationMgr.MissedCall_intent");
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        if (callReceiver == null) {
            callReceiver = new CallReceiver();
        }
        registerReceiver(callReceiver, filter);
        int count = this.getMissedCallCount();
        workspace.setPhoneCallCount(count);
    }
    
    
    private void startResolverIfNeeded() {
        if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if(!DeviceInfo.isXiaomi()){
               Intent intent = new Intent(this, ResolverActivity.class);
               startActivity(intent);
            }
        }
    }
    @Override
    protected void onNewIntent(Intent intent) {
        workspace.onBackPressed();
    }
    
    private void unregisterNotificationReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (notificationReceiver != null) {
                unregisterReceiver(notificationReceiver);
                notificationReceiver = null;
            }
        }
    }
    private void registerNotificationReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(NotificationListenService.ACTION_POSTED);
            filter.addAction(NotificationListenService.ACTION_REMOVED);
            filter.addAction(NotificationListenService.ACTION_REFRESH);
            filter.addAction(NotificationListenService.ACTION_UPDATE);
            if (notificationReceiver == null) {
                notificationReceiver = new NotificationReceiver();
            }
            registerReceiver(notificationReceiver, filter);
        }
    }
    
    class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(NotificationListenService.ACTION_POSTED)) {
                int type = intent.getIntExtra(NotificationListenService.EXTRA_TYPE, 0);
                String key = intent.getStringExtra(NotificationListenService.EXTRA_KEY);
                ViewCounter.getInstance().recordView(type, key);
            } else if (action.equals(NotificationListenService.ACTION_REMOVED)) {
                int type = intent.getIntExtra(NotificationListenService.EXTRA_TYPE, 0);
                String key = intent.getStringExtra(NotificationListenService.EXTRA_KEY);
                ViewCounter.getInstance().recordClick(type, key);
            } else if (action.equals(NotificationListenService.ACTION_UPDATE)) {
                workspace.updateBadgeByPackage(intent.getIntExtra(NotificationListenService.EXTRA_COUNT, 0),
                        intent.getStringExtra(NotificationListenService.EXTRA_ITEM_ID));
            } else if (action.equals(NotificationListenService.ACTION_REFRESH)){
            	// Cleared at once: the counts posted right after this broadcast must not be cleared.
            	workspace.clearBadges();
            } else if (action.equals(ACTION_RESET)){
            	handler.sendEmptyMessage(MSG_RESET);
            }
        }
    }
    
    /**
     * Shows a dialog asking the user to pick this launcher as the default home screen.
     */
    public void showSetDefaultHomeDialog() {
        final View view = LayoutInflater.from(Launcher.this).inflate(R.layout.set_default_home_dilaog, null);
        setDefaultHomeDialog = new StyledDialog(Launcher.this, view, R.style.Theme_dialog);
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView content = (TextView) view.findViewById(R.id.message);
        Button btnOk = (Button) view.findViewById(R.id.btn_ok);
       String launcherName = getResources().getString(R.string.app_name);
        content.setText(String.format(getResources().getString(R.string.set_desktop_content), launcherName));
        
        btnOk.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setDefaultHomeDialog.dismiss();
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                ComponentName cm = new ComponentName("android", "com.android.internal.app.ResolverActivity");
                i.setComponent(cm);
                startActivity(i);
                startResolverIfNeeded();
            }
        });
        setDefaultHomeDialog.show();
    }
    
    public void showLocationDialog(String city){
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
        String message = String.format(getResources().getString(R.string.location_prompt), city);
        locationDialog = new android.support.v7.app.AlertDialog.Builder(this).create();
        locationDialog.show();
        View view = LayoutInflater.from(this).inflate(R.layout.pop_location_dialog, null);
        View cancel = view.findViewById(R.id.loc_cancel_layout);
        View certain = view.findViewById(R.id.loc_certain_layout);
        cancel.setOnClickListener(this);
        certain.setOnClickListener(this);
        TextView content = (TextView) view.findViewById(R.id.loc_dialog_content);
        content.setText(message);
        locationDialog.getWindow().setContentView(view);
        locationDialog.setOnDismissListener(new OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
                locationDialog = null;
            }
        });
    }
    
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    public void showRemoveAdDialog(){
        boolean hasaccess = PrefsUtil.getBoolean2(this, "true", true );
        if(hasaccess){
            int counter = PrefsUtil.getInt2(this, "SHOW_REMOVE_AD", 0);
            PrefsUtil.putInt(this, "SHOW_REMOVE_AD", counter + 1);
            if(counter == 0){
                counter++;
                PrefsUtil.putInt(this, "SHOW_REMOVE_AD", counter);
            }else if(counter%5 == 1){
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setView(R.layout.dialog_remove_ads);
                builder.setPositiveButton(R.string.set_desktop_confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        startNoAdsPurchase(getApplicationContext());
                        PrefsUtil.putInt(getApplicationContext(), "SHOW_REMOVE_AD", 0);
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    }
    @Override
    public void onBackPressed() {
        workspace.onBackPressed();
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
         if (id == R.id.facebook_icon_layout) {
            String text = "Welcome!";
            String subject = "share OS9Launcher";
            ShareHelper.shareToMatchingApp(this, ShareHelper.facebookPackage, text, subject, null);
            dismissShareDialog();
            return;
        } else if (id == R.id.twitter_icon_layout) {
            String text = "welcome!";
            String subject = "share OS9Launcher";
            ShareHelper.shareToMatchingApp(this, ShareHelper.twitterPackage, text, subject, null);
            dismissShareDialog();
            return;
        } else if (id == R.id.google_plus_icon_layout) {
            String text = "welcome!";
            String subject = "share OS9Launcher";
            ShareHelper.shareToMatchingApp(this, ShareHelper.googlePlusPackage, text, subject, null);
            dismissShareDialog();
            return;
        } else if (id == R.id.more_share_icon_layout) {
             String text = "hello";
             String subject = "share OS9Launcher";
             ShareHelper.shareTextToApps(this, text, subject, null);
             dismissShareDialog();
             return;
         } else if (id == R.id.rate_cancel_layout) {
            dismissRateDialog();
            return;
        } else if (id == R.id.rate_certain_layout) {
            dismissRateDialog();
            if (AppLoader.getInstance().hasPackage(AppConfig.marketPackage)) {
                Uri uri = Uri.parse("market://details?id=" + Launcher.this.getPackageName());
                
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage(AppConfig.marketPackage);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.lanvafen.halolauncher");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return;
        } else if (id == R.id.loc_cancel_layout) {
            dismissLocationDialog();
            return;
        } else if (id == R.id.loc_certain_layout) {
            dismissLocationDialog();
            LocationInfo info = LocationHelper.getInstance().getCachedLocation(this);
            LocationHelper.getInstance().saveCurrentLocation(this, info.city, info.country);
            LocationHelper.getInstance().setLocationCallback(handler, MSG_CHECK_DEFAULT_HOME);
            return;
        } 
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
        PageTracker.onPause(this);
        workspace.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        UpdateChecker.getInstance().checkDailyUpdate(this);
        PageTracker.onResume(this);
        // update messages
        int missCallCount = getMissedCallCount();
        workspace.setPhoneCallCount(missCallCount);
        int smsCount = getUnreadSmsCount();
        int mmsCount = getUnreadMmsCount();
        int count = smsCount + mmsCount;
        workspace.setMessageCount(count);
        workspace.refreshWallpaper();
        workspace.updateDrawerState();
        workspace.refreshWeather();
        if (isNewDay()) {
            reportOpen();
        }
        GuidingOverlay.hide();
        // The touch guide follows the first boost popup, which sets SHOW_GUIDE_TOUCH when it closes.
        if (DeviceUtil.getIntPref(this, "SHOW_GUIDE_TOUCH", 0) == 1) {
            handler.sendEmptyMessage(MSG_GUIDE_TOUCH);
        }
        if (!isAnyDialogShowing()) {
            Date date = new Date(System.currentTimeMillis());
            long totalTime = date.getTime() - DeviceUtil.getFirstInstallTime(this);
            if (totalTime > 3 * 24 * 60 * 60 * 1000) {
                int shouldShow = DeviceUtil.getIntPref(this, "SHOW_RATE_DIALOG", 1);
                if (shouldShow == 1) {
                    DeviceUtil.setIntPref(this, "SHOW_RATE_DIALOG", -1);
                    DeviceUtil.setBoolPref(this, "SHOW_RATE_SETTING", true);
                    showRateDialog();
                }
            }
        }
        if(!isAnyDialogShowing()){
            Date date = new Date(System.currentTimeMillis());
            long totalTime = date.getTime() - DeviceUtil.getFirstInstallTime(this);
            if(totalTime > 4 * 24 * 60 * 60 * 1000){
                int shouldShow = DeviceUtil.getIntPref(this, "SHOW_SHARE_DIALOG", 1);
                if (shouldShow == 1) {
                    DeviceUtil.setIntPref(this, "SHOW_SHARE_DIALOG", -1);
                    showShareDialog();
                }
            }
        }
        
        LocationInfo info = LocationHelper.getInstance().getCurrentLocation(this); 
        if (info != null && info.city != null && !info.city.equals(currentHome)) {
            currentHome = new String(info.city);
            workspace.showPreviousPage();
            WeatherManager.getInstance().loadWeather(this, handler, MSG_REFRESH_LAYOUT);
        }
        // fetch remote config
        RemoteConfigManager.getInstance().loadFeedback(false);
        Date date = new Date(System.currentTimeMillis());
        long totalTime = date.getTime() - Long.parseLong(DeviceUtil.getStringPref(this, "getAdSource", "0"));
        if(totalTime > 24*60*60*1000){
            RemoteConfigManager.getInstance().loadAdSource(this);
            DeviceUtil.setStringPref(this, "getAdSource", System.currentTimeMillis()+"");
        }
       showRemoveAdDialog();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterPackageReceiver();
        unregisterMessageObserver();
        unregisterCallReceiver();
        unregisterNotificationReceiver();
        unregisterResetReceiver();
        stopRefreshTimer();
        workspace.onDestroy();
    }
}
