/*
 * A launcher cell for a market app whose icon, title, package, launch activity and download link
 * can be refreshed from a server. The icon comes from a cached PNG when one exists. Otherwise it
 * is built from a default icon, composed with a plain background if the market package is
 * installed or a download mask if not. checkForUpdates runs at most once per 24 hours: a worker
 * thread fetches JSON, saves the new fields as preferences, downloads and composes the icon into
 * two files, then posts to handler, which updates and saves the cell. A tap launches the installed
 * market app or opens its download link.
 */
package com.lanvafen.v8launcher.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.StoragePaths;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.vsharelauncher.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketUpdateWidget extends BaseWidget {
	protected static String TAG = MarketUpdateWidget.class.getSimpleName();
    /**
     * Preference key that holds the time of the last completed check, in milliseconds since the
     * epoch, stored as a string.
     */
    private final String lastUpdateKey = "last_update_market";
    
	private Context mContext;
	public MarketUpdateWidget(Context context, AppItem app) {
		super(context, app);
		this.mContext = context;
		initIcon(context);
	}

	/**
	 * Deletes any old file, writes bm as PNG and returns bm itself whether or not the write
	 * succeeded; I/O errors are only printed. bm must be non-null, and the quality value 90 has no
	 * effect on lossless PNG.
	 */
	public static Bitmap saveBitmap(Bitmap bm, String filename) {

        File f = new File(filename);
        if (f.exists()) {
            f.delete();
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            if (bm.compress(Bitmap.CompressFormat.PNG, 90, out)) {
                out.flush();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return bm;
    }
	
	/**
	 * The composed icon shown on the cell; initIcon reads it, and checkForUpdates, applyAppData
	 * and refreshIconFromOrigin rewrite it.
	 */
	public static String getMarketIconPath() {
	
		return StoragePaths.getFileDir()
				+ File.separator
				+ "OS_market.png";
	}
	/**
	 * The downloaded icon before composition, kept so refreshIconFromOrigin can recompose it
	 * later.
	 */
	public static String getOriginIconPath() {
		return StoragePaths.getFileDir()
				+ File.separator
				+ "OS_market_origin.png";
		
	}
	public static Bitmap applyCommonBackground(Bitmap bm) {
		Bitmap iconBack = ThemeManager.getInstance().getIconBitmap(R.drawable.app_common_bg);
			
		return AppLoader.getInstance().composeIcon(bm, iconBack, false);
	}

	public static Bitmap applyDownloadMask(Bitmap bm) {
		Bitmap mask = ThemeManager.getInstance().getIconBitmap(R.drawable.mask_download);
		return AppLoader.getInstance().composeIcon(bm, mask, true);
	}
	private void initIcon(Context context) {
		itemWidth = LayoutMetrics.getScaledIconWidth();
		itemHeight = LayoutMetrics.getScaledIconHeight();
		
		// A cached icon takes precedence over the default, whatever the market app's install state
		// is now.
		if ((new File(getMarketIconPath())).exists()) {
			drawBitmap =
					BitmapFactory.decodeFile(getMarketIconPath());
		
		} else {
			Bitmap defaultIcon = ThemeManager.getInstance()
					.getDefaultIcon(R.drawable.icon_vshare);
			if (DeviceUtil.isPackageInstalled(context,
							AppItem.getMarketPackage(context))) {
				drawBitmap = applyCommonBackground(defaultIcon);
			} else {
				drawBitmap = applyDownloadMask(defaultIcon);
			}
		}
		
		// decodeFile returns null for an unreadable file; item.icon then keeps whatever it already
		// held.
		if (drawBitmap != null) {
			item.icon = drawBitmap;
		}
		
		// Package, activity and URL are reloaded from AppItem's stored values on every
		// construction.
		item.marketPackageName = AppItem.getMarketPackage(context);
		item.splashActivity = AppItem.getMarketActivity(context);
		item.playUrl = AppItem.getMarketUrl(context);
		
		
	}

	/**
	 * Ignored during a drag. If the market package is set and installed, the app is launched and
	 * an open is reported; otherwise its download link is opened. dragController.onItemClick runs
	 * after either path, but not when playUrl is empty, because that case returns early.
	 */
	@Override
	public void onClick(int xcell, int ycell) {
		
		if(dragController.isDragging()) return;
		if (item != null) {
		
		if ((TextUtils.isEmpty(item.marketPackageName) == false)
				&& DeviceUtil.isPackageInstalled(context, item.marketPackageName)) {			
			AppItem.launchPackage(context, item.marketPackageName);
			StatisticHelper.reportAdClick(item.marketPackageName);
			
			
			// The cast requires the widget's context to be an Activity, and a transition is
			// applied only when both animation ids are non-zero.
			if(enterAnim != 0 && exitAnim != 0) {
				((Activity)context).overridePendingTransition(enterAnim, exitAnim);
			}
			StatisticHelper.reportEvent(StatisticHelper.EVENT_AD_CELL,
					item.packageName+":Open");
		
		} else  {
		
			// Without a link the tap does nothing, not even notify the drag controller.
			if (TextUtils.isEmpty(item.playUrl)) {
				return;
			}
			
			 StatisticHelper.reportEvent(StatisticHelper.EVENT_AD_CELL,
					 item.packageName+":Download");
			
			Intent i = new Intent();
			i.setAction(Intent.ACTION_VIEW);
			// The link is passed through StatisticHelper.buildAdClickUrl before it is opened with
			// ACTION_VIEW.
			Uri u = Uri.parse(StatisticHelper.buildAdClickUrl(item.playUrl, item.marketPackageName));
			i.setData(u);
			context.startActivity(i);
			String packageName = context.getPackageName();
		
			if(packageName.equals(AppConfig.os9LauncherPackage)){
							}else if(packageName.equals(AppConfig.i9LauncherPackage)){
							}else if(packageName.equals(AppConfig.launcherPackage)){
					}
		}
		}
		dragController.onItemClick(this);
	}
	
	
	/**
	 * Writes app.icon to the cached icon file so later constructions load it in initIcon, then
	 * saves the item and redraws.
	 */
	public void applyAppData(AppItem app) {
		
		setTitle(app.title);
		drawBitmap = saveBitmap(app.icon, getMarketIconPath());
		if(drawBitmap != null){
			item.icon = drawBitmap;
			setIcon(item.icon);
		}
	
		AppItem.saveItem(mContext, item);
		
		refreshView();
		
	}

	/**
	 * The message code that handler reacts to; checkForUpdates sends it.
	 */
	protected int updateMessage = 0;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the widget; the worker thread in checkForUpdates posts here so the cell is
     * updated on that thread.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            if (msg.what == updateMessage) {
                
                setTitle(item.title);
                setIcon(item.icon);
                AppItem.saveItem(mContext, item);
                refreshView();
                
                // The check time is stamped only after a full update, so the next 24-hour wait
                // starts from here.
                DeviceUtil.setStringPref(mContext, lastUpdateKey, "" + new Date().getTime());
                Log.i("icon", "UPDATE_MARKET_SUCCESS!!!!");
            }
            
        }
    };
	
	/**
	 * Returns at once when there is no item or the last check was less than 24 hours (86,400,000
	 * ms) ago; for example, a check 10 hours earlier gives 36,000,000 and is skipped. Otherwise
	 * the work runs on a new thread and this method returns immediately.
	 */
	public void checkForUpdates(final Context appContext) {
		
		if (item == null) return;
		
        // check date;
        String last = DeviceUtil.getStringPref(appContext, lastUpdateKey, null);
        if (last != null) {
            long lastCheck = Long.parseLong(last);
            long now = new Date().getTime();
            if (now - lastCheck < 1000 * 60 * 60 * 24) {
                return;
            }
        }
               	
	
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String url = AppConfig.adPositionUrl(appContext);
                Log.d("AdLoader", "apploader getpromote url = " + url);
                // The expected reply is an object with "data", holding an object whose "data"
                // array has the app description as its first element.
                String adjson = HttpHelper.httpGet(url);
                Log.i("AdLoader", "apploader getpromote app = " + adjson);
                if (adjson != null) {
                	try {
                		JSONObject	json = new JSONObject(adjson);
                		
                		if (json.has("data")) {
                			JSONObject jo = json.getJSONObject("data");
            
                			if (jo.has("data") ) {
                				
                				JSONArray jsonArray = jo.getJSONArray("data");
                				// An empty array makes get(0) throw JSONException, as does any
                				// missing key read by getString below; both are caught, and no
                				// check time is saved.
                				JSONObject appjson = (JSONObject) jsonArray.get(0);
                                item.updateTime = appjson.getString("update_time");
                                
                                // if the update time is same, then return;
                                if (item.updateTime != null 
                                		&& item.updateTime.equals(AppItem.getMarketUpdateTime(appContext))) {
		                             // update last updated time and then return;
		                                DeviceUtil.setStringPref(appContext, lastUpdateKey, "" + new Date().getTime());
		                                // A matching update time means there is nothing new; only
		                                // the check time is stamped, so the next call waits
		                                // another 24 hours.
		                                return;                                		
                                }
                                
                                item.title = appjson.getString("name");
                                item.splashActivity = appjson.getString("activity");
                                // Activity, package and URL are saved before the icon download, so
                                // they persist even if the download fails.
                                AppItem.saveMarketActivity(appContext, item.splashActivity);
                                
                                item.marketPackageName = appjson.getString("package");
    							AppItem.saveMarketPackage(appContext, item.marketPackageName);
    							
                                item.iconUrl = appjson.getString("icon");
                                
                                item.playUrl = appjson.getString("url");
    							AppItem.saveMarketUrl(appContext, item.playUrl);

                                URL iconUrl = new URL(appjson.getString("icon"));
                                HttpURLConnection conn = (HttpURLConnection) iconUrl.openConnection();
                                conn.setRequestMethod("GET");
                                // Only a read timeout is set; the body is read whole into memory
                                // in 1 KB chunks.
                                conn.setReadTimeout(10000);
                                byte[] image = null;

                                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    InputStream inStream = conn.getInputStream();
                                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                    byte[] buffer = new byte[1024];
                                    int len = 0;
                                    while ((len = inStream.read(buffer)) != -1) {
                                        outStream.write(buffer, 0, len);
                                    }
                                    image = outStream.toByteArray();
                                    outStream.close();
                                    inStream.close();

                                }
                                // Any non-200 response, or a body that is no picture, aborts
                                // silently, with no check time saved, so the next call tries again.
                                if (image == null) {
                                    return;
                                }
                                Bitmap bgBitmap = null;
                                bgBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                                if (bgBitmap == null) {
                                    return;
                                }
                                // do the icon composit
                                saveBitmap(bgBitmap, getOriginIconPath());
                                
                                Bitmap defaultIcon = bgBitmap;
                                
                                // The install state picks the plain background or the download
                                // mask, as initIcon does.
                                if (DeviceUtil.isPackageInstalled(appContext,
                                		AppItem.getMarketPackage(appContext))) { 
									defaultIcon = applyCommonBackground(defaultIcon);
								}
								else {
									defaultIcon = applyDownloadMask(defaultIcon);
								}
                                
                                // saveBitmap returns its input, so item.icon holds the composed
                                // bitmap even if the file write failed.
                                item.icon = saveBitmap(defaultIcon, getMarketIconPath());
                                
                                // The update time is stored only after both icon files are
                                // written, so a run that stops earlier leaves the old value and a
                                // later check tries again.
                                DeviceUtil.setStringPref(appContext, AppItem.marketUpdateKey, item.updateTime);
                                // UI work is handed to handler; the item fields above were already
                                // changed on this worker thread.
                                handler.sendEmptyMessage(updateMessage);
                                
                			} else {
                				return;
                			}
                		} else {
                			return;
                		}
						
                	} catch (JSONException e) {
						// A JSON or network failure anywhere above ends the thread after printing
						// the stack trace, with nothing stamped.
						e.printStackTrace();
                	} catch (IOException e) {
						e.printStackTrace();
                	}
                }
			}
		}).start();
		
		
	}
	
	
	/**
	 * Always applies the download mask, never the plain background, to the saved origin icon, then
	 * stores it, shows it, saves the item and redraws. Any exception is printed and skips the rest
	 * of the refresh.
	 */
	public void refreshIconFromOrigin(){
		
		try {
			Bitmap downloadMasked = applyDownloadMask(BitmapFactory.decodeFile(getOriginIconPath()));
			drawBitmap = saveBitmap(downloadMasked, getMarketIconPath());
			if(drawBitmap != null){
				item.icon = drawBitmap;
				setIcon(item.icon);
			}
			
			AppItem.saveItem(mContext, item);
			refreshView();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	
	
}
