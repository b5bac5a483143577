package com.lanvafen.v8launcher;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the analytics service's facade: the static calls the launcher makes, doing nothing.
 */
public class PageTracker {

    public static void setEnabled(boolean enabled) {
    }

    public static void onEvent(Context context, String eventName, Map<String, String> values) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void pageStart(Context context) {
    }

    public static void pageEnd(Context context) {
    }

    public static void onPageResume(Context context) {
    }

    public static void onPagePause(Context context) {
    }
}
