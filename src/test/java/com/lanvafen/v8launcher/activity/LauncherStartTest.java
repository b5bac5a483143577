package com.lanvafen.v8launcher.activity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanvafen.v8launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void homeActivityShowsTheInstalledAppsOnItsPages() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        Host.waitFor(() -> Host.appsShown(launcher));
        assertTrue(Host.packagesOnPages(launcher).containsAll(Arrays.asList(
                "com.android.calculator2", "com.android.calendar", "com.android.deskclock",
                "com.android.contacts", "com.android.camera", "com.example.notes", "com.example.podcasts")));
    }
}
