/*
 * Robolectric tests that drive the launcher as a finger would, by sending touches to the workspace
 * and checking which activity each one starts. Each test seeds phone content with add, either
 * before or after start, and start also sets the launcher and workspace fields that cell, touch
 * and rows depend on. A double tap opens a quick menu, whose rows are read from the first child of
 * the touch3d layer. Sideways and downward swipes open the two search pages. Activities a tap
 * starts are popped one at a time from the shadow application's queue through next, and Backend is
 * stopped after every test.
 */
package com.lanvafen.v8launcher.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.StoragePaths;
import com.lanvafen.v8launcher.activity.FeedBackActivity;
import com.lanvafen.v8launcher.activity.Hands;
import com.lanvafen.v8launcher.activity.HostApplication;
import com.lanvafen.v8launcher.activity.Launcher;
import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.vsharelauncher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The home screen's quick menus (a double tap on a cell), the search page and the pull-down search. */
@RunWith(RobolectricTestRunner.class)
public class MenusAndSearchTest {

    /**
     * The Robolectric application whose content resolver, package manager, toasts and
     * started-activity queue every helper below works against.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start runs, so cell, touch, swipe, openMenu and rows all need start to be called
     * first.
     */
    private Launcher launcher;
    private Workspace workspace;

    @After
    public void stopBackend() {
        // JUnit runs this after every test, whether it passed or failed.
        Backend.stop();
    }

    @Test
    public void quickMenusOfThePhonesApps() {
        // dtstart is the current time plus 3600000 ms, one hour ahead; the numbers are stored as
        // longs by add.
        add("content://com.android.calendar/events", "title", "Dentist", "dtstart", System.currentTimeMillis() + 3600000);
        add("content://com.android.alarmclock/alarm", "time", "07:30");
        add("content://sms/inbox", "body", "See you at noon", "address", "5550101", "date", 2);
        add("content://call_log/calls", "number", "5550199", "date", 1, "type", 2, "new", 0);
        // Contact 7 is tied to the phone row below through contact_id 7, and that row supplies the
        // tel: number the contact's menu row calls.
        add("content://com.android.contacts/contacts", "_id", 7, "display_name", "Alice", "starred", 1);
        add("content://com.android.contacts/data/phones", "contact_id", 7, "data1", "5550142");
        start();

        // The calendar's menu lists an action row first, then one row per event title.
        assertEquals(Arrays.asList("Add event", "Dentist"), openMenu(cell("com.android.calendar")));
        assertStarted(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI.toString(), tap("Add event"));
        // The alarm row's text is expected exactly as "time07:30", with the column name in front
        // of the value.
        assertEquals(Arrays.asList("Set alarm", "time07:30"), openMenu(cell("com.android.deskclock")));
        assertEquals(AlarmClock.ACTION_SET_ALARM, tap("Set alarm").getAction());
        assertEquals(Arrays.asList("New message", "See you at noon"), openMenu(cell("com.android.mms")));
        assertStarted(Intent.ACTION_SENDTO, "smsto:5550101", tap("See you at noon"));
        // tap checks that the menu has closed, so the menu must be opened again before each
        // further row is tapped.
        openMenu(cell("com.android.mms"));
        assertStarted(Intent.ACTION_SENDTO, "smsto:", tap("New message"));
        // The dialer's menu holds only the logged number, with no action row.
        assertEquals(Arrays.asList("5550199"), openMenu(cell("com.android.dialer")));
        assertStarted(Intent.ACTION_CALL, "tel:5550199", tap("5550199"));
        assertEquals(Arrays.asList("Alice"), openMenu(cell("com.android.contacts")));
        assertStarted(Intent.ACTION_CALL, "tel:5550142", tap("Alice"));

        BaseWidget calculator = cell("com.android.calculator2");
        assertEquals(Arrays.asList("App info", "Rename"), openMenu(calculator));
        Intent info = tap("App info");
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", info.getAction());
        assertEquals(Uri.parse("package:com.android.calculator2"), info.getData());
        openMenu(calculator);
        // Rename starts no activity; it opens a dialog with an EditText, which is filled in and
        // confirmed next.
        assertEquals(null, tap("Rename"));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("Sums");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs main-looper work posted by the dialog's button before the cell's name is read.
        idle(100);
        assertEquals("Sums", calculator.getDisplayName(new Paint()));
    }

