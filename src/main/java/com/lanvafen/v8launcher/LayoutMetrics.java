/*
 * Holds the launcher's layout sizes in static fields that init computes from the screen size and
 * resources, and hands them out through getters. init must run before any getter, because the size
 * fields start at 0 and the scaled ones derive from screenWidth. init reads resource values first,
 * and then initIconMetrics, initFolderMetrics and initPreviewMetrics rescale from the screen
 * width. As a result, several resource values are replaced by width-based ones. Grid counts and
 * the icon and label size options are not cached; each call reads them from preferences.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.lanvafen.v8launcher.activity.DisplaySettingsActivity;
import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.vsharelauncher.R;

public class LayoutMetrics
{
	static String TAG = LayoutMetrics.class.getSimpleName();
	/**
	 * Fallbacks used when the grid preferences have never been set.
	 */
	public static int defaultColumns = 6;
	public static int defaultRows = 4;
	public static int defaultFolderColumns = 4;
	/**
	 * Stored values of the icon and label size options. The scaled getters map them to 90%, 100%
	 * and 110%.
	 */
	public static int SCALE_SMALL = 0;
	public static int SCALE_NORMAL = 1;
	public static int SCALE_LARGE = 2;
	private static int iconWidth;
	private static int iconHeight;
	private static int titleHeight;
	private static int step1BgWidth;
	private static int step2BgWidth;
	private static int folderPageBgWidth;
	private static int folderPageBgHeight;
	private static int iconRound;
	private static int folderBgRound;
	private static int cellPadding;
	private static int boostPercentTextSize;
	private static int folderPageWidth;
	private static int folderPageHeight;
	private static int screenWidth;
	private static int screenHeight;
	private static int panelWidth;
	private static int panelHeight;
	private static int textSize;
	private static int titleGap;
	private static int dotSpacing;
	private static int pageDotSize;
	private static int folderAreaWidth;
	private static int folderTitleHeight;
	private static int folderPreviewWidth;
	private static int folderPreviewHeight;
	private static int folderPreviewOffset;
	private static int statusBarHeight;
	
	/**
	 * Set by setCurrentPage and returned by getCurrentPage; nothing else in this class reads it.
	 */
	private static int currentPage;
	
	/*********************************************Icon 布局信息获取接口*****************************************************/
	/**获取单元格的宽度**/
	public static int getCellWidth()
	{
		// Splits the width left after four icons into five equal gaps. Example: a 720 screen with
		// 110 icons gives (720 - 440) / 5 = 56, and integer division drops any remainder.
		return (screenWidth - iconWidth * 4) / 5;
	}
	/**
	 * Reads the preference stored under pageAppRowKey on every call, defaulting to 6.
	 */
	public static int getColumns()
	{
		return DeviceUtil.getIntPref(LaucherApplication
				.getInstance(),
				DisplaySettingsActivity.pageAppRowKey,
				LayoutMetrics.defaultColumns);
	}
	/**
	 * Reads pageAppColumnKey on every call, with a default of 4.
	 */
	public static int getRows()
	{
		return DeviceUtil
				.getIntPref(
						LaucherApplication.getInstance(),
						DisplaySettingsActivity.pageAppColumnKey,
						LayoutMetrics.defaultRows);
	}
	/**
	 * Reads dockAppColumnKey on every call, with a default of 4.
	 */
	public static int getFolderColumns()
	{
		return DeviceUtil
				.getIntPref(
						LaucherApplication.getInstance(),
						DisplaySettingsActivity.dockAppColumnKey,
						LayoutMetrics.defaultFolderColumns);
	}
	
	/**
	 * Sizes are designed for a 720-pixel-wide screen and scaled linearly. Example: on 1080 pixels
	 * the scale is 1.5, which gives icons of 165, a panel of 1386 by 270, text of 42, a title of
	 * 66 and a gap of 18.
	 */
	private static void initIconMetrics()
	{
		// screenWidth must already be set by init, or every size here becomes 0.
		float scale = screenWidth / 720f;
		
		iconWidth = (int) (110f * scale);
		iconHeight = (int) (110f * scale);
		panelWidth = (int) (924f * scale);
		panelHeight = (int) (180f * scale);
		
		textSize = (int) (28f * scale);
		titleHeight = (int) (44f * scale);
		titleGap = (int) (12f * scale);
		// These two stay fixed pixel values whatever the screen width.
		dotSpacing = 27;
		pageDotSize = 90;
		// Replaces the resource value that init read just before.
		boostPercentTextSize = (int) (30f * scale);
		
	}
	
	/*********************************************Folder 布局信息获取接口*****************************************************/
	
	private static void initFolderMetrics()
	{
		float scale = screenWidth / 720f;
		
		folderPageBgWidth = (int) (600f * scale);
		folderPageBgHeight = (int) (600f * scale);
		folderPageWidth = (int) (600f * scale);
		folderPageHeight = (int) (520f * scale);
		folderAreaWidth = (int) (600f * scale);
		folderTitleHeight = (int) (120f * scale);
	}
	
	public static int getDotSpacing()
	{
		return dotSpacing;
	}
	
	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating. Example: 10.3 dp at density 2.0
	 * gives 20.6 + 0.5 = 21.1, so 21.
	 */
	public static int dpToPx(Context context, float dpValue)
	{
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	
	public static void setCurrentPage(int page)
	{
		currentPage = page;
	}
	
	/**
	 * The order inside matters, because the init*Metrics helpers at the end rely on screenWidth
	 * set in the first line.
	 */
	public static void init(Context context)
	{
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		screenHeight = context.getResources().getDisplayMetrics().heightPixels;
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		Log.d(TAG, "init mScreenWidth=" + screenWidth + ", mScreenHeight=" + screenHeight + ", dpi=" + dpi);
		
		folderPageWidth = context.getResources().getDimensionPixelSize(R.dimen.folder_page_width);
		folderPageHeight = context.getResources().getDimensionPixelSize(R.dimen.folder_page_height);
		
		folderPageBgWidth = context.getResources().getDimensionPixelSize(R.dimen.folder_page_bg_width);
		folderPageBgHeight = context.getResources().getDimensionPixelSize(R.dimen.folder_page_bg_height);
		
		boostPercentTextSize = context.getResources().getInteger(R.integer.boost_percent_text_size);
		
		// The cast assumes these drawables are bitmaps; any other drawable type throws
		// ClassCastException. The mask size lasts only until initIconMetrics overwrites iconWidth
		// and iconHeight.
		Bitmap bm = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.appicon_mask)).getBitmap();
		iconWidth = bm.getWidth();
		iconHeight = bm.getHeight();
		
		BitmapDrawable bmDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.step_1_bg);
		bm = bmDrawable.getBitmap();
		step1BgWidth = bm.getWidth();
		
		bmDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.step_2_bg);
		bm = bmDrawable.getBitmap();
		step2BgWidth = bm.getWidth();
		
		iconRound = context.getResources().getInteger(R.integer.icon_round);
		folderBgRound = context.getResources().getInteger(R.integer.folder_bg_round);
		// One seventieth of the width, truncated, so 1080 gives 15.
		cellPadding = context.getResources().getDisplayMetrics().widthPixels / 70;

		initIconMetrics();
		initFolderMetrics();
		initPreviewMetrics();
	}
	
	public static int getPageDotSize()
	{
		return pageDotSize;
	}
	
	public static int getTitleHeight()
	{
		return titleHeight;
	}
	
	/** The size of the badge circles drawn at an icon's corner. */
	public static int getIndicatorSize()
	{
		return titleHeight;
	}
	
	public static int getIconWidth()
	{
		return iconWidth;
	}
	
	public static int getIconHeight()
	{
		return iconHeight;
	}
	
	public static int getIconCornerRadius()
	{
		return iconRound;
	}
	
	/** The gap between two icons of a row, as getCellWidth reckons it. */
	public static int getIconGap()
	{
		return getCellWidth();
	}
	
	public static void setStatusBarHeight(int height)
	{
		statusBarHeight = height;
	}
	
	public static int getTitleGap()
	{
		return titleGap;
	}
	
	/**
	 * Applies the label size option to textSize: normal keeps it, small takes 90% and large takes
	 * 110%, truncated. Example: 42 gives 37 when small and 46 when large, and an unknown stored
	 * value keeps 42.
	 */
	public static int getScaledTextSize()
	{
		LaucherApplication app = LaucherApplication
				.getInstance();
		int size = textSize;
		int scale = DeviceUtil.getIntPref(app, DisplaySettingsActivity.labelSizeKey, LayoutMetrics.SCALE_NORMAL);
		if (scale == LayoutMetrics.SCALE_NORMAL)
		{
			size = textSize;
		} else if (scale == LayoutMetrics.SCALE_SMALL)
		{
			size = textSize * 90 / 100;
		} else if (scale == LayoutMetrics.SCALE_LARGE)
		{
			size = textSize * 110 / 100;
		}
		
		return size;
	}
	
	public static int getFolderAreaWidth()
	{
		return folderAreaWidth;
	}
	
	public static int getFolderTitleHeight()
	{
		return folderTitleHeight;
	}
	
	public static int getPanelWidth()
	{
		return panelWidth;
	}
	
	public static int getPanelHeight()
	{
		return panelHeight;
	}
	
	public static int getStep1BgWidth()
	{
		return step1BgWidth;
	}
	
	public static int getStep2BgWidth()
	{
		return step2BgWidth;
	}
	
	public static int getFolderPageBgWidth()
	{
		return folderPageBgWidth;
	}
	
	public static int getFolderPageBgHeight()
	{
		return folderPageBgHeight;
	}
	
	public static int getFolderPageWidth()
	{
		return folderPageWidth;
	}
	
	public static int getFolderPageHeight()
	{
		return folderPageHeight;
	}

	/**
	 * Uses the same 90/100/110 mapping as the label size, driven by iconSizeKey. Example: 165
	 * gives 148 when small and 181 when large.
	 */
	public static int getScaledIconWidth()
	{
		LaucherApplication app = LaucherApplication
				.getInstance();
		int w = iconWidth;
		int scale = DeviceUtil.getIntPref(app, DisplaySettingsActivity.iconSizeKey, LayoutMetrics.SCALE_NORMAL);
		if (scale == LayoutMetrics.SCALE_NORMAL)
		{
			w = iconWidth;
		} else if (scale == LayoutMetrics.SCALE_SMALL)
		{
			w = iconWidth * 90 / 100;
		} else if (scale == LayoutMetrics.SCALE_LARGE)
		{
			w = iconWidth * 110 / 100;
		}

		return w;
	}
	
	/**
	 * Reads the same iconSizeKey option as getScaledIconWidth, so width and height follow one
	 * setting.
	 */
	public static int getScaledIconHeight()
	{
		LaucherApplication app = LaucherApplication
				.getInstance();
		int h = iconHeight;
		int scale = DeviceUtil.getIntPref(app, DisplaySettingsActivity.iconSizeKey, LayoutMetrics.SCALE_NORMAL);
		if (scale == LayoutMetrics.SCALE_NORMAL)
		{
			h = iconHeight;
		} else if (scale == LayoutMetrics.SCALE_SMALL)
		{
			h = iconHeight * 90 / 100;
		} else if (scale == LayoutMetrics.SCALE_LARGE)
		{
			h = iconHeight * 110 / 100;
		}

		return h;
	}
	
	public static int getIconRound()
	{
		return iconRound;
	}
	
	public static int getFolderBgRound()
	{
		return folderBgRound;
	}
	
	public static int getCellPadding()
	{
		return cellPadding;
	}
	
	public static int getBoostPercentTextSize()
	{
		return boostPercentTextSize;
	}
	
	public static int getScreenWidth()
	{
		return screenWidth;
	}

	public static int getScreenHeight() {
        return screenHeight;
    }

	public static int getCurrentPage() {
        return currentPage;
    }

    public static int getFolderPreviewWidth() {
        return folderPreviewWidth;
    }

    public static int getFolderPreviewHeight() {
        return folderPreviewHeight;
    }

    /** The quick menu (peek preview) is as wide as a folder preview. */
    public static int getMenuWidth() {
        return folderPreviewWidth;
    }

    public static int getMenuItemHeight() {
        return folderPreviewHeight;
    }

    public static int getMenuOffset() {
        return folderPreviewOffset;
    }
	
    /**
     * Unlike the other init helpers, this one scales from a 1080-pixel width. 1080 gives 600 by
     * 150 with an offset of 60, while 540 gives 300 by 75 with an offset of 30.
     */
    private static void initPreviewMetrics()
    {
    	float scale = screenWidth/1080f;
    	
    	folderPreviewWidth = (int) (600f * scale);
    	folderPreviewHeight = (int) (150f * scale);
    	folderPreviewOffset = (int) (60f * scale);
    	
    }
    
    
}
