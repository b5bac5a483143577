/*
 * Returns a bitmap from the base ImageCache lookup and, on a miss, downloads it over HTTP. With
 * the disk cache enabled, the body is streamed into the URL's cache file and decoded from there;
 * otherwise it is decoded straight from the response stream. Any exception yields null.
 */
package com.lanvafen.v8launcher;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkImageLoader extends ImageCache {
    private static String TAG = NetworkImageLoader.class.getSimpleName();
    private static NetworkImageLoader instance;

    NetworkImageLoader() {

    }

    public static NetworkImageLoader getInstance() {
        if (null == instance) {
            instance = new NetworkImageLoader();
        }
        return instance;
    }

    @Override
    public Bitmap fetch(String url) {
        Bitmap bitmap = super.fetch(url);
        if (null == bitmap) {
            boolean cacheResult = isDiskCacheEnabled();
            HttpURLConnection connection = null;
            InputStream input = null;
            OutputStream output = null;
            try {
                connection = (HttpURLConnection) new URL(url)
                        .openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                String temp = null;
                if (cacheResult) {
                    temp = getCacheFilePath(url);
                    File file = new File(temp);
                    // Writing proceeds when no entry exists or a regular file is overwritten; any
                    // other entry must be deleted first. If that deletion fails, output stays null
                    // and the image is decoded from the stream without caching.
                    if (!file.exists() || file.isFile() || file.delete()) {
                        output = new FileOutputStream(temp);
                    }
                }
                if (null != output) {
                    byte[] buffer = new byte[8 * 1024];
                    int len;
                    // Copies in 8 KB chunks until read returns -1; a zero-length read writes
                    // nothing and the loop continues.
                    do {
                        len = input.read(buffer);
                        if (len > 0) {
                            output.write(buffer, 0, len);
                        }
                    } while (len != -1);
                    output.close();
                    input.close();
                    connection.disconnect();
                    // Streams are closed before decoding so the file is complete on disk;
                    // decodeFile returns null if the saved data is not a decodable image.
                    bitmap = BitmapFactory.decodeFile(temp);
                } else {
                    bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                }
            } catch (IOException e) {
                Log.d(TAG, "IOException " + e.getMessage());
                bitmap = null;
            } catch (Exception e) {
                Log.d(TAG, "Exception " + e.getMessage());
                bitmap = null;
            } finally {
                HttpHelper.closeQuietly(input);
                HttpHelper.closeQuietly(output);
                if (null != connection) {
                    connection.disconnect();
                }
            }
        }
        return bitmap;
    }
}