    @Test
    public void quickMenusOfTheLaunchersOwnCells() {
        // Another home app stands beside this one and none is the default: HOME resolves to the chooser.
        ResolveInfo chooser = new ResolveInfo();
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "com.android.internal.app.ResolverActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), chooser);
        start();
        // Blocks until a forecast exists, because the weather menu's rows are checked against its
        // days.
        Host.waitFor(() -> WeatherManager.getInstance().getForecast() != null);
        // A theme installed from the store.
        String file = StoragePaths.getThemeDir() + File.separator + "aurora.theme";
        // Stores the theme file in the theme directory; downloadFile is expected to return 1 for
        // this URL.
        assertEquals(1, HttpHelper.downloadFile("http://api.service.example/theme/file/aurora.theme", file));
        assertTrue(ThemeManager.getInstance().addTheme(file, "aurora"));

        // Expects four rows; row i must begin with the day of forecast entry i followed by a
        // space, for example a "Mon" entry gives a row starting "Mon ".
        List<String> forecast = openMenu(cell("weather"));
        assertEquals(4, forecast.size());
        for (int i = 0; i < 4; i++) {
            assertTrue(forecast.get(i).startsWith(WeatherManager.getInstance().getForecast().get(i).day + " "));
        }
        // Only the tap is exercised here; any activity it starts is not checked.
        tap(forecast.get(0));

        assertEquals(Arrays.asList("Set as default home", "Follow us", "Rate us", "Hide apps", "Feedback"), openMenu(cell("home.setting")));
        Intent setHome = tap("Set as default home");
        assertEquals(new ComponentName("android", "com.android.internal.app.ResolverActivity"), setHome.getComponent());
        assertTrue(setHome.hasCategory(Intent.CATEGORY_HOME));
        openMenu(cell("home.setting"));
        // Follow us starts nothing itself; it opens a dialog, and that dialog's facebook icon
        // starts a VIEW of the page.
        assertEquals(null, tap("Follow us"));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.facebook_icon).performClick();
        assertEquals(Uri.parse("https://www.facebook.com/sample-page/"), next().getData());
        openMenu(cell("home.setting"));
        assertEquals(Intent.ACTION_VIEW, tap("Rate us").getAction());
        openMenu(cell("home.setting"));
        assertEquals(FeedBackActivity.class.getName(), tap("Feedback").getComponent().getClassName());

