/*
 * Answers device checks from the build: SDK-level comparisons and matches on manufacturer and
 * model. The build strings are lower-cased once, when the class loads, so the comparisons below
 * ignore case.
 */
package com.lanvafen.v8launcher;

import android.os.Build;

public class DeviceInfo {

    private static String product = Build.PRODUCT.toLowerCase();
    private static String model = Build.MODEL.toLowerCase();
    private static String manufacturer = Build.MANUFACTURER.toLowerCase();
    private static String display = Build.DISPLAY.toLowerCase();

    public static boolean isJellyBeanOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isKitKatWatchOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean isHtcVelocity4gX710s() {
        // contains lets the model string carry extra text around the matched name, while the
        // manufacturer must match exactly.
        return manufacturer.equals("htc") && model.contains("velocity 4g x710s");
    }

    public static boolean isHtc609d() {
        return manufacturer.equals("htc") && model.contains("htc 609d");
    }

    public static boolean isHtc919d() {
        return manufacturer.equals("htc") && model.contains("htc 919d");
    }

    public static boolean isXiaomi() {
        return manufacturer.equals("xiaomi");
    }
}
