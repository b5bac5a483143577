/*
 * A theme cell with a themed icon set at construction. A tap outside a drag opens
 * ThemeListActivity, with a transition when both animation ids are non-zero, then notifies
 * dragController, reports a "Theme" item-click event and calls recordUsage.
 */
package com.lanvafen.v8launcher.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.mvp.view.business.activity.ThemeListActivity;
import com.lanvafen.vsharelauncher.R;

public class ThemeWidget extends BaseWidget {
	public ThemeWidget(Context context, AppItem app) {
		super(context,app);
		initItem(context);
		
	}

	private void initItem(Context context) {
		itemWidth = LayoutMetrics.getScaledIconWidth();
		itemHeight = LayoutMetrics.getScaledIconHeight();
		drawBitmap = ThemeManager.getInstance().getIconBitmap(R.drawable.app_theme);
		
		// The same themed bitmap is stored in item.icon, so the item carries it too.
		item.icon = drawBitmap;

	}

	@Override
	public void onClick(int xcell, int ycell) {
		boolean busy = dragController.isDragging();
		if(busy) return;
		
		Intent intent = new Intent();
		intent.setClass(context, ThemeListActivity.class);
		context.startActivity(intent);
		// The cast requires the widget's context to be an Activity.
		if(enterAnim != 0 && exitAnim != 0){
			((Activity)context).overridePendingTransition(enterAnim, exitAnim);
		}
		dragController.onItemClick(this);
		
		StatisticHelper.reportEvent(StatisticHelper.EVENT_ITEM_CLICK, "Theme");
		// Runs last, after the launch and the report.
		recordUsage();

	}
	
	
	
}
