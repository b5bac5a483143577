/*
 * Runs the home screen's jobs under Robolectric as a person would. Touches are sent to the
 * window's decor view, and frames advances time in 16 ms steps, each one idling the main looper
 * and drawing the whole window so animations move on. start, recreate and shown keep the
 * controller and launcher fields current; shown waits until the apps are on screen and lays out
 * the views, and every helper reads cells through the current launcher. Tests check results
 * through view state, drawn pixels and the stored app rows, and several recreate the activity to
 * see that a change was kept. The @Before step clears the app loader singleton, and the @After
 * step stops the backend.
 */
package com.lanvafen.v8launcher.widget;

import static com.lanvafen.v8launcher.activity.Hands.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.activity.DisplaySettingsActivity;
import com.lanvafen.v8launcher.activity.Hands;
import com.lanvafen.v8launcher.activity.Launcher;
import com.lanvafen.v8launcher.activity.PopBoostActivity;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.v8launcher.service.NotificationListenService;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.vsharelauncher.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home screen's jobs, each run from the start as a person would. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Set by start; recreate keeps the same controller, whose get then returns the new activity.
     */
    private ActivityController<Launcher> controller;
    private Launcher launcher;
    /**
     * Set at each ACTION_DOWN and reused by every later event of that gesture, since each
     * MotionEvent carries the time its gesture went down.
     */
    private long downTime;

    /** Each test starts as a fresh install: the app list the last test's process kept goes. */
    @Before
    public void freshProcess() throws Exception {
        // Reflection nulls the private static instance so the next getInstance builds the app list
        // anew.
        Field instance = AppLoader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void stopBackend() {
        Backend.stop();
    }

    @Test
    public void tapOnAnAppCellStartsItAndAddsItToTheRecentApps() {
        start();
        tap(cell("com.android.calculator2"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.android.calculator2", "com.android.calculator2.Calculator"), started.getComponent());
        // The app just launched must head the recent-apps list.
        assertEquals("com.android.calculator2", AppLoader.getInstance().getRecentApps().get(0).packageName);
    }

    @Test
    public void swipeTurnsThePageWithTheChosenEffectAndTheIndicatorFollows() {
        // The effect is stored before start so the launcher reads it while being built.
        DeviceUtil.setIntPref(RuntimeEnvironment.getApplication(), DisplaySettingsActivity.effectTypeKey,
                DisplaySettingsActivity.EFFECT_SCALE);
        start();
        PageContainer pages = (PageContainer) launcher.findViewById(R.id.workspace_pages);
        // Down at x 600, then nine moves in 40 px steps (560, 520, ..., 240), stopped half way
        // before lifting.
        touch(MotionEvent.ACTION_DOWN, 600, 800);
        for (int x = 560; x >= 240; x -= 40) {
            touch(MotionEvent.ACTION_MOVE, x, 800);
        }
        // Half way: the page drawn is the page moved, scaled down by the zoom effect.
        Recorder recorder = new Recorder();
        // Recorder keeps the X scale of every matrix concatenated while page 0 draws.
        pages.getPage(0).draw(recorder);
        // The expected scale is 1 minus the scroll as a fraction of 720; a scroll of 360 gives
        // 0.5, recorded as 50. The check needs the scroll past 144 px (a scale under 0.8) and that
        // value among the recorded scales.
        float expected = 1 - pages.getScrollX() / 720f;
        assertTrue(expected < 0.8f && recorder.scales.contains(Math.round(expected * 100)));
        touch(MotionEvent.ACTION_UP, 240, 800);
        frames(1000);
        assertEquals(1, pages.getFocusIndex());
        // After a second of frames the page settles on page 1, with a scroll of 721.
        assertEquals(721, pages.getScrollX());
        assertEquals(1, activeDot());
        // The reverse swipe: down at 100, ten moves up to 500, then lifted, which must bring back
        // page 0.
        touch(MotionEvent.ACTION_DOWN, 100, 800);
        for (int x = 140; x <= 500; x += 40) {
            touch(MotionEvent.ACTION_MOVE, x, 800);
        }
        touch(MotionEvent.ACTION_UP, 500, 800);
        frames(1000);
        assertEquals(0, pages.getScrollX());
        assertEquals(0, activeDot());
    }

    @Test
    public void thePageShownFollowsTheIndicatorWhenEditingDropsTheEmptyLastPageAndWhenTheWindowIsResized() {
        start();
        PageContainer pages = (PageContainer) launcher.findViewById(R.id.workspace_pages);
        int[] p = centre(cell("com.android.contacts"));
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // Holding 700 ms before lifting makes a long press, which starts editing.
        frames(700);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        frames(1000);
        // Editing adds an empty last page; the finger turns to it, then back ends the editing.
        swipeLeft();
        swipeLeft();
        assertEquals(3, pages.getTotalPages());
        assertEquals(1442, pages.getScrollX());
        // Back ends editing: the empty last page goes, and the view stays on page 1 with its dot
        // lit.
        launcher.onBackPressed();
        frames(100);
        assertEquals(2, pages.getTotalPages());
        assertEquals(721, pages.getScrollX());
        assertEquals(1, activeDot());
        // Turned on its side, the window shows the first page, as the indicator says.
        View root = launcher.getWindow().getDecorView();
        // Width and height swap relative to the 720×1280 the frames draw at, and the decor view is
        // re-measured and laid out at that size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        frames(100);
        // After the resize the focus and the scroll go to page 0.
        assertEquals(0, pages.getFocusIndex());
        assertEquals(0, pages.getScrollX());
    }

    @Test
    public void longPressShakesAndACellDraggedToAnotherPageStaysThereAfterARecreate() {
        start();
        CellPage first = ((PageContainer) launcher.findViewById(R.id.workspace_pages)).getPage(0);
        BaseWidget contacts = cell("com.android.contacts");
        int[] p = centre(contacts);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        frames(700);
        // Two draws in a row differ only while the page is animating, which is how the shake is
        // detected.
        assertFalse(drawn(first).sameAs(drawn(first)));
        // Dragged to x 700, near the right edge, and held 800 ms so the page turns, then moved to
        // (440, 130) on the new page.
        drag(p, new int[] {700, p[1]});
        frames(800);
        drag(new int[] {700, p[1]}, new int[] {440, 130});
        frames(400);
        touch(MotionEvent.ACTION_UP, 440, 130);
        frames(1000);
        assertEquals(1, cell("com.android.contacts").getPage());
        // The cell must land on page 1 at position 2, and recreate must keep it there.
        assertEquals(2, cell("com.android.contacts").getPosition());
        recreate();
        assertEquals(1, cell("com.android.contacts").getPage());
        assertEquals(2, cell("com.android.contacts").getPosition());
    }

    @Test
    public void aCellDroppedOnAnotherMakesAFolderNamedByCategoryWhoseNewNameStaysAfterARecreate() {
        start();
        // Dropping calendar onto email makes a folder; Hands.cell finds it under the name
        // "folder".
        longPressAndDrag(centre(cell("com.android.calendar")), centre(cell("com.android.email")));
        BaseWidget folder = cell("folder");
        assertEquals(launcher.getString(R.string.cat_tool), folder.folderData.title);
        tap(folder);
        frames(500);
        EditText name = (EditText) launcher.findViewById(R.id.folder_name_editor);
        name.setText("Office");
        // The done action commits the typed name.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        frames(600);
        recreate();
        folder = cell("folder");
        assertEquals("Office", folder.folderData.title);
        // The target comes first in the folder and the dropped cell second.
        assertEquals(Arrays.asList("com.android.email", "com.android.calendar"), packages(folder.folderData.items));
    }

    @Test
    public void inAnOpenFolderACellMovesAndOneDraggedOutToItsFormerPlaceStaysThereAfterARecreate() {
        start();
        BaseWidget calendar = cell("com.android.calendar");
        // Calendar's place is recorded before it moves into the folder, so the later drag can
        // return it there.
        int place = calendar.getPosition();
        // Left of the icon's middle, so the drop takes the place instead of joining the cell there.
        Rect home = BaseWidget.adjustRect(launcher, calendar.getLocationRect());
        longPressAndDrag(centre(calendar), centre(cell("com.android.email")));
        tap(cell("folder"));
        frames(500);
        CellPage folderPage = ((FolderLayer) launcher.findViewById(R.id.folder_layer)).getFocusPage();
        // The folder page's cell rect is in page coordinates; offsetting it by the page's window
        // location gives the window coordinates that touches use.
        Rect third = new Rect(folderPage.cellRects.get(2));
        int[] at = new int[2];
        folderPage.getLocationInWindow(at);
        third.offset(at[0], at[1]);
        // Email, first in the folder, goes to the third slot, leaving calendar first, as the
        // stored positions then confirm.
        longPressAndDrag(centre(folderPage.getItemList().get(0)), new int[] {third.centerX(), third.centerY()});
        touch(MotionEvent.ACTION_DOWN, 150, 1000);
        touch(MotionEvent.ACTION_UP, 150, 1000);
        frames(600);
        assertTrue(stored("com.android.calendar").position < stored("com.android.email").position);
        tap(cell("folder"));
        frames(500);
        folderPage = ((FolderLayer) launcher.findViewById(R.id.folder_layer)).getFocusPage();
        assertEquals("com.android.calendar", folderPage.getItemList().get(0).getAppItem().packageName);
        // An eighth of the width in from the home rect's left edge; with a 160 px wide rect that
        // is left + 20.
        longPressAndDrag(centre(folderPage.getItemList().get(0)), new int[] {home.left + home.width() / 8, home.centerY()});
        assertEquals(place, cell("com.android.calendar").getPosition());
        recreate();
        assertEquals(0, cell("com.android.calendar").getPage());
        assertEquals(place, cell("com.android.calendar").getPosition());
        // After the drag out, the folder must hold email alone.
        assertEquals(Arrays.asList("com.android.email"), packages(cell("folder").folderData.items));
    }

    @Test
    public void dockAppsLaunchWithTheDockAnimationsAndACellDraggedIntoTheDockStays() {
        // Five dock columns are stored before start, so the dock animations asserted below are the
        // ones used with that setting.
        DeviceUtil.setIntPref(RuntimeEnvironment.getApplication(), DisplaySettingsActivity.dockAppColumnKey, 5);
        start();
        tap(cell("com.android.mms"));
        assertEquals("com.android.mms", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(R.anim.transition_dockbar_app_enter_4_0, shadowOf(launcher).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.transition_dockbar_scale_out_4_0, shadowOf(launcher).getPendingTransitionExitAnimationResourceId());
        // Dropped near the bottom right at (690, 1180); the cell then reports page -2, both before
        // and after recreate.
        longPressAndDrag(centre(cell("com.android.calculator2")), new int[] {690, 1180});
        assertEquals(-2, cell("com.android.calculator2").getPage());
        recreate();
        assertEquals(-2, cell("com.android.calculator2").getPage());
    }

    @Test
    public void theBoostCellCleansMemoryAnimatesAndShowsTheFreedAmount() {
        start();
        FolderItem boost = (FolderItem) cell(AppItem.boostId);
        CellPage page = ((PageContainer) launcher.findViewById(R.id.workspace_pages)).getPage(0);
        // The icon is cropped from the page's drawing before the tap, so a change in the drawn
        // icon can be detected.
        Bitmap before = icon(page, boost);
        tap(boost);
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PopBoostActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(launcher.getString(R.string.item_boosting_title), boost.title);
        assertFalse(before.sameAs(icon(page, boost)));
        // Polls for up to 20 s of wall time, advancing 100 ms of frames each round, until a second
        // activity start appears; if none comes in time, popup stays null.
        long end = System.currentTimeMillis() + 20000;
        while ((popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
            frames(100);
        }
        // Nothing is freed here: the host lists no processes to end.
        assertEquals(launcher.getString(R.string.boost_allready_perfect), popup.getStringExtra("releasedMen"));
        assertEquals(launcher.getString(R.string.item_boost_title), boost.title);
        // The popup is built from the very intent sent, so its text must match the extra it
        // carried.
        PopBoostActivity shown = Robolectric.buildActivity(PopBoostActivity.class, popup).setup().get();
        assertEquals(popup.getStringExtra("releasedMen"),
                ((TextView) shown.findViewById(R.id.free_memory_txt)).getText().toString());
    }

    @Test
    public void anInstalledAppAppearsOnTheLastPageAndItsCellGoesWhenItIsRemoved() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        // Package names may hold capitals.
        Host.installApp(app, "com.example.Chess", "com.example.Chess.ChessActivity", "Chess", null);
        // The package added broadcast names the app in a package: URI, as the platform does.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.Chess")));
        frames(100);
        PageContainer pages = (PageContainer) launcher.findViewById(R.id.workspace_pages);
        // The new cell goes on the last page, index total pages minus one.
        assertEquals(pages.getTotalPages() - 1, cell("com.example.Chess").getPage());
        // The package leaves the package manager before the removal broadcast, so the launcher
        // sees it gone when it reacts.
        shadowOf(app.getPackageManager()).removePackage("com.example.Chess");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.Chess")));
        frames(100);
        // Hands.cell returns null when no cell holds the package.
        assertEquals(null, cell("com.example.Chess"));
    }

    @Test
    public void notificationsMissedCallsAndUnreadMessagesPutCountsOnTheirCells() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        // The server's notice makes the launcher clear its badges once; that is waited for first.
        Host.waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> NotificationListenService.ACTION_REFRESH.equals(sent.getAction())));
        // setupService creates the service and runs its lifecycle, so posts can be fed to it
        // directly.
        NotificationListenService listener = Robolectric.setupService(NotificationListenService.class);
        Notification mail = new Notification.Builder(app).setSmallIcon(R.drawable.ic_launcher).setTicker("New mail").build();
        StatusBarNotification posted = new StatusBarNotification("com.android.email", "com.android.email", 7, null,
                10042, 0, mail, Process.myUserHandle(), null, System.currentTimeMillis());
        listener.onNotificationPosted(posted);
        frames(600);
        // A posted notification sets the cell's count to 1, and removing it brings the count back
        // to 0.
        assertEquals(1, cell("com.android.email").badgeCount);
        listener.onNotificationRemoved(posted);
        frames(600);
        assertEquals(0, cell("com.android.email").badgeCount);
        // Only the launcher hears of them: each such broadcast names its package.
        int told = 0;
        // Every broadcast whose action has the launcher's notification prefix must be limited to
        // the app's own package; at least two are required, as one notification was posted and
        // then removed.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (sent.getAction() != null && sent.getAction().startsWith("com.lanvafen.launcher.notification.")) {
                assertEquals(app.getPackageName(), sent.getPackage());
                told++;
            }
        }
        assertTrue(told >= 2);

        // A new missed call is added to the call log, then a phone state broadcast prompts the
        // launcher to count again.
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
        call.put(CallLog.Calls.NEW, 1);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // An unread SMS row is inserted with type 1 and read 0.
        ContentValues sms = new ContentValues();
        sms.put("type", 1);
        sms.put("read", 0);
        app.getContentResolver().insert(Uri.parse("content://sms"), sms);
        frames(100);
        // Each of the two events must give a count of 1 on its cell.
        assertEquals(1, cell("com.android.dialer").badgeCount);
        assertEquals(1, cell("com.android.mms").badgeCount);
    }

    @Test
    public void theResetBroadcastRebuildsTheHomeScreenOnceWithTheNewSettings() {
        start();
        Application app = RuntimeEnvironment.getApplication();
        final List<Activity> created = new ArrayList<Activity>();
        // The callbacks record each created activity, so the reset can be shown to rebuild the
        // home screen exactly once.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                created.add(activity);
            }
            public void onActivityStarted(Activity activity) {}
            public void onActivityResumed(Activity activity) {}
            public void onActivityPaused(Activity activity) {}
            public void onActivityStopped(Activity activity) {}
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            public void onActivityDestroyed(Activity activity) {}
        });
        // The row count is changed before the reset so the rebuilt pages must read it.
        DeviceUtil.setIntPref(app, DisplaySettingsActivity.pageAppRowKey, 5);
        app.sendBroadcast(new Intent(Launcher.ACTION_RESET));
        frames(100);
        assertEquals(1, created.size());
        shown();
        // shown refreshed the launcher field, which must be the one activity created.
        assertTrue(launcher == created.get(0));
        PageContainer pages = (PageContainer) launcher.findViewById(R.id.workspace_pages);
        assertEquals(5, pages.getPage(0).rows);
        // No widget of the rebuilt screen may draw from a recycled bitmap.
        for (BaseWidget widget : pages.getItemList()) {
            assertFalse(widget.drawBitmap.isRecycled());
        }
    }

    // ---- the person's hands and eyes ----

    private void start() {
        controller = Hands.start();
        launcher = controller.get();
    }

    private void recreate() {
        // recreate replaces the activity, so shown must fetch the new launcher before any helper
        // uses it.
        controller.recreate();
        shown();
    }

    private void shown() {
        launcher = controller.get();
        // Host.appsShown is polled first, then the views are laid out, so cells have real
        // positions.
        Host.waitFor(() -> Host.appsShown(launcher));
        layout(launcher);
    }

    private BaseWidget cell(String packageName) {
        return Hands.cell(launcher, packageName);
    }

    /** The app's row as the store holds it. */
    private AppItem stored(String packageName) {
        // Reads the rows as stored rather than the widgets on screen; returns null if no row has
        // the package.
        for (AppItem item : AppItem.loadAppItems(launcher)) {
            if (packageName.equals(item.packageName)) {
                return item;
            }
        }
        return null;
    }

    private int[] centre(BaseWidget widget) {
        Rect r = widget.getLocationRect();
        return new int[] {r.centerX(), r.centerY()};
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // The event is recycled after dispatch, so each call makes a new one.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        launcher.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        // Every touch is followed by one frame, as on a device.
        frames(16);
    }

    private void tap(BaseWidget widget) {
        int[] p = centre(widget);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        // The 400 ms lets the tap's effects play before the test checks them.
        frames(400);
    }

    /** A finger drawn from right to left across the pages, then the page settled. */
    private void swipeLeft() {
        touch(MotionEvent.ACTION_DOWN, 600, 800);
        for (int x = 560; x >= 240; x -= 40) {
            touch(MotionEvent.ACTION_MOVE, x, 800);
        }
        touch(MotionEvent.ACTION_UP, 240, 800);
        frames(1000);
    }

    /** Moves the finger in small steps from one point to another. */
    private void drag(int[] from, int[] to) {
        for (int i = 1; i <= 10; i++) {
            // Multiplying before dividing keeps integer steps even: from 100 to 700 gives 160,
            // 220, ..., 700, and the last step lands exactly on the target.
            touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10);
        }
    }

    /** A long press at one point, the finger drawn to another, resting there and lifted. */
    private void longPressAndDrag(int[] from, int[] to) {
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        // A 700 ms hold is the long press used throughout these tests.
        frames(700);
        drag(from, to);
        frames(400);
        touch(MotionEvent.ACTION_UP, to[0], to[1]);
        frames(1000);
    }

    /** Lets the time pass as the screen shows it, one frame each 16 ms. */
    private void frames(int ms) {
        View root = launcher.getWindow().getDecorView();
        // One offscreen 720×1280 canvas is drawn on for every frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        // Runs ms / 16 frames, rounded up: 100 ms gives 7 frames (t = 0 to 96), and 1000 ms gives
        // 63.
        for (int t = 0; t < ms; t += 16) {
            // idleFor moves the looper's clock ahead 16 ms and runs every task due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    private static Bitmap drawn(View view) {
        // The view must already be laid out, since Bitmap.createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The page indicator's white dot. */
    private int activeDot() {
        View indicator = launcher.findViewById(R.id.workspace_indicator);
        Bitmap dots = drawn(indicator);
        for (int i = 0; i < 2; i++) {
            // Only two dots are checked, 16 px either side of the indicator's centre; the first
            // white one gives the index, and -1 means neither is lit.
            if (dots.getPixel(indicator.getWidth() / 2 - 16 + 32 * i, indicator.getHeight() / 2) == Color.WHITE) {
                return i;
            }
        }
        return -1;
    }

    /** A canvas that keeps the scale of each transform concatenated to it, in hundredths. */
    private static class Recorder extends Canvas {
        final List<Integer> scales = new ArrayList<Integer>();

        Recorder() {
            super(Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void concat(Matrix matrix) {
            float[] values = new float[9];
            matrix.getValues(values);
            // MSCALE_X scaled to hundredths and rounded, so 0.553 is kept as 55.
            scales.add(Math.round(values[Matrix.MSCALE_X] * 100));
            // Passing the matrix on keeps the drawing itself unchanged.
            super.concat(matrix);
        }
    }
    private static List<String> packages(List<AppItem> items) {
        List<String> packages = new ArrayList<String>();
        for (AppItem item : items) {
            packages.add(item.packageName);
        }
        return packages;
    }

    /** The icon of a cell as its page draws it. */
    private static Bitmap icon(CellPage page, BaseWidget widget) {
        Bitmap shown = drawn(page);
        Rect r = widget.hitRect;
        // The hitRect must lie inside the page's bitmap, or createBitmap throws.
        return Bitmap.createBitmap(shown, r.left, r.top, r.width(), r.height());
    }
}
