/*
 * A launcher cell tied to a rewarded video ad and to a wallpaper app whose package WallpaperConfig
 * supplies. The constructor registers the cell as the ad listener and starts loading an ad. A tap
 * shows the ad if one is loaded; otherwise it starts a new load and launches the wallpaper app if
 * installed, or opens its Play Store page if not. draw lays a download mask over the icon while
 * the app is missing, and closing an ad starts the next load.
 */
package com.lanvafen.v8launcher.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.RewardItem;
import com.lanvafen.v8launcher.RewardedVideoAd;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.VideoAdListener;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.data.WallpaperConfig;
import com.lanvafen.vsharelauncher.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

import java.util.Locale;

public class RewardedAdWidget extends 
	BaseWidget implements VideoAdListener{
	
	public RewardedAdWidget(Context context, AppItem app) {
		super(context,app);
		initItem(context);
		
		// The listener is set before the first load so the load callbacks reach this cell.
		rewardedAd = MobileAds.getRewardedVideoAdInstance(context);
		rewardedAd.setRewardedVideoAdListener(this);
		loadRewardedAd();
		
	}

	private void initItem(Context context) {
		itemWidth = LayoutMetrics.getScaledIconWidth();
		itemHeight = LayoutMetrics.getScaledIconHeight();
		drawBitmap = ThemeManager.getInstance().getIconBitmap(R.drawable.app_wallpaper);
		
		item.icon = drawBitmap;
		
		// The mask is static, so it is decoded once and shared by every instance; the cast
		// requires mask_download to be a bitmap drawable.
		if (maskBitmap == null) {
			maskBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.mask_download)).getBitmap();
		}
		
		
	}
	
	private RewardedVideoAd rewardedAd;
	private void loadRewardedAd() {
		rewardedAd.loadAd("YOUR_AD_UNIT_ID",
				new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
	}

	@Override
	public void onClick(int xcell, int ycell) {
		if(dragController.isDragging()) return;
		
		if (rewardedAd.isLoaded()) {
			rewardedAd.show();
		} else {		
			
			// No ad is ready, so a new load starts for a later tap and this tap goes to the
			// wallpaper app instead.
			loadRewardedAd();
			
			
			//if not installed, should goto market
			String pack = WallpaperConfig.getWallpaperPackage();
			if(!DeviceUtil.isPackageInstalled(context, pack)){
				
				// The locale string becomes the hl parameter; for example, en_US appends
				// &hl=en_US.
				String url = "https://play.google.com/store/apps/details?id="+pack+"&hl="+Locale.getDefault().toString();
	
				Uri uri = Uri.parse(StatisticHelper.buildAdClickUrl(url, pack));
				Intent it = new Intent();
				it.setAction(Intent.ACTION_VIEW);
				it.setData(uri);
				// NEW_TASK lets the view be started even when context is not an Activity.
				it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
				dragController.onItemClick(this);
				StatisticHelper.reportEvent(StatisticHelper.EVENT_AD_CELL,
						item.packageName+":Download");
				
			}else{
				StatisticHelper.reportEvent(StatisticHelper.EVENT_AD_CELL,
						item.packageName+":Open");
				
				AppItem.launchPackage(context, pack);	
				
				StatisticHelper.reportAdClick(pack);
				
				// The cast requires an Activity context.
				if(enterAnim != 0 && exitAnim != 0){
					((Activity)context).overridePendingTransition(enterAnim, exitAnim);
				}
				dragController.onItemClick(this);
				
					
			}
		}			
		
	}
	
	private static Bitmap maskBitmap;
	
	/**
	 * super draws the icon first; the install state is checked again on every draw, so the mask
	 * disappears once the app is installed. The whole mask bitmap is scaled into bounds.
	 */
	@Override
	public void draw(Canvas canvas, Rect rect, boolean drawText) {
		
		super.draw(canvas, rect, drawText);
		//if the dst wallpaper app is  installed, no need to draw mask
		String pack = WallpaperConfig.getWallpaperPackage();
		if(!DeviceUtil.isPackageInstalled(context, pack)){

			
		Paint p =  new Paint();
		p.setAntiAlias(true);
		
		canvas.drawBitmap(maskBitmap, new Rect(0,0,maskBitmap.getWidth(), maskBitmap.getHeight()), 
				bounds, p);
		}
		
	}

	
	
	
	
	@Override
	public void onRewarded(RewardItem reward) {
		
		
	}

	@Override
	public void onAdLoaded() {
		
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		
	}

	@Override
	public void onAdOpened() {
		
	}

	@Override
	public void onAdStarted() {
		
	}

	/**
	 * Loads the next ad as soon as one closes, so a later tap can show it.
	 */
	@Override
	public void onAdClosed() {
        loadRewardedAd();		
	}

	@Override
	public void onAdCompleted() {
		
	}

	
	
	
}
