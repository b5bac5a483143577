/*
 * Drives the settings cell's quick menu on the home screen and checks what its two screens do. The
 * hide-apps screen changes which apps the rebuilt home screen shows. The feedback screen sends
 * messages to the test backend and lists its replies. The launcher's controller is kept in the
 * field home: startHome must run before open or closeAndReturn. Those two pause and stop the home
 * screen around each opened screen, then restart it, in the order Android uses. The rows and row
 * helpers scroll through a list, so rows beyond the first screenful are read too. The backend is
 * stopped after every test.
 */
package com.lanvafen.v8launcher.activity;

import static com.lanvafen.v8launcher.activity.Hands.layout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.PageContainer;
import com.lanvafen.vsharelauncher.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screens the settings cell's quick menu opens: hide apps and feedback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsQuickMenuTest {

    /**
     * Set by startHome; open, closeAndReturn and the feedback test read it, so a test must call
     * startHome before any of them.
     */
    private ActivityController<Launcher> home;

    @After
    public void stopBackend() {
        // Runs after each test, so the next test has no backend unless it calls Backend.start; the
        // send-failure test depends on that.
        Backend.stop();
    }

    @Test
    public void aHiddenAppLeavesTheHomeScreenUntilItIsUnhidden() {
        startHome();
        ActivityController<HideAppActivity> hide = open(HideAppActivity.class, "Hide apps");
        // rows scrolls through the whole list, so both apps are found even when they are far down
        // it.
        List<String> all = rows(hide.get(), R.id.list, R.id.app_title);
        assertTrue(all.contains("Notes") && all.contains("Calculator"));
        // Ticking the row's checkbox hides Notes.
        row(hide.get(), "Notes").findViewById(R.id.hidden_checkbox).performClick();
        closeAndReturn(hide);
        // Waits until the rebuilt home screen shows Calculator, so the check on Notes below runs
        // against the new pages and not the ones from before the reset.
        Host.waitFor(() -> Host.packagesOnPages(home.get()).contains("com.android.calculator2"));
        assertFalse(Host.packagesOnPages(home.get()).contains("com.example.notes"));

        hide = open(HideAppActivity.class, "Hide apps");
        // The hidden filter lists only hidden apps, and Notes should be the only one.
        hide.get().findViewById(R.id.selector_hidden).performClick();
        assertEquals(List.of("Notes"), rows(hide.get(), R.id.list, R.id.app_title));
        row(hide.get(), "Notes").findViewById(R.id.hidden_checkbox).performClick();
        // Unticking Notes removes it from the hidden filter at once, leaving the list empty and
        // the empty text visible.
        assertEquals(List.of(), rows(hide.get(), R.id.list, R.id.app_title));
        assertEquals(View.VISIBLE, hide.get().findViewById(R.id.empty_text).getVisibility());
        hide.get().findViewById(R.id.selector_all).performClick();
        assertTrue(rows(hide.get(), R.id.list, R.id.app_title).contains("Notes"));
        closeAndReturn(hide);
        // After the second reset, the wait ends once the home screen shows its apps again.
        Host.waitFor(() -> Host.appsShown(home.get()));
    }

    @Test
    public void feedbackReachesTheBackendAndItsReplyShowsAfterThePull() {
        // The returned handle records the feedback and the requests the backend receives, so the
        // test can inspect them.
        Backend backend = Backend.start();
        startHome();
        ActivityController<FeedBackActivity> feedback = open(FeedBackActivity.class, "Feedback");
        send(feedback.get(), "The clock cell shows the wrong time");
        // Waits on both sides: the backend has stored the message, and the screen lists it as its
        // one row.
        Host.waitFor(() -> backend.feedback().size() == 1
                && rows(feedback.get(), R.id.fb_reply_list, R.id.fb_reply_content).size() == 1);
        assertEquals("The clock cell shows the wrong time", backend.feedback().get(0).content);
        // An empty message must make no request, so the count of push requests stays at one.
        send(feedback.get(), "");
        assertEquals(1, backend.requests().stream().filter(r -> r.contains("/api/feedback/push/")).count());

        // The reply is posted on the backend only after the message is listed, so the open screen
        // cannot show it yet; it appears only on a later pull.
        backend.reply(backend.feedback().get(0).id, "Fixed in the next version: the wrong offset is annulled");
        // Leaves the screen in Android's order: the feedback screen pauses, home comes back, then
        // the feedback screen stops and is destroyed.
        feedback.get().findViewById(R.id.icon_back).performClick();
        feedback.pause();
        home.restart().start().resume();
        feedback.stop().destroy();
        // Each poll opens a new feedback screen, reads its rows and closes it the same way. The
        // wait ends only when the message is followed by the reply.
        Host.waitFor(() -> {
            ActivityController<FeedBackActivity> again = open(FeedBackActivity.class, "Feedback");
            List<String> shown = rows(again.get(), R.id.fb_reply_list, R.id.fb_reply_content);
            again.pause();
            home.restart().start().resume();
            again.stop().destroy();
            return shown.equals(List.of("The clock cell shows the wrong time", "Fixed in the next version: the wrong offset is annulled"));
        });
    }

    @Test
    public void aMessageTheBackendNeverGetsIsReportedAndNotListed() {
        // With no backend the send fails: a toast reports it and the list stays empty.
        Backend.stop();
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        send(feedback, "Hello");
        Host.waitFor(() -> "Send failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(), rows(feedback, R.id.fb_reply_list, R.id.fb_reply_content));
    }

    /**
     * A second message is answered while the list is being touched, and it must still be listed.
     */
    @Test
    public void aSentMessageArrivingWhileTheListIsTappedIsListed() throws Exception {
        Backend backend = Backend.start();
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        send(feedback, "First");
        Host.waitFor(() -> rows(feedback, R.id.fb_reply_list, R.id.fb_reply_content).size() == 1);
        ((TextView) feedback.findViewById(R.id.fb_send_content)).setText("Second");
        feedback.findViewById(R.id.fb_send_btn).performClick();
        // Polls the backend on the test thread until it holds the second message, then lets the
        // app's thread take the answer.
        while (backend.feedback().size() < 2) {
            Thread.sleep(20);
        }
        Thread.sleep(500);   // the app's thread reads the answer; the screen has not yet heard of it
        ListView list = (ListView) feedback.findViewById(R.id.fb_reply_list);
        View row = list.getChildAt(0);
        // A down and an up 50 ms apart, 10 px inside the first row, make a tap on the list while
        // the answer is still on its way.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, row.getLeft() + 10, row.getTop() + 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, row.getLeft() + 10, row.getTop() + 10, 0));
        // Both messages end up listed in the order they were sent.
        Host.waitFor(() -> rows(feedback, R.id.fb_reply_list, R.id.fb_reply_content).equals(List.of("First", "Second")));
    }

    private void startHome() {
        // Hands.start returns the launcher's controller, which every other helper here reads
        // through home.
        home = Hands.start();
    }

    private static void send(FeedBackActivity feedback, String text) {
        ((TextView) feedback.findViewById(R.id.fb_send_content)).setText(text);
        // The wait below has a condition that is true at once, so it returns after its first
        // check; the callers check the result themselves.
        feedback.findViewById(R.id.fb_send_btn).performClick();
        Host.waitFor(() -> true);
    }

    /** Double-taps the settings cell and picks an item of its quick menu, which opens a screen. */
    private <T extends Activity> ActivityController<T> open(Class<T> screen, String item) {
        // The settings cell is found by its package name; if several cells match, the last one
        // wins.
        Launcher launcher = home.get();
        View root = layout(launcher);
        BaseWidget cell = null;
        for (BaseWidget w : ((PageContainer) launcher.findViewById(R.id.workspace_pages)).getItemList()) {
            if (AppItem.settingsId.equals(w.getAppItem().packageName)) {
                cell = w;
            }
        }
        // The cell's rect is offset by where the workspace sits in the window to get window
        // coordinates: centre (120, 300) with the workspace at (0, 75) gives (120, 375).
        Rect r = cell.getLocationRect();
        int[] at = new int[2];
        launcher.findViewById(R.id.workspace).getLocationInWindow(at);
        // Two down-and-up pairs in a row at the same point make the double tap that opens the
        // quick menu.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at[0] + r.centerX(), at[1] + r.centerY(), 0));
            root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, at[0] + r.centerX(), at[1] + r.centerY(), 0));
        }
        // Gives the menu a second of main-looper time to appear before its items are searched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((View) find(launcher.findViewById(R.id.touch3d_layer), item).getParent()).performClick();
        // The menu item must have started exactly the expected screen.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Home is paused and stopped before the new screen is built, as Android orders it.
        home.pause().stop();
        // The screen is built from the started intent, so it receives the extras the menu put on
        // it.
        ActivityController<T> opened = Robolectric.buildActivity(screen, next).setup();
        layout(opened.get());
        return opened;
    }

    /** Back to the home screen, which rebuilds itself on the reset the screen sends. */
    private void closeAndReturn(ActivityController<HideAppActivity> hide) {
        // Keeps the current launcher instance so the wait below can tell when the controller holds
        // a different one after the reset.
        Launcher before = home.get();
        // The back button leaves the screen; then the lifecycle is run in Android's order.
        hide.get().findViewById(R.id.back_btn).performClick();
        hide.pause();
        home.restart().start().resume();
        hide.stop().destroy();
        Host.waitFor(() -> home.get() != before);
    }

    /** The texts of a list's rows, scrolling through it as a person would. */
    private static List<String> rows(Activity activity, int listId, int textId) {
        // Returns an empty list without scrolling when the adapter has no rows.
        List<String> texts = new ArrayList<String>();
        layout(activity);
        ListView list = (ListView) activity.findViewById(listId);
        while (texts.size() < list.getAdapter().getCount()) {
            // Each pass selects the first unread position so that it comes into view. For example,
            // with 12 rows and 5 visible, the first pass reads positions 0–4 and the next selects
            // 5.
            list.setSelection(texts.size());
            layout(activity);
            // Starts at the child holding the first unread position. For example, at the end of a
            // 12-row list, selecting 10 can leave 7–11 on screen. The first visible position is
            // then 7, so i starts at 3 and only positions 10 and 11 are added.
            for (int i = texts.size() - list.getFirstVisiblePosition(); i < list.getChildCount(); i++) {
                texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
            }
        }
        return texts;
    }

    private static View row(HideAppActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.list);
        // The row's position comes from a full read of the list; it is then selected and laid out
        // so that its child view exists.
        int p = rows(activity, R.id.list, R.id.app_title).indexOf(title);
        list.setSelection(p);
        layout(activity);
        // Child views are indexed from the first visible position, not from the adapter's start.
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    /**
     * Searches depth-first in child order and returns the first TextView whose text equals the
     * given text exactly, or null if there is none.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
