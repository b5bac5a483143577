package com.lanvafen.v8launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.PageContainer;
import com.lanvafen.vsharelauncher.R;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a start under Robolectric: what the device and the store give the launcher.
 */
public class Host {

    /** A phone's launchable apps: package, activity, label, and an extra category or action. */
    static final String[][] APPS = {
            {"com.android.dialer", "com.android.dialer.DialtactsActivity", "Phone", Intent.ACTION_DIAL},
            {"com.android.mms", "com.android.mms.ui.ConversationList", "Messaging", Intent.CATEGORY_APP_MESSAGING},
            {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts", null},
            {"com.android.settings", "com.android.settings.Settings", "Settings", "android.settings.SETTINGS"},
            {"com.android.browser", "com.android.browser.BrowserActivity", "Browser", Intent.CATEGORY_APP_BROWSER},
            {"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator", null},
            {"com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar", null},
            {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock", null},
            {"com.android.camera", "com.android.camera.CameraLauncher", "Camera", null},
            {"com.android.gallery3d", "com.android.gallery3d.app.GalleryActivity", "Gallery", null},
            {"com.android.music", "com.android.music.MusicBrowserActivity", "Music", null},
            {"com.android.email", "com.android.email.activity.Welcome", "Email", null},
            {"com.example.notes", "com.example.notes.NotesActivity", "Notes", null},
            {"com.example.podcasts", "com.example.podcasts.MainActivity", "Podcasts", null},
    };

    /** Binds the store's billing stand-in where the launcher looks for the store's billing service. */
    public static StoreBillingService bindStore(Application app) {
        StoreBillingService store = new StoreBillingService();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Only a bind whose intent carries this action and this package gets the store object
        // back, so both must match what the launcher sends.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
        return store;
    }

    /** Installs the phone's apps, each with a MAIN/LAUNCHER activity and an icon of its own. */
    public static void installApps(Application app) {
        // Each row is package, activity, label and extra, in that order; the extra may be null.
        for (String[] a : APPS) {
            installApp(app, a[0], a[1], a[2], a[3]);
        }
    }

    /**
     * The label must not be null, since its hash picks the icon's colour.
     */
    public static void installApp(Application app, String pkg, String activity, String label, String extra) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName component = new ComponentName(pkg, activity);
        // Installing the same component again keeps its first ActivityInfo and only relabels it.
        ActivityInfo info = pm.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        info.applicationInfo.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // An extra with the category prefix is added as a category; any other non-null extra as an
        // action, so Intent.ACTION_DIAL and "android.settings.SETTINGS" become actions.
        if (extra != null && extra.startsWith("android.intent.category.")) {
            filter.addCategory(extra);
        } else if (extra != null) {
            filter.addAction(extra);
        }
        pm.addIntentFilterForActivity(component, filter);
        // The app's own picture: a small bitmap of one colour, the label's.
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // floorMod keeps the hue in 0..359 when hashCode is negative, e.g. a hash of -1 gives 359.
        // Equal labels give equal colours.
        icon.eraseColor(Color.HSVToColor(new float[]{Math.floorMod(label.hashCode(), 360), 0.6f, 0.85f}));
        pm.setUnbadgedApplicationIcon(pkg, new BitmapDrawable(app.getResources(), icon));
    }

    /** The packages of the app cells on the home screen's pages. */
    public static List<String> packagesOnPages(Activity launcher) {
        List<String> packages = new ArrayList<String>();
        PageContainer pages = (PageContainer) launcher.findViewById(R.id.workspace_pages);
        for (BaseWidget widget : pages.getItemList()) {
            // Folders are skipped, so apps inside a folder are not listed.
            if (!widget.isFolder()) {
                packages.add(widget.getAppItem().packageName);
            }
        }
        return packages;
    }

    /** Whether the device's apps stand on the home screen's pages. */
    public static boolean appsShown(Activity launcher) {
        // One package stands for the whole list: Notes on the pages is taken to mean the installed
        // apps have been placed.
        return packagesOnPages(launcher).contains("com.example.notes");
    }

    /** What the address answers, as text. */
    public static String read(String url) throws IOException {
        // The \A delimiter makes the whole stream one token; an empty answer makes next() throw
        // NoSuchElementException.
        try (InputStream in = new URL(url).openStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.next();
        }
    }

    /** Runs the main looper until the condition holds, letting the app's own threads work. */
    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock deadline, because the app's own threads run in real time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Main-thread tasks are run before each check, so results the app's threads post back
            // are delivered first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds after the
            // last idle still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The pause gives the app's threads time; an interrupt becomes a test failure.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
