/*
 * Wraps Android calls that need newer API levels behind version checks, so older releases get
 * null, zeros or no action instead.
 */
package com.lanvafen.v8launcher;

import android.app.ActivityManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.AbsListView;

public class CompatUtils {

  /**
   * Returns null below API 16 or when no drawable exists for the id, so callers must handle null.
   */
  public static Drawable getDensityDrawable(Resources resource, int id, int iconDensity) {
    Drawable icon = null;

    if (isJellyBean()) {
      try {
        icon = resource.getDrawableForDensity(id, iconDensity);
      } catch (Resources.NotFoundException nf) {
        /* failed to retrieve icon */
      }
    }
    return icon;
  }

  /**
   * outDensity needs at least two slots: index 0 gets icon density, index 1 icon size, both zero
   * below Honeycomb.
   */
  public static void readLauncherIconSizes(ActivityManager manager, int outDensity[]) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      outDensity[0] = manager.getLauncherLargeIconDensity();
      outDensity[1] = manager.getLauncherLargeIconSize();
    } else {
      outDensity[1] = 0;
      outDensity[0] = 0;
    }
  }
  
  public static void enableSingleChoice( AbsListView list ) {
    if( isJellyBean() && list != null ) {
      list.setChoiceMode( AbsListView.CHOICE_MODE_SINGLE );
    }
  }
  
  /**
   * Unlike enableSingleChoice, list is not null-checked, so it must be non-null on API 16 and up.
   */
  public static void checkItem( AbsListView list, int position ) {
    if( isJellyBean() ) {
      list.setItemChecked( position, true );
    }
  }
  
  /**
   * True from API 16 up, because the test is strictly greater than API 15.
   */
  public static boolean isJellyBean() {
    return Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;   // 4.0.4
  }

}
