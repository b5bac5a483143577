package com.lanvafen.v8launcher.activity;

import static com.lanvafen.v8launcher.activity.Hands.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.shadows.ShadowApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    @Test
    public void theTouchGuideFollowsTheFirstBoostPopupAndATapClosesIt() {
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        Host.waitFor(() -> Host.appsShown(home.get()));
        View root = layout(home.get());
        BaseWidget boost = null;
        for (BaseWidget w : ((PageContainer) home.get().findViewById(R.id.workspace_pages)).getItemList()) {
            if ("boost".equals(w.getAppItem().packageName)) {
                boost = w;
            }
        }
        int[] at = new int[2];
        home.get().findViewById(R.id.workspace).getLocationInWindow(at);
        Rect r = boost.getLocationRect();
        tap(root, at[0] + r.centerX(), at[1] + r.centerY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent popup = next(PopBoostActivity.class);
        home.pause();
        ActivityController<PopBoostActivity> pop = Robolectric.buildActivity(PopBoostActivity.class, popup).setup();
        pop.get().findViewById(R.id.pop_frame_ly).performClick();
        assertTrue(pop.get().isFinishing());
        pop.pause();
        home.resume();
        pop.stop().destroy();
        assertNull(next(GuideTouchActivity.class));

        home.pause().stop();
        home.restart().start().resume();
        Intent guide = next(GuideTouchActivity.class);
        assertNotNull(guide);
        ActivityController<GuideTouchActivity> touch = Robolectric.buildActivity(GuideTouchActivity.class, guide).setup();
        View frame = layout(touch.get());
        ImageView hint = (ImageView) touch.get().findViewById(R.id.guide_head);
        assertTrue(hint.isShown() && hint.getDrawable() != null && hint.getWidth() > 0);
        assertFalse(touch.get().isFinishing());
        tap(frame, 100, 100);
        Host.waitFor(() -> touch.get().isFinishing());

        touch.pause().stop().destroy();
        home.pause().stop();
        home.restart().start().resume();
        assertNull(next(GuideTouchActivity.class));
    }

    @Test
    public void theWebScreenLoadsTheMarketPageOfTheBackend() throws Exception {
        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        WebView view = (WebView) web.findViewById(R.id.web_view);
        String url = shadowOf(view).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://www.product.example/osmarket/?version_code=401&device_id="));
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
        assertEquals(View.VISIBLE, web.findViewById(R.id.loading_progressbar).getVisibility());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        assertEquals(View.GONE, web.findViewById(R.id.loading_progressbar).getVisibility());
    }

    @Test
    public void theVideoScreenStaysEmptyWhenNoVideoLoads() {
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class).setup();
        Host.waitFor(() -> true);
        ViewGroup container = (ViewGroup) video.get().findViewById(R.id.ad_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            assertEquals(View.GONE, container.getChildAt(i).getVisibility());
        }
        assertFalse(video.get().isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        video.pause().stop().destroy();
    }

    /** The next started screen of the class, skipping others started before it. */
    private static Intent next(Class<?> screen) {
        Host.waitFor(() -> true);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent i = app.getNextStartedActivity(); i != null; i = app.getNextStartedActivity()) {
            if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static void tap(View root, float x, float y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
