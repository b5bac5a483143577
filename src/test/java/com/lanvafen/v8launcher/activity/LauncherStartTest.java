/*
 * Starts the home activity with Hands and checks that the installed packages appear on its pages.
 * Because containsAll is used, other cells may be on the pages as well. For an app with no theme
 * icon, it compares the centre pixel of the app's own icon with that of the icon held by its cell.
 */
package com.lanvafen.v8launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.lanvafen.v8launcher.Host;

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
        Bitmap own = ((BitmapDrawable) launcher.getPackageManager()
                .getApplicationInfo("com.example.notes", 0).loadIcon(launcher.getPackageManager())).getBitmap();
        assertEquals(Hands.centre(own), Hands.centre(Hands.cell(launcher, "com.example.notes").getAppItem().icon));
    }
}