        // The menu shows the theme as "Aurora", while the current theme is stored under the id
        // "aurora".
        assertTrue(openMenu(cell("theme")).contains("Aurora"));
        tap("Aurora");
        assertEquals("aurora", ThemeManager.getInstance().getCurrentTheme());
        assertEquals(app.getString(R.string.set_theme_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchPageBesideTheFirstPage() throws Exception {
        phoneContent();
        start();
        // The search page stays GONE until the first page is swiped to the right, here from x 100
        // to x 500.
        View page = launcher.findViewById(R.id.search_page);
        assertEquals(View.GONE, page.getVisibility());
        swipe(100, 600, 500, 620);
        assertEquals(View.VISIBLE, page.getVisibility());

        // search waits until the expected result counts appear before checkSearch reads the rows.
        search(page, R.id.search_text, "Cal");
        assertEquals(View.VISIBLE, page.findViewById(R.id.left_search_content_scroll).getVisibility());
        checkSearch(page);

        ((TextView) page.findViewById(R.id.search_text)).setText("");
        // Clearing the text hides the results scroll view but leaves the page itself open.
        assertEquals(View.GONE, page.findViewById(R.id.left_search_content_scroll).getVisibility());
        // Swiping back to the left, from x 600 to x 100, closes the page.
        swipe(600, 600, 100, 590);
        assertEquals(View.GONE, page.getVisibility());
    }

    @Test
    public void pullDownSearchShowsTheRecentAppsAndSearches() throws Exception {
        phoneContent();
        start();
        // A single tap on the calculator's centre launches it, and the recent grid checked below
        // is expected to list Calculator first.
        Rect calculator = cell("com.android.calculator2").getLocationRect();
        touch(MotionEvent.ACTION_DOWN, calculator.centerX(), calculator.centerY());
        touch(MotionEvent.ACTION_UP, calculator.centerX(), calculator.centerY());
        idle(1000);
        assertEquals("com.android.calculator2", next().getComponent().getPackageName());

        View pullDown = launcher.findViewById(R.id.search_drag_page);
        // A mostly downward drag, y 300 to 1000 with 20 px of sideways drift, opens the pull-down
        // search.
        swipe(360, 300, 380, 1000);
        idle(1000);
        assertEquals(View.VISIBLE, pullDown.getVisibility());
        ViewGroup recent = (ViewGroup) pullDown.findViewById(R.id.app_recent_grid);
        assertEquals("Calculator", ((TextView) recent.getChildAt(0).findViewById(R.id.title)).getText().toString());
        recent.getChildAt(0).findViewById(R.id.icon).performClick();
        assertEquals("com.android.calculator2", next().getComponent().getPackageName());

        search(pullDown, R.id.drag_search_text, "Cal");
        assertEquals(View.VISIBLE, pullDown.findViewById(R.id.drag_search_content).getVisibility());
        checkSearch(pullDown);
        ((TextView) pullDown.findViewById(R.id.drag_search_text)).setText("");
        assertEquals(View.GONE, pullDown.findViewById(R.id.drag_search_content).getVisibility());
        // A tap below the search bar puts the search away, and reaches no cell beneath.
        touch(MotionEvent.ACTION_DOWN, 360, 1200);
        touch(MotionEvent.ACTION_UP, 360, 1200);
        idle(1000);
        assertEquals(View.GONE, pullDown.getVisibility());
        assertEquals(null, next());
    }

    @Test
    public void searchAndMenusOnAPhoneThatGivesNoMediaNorContactsAndHasNoSearchApp() {
        // Here start runs before the providers are swapped, and phoneContent is not called, so no
        // browser handles web searches.
        start();
        Robolectric.setupContentProvider(NoCursor.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(NoCursor.class, ContactsContract.AUTHORITY);
        add("content://sms/inbox", "body", "Call me later", "address", "5550101", "date", 1);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves, instead of recording it.
        shadowOf(app).checkActivities(true);

        View page = launcher.findViewById(R.id.search_page);
        swipe(100, 600, 500, 620);
        searchFindsTheMessageOnly(page, R.id.search_text);
        swipe(600, 600, 100, 590);
        assertEquals(View.GONE, page.getVisibility());

        View pullDown = launcher.findViewById(R.id.search_drag_page);
        swipe(360, 300, 380, 1000);
        idle(1000);
        searchFindsTheMessageOnly(pullDown, R.id.drag_search_text);
        ((TextView) pullDown.findViewById(R.id.drag_search_text)).setText("");
        touch(MotionEvent.ACTION_DOWN, 360, 1200);
        touch(MotionEvent.ACTION_UP, 360, 1200);
        idle(1000);

        // With no contacts cursor the quick menu has no clickable rows, so openMenu returns an
        // empty list.
        assertEquals(new ArrayList<String>(), openMenu(cell("com.android.contacts")));
    }

    /** "Cal" finds the message and no media nor contact; the web bar, with no app to search, says it failed. */
    private void searchFindsTheMessageOnly(View page, int editText) {
        ((TextView) page.findViewById(editText)).setText("Cal");
        // "Cal" matches "Call me later", so one message row is expected, while the music and
        // contact labels stay hidden because their providers return null.
        Host.waitFor(() -> page.findViewById(R.id.music_search_label).getVisibility() == View.GONE
                && page.findViewById(R.id.contactor_search_label).getVisibility() == View.GONE
                && ((ViewGroup) page.findViewById(R.id.message_list)).getChildCount() == 1);
        page.findViewById(R.id.web_search_bar).performClick();
        // The failed web search leaves nothing in the started-activity queue; the only trace is
        // the "failed" toast.
        assertEquals(null, next());
        assertEquals("failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchShowsTheMessagesOfTheTextNotOfAnEarlierKeyAnsweredLater() throws Exception {
        start();
        // Swaps the sms authority's provider for SlowMessages before the rows are inserted, so add
        // puts them into this provider.
        Robolectric.setupContentProvider(SlowMessages.class, "sms");
        add("content://sms/inbox", "body", "Call me later", "address", "5550101", "date", 1);
        add("content://sms/inbox", "body", "Cheers", "address", "5550102", "date", 2);
        View page = launcher.findViewById(R.id.search_page);
        swipe(100, 600, 500, 620);
        ViewGroup messages = (ViewGroup) page.findViewById(R.id.message_list);
        ((TextView) page.findViewById(R.id.search_text)).setText("C");
        ((TextView) page.findViewById(R.id.search_text)).setText("Cal");
        // The "Cal" answer arrives first and shows one row.
        Host.waitFor(() -> messages.getChildCount() == 1);
        // Only then is the "C" query released; it matches both "Call me later" and "Cheers", so if
        // it were shown the list would have two rows.
        SlowMessages.first.countDown();
        Host.waitFor(() -> SlowMessages.answered);
        // The real-time sleep and the looper idle give the late answer time to reach the main
        // thread before the count is checked.
        Thread.sleep(500);
        idle(100);
        assertEquals(1, messages.getChildCount());
        assertEquals("Call me later", ((TextView) messages.getChildAt(0).findViewById(R.id.item_sms_body)).getText().toString());
    }

    /** The phone's messages, slow to answer a search for "C": it answers only after the next search. */
    public static class SlowMessages extends HostApplication.DeviceContent {
        /**
         * Static and shared by every instance; its single count means that after one countDown,
         * every later "%C%" query passes straight through.
         */
        static final CountDownLatch first = new CountDownLatch(1);
        /**
         * Volatile because the query thread sets it while Host.waitFor reads it from the test.
         */
        static volatile boolean answered;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only a query whose first selection argument is exactly "%C%" is delayed; null args
            // and every other argument go straight to the parent's query.
            if (args == null || !args[0].equals("%C%")) {
                return super.query(uri, projection, selection, args, order);
            }
            try {
                first.await();
            } catch (InterruptedException e) {
                // An interrupted wait is turned into a test failure instead of being ignored.
                throw new AssertionError(e);
            }
            Cursor cursor = super.query(uri, projection, selection, args, order);
            answered = true;
            return cursor;
        }
    }

    /** A phone's provider that answers the launcher no cursor, as for an app it doesn't let read it. */
    public static class NoCursor extends HostApplication.DeviceContent {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets null, whatever the uri, projection or arguments.
            return null;
        }
    }

    /** The phone's music, video, contacts and messages, and a browser that searches the web. */
    private void phoneContent() throws Exception {
        // Robolectric's media store answers each table with every file, so the phone's own stands in.
        Robolectric.setupContentProvider(HostApplication.DeviceContent.class, MediaStore.AUTHORITY);
        // One empty temp file serves as the _data of both media rows; _size is 0 to match.
        String file = File.createTempFile("media", ".mp4").getPath();
        add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString(), "_id", 1, "_display_name", "California.mp3",
                "title", "California", "mime_type", "audio/mpeg", "_size", 0, "_data", file);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString(), "_id", 2, "_display_name", "Calm sea.mp4",
                "title", "Calm sea", "mime_type", "video/mp4", "_size", 0, "_data", file);
        // Contact 8 is tied to phone 5550188 through contact_id 8, and "Callum" matches "Cal".
        add("content://com.android.contacts/contacts", "_id", 8, "display_name", "Callum", "starred", 0);
        add("content://com.android.contacts/data/phones", "contact_id", 8, "data1", "5550188");
        add("content://sms/inbox", "body", "Call me later", "address", "5550101", "date", 1);
        // "Lunch?" does not contain "Cal", so exactly one message is expected to match.
        add("content://sms/inbox", "body", "Lunch?", "address", "5550102", "date", 2);
        // Registers a browser activity for WEB_SEARCH in the default category, giving the web bar
        // an activity to start.
        IntentFilter webSearch = new IntentFilter(Intent.ACTION_WEB_SEARCH);
        webSearch.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"), webSearch);
    }

