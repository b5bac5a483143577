/*
 * Builds the image-directory path with a trailing separator on the first request and reuses that
 * string afterwards.
 */
package com.lanvafen.v8launcher;

import java.io.File;

public class CachePaths {

    private static String cachePath;

    public static String getCachePath() {
        if (null == cachePath) {
            cachePath = StoragePaths.getImageDir() + File.separator;
        }
        return cachePath;
    }
}
