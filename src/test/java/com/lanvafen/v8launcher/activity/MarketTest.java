/*
 * Drives the market flows from the home screen. Tapping the market cell opens HttpActivity, whose
 * RecyclerView lists apps that the backend serves a page at a time; a row opens AppDetailActivity.
 * The ad and wallpaper-app cells open a click link until their app is installed and launch it
 * afterwards. Expected values are read from the backend with get and compared with what the
 * screens show, so the asserts follow the backend's data rather than fixed strings. Losing the
 * network is simulated by stopping the backend, and request counts come from the backend's request
 * log.
 */
package com.lanvafen.v8launcher.activity;

import static com.lanvafen.v8launcher.activity.Hands.cell;
import static com.lanvafen.v8launcher.activity.Hands.centre;
import static com.lanvafen.v8launcher.activity.Hands.drawn;
import static com.lanvafen.v8launcher.activity.Hands.layout;
import static com.lanvafen.v8launcher.activity.Hands.scrollThrough;
import static com.lanvafen.v8launcher.activity.Hands.start;
import static com.lanvafen.v8launcher.activity.Hands.started;
import static com.lanvafen.v8launcher.activity.Hands.swipe;
import static com.lanvafen.v8launcher.activity.Hands.tap;
import static com.lanvafen.v8launcher.activity.Hands.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.react_dagger2.AppDetailActivity;
import com.lanvafen.v8launcher.react_dagger2.HttpActivity;
import com.lanvafen.v8launcher.react_dagger2.ListItemView;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.MarketUpdateWidget;
import com.lanvafen.v8launcher.widget.MarketWidget;
import com.lanvafen.v8launcher.widget.RewardedAdWidget;
import com.lanvafen.vsharelauncher.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Jobs 5 and 6: the market cell's app list and app detail, the market-update and wallpaper-app cells. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    @Test
    public void marketCellOpensTheAppListPagedAsItScrollsAndAnAppsDetail() throws Exception {
        ActivityController<Launcher> home = start();
        tap(home.get(), cell(home.get(), MarketWidget.class));
        ActivityController<HttpActivity> market = started(home, HttpActivity.class);
        RecyclerView list = (RecyclerView) market.get().findViewById(R.id.recyclerView);
        // The backend's apps, most installed first, a page at a time.
        List<String> apps = new ArrayList<String>();
        // Only rows with css 2003 are expected as list entries; the backend's other rows are
        // skipped.
        for (int page = 1; page <= 3; page++) {
            JSONArray rows = get("/api/bestselect/new/?pagemode=launcher&page=" + page).getJSONArray("data");
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getInt("css") == 2003) {
                    apps.add(rows.getJSONObject(i).getString("title"));
                }
            }
        }
        // The first page must be on screen before scrolling starts.
        Host.waitFor(() -> titles(list).size() > 0);
        // scrollThrough is given the number of titles to reach, and its result must equal the
        // backend's titles in the same order.
        assertEquals(apps, scrollThrough(list, () -> titles(list), apps.size()));

        // The last app in the list is opened, and its detail is then compared with the first row
        // of page 3's data.
        row(list, apps.get(apps.size() - 1)).performClick();
        ActivityController<AppDetailActivity> detail = started(market, AppDetailActivity.class);
        Activity page = detail.get();
        JSONObject app = get("/api/bestselect/new/?pagemode=launcher&page=3").getJSONArray("data").getJSONObject(0);
        assertEquals(app.getString("title"), text(page, R.id.appgame_detail_title));
        // The detail's backend-fed section becomes visible only once its request completes, so the
        // facts below are read after that.
        Host.waitFor(() -> page.findViewById(R.id.detail_http_layout).getVisibility() == View.VISIBLE);
        JSONArray facts = get("/api/app/new/?appid=" + app.getString("appid")).getJSONArray("data");
        // Two screenshot child views are expected for each entry in the first fact's details
        // array.
        assertEquals(2 * facts.getJSONObject(0).getJSONArray("details").length(),
                ((ViewGroup) page.findViewById(R.id.screenshot_pics)).getChildCount());
        TextView description = (TextView) page.findViewById(R.id.appgame_introduce);
        assertEquals(Html.fromHtml(facts.getJSONObject(1).getString("description")).toString(), description.getText().toString());
        // The description starts collapsed at 4 lines, and a tap on its layout raises the limit.
        assertEquals(4, description.getMaxLines());
        page.findViewById(R.id.appgame_detail_introduce_layout).performClick();
        assertTrue(description.getMaxLines() > 4);
        assertEquals("Version: " + facts.getJSONObject(2).getString("version_name"), text(page, R.id.detail_version));
        assertEquals("Developer: " + facts.getJSONObject(2).getString("developer"), text(page, R.id.detail_developer));

        // The download button opens the store's VIEW intent for the app's id.
        page.findViewById(R.id.appgame_detail_downloadbtn).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getString("appid")), store.getData());
    }

    @Test
    public void aListThatFailedToLoadLoadsOnATapOnTheErrorAndAFurtherPageThatFailsSaysSo() {
        // The first page fails and the error view shows. Restarting the backend and tapping the
        // error reloads it, after which the list is visible and the error is gone.
        Backend.stop();   // no network when the market opens
        ActivityController<Launcher> home = start();
        tap(home.get(), cell(home.get(), MarketWidget.class));
        Activity market = started(home, HttpActivity.class).get();
        View error = market.findViewById(R.id.errorView);
        Host.waitFor(() -> error.getVisibility() == View.VISIBLE);
        Backend.start();
        error.performClick();
        RecyclerView list = (RecyclerView) market.findViewById(R.id.recyclerView);
        Host.waitFor(() -> list.getVisibility() == View.VISIBLE);
        // A layout pass attaches the rows before titles reads them.
        layout(market);
        assertTrue(titles(list).size() > 0);
        assertEquals(View.GONE, error.getVisibility());

        // The network goes again: the next page fails, and the list's footer says so.
        Backend.stop();
        String failed = market.getString(R.string.load_more_failed);
        // Up to ten upward swipes, from 80% to 20% of the height, stopping as soon as the footer
        // shows the failure text. The assert after the loop catches a list that never shows it.
        for (int i = 0; i < 10 && !shows(list, failed); i++) {
            swipe(list, 0.5f, 0.8f, 0.5f, 0.2f);
            layout(market);
        }
        assertTrue(shows(list, failed));
    }

    @Test
    public void aSecondPullAtTheListsEndWhileTheNextPageIsOnItsWayDoesNotAskForItAgain() throws Exception {
        ActivityController<Launcher> home = start();
        tap(home.get(), cell(home.get(), MarketWidget.class));
        Activity market = started(home, HttpActivity.class).get();
        RecyclerView list = (RecyclerView) market.findViewById(R.id.recyclerView);
        Host.waitFor(() -> titles(list).size() > 0);
        // Jumping to the last row means the pulls below reach the list's end.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        layout(market);
        // The row count and the page-2 request count are taken before the pulls; two pulls must
        // add exactly one page-2 request.
        int rows = list.getAdapter().getItemCount(), asked = pageAsked(2);
        pull(list);
        pull(list);
        Host.waitFor(() -> list.getAdapter().getItemCount() > rows);
        // The real half-second sleep, followed by a wait, gives a second request time to reach the
        // log before counting.
        Thread.sleep(500);
        Host.waitFor(() -> true);
        assertEquals(asked + 1, pageAsked(2));
    }

    /** A finger's slow pull up the list, let go at rest, with nothing after it let run. */
    private static void pull(View list) {
        // The finger moves 60 px up over 50 ms, then holds still until 400 ms. That brings its
        // velocity to zero before ACTION_UP at 450 ms, so no fling follows.
        long t = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2, y = list.getHeight() * 4 / 5;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y - 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, y - 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, y - 60, 0));
    }

    /** How often the market list's page was asked for. */
    private static int pageAsked(int page) {
        // The pattern needs page=N to be followed by the end of the string or by &, so
        // "...&page=2" counts but page=20 does not.
        int n = 0;
        for (String request : Backend.start().requests()) {
            if (request.contains("/api/bestselect/new/") && request.matches(".*[?&]page=" + page + "(&.*)?")) {
                n++;
            }
        }
        return n;
    }

    /**
     * FIND_VIEWS_WITH_TEXT matches any descendant whose text contains the given text, ignoring
     * case.
     */
    private static boolean shows(View view, String text) {
        ArrayList<View> found = new ArrayList<View>();
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void adCellShowsTheAdvertisedAppAndItAndTheWallpaperAppCellOpenTheAppOrItsStorePage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<Launcher> home = start();
        BaseWidget ad = cell(home.get(), MarketUpdateWidget.class);
        // The ad positions of the country the launcher asked for, and the advertised app's icon.
        Host.waitFor(() -> request("/api/adposition/list/") != null);
        Uri asked = Uri.parse("http://" + request("/api/adposition/list/"));
        JSONObject advertised = get("/api/adposition/list/?countries=" + asked.getQueryParameter("countries"))
                .getJSONArray("data").getJSONObject(0);
        // The cell shows the advertised name once its ad data has loaded.
        Host.waitFor(() -> advertised.optString("name").equals(ad.getDisplayName(new Paint())));
        Bitmap icon;
        try (InputStream in = new URL(advertised.getString("icon")).openStream()) {
            icon = BitmapFactory.decodeStream(in);
        }
        // The downloaded icon shows under the download mask while the app is not installed.
        assertMasked(home.get(), ad, centre(icon));
        // Before installation a tap opens the click link carrying url and ad_appid; once the
        // package is installed, the same tap launches it.
        String pkg = advertised.getString("package");
        tap(home.get(), ad);
        Uri click = shadowOf(app).getNextStartedActivity().getData();
        assertEquals(advertised.getString("url"), click.getQueryParameter("url"));
        assertEquals(pkg, click.getQueryParameter("ad_appid"));
        Host.installApp(app, pkg, advertised.getString("activity"), advertised.getString("name"), null);
        tap(home.get(), ad);
        assertEquals(pkg, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        BaseWidget wallpapers = cell(home.get(), RewardedAdWidget.class);
        // The icon's centre is recorded first, so that after installation the drawn cell can be
        // checked against it with no mask over it.
        int wallpapersIcon = centre(wallpapers.getAppItem().icon);
        assertMasked(home.get(), wallpapers, wallpapersIcon);
        tap(home.get(), wallpapers);
        click = shadowOf(app).getNextStartedActivity().getData();
        String wallpaperApp = "com.vsun.oswallpaperhd";   // the backend's inner app 9001
        assertEquals(wallpaperApp, click.getQueryParameter("ad_appid"));
        assertEquals(wallpaperApp, Uri.parse(click.getQueryParameter("url")).getQueryParameter("id"));
        Host.installApp(app, wallpaperApp, wallpaperApp + ".MainActivity", "HD Wallpapers", null);
        tap(home.get(), wallpapers);
        assertEquals(wallpaperApp, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(wallpapersIcon, drawn(home.get(), wallpapers));
    }

    /** The cell's icon drawn on the screen under the download mask: their colours blended. */
    private static void assertMasked(Launcher launcher, BaseWidget cell, int under) {
        // Only the mask's centre pixel is used, and its alpha byte sets how strongly it covers the
        // icon.
        Bitmap mask = BitmapFactory.decodeResource(launcher.getResources(), R.drawable.mask_download);
        int over = centre(mask);
        int drawn = drawn(launcher, cell);
        // Shifts of 0, 8 and 16 select blue, green and red. Each channel must equal (m * a + i *
        // (255 - a)) / 255 within 2; for example, a = 128, m = 0 and i = 255 give 32385 / 255 =
        // 127.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = over >>> 24, m = over >> shift & 0xff, i = under >> shift & 0xff;
            assertEquals((m * a + i * (255 - a)) / 255.0, drawn >> shift & 0xff, 2);
        }
    }

    /** The request the launcher made to the backend at path, without its scheme. */
    private static String request(String path) {
        // Returns the first logged request containing path, or null; the text after the first
        // space in the entry is kept.
        for (String request : Backend.start().requests()) {
            if (request.contains(path)) {
                return request.substring(request.indexOf(' ') + 1);
            }
        }
        return null;
    }

    /**
     * Only ListItemView children that overlap the list's visible height count, so footers and rows
     * scrolled out of view are left out.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ListItemView && row.getBottom() > 0 && row.getTop() < list.getHeight()) {
                titles.add(title(row));
            }
        }
        return titles;
    }

    private static String title(View row) {
        // Depends on the row's layout: the title is the first child of the row's second child.
        ViewGroup texts = (ViewGroup) ((ViewGroup) row).getChildAt(1);
        return ((TextView) texts.getChildAt(0)).getText().toString();
    }

    /**
     * Searches only the attached children and fails the test if the title is not among them.
     */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ListItemView && title(list.getChildAt(i)).equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** The backend's reply, its "data". */
    private static JSONObject get(String path) throws Exception {
        // Returns the reply's top-level "data" object, which callers then read further fields
        // from.
        return new JSONObject(Host.read("http://" + Backend.HOST + path)).getJSONObject("data");
    }

}
