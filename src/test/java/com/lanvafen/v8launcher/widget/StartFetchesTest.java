/*
 * Starts the home activity against the in-process Backend and checks what its first start sends
 * and fetches. Before the start, the backend holds a newer release and an answered feedback
 * message. waitFor then runs the main looper and real threads until every effect is visible. A
 * pause and resume afterwards must add no request to the backend's log, which count reads by path
 * without query.
 */
package com.lanvafen.v8launcher.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.activity.Launcher;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.v8launcher.data.RemoteConfigManager;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.vsharelauncher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the home screen sends and fetches when it starts and returns. */
@RunWith(RobolectricTestRunner.class)
public class StartFetchesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopBackend() {
        // Stops the server so that the next test's Backend.start() begins with fresh data, not
        // with this test's release and reply.
        Backend.stop();
    }

    @Test
    public void startReportsFetchesAndOffersTheUpdateOncePerDay() throws Exception {
        // A first start runs in a fresh process: no app list is left from the tests before.
        ReflectionHelpers.setStaticField(AppLoader.class, "instance", null);
        Backend backend = Backend.start();
        // These notes come back as the update dialog's message, which is checked below.
        backend.release(2, "2.0", "Faster pages");
        // Feedback the phone sent earlier, answered since.
        assertNotNull(HttpHelper.httpGet(AppConfig.feedbackPushUrl() + "?content=Hello&screen=720x1280&devmodel=phone"));
        backend.reply(1, "Thanks");

        // setup() takes the activity through create, start and resume, which sets off the start
        // fetches.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        PageContainer pages = (PageContainer) controller.get().findViewById(R.id.workspace_pages);
        // Each effect arrives asynchronously, so the test polls for all of them; if the 20 s run
        // out, the asserts below show which one is missing.
        waitFor(() -> backend.openReports().size() == 1 && backend.appCategoryReports().size() == 1
                && "admob".equals(DeviceUtil.getStringPref(app, "AdSource", null))
                && DeviceUtil.getIntPref(app, "feedback_content_rpl_num", 0) == 1
                && ShadowAlertDialog.getLatestAlertDialog() != null && themeCellBadge(pages) == 1
                && !DeviceUtil.getStringPref(app, "last_report_time", "").isEmpty());

        assertEquals(1, backend.openReports().size());
        assertEquals(1, backend.appCategoryReports().size());
        assertEquals("admob", DeviceUtil.getStringPref(app, "AdSource", null));
        // A count of 1 matches the single reply given before the start.
        assertEquals(1, DeviceUtil.getIntPref(app, "feedback_content_rpl_num", 0));
        assertEquals(1, themeCellBadge(pages));
        Map<String, String> open = backend.openReports().get(0);
        assertEquals(app.getPackageName(), open.get("default_home"));
        assertTrue(open.get("extra.json").startsWith("{"));
        assertTrue(backend.appCategoryReports().get(0).get("categoryinfo.json").contains("com.example.notes"));
        // count ignores the query, and "/api/ads/source/" is a different path, so only popup-ad
        // requests are counted here.
        assertEquals(1, count(backend, "GET api.service.example/api/ads/"));
        assertTrue(RemoteConfigManager.hasNewFeedback);

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster pages", shadowOf(update).getMessage().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work is posted to the main looper, so it must run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download page is the backend's /release/ path for version name 2.0.
        assertEquals("http://www.product.example/release/2.0/", download.getDataString());

        // Back on the home screen the same day: nothing is sent or asked again.
        controller.pause().resume();
        // The sleep gives background threads time to send anything the resume started, and idleFor
        // runs main-looper messages that fall due within a second; only then are the counts taken.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A count still at 1 means the resume repeated no report or check on the same day.
        assertEquals(1, count(backend, "POST stats.service.example/ilaucher/"));
        assertEquals(1, count(backend, "GET api.service.example/api/ilaucherclient/upgrade/"));
        assertEquals(1, count(backend, "GET api.service.example/api/feedback/pull/"));
        assertEquals(1, count(backend, "GET api.service.example/api/ads/source/"));
    }

    /**
     * Gives -1 when no ThemeWidget is on the pages, which keeps waitFor polling.
     */
    private static int themeCellBadge(PageContainer pages) {
        for (BaseWidget cell : pages.getItemList()) {
            if (cell instanceof ThemeWidget) {
                return cell.badgeCount;
            }
        }
        return -1;
    }

    /**
     * Matches the part before any '?' exactly; for example "GET api.service.example/api/ads/?x=1"
     * counts for "GET api.service.example/api/ads/", but ".../api/ads/source/" does not.
     */
    private static int count(Backend backend, String request) {
        int n = 0;
        for (String r : backend.requests()) {
            if (r.split("\\?")[0].equals(request)) {
                n++;
            }
        }
        return n;
    }

    /** Lets the app's threads work and its delayed messages come due until the condition holds (or 20 s pass). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each round. A round advances the main looper's clock by
        // 100 ms and sleeps 50 ms of real time for worker threads. A timeout returns without
        // failing.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
