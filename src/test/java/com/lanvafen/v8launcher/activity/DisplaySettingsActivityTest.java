/*
 * Walks the launcher's display settings the way a person would: a tap on the settings cell opens
 * the settings screen, each row opens a single-choice list, and the pick is stored and the home
 * screen rebuilt. Before and after, look draws the launcher's window into a 720x1280 bitmap and
 * measures columns, cell height, icon width and label pixels. Lifecycle calls are ordered by hand
 * as Android orders them: the screen below pauses before the next is set up, and stops after it.
 */
package com.lanvafen.v8launcher.activity;

import static com.lanvafen.v8launcher.activity.Hands.layout;
import static com.lanvafen.v8launcher.activity.Hands.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.CellPage;
import com.lanvafen.v8launcher.widget.PageContainer;
import com.lanvafen.vsharelauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class DisplaySettingsActivityTest {

    private static final String CALCULATOR = "com.android.calculator2";

    @Test
    public void eachSettingIsChosenStoredAndTheHomeScreenRebuiltWithIt() {
        ActivityController<Launcher> home = Hands.start();
        int[] before = look(home.get(), Color.WHITE);
        // The icon width must be measured as more than zero, or the 110% comparison later would
        // prove nothing.
        assertTrue(before[3] > 0);

        Hands.tap(home.get(), Hands.cell(home.get(), AppItem.settingsId));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DisplaySettingsActivity.class.getName(), next.getComponent().getClassName());
        // Home is only paused and stopped, not destroyed, so it can be restarted when the settings
        // screen closes.
        home.pause().stop();
        ActivityController<DisplaySettingsActivity> settings = Robolectric.buildActivity(DisplaySettingsActivity.class, next).setup();

        // These five picks pass home so that choose waits for a new Launcher to be built; the
        // colour and effect picks below pass null and wait for none.
        choose(settings, R.id.page_app_row, 1, home);
        choose(settings, R.id.page_app_column, 1, home);
        choose(settings, R.id.dock_app_column, 1, home);
        choose(settings, R.id.icon_size, 2, home);
        choose(settings, R.id.text_size, 2, home);
        choose(settings, R.id.text_color, 12, null);
        choose(settings, R.id.effect_type, 6, null);
        DisplaySettingsActivity screen = settings.get();
        assertEquals("5 5 5 Large Large Cube", text(screen, R.id.page_app_row_value) + " "
                + text(screen, R.id.page_app_column_value) + " " + text(screen, R.id.dock_app_column_value) + " "
                + text(screen, R.id.icon_size_value) + " " + text(screen, R.id.text_size_value) + " "
                + text(screen, R.id.effect_type_value));

        screen.findViewById(R.id.back_btn).performClick();
        settings.pause();
        // Home is resumed before settings stops, the order that back navigation gives.
        home.restart().start().resume();
        settings.stop().destroy();
        Host.waitFor(() -> Host.appsShown(home.get()));
        int[] after = look(home.get(), Color.parseColor("#93da00"));
        assertEquals(5, after[0]);
        assertEquals(5, after[1]);
        // A cell grows by 6/5, so a 100 px cell becomes 120 px; the icon grows by 110/100, 80 px
        // to 88, each within 2 px of rounding.
        assertEquals(before[2] * 6 / 5, after[2], 2);
        assertEquals(before[3] * 110 / 100, after[3], 2);
        assertTrue(after[4] > 0 && after[5] > before[5]);
        // After the colour change, no white label pixels remain.
        assertEquals(0, look(home.get(), Color.WHITE)[4]);
        assertEquals(DisplaySettingsActivity.EFFECT_CUBE, AppLoader.getDisplayMode());
    }

    /** Picks the option at position in the SingleSelectActivity the settings row opens. */
    private static void choose(ActivityController<DisplaySettingsActivity> settings, int row, int position,
            ActivityController<Launcher> rebuilt) {
        // Captured before the click so the wait below can tell when rebuilt.get() returns a
        // different Launcher.
        Launcher launcher = rebuilt == null ? null : rebuilt.get();
        settings.get().findViewById(row).performClick();
        Intent next = shadowOf(settings.get()).getNextStartedActivity();
        settings.pause();
        ActivityController<SingleSelectActivity> select = Robolectric.buildActivity(SingleSelectActivity.class, next).setup();
        layout(select.get());
        ListView list = (ListView) select.get().findViewById(R.id.select_list);
        // setSelection scrolls the row into view; after layout, its child index is position minus
        // the first visible one, so position 12 with row 8 at the top is child 4.
        list.setSelection(position);
        layout(select.get());
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        assertTrue(select.get().isFinishing());
        select.pause();
        settings.resume();
        select.stop().destroy();
        if (rebuilt != null) {
            Host.waitFor(() -> rebuilt.get() != launcher && Host.appsShown(rebuilt.get()));
        }
    }

    /**
     * What a person sees: the columns of the first page and of the dock, a cell's height, the
     * width of the calculator's icon, and the pixels of its label in the colour and their height.
     */
    private static int[] look(Launcher launcher, int colour) {
        View root = layout(launcher);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        PageContainer pages = (PageContainer) launcher.findViewById(R.id.workspace_pages);
        CellPage dock = (CellPage) launcher.findViewById(R.id.dock);
        Rect cell = location(launcher, CALCULATOR);
        Rect icon = BaseWidget.adjustRect(launcher, cell);
        int x = icon.centerX();
        int width = 0;
        // Installed icons are one colour, so the run of pixels matching the centre, walked left
        // and then right, is the icon's width.
        while (shot.getPixel(x, icon.centerY()) == shot.getPixel(icon.centerX(), icon.centerY())) {
            x--;
            width++;
        }
        x = icon.centerX();
        while (shot.getPixel(++x, icon.centerY()) == shot.getPixel(icon.centerX(), icon.centerY())) {
            width++;
        }
        int pixels = 0, top = Integer.MAX_VALUE, bottom = 0;
        // The label is sought below the icon, for one icon height, across the whole cell.
        for (int y = icon.bottom; y < icon.bottom + icon.height(); y++) {
            for (x = cell.left; x < cell.right; x++) {
                if (shot.getPixel(x, y) == colour) {
                    pixels++;
                    top = Math.min(top, y);
                    bottom = y;
                }
            }
        }
        // Columns are the container width over the step between the first two cells: 720 / 144
        // gives 5.
        return new int[] {pages.getWidth() / step(pages.getItemList().get(1), pages.getItemList().get(0)),
                dock.getWidth() / step(dock.getItemList().get(1), dock.getItemList().get(0)),
                cell.height(), width, pixels, bottom - top};
    }

    private static int step(BaseWidget second, BaseWidget first) {
        return second.getCellRect().left - first.getCellRect().left;
    }

    /** The cell of a package in the window. */
    private static Rect location(Launcher launcher, String pkg) {
        int[] at = new int[2];
        // The cell's rect is relative to the workspace; offsetting by the workspace's window
        // position puts it in the bitmap's coordinates.
        launcher.findViewById(R.id.workspace).getLocationInWindow(at);
        Rect r = Hands.cell(launcher, pkg).getLocationRect();
        r.offset(at[0], at[1]);
        return r;
    }
}
