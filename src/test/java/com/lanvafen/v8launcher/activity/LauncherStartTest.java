package com.lanvafen.v8launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.PageContainer;
import com.lanvafen.vsharelauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void homeActivityShowsTheInstalledAppsOnItsPages() throws Exception {
        Launcher launcher = Hands.start().get();
        assertTrue(Host.packagesOnPages(launcher).containsAll(Arrays.asList(
                "com.android.calculator2", "com.android.calendar", "com.android.deskclock",
                "com.android.contacts", "com.android.camera", "com.example.notes", "com.example.podcasts")));
        // An app the theme has no icon for shows its own.
        for (BaseWidget cell : ((PageContainer) launcher.findViewById(R.id.workspace_pages)).getItemList()) {
            if (!cell.isFolder() && cell.getAppItem().packageName.equals("com.example.notes")) {
                Bitmap own = ((BitmapDrawable) launcher.getPackageManager()
                        .getApplicationInfo("com.example.notes", 0).loadIcon(launcher.getPackageManager())).getBitmap();
                Bitmap shown = cell.getAppItem().icon;
                assertEquals(own.getPixel(24, 24), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
            }
        }
    }
}
