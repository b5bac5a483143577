package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.view.View;

import com.lanvafen.vsharelauncher.R;

/**
 * Empty gap between the sections of the market list (css 1005).
 */
public class PlaceholderView extends View {

    public PlaceholderView(Context context) {
        super(context);
        // Only the minimum height gives this view its size: one common_margin of empty space.
        setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.common_margin));
    }
}