    private void search(View page, int editText, String text) {
        ((TextView) page.findViewById(editText)).setText(text);
        // The counts follow from phoneContent's rows for "Cal": two media (California, Calm sea),
        // one contact (Callum) and one message (Call me later).
        Host.waitFor(() -> ((ViewGroup) page.findViewById(R.id.music_list)).getChildCount() == 2
                && ((ViewGroup) page.findViewById(R.id.contactor_list)).getChildCount() == 1
                && ((ViewGroup) page.findViewById(R.id.message_list)).getChildCount() == 1);
    }

    /** The results of "Cal" on a search page, each opening what it shows; the web bar searches the web. */
    private void checkSearch(View page) {
        // Collects each grid cell's title in grid order, so indexOf("Calendar") also gives the
        // child to click.
        List<String> apps = new ArrayList<String>();
        ViewGroup grid = (ViewGroup) page.findViewById(R.id.app_grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            apps.add(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        assertTrue(apps.containsAll(Arrays.asList("Calculator", "Calendar")));
        grid.getChildAt(apps.indexOf("Calendar")).findViewById(R.id.icon).performClick();
        assertEquals("com.android.calendar", next().getComponent().getPackageName());

        ViewGroup media = (ViewGroup) page.findViewById(R.id.music_list);
        assertEquals("California.mp3", ((TextView) media.getChildAt(0).findViewById(R.id.item_media_title)).getText().toString());
        assertEquals("Calm sea.mp4", ((TextView) media.getChildAt(1).findViewById(R.id.item_media_title)).getText().toString());
        // Clicks the second row, the video, which is expected to open as video/mp4.
        media.getChildAt(1).performClick();
        Intent play = next();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());

        ViewGroup contacts = (ViewGroup) page.findViewById(R.id.contactor_list);
        assertEquals("Callum", ((TextView) contacts.getChildAt(0).findViewById(R.id.item_media_title)).getText().toString());
        contacts.getChildAt(0).performClick();
        // The contact row calls the number found through contact_id 8.
        assertStarted(Intent.ACTION_CALL, "tel:5550188", next());

        ViewGroup messages = (ViewGroup) page.findViewById(R.id.message_list);
        assertEquals("Call me later", ((TextView) messages.getChildAt(0).findViewById(R.id.item_sms_body)).getText().toString());
        messages.getChildAt(0).performClick();
        assertStarted(Intent.ACTION_SENDTO, "smsto:5550101", next());

        page.findViewById(R.id.web_search_bar).performClick();
        Intent web = next();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("Cal", web.getStringExtra(SearchManager.QUERY));
    }

    /** Puts a row (column, value, column, value...) into the phone's provider of the uri. */
    private void add(String uri, Object... columns) {
        Uri u = Uri.parse(uri);
        // When no provider answers the authority yet, a DeviceContent is registered for it;
        // otherwise rows go into the existing local instance, including a SlowMessages or NoCursor
        // set up earlier.
        ContentProviderClient client = app.getContentResolver().acquireContentProviderClient(u);
        ContentProvider provider = client != null ? client.getLocalContentProvider()
                : Robolectric.setupContentProvider(HostApplication.DeviceContent.class, u.getAuthority());
        ContentValues values = new ContentValues();
        // Columns come in name and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException. A Number is stored as a long (7 becomes 7L), and any
        // other value is cast to String, so a value of another type throws ClassCastException.
        for (int i = 0; i < columns.length; i += 2) {
            if (columns[i + 1] instanceof Number) {
                values.put((String) columns[i], ((Number) columns[i + 1]).longValue());
            } else {
                values.put((String) columns[i], (String) columns[i + 1]);
            }
        }
        // Inserts straight into the provider, without going through the content resolver.
        provider.insert(u, values);
    }

    // ---- a person's hands ----

    private void start() {
        // Fills the two fields every helper below needs.
        launcher = Hands.start().get();
        workspace = (Workspace) launcher.findViewById(R.id.workspace);
        // Drains whatever the launch started, so next in the tests sees only what a menu or search
        // starts; the loop body is empty on purpose.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the start opened is not the menus' work
        }
    }

