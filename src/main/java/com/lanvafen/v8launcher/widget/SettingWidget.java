/*
 * A settings cell whose icon comes from the current theme at construction. A tap outside a drag
 * starts the settings screen, tells dragController about the click and reports an "OSSetting"
 * item-click event.
 */
package com.lanvafen.v8launcher.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.activity.DisplaySettingsActivity;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.vsharelauncher.R;

/**
 * Cell that opens DisplaySettingsActivity, applying the configured transition when both animation ids are
 * non-zero.
 */
public class SettingWidget extends BaseWidget {
	public SettingWidget(Context context, AppItem app) {
		super(context,app);
		initItem(context);
		
	}

	private void initItem(Context context) {
		itemWidth = LayoutMetrics.getScaledIconWidth();
		itemHeight = LayoutMetrics.getScaledIconHeight();
		drawBitmap = ThemeManager.getInstance().getIconBitmap(R.drawable.home_setting);
		
		// The same themed bitmap is stored in item.icon, so the item carries it too.
		item.icon = drawBitmap;

	}

	@Override
	public void onClick(int xcell, int ycell) {
		boolean busy = dragController.isDragging();
		// Taps during a drag are ignored.
		if(busy) return;
		
		
		Intent intent = new Intent();
		intent.setClass(context, DisplaySettingsActivity.class);
		context.startActivity(intent);
		// The cast requires the widget's context to be an Activity.
		if(enterAnim != 0 && exitAnim != 0){
			((Activity)context).overridePendingTransition(enterAnim, exitAnim);
		}
		
		dragController.onItemClick(this);
		
		
		StatisticHelper.reportEvent(StatisticHelper.EVENT_ITEM_CLICK, "OSSetting");

	}
	
	
	
}
