package com.lanvafen.v8launcher.activity;

import static org.junit.Assert.assertTrue;


import com.lanvafen.v8launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {

    @Test
    public void homeActivityShowsTheInstalledAppsOnItsPages() {
        Launcher launcher = Hands.start().get();
        assertTrue(Host.packagesOnPages(launcher).containsAll(Arrays.asList(
                "com.android.calculator2", "com.android.calendar", "com.android.deskclock",
                "com.android.contacts", "com.android.camera", "com.example.notes", "com.example.podcasts")));
    }
}
