/*
 * Checks the small screens: the boost popup and the touch guide that comes after it, the web
 * screen, and the video screen. Screens are reached through the Hands helpers (start, tap,
 * started) and are closed in Android's lifecycle order: the child screen pauses, home restarts,
 * then the child stops and is destroyed. After each screen closes, the application's record of
 * started activities is checked to be empty. This proves the guide appears only after a separate
 * return to the home screen, and that no screen starts another on its own.
 */
package com.lanvafen.v8launcher.activity;

import static com.lanvafen.v8launcher.activity.Hands.start;
import static com.lanvafen.v8launcher.activity.Hands.started;
import static com.lanvafen.v8launcher.activity.Hands.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.PageContainer;
import com.lanvafen.vsharelauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @Test
    public void theTouchGuideFollowsTheFirstBoostPopupAndATapClosesIt() {
        // The boost cell is found by its package name "boost"; if several cells match, the last
        // one wins.
        ActivityController<Launcher> home = start();
        BaseWidget boost = null;
        for (BaseWidget w : ((PageContainer) home.get().findViewById(R.id.workspace_pages)).getItemList()) {
            if ("boost".equals(w.getAppItem().packageName)) {
                boost = w;
            }
        }
        tap(home.get(), boost);
        // Tapping the boost cell must start the popup.
        ActivityController<PopBoostActivity> pop = started(home, PopBoostActivity.class);
        // A tap on the popup's frame closes it.
        pop.get().findViewById(R.id.pop_frame_ly).performClick();
        assertTrue(pop.get().isFinishing());
        pop.pause();
        home.restart().start().resume();
        pop.stop().destroy();
        Host.waitFor(() -> true);
        // Closing the popup starts nothing, so the guide does not appear straight away.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Only a later stop and restart of the home screen brings the guide up.
        home.pause().stop();
        home.restart().start().resume();
        Host.waitFor(() -> true);
        ActivityController<GuideTouchActivity> touch = started(home, GuideTouchActivity.class);
        ImageView hint = (ImageView) touch.get().findViewById(R.id.guide_head);
        // The hint must be on screen, hold an image and have been laid out with a width.
        assertTrue(hint.isShown() && hint.getDrawable() != null && hint.getWidth() > 0);
        assertFalse(touch.get().isFinishing());
        touch.get().findViewById(R.id.guide_touch_frame).performClick();
        // A tap anywhere on the guide's frame closes it.
        Host.waitFor(() -> touch.get().isFinishing());

        touch.pause();
        home.restart().start().resume();
        touch.stop().destroy();
        Host.waitFor(() -> true);
        // Closing the guide starts no further screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theWebScreenLoadsTheMarketPageOfTheBackend() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView view = (WebView) web.findViewById(R.id.web_view);
        // The URL the web view was asked to load must carry the version code and a device id.
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://www.product.example/osmarket/?version_code=401&device_id="));
        // The page is fetched directly over HTTP to check that the address really serves an HTML
        // page.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
        // The progress bar stays visible until the page reports 100 percent, then it is hidden.
        assertEquals(View.VISIBLE, web.findViewById(R.id.loading_progressbar).getVisibility());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, web.findViewById(R.id.loading_progressbar).getVisibility());
    }

    @Test
    public void theVideoScreenStaysEmptyWhenNoVideoLoads() {
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class).setup();
        // Gives the screen's loading one turn before its children are checked.
        Host.waitFor(() -> true);
        ViewGroup container = (ViewGroup) video.get().findViewById(R.id.ad_container);
        // With no video loaded, every child of the container stays hidden, the screen stays open
        // and starts nothing.
        for (int i = 0; i < container.getChildCount(); i++) {
            assertEquals(View.GONE, container.getChildAt(i).getVisibility());
        }
        assertFalse(video.get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        video.pause().stop().destroy();
    }
}
