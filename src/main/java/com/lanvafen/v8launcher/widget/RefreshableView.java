package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh around one list: pulling the list down past its top calls the listener, and
 * the indicator spins until finishRefreshing.
 */
public class RefreshableView extends SwipeRefreshLayout {

    /**
     * This is the only constructor, and it takes attributes.
     */
    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The id names the caller's screen; a swipe indicator keeps no state per screen, so it is
     * not used.
     */
    public void setOnRefreshListener(OnRefreshListener listener, int id) {
        setOnRefreshListener(listener);
    }

    /**
     * The listener's owner must call this when its work ends, or the indicator keeps spinning.
     */
    public void finishRefreshing() {
        setRefreshing(false);
    }
}
