/*
 * Drives the home activity under Robolectric to check the dialogs it raises by itself: the rate
 * and share prompts, timed from the package's first-install time; the set-as-default-home prompt
 * on a first start; the theme-switch and city-changed prompts from a simulated GPS fix; and the
 * remove-ads offer, counted over returns to the screen. Each test starts the activity through
 * Hands.start and drains what that start opened. It then pauses, resumes and idles the main looper
 * so delayed dialogs can appear. A dialog is found by the exact text its string resource formats
 * to, and the intents a dialog fires are popped one at a time from the application's
 * started-activity queue.
 */
package com.lanvafen.v8launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.v8launcher.data.LocationHelper;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.vsharelauncher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The dialogs the home screen shows by itself. */
@RunWith(RobolectricTestRunner.class)
public class LauncherDialogsTest {

    /**
     * The L suffix makes the product a long, so a fractional count converts cleanly: 3.1 days
     * gives 3.1 * 86,400,000 = 267,840,000 ms.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The launcher under test runs in this same application, so changes made here to the package
     * manager and the started-activity queue are the ones it sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start() and used by resume(); a second start() replaces it with a new activity.
     */
    private ActivityController<Launcher> controller;

    /**
     * Runs after every test, even a failed one, so no test inherits a running backend.
     */
    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void rateUsAfterThreeDaysAndShareAfterFourOnce() throws Exception {
        // The store package and a plain-text SEND target must exist, or the rate and share dialogs
        // would have nothing to open.
        Host.installApp(app, "com.android.vending", "com.android.vending.AssetBrowserActivity", "Play Store", null);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.android.mms", "com.android.mms.ui.ConversationList"), send);
        // Trace: at 2 days old there is no rate prompt; at 3.1 days the rate prompt shows alone;
        // at 4.1 days the share prompt shows alone. Once a prompt is answered, a further resume
        // does not show it again.
        installedDaysAgo(2);
        start();
        assertNull(showing(R.string.rate_message));

        // Only firstInstallTime changes, and the resume below re-reads it, so the activity sees
        // the package aged past three days.
        installedDaysAgo(3.1);
        resume();
        Dialog rate = showing(R.string.rate_message);
        assertNull(showing(R.string.share_title));
        // The confirm layout closes the dialog and opens the details page for this package, aimed
        // at the store package by getPackage.
        rate.findViewById(R.id.rate_certain_layout).performClick();
        assertFalse(rate.isShowing());
        Intent store = next();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        // The install age is still 3.1 days, so once rating is done this resume shows nothing.
        resume();
        assertNull(showing(R.string.share_title));

        installedDaysAgo(4.1);
        resume();
        Dialog share = showing(R.string.share_title);
        assertNull(showing(R.string.rate_message));
        // The "more" option hands the share to the system chooser rather than to a single app.
        share.findViewById(R.id.more_share_icon_layout).performClick();
        assertEquals(Intent.ACTION_CHOOSER, next().getAction());
        resume();
        assertNull(showing(R.string.share_title));
    }

