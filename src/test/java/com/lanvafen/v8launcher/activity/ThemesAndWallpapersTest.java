/*
 * Tests the theme store, a theme's detail page, the local themes, the online wallpapers and the
 * wallpaper picker against the test backend. Expected values come from the backend's own JSON
 * through the helpers themes, theme and data, so each test compares what a screen shows with what
 * the backend serves rather than with fixed strings. Screens are reached as a user would:
 * openStore taps the theme cell, list selects a store tab and returns its RecyclerView, titles
 * reads the rows currently in view, and openTheme scrolls until it finds a theme's row. Results
 * are checked through toasts, ThemeManager's current theme, the host wallpaper and the broadcasts
 * sent.
 */
package com.lanvafen.v8launcher.activity;

import static com.lanvafen.v8launcher.activity.Hands.cell;
import static com.lanvafen.v8launcher.activity.Hands.centre;
import static com.lanvafen.v8launcher.activity.Hands.layout;
import static com.lanvafen.v8launcher.activity.Hands.scrollThrough;
import static com.lanvafen.v8launcher.activity.Hands.start;
import static com.lanvafen.v8launcher.activity.Hands.started;
import static com.lanvafen.v8launcher.activity.Hands.swipe;
import static com.lanvafen.v8launcher.activity.Hands.tap;
import static com.lanvafen.v8launcher.activity.Hands.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.HostWallpaperManager;
import com.lanvafen.v8launcher.StoragePaths;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.data.ThemePackage;
import com.lanvafen.v8launcher.mvp.view.business.activity.ThemeListActivity;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.v8launcher.widget.ThemeNormalItem;
import com.lanvafen.v8launcher.widget.ThemeWidget;
import com.lanvafen.vsharelauncher.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** The theme store, a theme's detail, the local themes, the online wallpapers and the wallpaper picker. */
@RunWith(RobolectricTestRunner.class)
public class ThemesAndWallpapersTest {

