/*
 * Builds a fresh item view for an integer view type code. 2003 gives a list row, 1003 a single row
 * of three app cells, and 1005 a placeholder. 5005 gives either an AdMob large banner centred in a
 * white full-width frame or an empty View, depending on a stored preference. Any other code gives
 * a TextView showing a fixed message. Views are only created here and never attached, so the
 * caller is responsible for adding them to the container.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.vsharelauncher.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ViewFactory {
    private static View createListItemView(Context context) {
        return new ListItemView(context);
    }
    /**
     * container is used only for its Context.
     */
    public static View createView(int viewType, ViewGroup container) {
        View target = null;
        switch (viewType) {
            case 2003:
                target = createListItemView(container.getContext());
                break;
            case 1003:
                target = createGridView(container.getContext());
                break;
            case 1005:
                target = createPlaceholderView(container.getContext());
                break;
            case 5005:
                // PrefsUtil.getBoolean2 is read under the key "true" with true passed as the
                // default. A false result returns an empty View, so that slot shows nothing.
                if(PrefsUtil.getBoolean2(container.getContext(), "true", true)){
                    FrameLayout frameLayout = new FrameLayout(container.getContext());
                    frameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                    frameLayout.setBackgroundColor(Color.WHITE);
                    //Admob广告
                    AdView adView = new AdView(container.getContext());
                    adView.setAdUnitId(container.getContext().getString(R.string.admob_osmarket_list_id));
                    adView.setAdSize(AdSize.LARGE_BANNER);
                    AdRequest.Builder adRequest = new AdRequest.Builder();

                    // The ad request starts as soon as the view is built, before the view is
                    // attached anywhere.
                    adView.loadAd(adRequest.build());


                    // The banner keeps its own size and sits centred inside the full-width frame.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.CENTER;

                    frameLayout.addView(adView, params);
                    target = frameLayout;
                }else{
                    target = new View(container.getContext());
                }

                break;
            default:
                TextView content = new TextView(container.getContext());
                content.setText("unkown!");
                target = content;
                break;
        }
        return target;
    }


    public static View createPlaceholderView(Context context) {
        return new PlaceholderView(context);
    }

    public static View createGridView(Context context) {
        // Three apps at three per row makes a single-row grid.
        return new SubItemsView(context, 3, 3);
    }
}