    private BaseWidget cell(String packageName) {
        BaseWidget cell = Hands.cell(launcher, packageName);
        // Fails at once, naming the package, instead of letting a null cell fail later without
        // context.
        if (cell == null) {
            throw new AssertionError("no cell of " + packageName);
        }
        return cell;
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // The down time and event time are the same instant, with meta state 0; the coordinates
        // are in the workspace's own frame, since that is where the event is dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        workspace.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once it has been dispatched.
        event.recycle();
    }

    /** A finger drawn from one point to another. */
    private void swipe(int fromX, int fromY, int toX, int toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Ten evenly spaced moves using integer division; for swipe(100, 600, 500, 620), step 1
        // lands on (140, 602) and step 10 on (500, 620).
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
        // Lets animations and posted work settle for 300 ms of looper time after the finger lifts.
        idle(300);
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Double taps the cell and returns the rows of the quick menu it opens. */
    private List<String> openMenu(BaseWidget cell) {
        Rect r = cell.getLocationRect();
        // Two down-and-up pairs sent back to back at the cell's centre make the double tap.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
            touch(MotionEvent.ACTION_UP, r.centerX(), r.centerY());
        }
        idle(1000);
        List<String> rows = new ArrayList<String>();
        for (View row : rows()) {
            // A row's label is its first TextView in depth-first order.
            rows.add(find(row, TextView.class).getText().toString());
        }
        return rows;
    }

