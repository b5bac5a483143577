/*
 * A launcher cell for the market that shows a themed icon and a localized title, and opens
 * HttpActivity when tapped outside a drag; construction saves the item through AppItem.saveItem.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.content.Intent;

import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.react_dagger2.HttpActivity;
import com.lanvafen.vsharelauncher.R;

public class MarketWidget extends BaseWidget {
	protected static String TAG = MarketWidget.class.getSimpleName();
	
	private Context mContext;
	public MarketWidget(Context context, AppItem app) {
		super(context, app);
		this.mContext = context;
		initItem(context);
	}

	private void initItem(Context context) {
		itemWidth = LayoutMetrics.getScaledIconWidth();
		itemHeight = LayoutMetrics.getScaledIconHeight();
		drawBitmap = ThemeManager.getInstance().getIconBitmap(R.drawable.icon_market);
		
		setTitle(context.getString(R.string.v8_market));
		// Shows item.icon as it was passed in, not the drawBitmap loaded just above.
		setIcon(item.icon);
		AppItem.saveItem(this.mContext, item);
	}

	@Override
	public void onClick(int xcell, int ycell) {
		
		// Taps during a drag are ignored; this cell applies no transition and does not call
		// dragController.onItemClick.
		if(dragController.isDragging()) return;
		// 跳到HttpActivity 
		Intent intent = new Intent(mContext, HttpActivity.class);
		mContext.startActivity(intent);
		StatisticHelper.reportEvent(StatisticHelper.EVENT_ITEM_CLICK, "OSMarket");

	}
	
	
	
}
