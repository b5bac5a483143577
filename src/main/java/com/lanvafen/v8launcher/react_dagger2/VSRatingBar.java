/*
 * Fixes the small-style rating bar at five stars and makes it indicator-only, so touching it never
 * changes the value shown.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

/**
 * Small five-star rating that only shows a value.
 */
public class VSRatingBar extends RatingBar {

    public VSRatingBar(Context context) {
        this(context, null);
    }

    public VSRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.ratingBarStyleSmall);
        setNumStars(5);
        setIsIndicator(true);
    }
}