    @Test
    public void setAsDefaultHomeOnTheFirstStartOnly() {
        // The system's chooser, which asks for the default home.
        ComponentName resolver = new ComponentName("android", "com.android.internal.app.ResolverActivity");
        // A MAIN/DEFAULT filter on the system resolver lets the HOME intent the dialog fires
        // resolve to it.
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(resolver);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(resolver, main);
        start();
        // The prompt comes after a delay, so 2.5 s of looper time is needed before looking for it.
        idle(2500);
        Dialog setHome = showing(R.string.set_desktop_content, "V8 Launcher");
        setHome.findViewById(R.id.btn_ok).performClick();
        assertFalse(setHome.isShowing());
        Intent chooser = next();
        assertEquals(resolver, chooser.getComponent());
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));
        // On API 21 and later the system chooser alone asks; the app's own chooser is for older ones.
        assertNull(next());

        // The new activity runs in the same application and keeps its stored state, which is how
        // it knows this is no longer the first start.
        controller.pause().stop().destroy();
        start();
        idle(2500);
        assertNull(showing(R.string.set_desktop_content, "V8 Launcher"));
    }

    @Test
    public void regionsThemeAbroadThenCityChanged() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled and a Paris fix is given. The first start offers a theme switch that
        // closes on its own within 2 s of looper time, after which the current theme is
        // AppConfig.themeVersion.
        shadowOf(locations).simulateLocation(at(48.8566, 2.3522));
        start();
        Host.waitFor(() -> showing(R.string.switch_theme_message) != null);
        Dialog switchTheme = showing(R.string.switch_theme_message);
        idle(2000);
        assertFalse(switchTheme.isShowing());
        Host.waitFor(() -> AppConfig.themeVersion.equals(ThemeManager.getInstance().getCurrentTheme()));
        assertEquals("Paris", LocationHelper.getInstance().getCurrentLocation(app).city);

        // The phone has moved; the launcher starts again there.
        shadowOf(locations).simulateLocation(at(42.3601, -71.0589));
        // At the Boston fix a second start offers the new city instead of a theme switch. The
        // stored city stays Paris until the prompt's confirm layout is tapped.
        start();
        Host.waitFor(() -> showing(R.string.location_prompt, "Boston") != null);
        Dialog city = showing(R.string.location_prompt, "Boston");
        assertNull(showing(R.string.switch_theme_message));
        assertEquals("Paris", LocationHelper.getInstance().getCurrentLocation(app).city);
        city.findViewById(R.id.loc_certain_layout).performClick();
        assertFalse(city.isShowing());
        assertEquals("Boston", LocationHelper.getInstance().getCurrentLocation(app).city);
    }

    @Test
    public void removeAdsOfferEveryFifthReturnBuysThroughTheStoreAndStaysUnpaid() {
        // The offer comes on every fifth return: none at the start, one at the first resume, none
        // for the next four, and one again at the fifth.
        start();
        assertNull(showing(R.string.remove_ads_message));
        resume();
        showing(R.string.remove_ads_message).dismiss();
        for (int i = 0; i < 4; i++) {
            resume();
            assertNull(showing(R.string.remove_ads_message));
        }
        resume();
        Dialog offer = showing(R.string.remove_ads_message);
        ((android.support.v7.app.AlertDialog) offer).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the positive button starts the purchase through the billing service
        // HostApplication binds, looper time passes. The purchase ends with the unknown-error
        // toast and leaves no_advertisement false.
        idle(100);
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertTrue(PrefsUtil.getBoolean2(app, "true", true));
        assertFalse(PrefsUtil.getBoolean2(app, "no_advertisement", false));
    }

    /**
     * Draining the queue here means that later next() calls return only what the dialogs open.
     */
    private void start() {
        controller = Hands.start();
        while (next() != null) {
            // what the start opened is not the dialogs' work
        }
    }

    /**
     * A pause followed by a resume, as a return to the home screen gives, then 100 ms of looper
     * time for delayed work.
     */
    private void resume() {
        controller.pause().resume();
        idle(100);
    }

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that time.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Pops the oldest intent that has not been read yet, or null once none remain.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sets the first-install time in the package manager's record; for example, 2 days puts it
     * 172,800,000 ms before now. The cast drops any fraction of a millisecond.
     */
    private void installedDaysAgo(double days) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - (long) (days * DAY);
    }

    private static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the current time so the fix reads as a fresh one.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The dialog on screen that shows the text of the string resource, or null. */
    private Dialog showing(int text, Object... args) {
        // The args are formatted in, so a prompt that embeds a city is matched by its full
        // formatted text.
        String wanted = app.getString(text, args);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs that are still showing count, which is how the asserts tell a closed
            // dialog from an open one.
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), wanted)) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * A depth-first search that needs a TextView whose whole text equals the wanted one; a view
     * holding more text does not match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