    /**
     * Shared by the tests for resource strings, system services and the Robolectric shadow of the
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void themeStoreTabsListTheBackendsThemesAPageAtATimeAndRefresh() throws Exception {
        ActivityController<ThemeListActivity> store = openStore(start());
        // One query filter per tab, in tab order: the first tab lists every theme, the others the
        // recommended and the hot ones.
        String[] filters = {"", "filter=rcmnd&", "filter=hot&"};
        for (int tab = 0; tab < 3; tab++) {
            RecyclerView list = list(store, tab);
            List<String> themes = themes(filters[tab]);
            Host.waitFor(() -> titles(list).size() > 0);
            // Scrolling through the tab must show every theme of every backend page, in the
            // backend's order.
            assertEquals(themes, scrollThrough(list, () -> titles(list), themes.size()));
        }
        // The most liked theme changes on the backend; a pull on the list shows the new order.
        RecyclerView liked = list(store, 1);
        // The last recommended theme gets just enough likes to pass the first. For example, with
        // 40 likes on the first and 12 on the last, it needs 40 − 12 + 1 = 29.
        JSONObject last = theme("filter=rcmnd&", themes("filter=rcmnd&").size() - 1);
        int needed = Integer.parseInt(theme("filter=rcmnd&", 0).getString("like")) - Integer.parseInt(last.getString("like")) + 1;
        for (int i = 0; i < needed; i++) {
            // Each like is sent with a different deviceId.
            Host.read("http://" + Backend.HOST + "/api/themebag/like_download/?type=like&deviceId=phone" + i + "&theme_id=" + last.getString("theme_id"));
        }
        // The backend's recommended order now starts with the theme that was last.
        assertEquals(last.getString("name"), themes("filter=rcmnd&").get(0));
        // Swipes down until the list can scroll no further up, so the pull starts at its top.
        while (liked.canScrollVertically(-1)) {
            swipe(liked, 0.5f, 0.2f, 0.5f, 0.8f);
        }
        Hands.pullToRefresh((ViewGroup) liked.getParent());
        // The list shows the new first theme only after the pull.
        Host.waitFor(() -> titles(liked).size() > 0 && titles(liked).get(0).equals(last.optString("name")));
    }

    @Test
    public void themeStoreWithoutNetworkSaysSo() {
        // With the backend stopped, opening the store must show the no-network toast.
        Backend.stop();
        openStore(start());
        Host.waitFor(() -> app.getString(R.string.no_network).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void themeDetailShowsTheThemeTakesOneLikeAndDownloadsAgainAfterAFailureAndAppliesIt() throws Exception {
        ActivityController<Launcher> home = start();
        ActivityController<ThemeListActivity> store = openStore(home);
        // The first theme of the unfiltered list is the one the detail page is checked against.
        JSONObject aurora = theme("", 0);
        ActivityController<ThemeDetailActivity> detail = openTheme(store, aurora.getString("name"));
        ThemeDetailActivity page = detail.get();
        // Title, description, size and download count come straight from the backend's record.
        assertEquals(aurora.getString("name"), text(page, R.id.title));
        assertEquals(aurora.getString("content"), text(page, R.id.description));
        assertEquals(aurora.getString("size"), text(page, R.id.theme_size));
        assertEquals(aurora.getString("download_count"), text(page, R.id.theme_download_num));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the gallery loads after a pause
        int[] shots = {R.id.detail_pic1, R.id.detail_pic2};
        // Each of the two gallery images must be pixel for pixel the image at the backend's URL.
        for (int i = 0; i < 2; i++) {
            Bitmap shot = image(aurora.getJSONArray("detail_images").getString(i));
            ImageView view = (ImageView) page.findViewById(shots[i]);
            Host.waitFor(() -> view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(shot));
        }

        // One like counts; a second is refused.
        String id = aurora.getString("theme_id");
        // Two taps on like must raise the backend's count by exactly one: the first shows the
        // success toast, the second the failure one.
        int likes = Integer.parseInt(aurora.getString("like"));
        page.findViewById(R.id.btn_theme_like).performClick();
        Host.waitFor(() -> app.getString(R.string.like_success).equals(ShadowToast.getTextOfLatestToast()));
        page.findViewById(R.id.btn_theme_like).performClick();
        assertEquals(app.getString(R.string.like_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(String.valueOf(likes + 1), theme("", 0).getString("like"));

        TextView button = (TextView) page.findViewById(R.id.download_btn);
        // The label joins the download-and-use text with the theme's size in parentheses; for
        // example, a size "3.4M" gives the label followed by "(3.4M)".
        String download = app.getString(R.string.theme_btn_download_and_use) + "(" + aurora.getString("size") + ")";
        assertEquals(download, button.getText().toString());
        // Without network the download fails, and the button offers it again.
        Backend.stop();
        // With the backend stopped, the download fails with a toast, and the button keeps its
        // label and stays enabled so it can be tried again.
        button.performClick();
        Host.waitFor(() -> "Download failed!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(download, button.getText().toString());
        assertTrue(button.isEnabled());
        // Once the backend is back, the same button downloads and applies the theme. The wait ends
        // when ThemeManager reports it as the current theme.
        Backend.start();
        button.performClick();
        Host.waitFor(() -> id.equals(ThemeManager.getInstance().getCurrentTheme()));
        assertEquals(app.getString(R.string.theme_btn_use), button.getText().toString());
        ThemePackage theme = ThemeManager.getInstance().getTheme(id);
        // The wallpaper is compared with the theme's wallpaper2Path image once it is applied.
        Bitmap wallpaper = BitmapFactory.decodeFile(theme.wallpaper2Path);
        Host.waitFor(() -> HostWallpaperManager.getWallpaper().sameAs(wallpaper));
        // Back home, the launcher has started again with the theme's icons.
        detail.pause().stop();
        // The launcher restarts and shows its apps; the theme cell's icon must then match the
        // theme's icons/app_theme.png at the point Hands.centre samples.
        home.restart().start().resume();
        Host.waitFor(() -> Host.appsShown(home.get()));
        layout(home.get());
        Bitmap icon = BitmapFactory.decodeFile(StoragePaths.getThemeDir() + File.separator + id + "/icons/app_theme.png");
        Bitmap drawn = cell(home.get(), ThemeWidget.class).getAppItem().icon;
        assertEquals(centre(icon), centre(drawn));
    }

    @Test
    public void aPaidThemeAsksTheStoreWhichAnswersUnpaidAndIsNotApplied() throws Exception {
        ActivityController<ThemeListActivity> store = openStore(start());
        JSONObject paid = null;
        // Takes the first theme whose price is not "0"; the loop ends only there, so the backend's
        // list must hold a paid theme.
        for (int i = 0; paid == null; i++) {
            if (!theme("", i).getString("price").equals("0")) {
                paid = theme("", i);
            }
        }
        ActivityController<ThemeDetailActivity> detail = openTheme(store, paid.getString("name"));
        TextView button = (TextView) detail.get().findViewById(R.id.download_btn);
        // A paid theme's button offers it for its price instead of a download.
        assertEquals(app.getString(R.string.get_it_for, paid.getString("price")), button.getText().toString());
        // The store answers unpaid: an unknown-error toast appears, no theme is installed under
        // that id, and the button keeps its price label.
        button.performClick();
        Host.waitFor(() -> true);
        assertEquals(app.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        assertNull(ThemeManager.getInstance().getTheme(paid.getString("theme_id")));
        assertEquals(app.getString(R.string.get_it_for, paid.getString("price")), button.getText().toString());
    }

    @Test
    public void localThemesListTheInstalledOnesTheBundledOneTooAndUseAppliesOne() throws Exception {
        // Abroad, the launcher installs its bundled theme and applies it.
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix with the current time is simulated before the launcher starts, so the launcher
        // sees the location when it starts.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        paris.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(paris);
        ActivityController<Launcher> home = start();
        // Gives the launcher three seconds of main-looper time, then waits until the bundled theme
        // is the current one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.waitFor(() -> AppConfig.themeVersion.equals(ThemeManager.getInstance().getCurrentTheme()));
        // A theme downloaded from the store.
        String file = StoragePaths.getThemeDir() + File.separator + "midnight.theme";
        // downloadFile returns 1 on success; the file is then installed under the id "midnight".
        assertEquals(1, HttpHelper.downloadFile("http://" + Backend.HOST + "/theme/file/midnight.theme", file));
        assertTrue(ThemeManager.getInstance().addTheme(file, "midnight"));

        ActivityController<ThemeListActivity> store = openStore(home);
        // The title bar's left image opens the local themes.
        store.get().findViewById(R.id.title_bar_left_img).performClick();
        ThemeLocalDownloadActivity local = started(store, ThemeLocalDownloadActivity.class).get();
        GridView grid = (GridView) local.findViewById(R.id.grid_theme_local_item);
        Map<String, View> cells = new HashMap<String, View>();
        // Maps each grid cell on screen to its theme id, read from the holder kept in the view's
        // tag.
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.put(((ThemeLocalDownloadActivity.ThemeItemHolder) grid.getChildAt(i).getTag()).theme.themeId, grid.getChildAt(i));
        }
        // Exactly the bundled theme and the downloaded one are listed. The bundled one is marked
        // as in use, and the other offers a use button.
        assertEquals(new HashSet<String>(Arrays.asList(AppConfig.themeVersion, "midnight")), cells.keySet());
        assertEquals(View.VISIBLE, cells.get(AppConfig.themeVersion).findViewById(R.id.btn_using_theme).getVisibility());
        View use = cells.get("midnight").findViewById(R.id.btn_use_theme);
        assertEquals(View.VISIBLE, use.getVisibility());
        // Using it applies the theme at once, shows the success toast, closes the screen and sets
        // its wallpaper.
        use.performClick();
        assertEquals("midnight", ThemeManager.getInstance().getCurrentTheme());
        assertEquals(app.getString(R.string.set_theme_success), ShadowToast.getTextOfLatestToast());
        Host.waitFor(local::isFinishing);
        Bitmap wallpaper = BitmapFactory.decodeFile(ThemeManager.getInstance().getTheme("midnight").wallpaper2Path);
        Host.waitFor(() -> HostWallpaperManager.getWallpaper().sameAs(wallpaper));
    }

    @Test
    public void aThemeZippedWithoutFolderEntriesAndWithWallpapersThatAreNoPicturesIsAddedAndApplied() throws Exception {
        // The store's midnight theme, zipped again with its files alone, its wallpapers replaced by text.
        File store = new File(StoragePaths.getTempDir(), "midnight.theme");
        // The store's midnight theme goes to the temp folder first, as the source for the rezipped
        // copy.
        assertEquals(1, HttpHelper.downloadFile("http://" + Backend.HOST + "/theme/file/midnight.theme", store.getPath()));
        File file = new File(StoragePaths.getTempDir(), "plain.theme");
        // Copies only the file entries, so the new zip has no folder entries. Every entry whose
        // name starts with "wallpaper" gets the text "no picture" instead of its bytes.
        try (ZipFile in = new ZipFile(store); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (ZipEntry entry : Collections.list(in.entries())) {
                if (!entry.isDirectory()) {
                    out.putNextEntry(new ZipEntry(entry.getName()));
                    out.write(entry.getName().startsWith("wallpaper") ? "no picture".getBytes() : in.getInputStream(entry).readAllBytes());
                }
            }
        }
        assertTrue(ThemeManager.getInstance().addTheme(file.getPath(), "plain"));
        // The theme is still added, with both of its screenshots found.
        assertEquals(2, ThemeManager.getInstance().getTheme("plain").screenshotPaths.size());
        // Applied, it keeps the wallpaper and resets the home screen.
        assertTrue(ThemeManager.getInstance().applyTheme(app, "plain"));
        // Applying it must broadcast the launcher's reset action.
        Host.waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Launcher.ACTION_RESET.equals(i.getAction())));
    }

    @Test
    public void onlineWallpapersOfferThePickersPagedAndRefreshedACategorysPicturesAndThePreviewSetsOne() throws Exception {
        ActivityController<Launcher> home = start();
        // The search page beside the first page finds the launcher's wallpapers.
        swipe(home.get().findViewById(R.id.workspace), 0.15f, 0.5f, 0.7f, 0.5f);
        // The swipe from the left edge brings in the search page beside the first page; typing
        // "wallp" filters its results.
        View search = home.get().findViewById(R.id.search_page);
        ((TextView) search.findViewById(R.id.search_text)).setText("wallp");
        ViewGroup found = (ViewGroup) search.findViewById(R.id.app_grid);
        View wallpapers = found.getChildAt(found.getChildCount() - 1);   // after the advertised app
        assertEquals(app.getString(R.string.item_wallpaper_title), text(wallpapers, R.id.title));
        // Tapping the wallpapers result opens the online wallpapers.
        wallpapers.findViewById(R.id.icon).performClick();
        ActivityController<WallpaperActivityOnline> online = started(home, WallpaperActivityOnline.class);
        // Its title bar's button offers the device's wallpaper pickers, the launcher's bundled wallpapers among them.
        online.get().findViewById(R.id.cat_ad_desc_btn).performClick();
        // The title bar's button starts a chooser with the choose-wallpaper title. The intent
        // inside it sets a wallpaper and resolves to the launcher's own picker among the device's
        // pickers.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(app.getString(R.string.choose_wallpaper), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent pickers = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SET_WALLPAPER, pickers.getAction());
        assertEquals(WallpaperActivity.class.getName(), app.getPackageManager().resolveActivity(pickers, 0).activityInfo.name);

        ListView categories = (ListView) online.get().findViewById(R.id.wallpaper_listview);
        // Category pages 1 and 2 are read from the backend to know how many rows each step should
        // show.
        JSONArray first = data("/api/category/?page=1");
        int all = first.length() + data("/api/category/?page=2").length();
        // The first load shows page 1 only. A swipe up loads page 2, and a pull resets the list to
        // page 1. For example, 10 and 4 categories give 10, then 14, then 10 again.
        Host.waitFor(() -> categories.getCount() == first.length());
        layout(online.get());
        // The first row shows the first category's English name and its amount.
        assertEquals(first.getJSONObject(0).getString("category_name_en"), text(categories.getChildAt(0), R.id.txt_cat_name));
        assertEquals(first.getJSONObject(0).getString("amount"), text(categories.getChildAt(0), R.id.txt_cat_amount));
        swipe(categories, 0.5f, 0.8f, 0.5f, 0.2f);
        Host.waitFor(() -> categories.getCount() == all);
        Hands.pullToRefresh((ViewGroup) online.get().findViewById(R.id.refreshable_view));
        Host.waitFor(() -> categories.getCount() == first.length());

        layout(online.get());
        // Tapping the first category opens its pictures under the category's name.
        categories.getChildAt(0).performClick();
        ActivityController<WallpaperFallActivity> fall = started(online, WallpaperFallActivity.class);
        assertEquals(first.getJSONObject(0).getString("category_name_en"), text(fall.get(), R.id.wallpaper_cat_title));
        // The first picture of the category's first page is the one expected in the first row.
        JSONObject picture = data("/api/category/detail/?category_id=" + first.getJSONObject(0).getString("category_id") + "&page=1").getJSONObject(0);
        ListView pictures = (ListView) fall.get().findViewById(R.id.wallpaper_fall_listview);
        Host.waitFor(() -> pictures.getChildCount() > 0);
        ImageView small = (ImageView) pictures.getChildAt(0).findViewById(R.id.img_main_1);
        int smallColour = centre(image(picture.getString("url_small")));
        // The thumbnail must match the backend's small image at the point Hands.centre samples.
        Host.waitFor(() -> small.getDrawable() instanceof BitmapDrawable && centre(((BitmapDrawable) small.getDrawable()).getBitmap()) == smallColour);

        // Tapping the thumbnail opens the preview. Its set button reads "use" once the picture has
        // loaded.
        small.performClick();
        WallpaperPreviewActivity preview = started(fall, WallpaperPreviewActivity.class).get();
        TextView set = (TextView) preview.findViewById(R.id.btn_set);
        Host.waitFor(() -> app.getString(R.string.use).equals(set.getText().toString()));
        set.performClick();
        // Setting it must install the full-size image, not the small one, and show the success
        // toast.
        assertEquals(centre(image(picture.getString("url"))), centre(HostWallpaperManager.getWallpaper()));
        assertEquals(app.getString(R.string.wallpaper_set_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bundledWallpapersOpenThePreviewAndOtherOpensTheSystemChooser() {
        ActivityController<WallpaperActivity> picker = Robolectric.buildActivity(WallpaperActivity.class).setup();
        layout(picker.get());
        ViewGroup grid = (ViewGroup) picker.get().findViewById(R.id.wallpaper_grid);
        // The picker's grid holds four cells; the second one opens the preview of the bundled
        // wallpaper_2.
        assertEquals(4, grid.getChildCount());
        grid.getChildAt(1).findViewById(R.id.icon).performClick();
        ActivityController<WallpaperPreviewActivity> preview = started(picker, WallpaperPreviewActivity.class);
        preview.get().findViewById(R.id.btn_set).performClick();
        Bitmap bundled = BitmapFactory.decodeResource(app.getResources(), R.drawable.wallpaper_2);
        assertEquals(centre(bundled), centre(HostWallpaperManager.getWallpaper()));

        // The other-wallpaper button opens the system chooser for apps that set a wallpaper.
        picker.get().findViewById(R.id.other_wallpaper).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SET_WALLPAPER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    // ---- the theme store ----

    /** The theme's row in the store's first tab, tapped. */
    private static ActivityController<ThemeDetailActivity> openTheme(ActivityController<ThemeListActivity> store, String name) {
        RecyclerView list = list(store, 0);
        Host.waitFor(() -> titles(list).size() > 0);
        // Swipes up at most five times until the name is among the rows in view.
        for (int i = 0; i < 5 && !titles(list).contains(name); i++) {
            swipe(list, 0.5f, 0.8f, 0.5f, 0.2f);
        }
        // Only rows of the theme-item type whose title matches exactly are tapped; if none is on
        // screen, the test fails with the name.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ThemeNormalItem && name.equals(text(row, R.id.title))) {
                row.performClick();
                return started(store, ThemeDetailActivity.class);
            }
        }
        throw new AssertionError("no theme " + name);
    }

    /** The backend's reply at the path, its data's data. */
    private static JSONArray data(String path) throws Exception {
        // The backend's reply is expected to wrap its items in data.data.
        return new JSONObject(Host.read("http://" + Backend.HOST + path)).getJSONObject("data").getJSONArray("data");
    }

    private static Bitmap image(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static ActivityController<ThemeListActivity> openStore(ActivityController<Launcher> home) {
        // Tapping the theme cell on the home screen must open the store.
        tap(home.get(), cell(home.get(), ThemeWidget.class));
        return started(home, ThemeListActivity.class);
    }

    /** The list of the store's tab, the tab chosen. */
    private static RecyclerView list(ActivityController<ThemeListActivity> store, int tab) {
        // Selecting the tab first lets the pager create that page. The layout that follows
        // attaches its view before it is looked up.
        android.support.design.widget.TabLayout tabs = (android.support.design.widget.TabLayout) store.get().findViewById(R.id.tabLayout);
        tabs.getTabAt(tab).select();
        layout(store.get());
        // The tag is the form FragmentPagerAdapter gives its fragments: the pager's id and the
        // page index.
        View page = store.get().getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + tab).getView();
        return (RecyclerView) page.findViewById(R.id.recyclerView);
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Keeps only theme rows that overlap the list's visible area, so a row cut off at an
            // edge still counts.
            if (row instanceof ThemeNormalItem && row.getBottom() > 0 && row.getTop() < list.getHeight()) {
                titles.add(text(row, R.id.title));
            }
        }
        return titles;
    }

    /** The backend's themes in the order of the filter, every page. */
    private static List<String> themes(String filter) throws Exception {
        List<String> names = new ArrayList<String>();
        // Reads page after page until the page number equals page_total; with a page_total of 3,
        // pages 1, 2 and 3 are read.
        for (int page = 1; ; page++) {
            JSONObject data = new JSONObject(Host.read("http://api.themes.example/api/theme/list/?" + filter + "page=" + page)).getJSONObject("data");
            JSONArray items = data.getJSONArray("data");
            for (int i = 0; i < items.length(); i++) {
                names.add(items.getJSONObject(i).getString("name"));
            }
            if (data.getJSONObject("paging").getInt("page_total") == page) {
                return names;
            }
        }
    }

    /** The backend's theme at the position in the order of the filter. */
    private static JSONObject theme(String filter, int at) throws Exception {
        // The page size comes from page 1, which gives the page number and the index within it.
        // For example, a size of 10 and position 23 give page 23 / 10 + 1 = 3, index 23 % 10 = 3.
        int size = new JSONObject(Host.read("http://api.themes.example/api/theme/list/?" + filter + "page=1"))
                .getJSONObject("data").getJSONObject("paging").getInt("page_size");
        return new JSONObject(Host.read("http://api.themes.example/api/theme/list/?" + filter + "page=" + (at / size + 1)))
                .getJSONObject("data").getJSONArray("data").getJSONObject(at % size);
    }
}
