package com.lanvafen.v8launcher.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.lanvafen.v8launcher.HostWallpaperManager;
import com.lanvafen.v8launcher.server.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric, the host, starts the launcher as Android would (HostApplication, which does
 * the host's part before the app's own start, then the HOME activity), waits for the app list, lays the window out at a phone's size and saves a PNG of each of its two pages.
 * Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        View root = Hands.start().get().getWindow().getDecorView();
        for (int page = 1; page <= 2; page++) {
            // Same size as the wallpaper's target rect below.
            Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            // A frame first: the pages' scroll comes to rest in one frame, the page dots follow in the next.
            root.draw(canvas);
            // The wallpaper covers that first frame. The second draw then paints the views over
            // it, scaled to the full 720 by 1280.
            canvas.drawBitmap(HostWallpaperManager.getWallpaper(), null, new Rect(0, 0, 720, 1280), null);
            root.draw(canvas);
            // Page 1 and page 2 get separate files. The swipe after page 2 moves the screen but
            // saves nothing.
            File file = new File(page == 1 ? "target/home-screen.png" : "target/home-screen-2.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Page " + page + " of the home screen is saved in " + file.getAbsolutePath());
            // A swipe to the left brings in the next page.
            Hands.swipe(root, 0.8f, 0.5f, 0.2f, 0.5f);
        }
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }
}
