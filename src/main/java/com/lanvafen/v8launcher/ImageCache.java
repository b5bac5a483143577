package com.lanvafen.v8launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

/**
 * The disk cache of images: one file per key, named by the key's MD5 in the image directory.
 */
public class ImageCache implements ImageLoader.BitmapFetcher {
    private static ImageCache instance;

    public static ImageCache getInstance() {
        if (null == instance) {
            instance = new ImageCache();
        }
        return instance;
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The path depends only on the key, so the same URL always maps to the same file.
     */
    public static String getCachePath(String key) {
        return CachePaths.getCachePath() + Md5Util.md5(key);
    }

    public boolean isDiskCacheEnabled() {
        File dir = new File(CachePaths.getCachePath());
        // True only when external storage is mounted and the directory exists or can be made. The
        // directory is created as a side effect.
        return isExternalStorageAvailable() && (dir.isDirectory() || dir.mkdirs());
    }

    public String getCacheFilePath(String url) {
        return getCachePath(url);
    }

    /**
     * Null when the key has no readable file in the cache.
     */
    public Bitmap getBitmap(String key) {
        File file = new File(getCachePath(key));
        // A file that exists but cannot be decoded also yields null.
        return file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    @Override
    public Bitmap fetch(String url) {
        return getBitmap(url);
    }
}
