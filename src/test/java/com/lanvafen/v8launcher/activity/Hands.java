package com.lanvafen.v8launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.BottomBar;
import com.lanvafen.v8launcher.widget.PageContainer;
import com.lanvafen.vsharelauncher.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** A person's hands on a 720x1280 phone: the launcher started, its cells tapped, what a tap opens followed. */
public final class Hands {

    private Hands() {
    }

    public static ActivityController<Launcher> start() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class, intent).setup();
        // Returns only once the apps stand on the pages, then lays the window out at 720x1280.
        Host.waitFor(() -> Host.appsShown(home.get()));
        layout(home.get());
        return home;
    }

    /** The activity's window laid out on the whole screen; its root. */
    public static View layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Each pass is followed by one run of the main looper, so the second pass measures views
        // changed by work posted in the first.
        for (int i = 0; i < 2; i++) {
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            // The condition always holds: one run of the main looper, never a wait.
            Host.waitFor(() -> true);
        }
        return root;
    }

    /** The activity just started, started in its turn, the one below stopped. */
    public static <T extends Activity> ActivityController<T> started(ActivityController<? extends Activity> from, Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Pause before the next activity is built, stop after it, the order of a real start.
        from.pause();
        ActivityController<T> next = Robolectric.buildActivity(type, intent).setup();
        from.stop();
        layout(next.get());
        return next;
    }

    /**
     * The first cell of the type on the pages; the dock is not searched, and none found fails the
     * test.
     */
    public static BaseWidget cell(Launcher launcher, Class<? extends BaseWidget> type) {
        PageContainer pages = (PageContainer) launcher.findViewById(R.id.workspace_pages);
        for (BaseWidget widget : pages.getItemList()) {
            if (type.isInstance(widget)) {
                return widget;
            }
        }
        throw new AssertionError("no cell " + type.getSimpleName());
    }

    /** The cell of the app with the package, on the pages or the dock; null when there is none. */
    public static BaseWidget cell(Launcher launcher, String packageName) {
        List<BaseWidget> cells = ((PageContainer) launcher.findViewById(R.id.workspace_pages)).getItemList();
        // Dock cells come after page cells, so a page cell is found first.
        cells.addAll(((BottomBar) launcher.findViewById(R.id.dock)).getItemList());
        for (BaseWidget cell : cells) {
            if (packageName.equals(cell.getAppItem().packageName)) {
                return cell;
            }
        }
        return null;
    }

    /** The cell's icon on the screen. */
    public static Rect onScreen(Launcher launcher, BaseWidget cell) {
        Rect r = BaseWidget.adjustRect(launcher, cell.getLocationRect());
        int[] at = new int[2];
        launcher.findViewById(R.id.workspace).getLocationInWindow(at);
        r.offset(at[0], at[1]);
        return r;
    }

    /** The screen's colour at the centre of the cell's icon. */
    public static int drawn(Launcher launcher, BaseWidget cell) {
        Rect at = onScreen(launcher, cell);
        Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        launcher.getWindow().getDecorView().draw(new Canvas(screen));
        return screen.getPixel(at.centerX(), at.centerY());
    }

    /** The picture's colour at its centre. */
    public static int centre(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** A finger's tap on the cell, then the wait that tells it from a double tap and the next tap. */
    public static void tap(Launcher launcher, BaseWidget cell) {
        Rect r = onScreen(launcher, cell);
        View root = launcher.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger drawn across the view between two points given as fractions of its size, then the view at rest and what it asked for arrived. */
    public static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        // Fractions of the size, e.g. 0.8 of 1280 is 1024.
        int x0 = (int) (view.getWidth() * fromX), y0 = (int) (view.getHeight() * fromY);
        int x1 = (int) (view.getWidth() * toX), y1 = (int) (view.getHeight() * toY);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Ten moves 50 ms apart, evenly spaced, the last at the end point; the finger lifts at 600
        // ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x1, y1, 0));
        // Three seconds on the looper's clock let flings and animations end; the real-time sleep
        // then lets the app's threads work, and the last run delivers what they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.waitFor(() -> true);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Host.waitFor(() -> true);
    }

    /** What the list shows, then what swipes up the list bring into view, in order, until count rows are seen. */
    public static List<String> scrollThrough(View list, Supplier<List<String>> shown, int count) {
        List<String> seen = new ArrayList<String>(shown.get());
        // At most ten swipes, so fewer than count rows may come back; a row's text is counted
        // once.
        for (int i = 0; i < 10 && seen.size() < count; i++) {
            // From 80% to 20% of the height, moving the list up.
            swipe(list, 0.5f, 0.8f, 0.5f, 0.2f);
            for (String row : shown.get()) {
                if (!seen.contains(row)) {
                    seen.add(row);
                }
            }
        }
        return seen;
    }

    /**
     * A finger's pull down the pull-to-refresh layout, far enough to refresh. The spinner then
     * moves into place and, when its animation ends, asks for the refresh; Robolectric ends a
     * view's animation without telling the view (View.onAnimationEnd), so the host tells it here.
     */
    public static void pullToRefresh(ViewGroup layout) {
        swipe(layout, 0.5f, 0.1f, 0.5f, 0.9f);
        try {
            // onAnimationEnd is protected in View, hence the reflection.
            Method ended = View.class.getDeclaredMethod("onAnimationEnd");
            ended.setAccessible(true);
            for (int i = 0; i < layout.getChildCount(); i++) {
                // Matched by simple name among direct children only.
                if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                    ended.invoke(layout.getChildAt(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Host.waitFor(() -> true);
    }

    /** The text of the TextView with the id in the activity or view. */
    public static String text(Object in, int id) {
        // Anything but an Activity or a View throws ClassCastException, as does a view that is not
        // a TextView.
        View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