    private List<View> rows() {
        List<View> rows = new ArrayList<View>();
        // The menu is the layer's first child; when the layer has no child the loop never runs and
        // the list is empty.
        ViewGroup menu = (ViewGroup) ((ViewGroup) launcher.findViewById(R.id.touch3d_layer)).getChildAt(0);
        for (int i = 0; menu != null && i < menu.getChildCount(); i++) {
            // Only children with click listeners count as rows, so any other views in the menu are
            // left out.
            if (menu.getChildAt(i).hasOnClickListeners()) {
                rows.add(menu.getChildAt(i));
            }
        }
        return rows;
    }

    /** Taps the menu row and returns the activity it started, if any. */
    private Intent tap(String row) {
        for (View v : rows()) {
            if (row.equals(find(v, TextView.class).getText().toString())) {
                v.performClick();
                idle(1000);
                // Each tap is expected to close the menu, hiding the touch3d layer.
                assertEquals(View.GONE, launcher.findViewById(R.id.touch3d_layer).getVisibility());
                return next();
            }
        }
        // A missing row fails the test and names the row.
        throw new AssertionError("no row " + row);
    }

    private static void assertStarted(String action, String data, Intent started) {
        assertNotNull(started);
        assertEquals(action, started.getAction());
        // Compares the data as a string, for example "tel:5550199"; an intent with no data gives
        // null and fails against a non-null string.
        assertEquals(data, started.getDataString());
    }

    private Intent next() {
        // Pops the oldest started activity still in the queue, or returns null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Depth-first search that returns the view itself if it is of the type, otherwise the first
     * match among its descendants, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
