package com.lanvafen.v8launcher;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

/**
 * The device's wallpaper service as the host gives it. Robolectric 4.18.1's own shadow of
 * WallpaperManager can't load on SDK 35 (it names an SDK 36 class), so this one, registered in
 * robolectric.properties, keeps the wallpaper that is set and hands it back; until one is set,
 * it hands back the device's own plain wallpaper.
 */
@Implements(WallpaperManager.class)
public class HostWallpaperManager {

    /**
     * These are static and outlive one test; reset() clears them between tests.
     */
    private static WallpaperManager instance;
    private static Bitmap wallpaper;

    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        if (instance == null) {
            instance = Shadow.newInstanceOf(WallpaperManager.class);
        }
        return instance;
    }

    /**
     * Sizes asked for are dropped.
     */
    @Implementation
    protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
    }

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        // The bitmap is kept as given; getDrawable and getWallpaper hand back this same object.
        wallpaper = bitmap;
    }

    @Implementation
    protected Drawable getDrawable() {
        // A new drawable on each call, around the same bitmap.
        return new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), getWallpaper());
    }

    /** The wallpaper that is set, or the device's own. */
    public static Bitmap getWallpaper() {
        if (wallpaper == null) {
            // Made on first read and kept until reset, so later reads see the same 360x640 bitmap.
            wallpaper = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
            wallpaper.eraseColor(0xFF2E4057);
        }
        return wallpaper;
    }

    @Resetter
    public static void reset() {
        instance = null;
        wallpaper = null;
    }
}
