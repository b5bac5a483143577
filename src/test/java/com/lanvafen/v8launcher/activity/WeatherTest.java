/*
 * Drives the launcher's weather features from start to finish under Robolectric, against the test
 * backend: the home-screen weather cell, the detail screen with its unit setting, and the city
 * search. Each test starts the launcher with Hands.start, finds the weather cell, and polls with
 * Host.waitFor until the cell's display name shows the expected temperature. openFrom, open and
 * back then move between activities by driving their ActivityController lifecycles by hand.
 * Expected values come from the backend's own reply, read through weather(), and fahrenheit()
 * turns its Celsius numbers into the Fahrenheit values the launcher shows. The @Before step clears
 * the weather store singleton and restarts the backend with a fixed clock, so a reply read by the
 * test matches the one the launcher got.
 */
package com.lanvafen.v8launcher.activity;

import static com.lanvafen.v8launcher.activity.Hands.cell;
import static com.lanvafen.v8launcher.activity.Hands.centre;
import static com.lanvafen.v8launcher.activity.Hands.drawn;
import static com.lanvafen.v8launcher.activity.Hands.layout;
import static com.lanvafen.v8launcher.activity.Hands.start;
import static com.lanvafen.v8launcher.activity.Hands.started;
import static com.lanvafen.v8launcher.activity.Hands.tap;
import static com.lanvafen.v8launcher.activity.Hands.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.WeatherWidget;
import com.lanvafen.vsharelauncher.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 2-4: the weather cell, the weather detail with its settings, and the city search. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * A fresh process, as on a device: the weather store is a singleton that would otherwise keep
     * the database of the test before, which Robolectric runs in the same process. The backend's
     * weather follows its clock, held still so that the test reads what the launcher was given.
     */
    @Before
    public void freshProcessAndStillClock() throws Exception {
        // Reflection clears the private static field named instance; a static field is set with a
        // null target object, and its new value is null.
        Field instance = WeatherManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // With the clock held fixed, repeated reads of the weather reply give the same numbers, so
        // the test's own read agrees with the launcher's earlier fetch.
        Backend.start().setClock(Clock.fixed(Instant.parse("2016-03-12T15:00:00Z"), ZoneOffset.UTC));
    }

    @Test
    public void cellShowsTheCitysWeatherAndATapOpensTheDetail() throws Exception {
        Launcher launcher = start().get();
        BaseWidget cell = cell(launcher, WeatherWidget.class);
        // The location service puts this host in Boston, United States: the unit is Fahrenheit.
        JSONObject now = weather("Boston", "United%20States").getJSONObject("current");
        // For example, a reply temp of 10 gives (int)(10 * 1.8 + 32) = 50, so the cell must read
        // "50℉".
        String expected = fahrenheit(now.getInt("temp")) + "\u2109";
        // The weather arrives asynchronously, so the display name is polled rather than read once.
        Host.waitFor(() -> expected.equals(cell.getDisplayName(new Paint())));
        int drawn = drawn(launcher, cell);
        Bitmap icon = BitmapFactory.decodeResource(launcher.getResources(), iconOf(now.getString("code")));
        // The drawn colour is compared with the centre pixel of the icon picked by the reply's
        // condition code; hex strings make a failed assertion print readable colours.
        assertEquals(Integer.toHexString(centre(icon)), Integer.toHexString(drawn));
        tap(launcher, cell);
        assertEquals(WeatherDetailActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoCityKnownATapOnTheCellOpensTheCityListAndThePickedCityBecomesCurrent() throws Exception {
        // Stopping the backend before the launcher starts leaves it with no city, so the cell
        // falls back to "Unknown".
        Backend.stop();   // no network: neither the geocoder nor the location service names a city
        ActivityController<Launcher> home = start();
        BaseWidget cell = cell(home.get(), WeatherWidget.class);
        assertEquals("Unknown", cell.getDisplayName(new Paint()));
        // The network is back while the list is open: the city picked there gets its weather.
        Backend.start().setClock(Clock.fixed(Instant.parse("2016-03-12T15:00:00Z"), ZoneOffset.UTC));
        ActivityController<CityListActivity> search = openFrom(home, cell, CityListActivity.class);
        ListView list = (ListView) search.get().findViewById(R.id.list);
        ((EditText) search.get().findViewById(R.id.search_text)).setText("Paris");
        // Search results fill the adapter asynchronously; the layout call that follows makes the
        // ListView create its row views before getChildAt(0) is used.
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        layout(search.get());
        list.getChildAt(0).performClick();
        // Returning resumes the home screen, where the cell picks up the newly chosen city.
        back(search, home);
        // Here the expected string is the reply's temp unchanged with ℃, unlike the Fahrenheit
        // cases for Boston.
        String expected = weather("Paris", "France").getJSONObject("current").getString("temp") + "\u2103";
        Host.waitFor(() -> expected.equals(cell.getDisplayName(new Paint())));
    }

    @Test
    public void detailShowsTheCitysWeatherAndTheSettingsSwitchTheUnit() throws Exception {
        ActivityController<Launcher> home = start();
        BaseWidget cell = cell(home.get(), WeatherWidget.class);
        // Waiting for the ℉ suffix makes the detail open only after the first weather load.
        Host.waitFor(() -> cell.getDisplayName(new Paint()).endsWith("\u2109"));
        JSONObject boston = weather("Boston", "United%20States");
        JSONObject today = boston.getJSONObject("current");
        JSONObject firstDay = boston.getJSONArray("forecast").getJSONObject(0);
        ActivityController<WeatherDetailActivity> detail = openFrom(home, cell, WeatherDetailActivity.class);
        assertEquals("Boston", text(detail.get(), R.id.current_city_title));
        // One indicator child goes with the one city known so far.
        assertEquals(1, ((ViewGroup) detail.get().findViewById(R.id.weather_indicator)).getChildCount());
        View page = pages(detail.get()).get(0);
        assertEquals(fahrenheit(today.getInt("temp")) + "\u2109", text(page, R.id.weather_temperature));
        // The shown condition, lowercased, must equal the reply's condition code.
        assertEquals(today.getString("code"), text(page, R.id.weather_condition).toLowerCase());
        ViewGroup chart = (ViewGroup) page.findViewById(R.id.weather_chart);
        // The chart fills in asynchronously; the test waits for ten children and reads child 1 as
        // the first forecast day's high.
        Host.waitFor(() -> chart.getChildCount() == 10);
        // For example, a high of 20 gives 68, shown as "68°".
        assertEquals(fahrenheit(firstDay.getInt("high")) + "\u00b0", ((TextView) chart.getChildAt(1)).getText().toString());
        // Layout gives the views real positions before their bounds are compared.
        layout(detail.get());
        View days = page.findViewById(R.id.weather_days);
        for (int i = 0; i < chart.getChildCount(); i++) {
            View label = chart.getChildAt(i);   // whole in the chart, below the day row
            // The label's top in page coordinates, chart top plus label top, must lie at or below
            // the day row's bottom, and its bottom must fit inside the chart's height.
            assertTrue(chart.getTop() + label.getTop() >= days.getBottom() && label.getBottom() <= chart.getHeight());
        }

        ActivityController<SettingWeatherActivity> settings = open(detail, R.id.weather_setting_icon, SettingWeatherActivity.class);
        // Choosing Celsius in the settings should switch both the big temperature and the chart.
        settings.get().findViewById(R.id.unit_celsius).performClick();
        back(settings, detail);
        page = pages(detail.get()).get(0);
        // In Celsius the reply's temp is shown unchanged.
        assertEquals(today.getString("temp") + "\u2103", text(page, R.id.weather_temperature));
        ViewGroup celsiusChart = (ViewGroup) page.findViewById(R.id.weather_chart);
        Host.waitFor(() -> celsiusChart.getChildCount() == 10);
        assertEquals(firstDay.getString("high") + "\u00b0", ((TextView) celsiusChart.getChildAt(1)).getText().toString());

        back(detail, home);
        // The home cell follows the unit chosen in the settings, so it also switches to ℃.
        Host.waitFor(() -> cell.getDisplayName(new Paint()).equals(today.optString("temp") + "\u2103"));
    }

    @Test
    public void searchFindsCitiesAndTheOneTappedComesFirstWithItsWeatherTillRemoved() throws Exception {
        ActivityController<Launcher> home = start();
        BaseWidget cell = cell(home.get(), WeatherWidget.class);
        Host.waitFor(() -> cell.getDisplayName(new Paint()).endsWith("\u2109"));
        ActivityController<WeatherDetailActivity> detail = openFrom(home, cell, WeatherDetailActivity.class);
        ActivityController<SettingWeatherActivity> settings = open(detail, R.id.weather_setting_icon, SettingWeatherActivity.class);
        // The city list is reached through home, detail and settings, each opened by a click, so
        // back can later unwind the same chain.
        ActivityController<CityListActivity> search = open(settings, R.id.set_current_city_btn, CityListActivity.class);
        ListView list = (ListView) search.get().findViewById(R.id.list);
        EditText text = (EditText) search.get().findViewById(R.id.search_text);
        // A partial query; after layout, exactly two rows must be visible, Valparaiso before
        // Paris.
        text.setText("par");
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        layout(search.get());
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            found.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Valparaiso", "Paris"), found);
        // A query that matches nothing must empty the adapter.
        text.setText("xyzzy");
        Host.waitFor(() -> list.getAdapter().getCount() == 0);
        text.setText("Paris");
        Host.waitFor(() -> list.getAdapter().getCount() > 0);
        layout(search.get());
        View paris = list.getChildAt(0);
        assertEquals("Paris", ((TextView) paris).getText().toString());
        paris.performClick();
        // Picking a city finishes the list activity at once.
        assertTrue(search.get().isFinishing());
        back(search, settings);
        ViewGroup cities = (ViewGroup) settings.get().findViewById(R.id.city_list);
        // The settings' city list gains Paris as its second row, titled as city and country.
        assertEquals("Paris, France", text(cities.getChildAt(1), R.id.title));
        back(settings, detail);
        // Paris, now the current city, comes first, with its weather from the backend.
        assertEquals(2, ((ViewGroup) detail.get().findViewById(R.id.weather_indicator)).getChildCount());
        assertEquals("Paris", text(detail.get(), R.id.current_city_title));
        JSONObject parisNow = weather("Paris", "France").getJSONObject("current");
        View page = pages(detail.get()).get(0);
        // No unit was changed in this test, so Paris is still shown in Fahrenheit.
        String expected = fahrenheit(parisNow.getInt("temp")) + "\u2109";
        // Paris's weather loads after the detail resumes, so the page text is polled.
        Host.waitFor(() -> expected.equals(text(page, R.id.weather_temperature)));

        settings = open(detail, R.id.weather_setting_icon, SettingWeatherActivity.class);
        cities = (ViewGroup) settings.get().findViewById(R.id.city_list);
        // In the settings Boston stays the first row, even though Paris is first in the detail.
        assertEquals("Boston, United States", text(cities.getChildAt(0), R.id.title));
        cities.getChildAt(0).findViewById(R.id.delete_btn).performClick();
        // Deleting removes the row at once, leaving Paris alone.
        assertEquals(1, cities.getChildCount());
        back(settings, detail);
        // The detail drops Boston's page when it resumes.
        assertEquals(1, ((ViewGroup) detail.get().findViewById(R.id.weather_indicator)).getChildCount());
    }

    /**
     * Maps a reply condition code to its drawable by matching index; an unknown code makes indexOf
     * return -1, and the array read then throws.
     */
    private static int iconOf(String code) {
        String[] codes = {"sunny", "cloudy", "overcast", "rain", "snow", "storm", "fog"};
        int[] icons = {R.drawable.weather_sunny, R.drawable.weather_cloudy, R.drawable.weather_overcast,
                R.drawable.weather_rain, R.drawable.weather_snow, R.drawable.weather_storm, R.drawable.weather_fog};
        return icons[Arrays.asList(codes).indexOf(code)];
    }

    private static int fahrenheit(int celsius) {
        // The cast truncates toward zero: 21 gives 69.8, shown as 69; -1 gives 30.2, shown as 30.
        return (int) (celsius * 1.8 + 32);
    }

    /** The backend's weather reply for a city. */
    private static JSONObject weather(String city, String country) throws Exception {
        // The city and country go into the query without encoding, so callers pass names already
        // escaped, such as "United%20States"; only the reply's data object is returned.
        return new JSONObject(Host.read("http://" + Backend.HOST + "/api/weather/?city=" + city + "&country=" + country))
                .getJSONObject("data");
    }

    /** The activity the tap on the home screen's cell started, started in its turn, the home screen stopped. */
    private static <T extends Activity> ActivityController<T> openFrom(ActivityController<Launcher> home, BaseWidget cell, Class<T> type) {
        // started hands back the controller of the activity this tap launched.
        tap(home.get(), cell);
        return started(home, type);
    }

    /** The activity the click on a view started. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, int view, Class<T> type) {
        from.get().findViewById(view).performClick();
        return started(from, type);
    }

    /** Back from an activity (or its finish) to the one below it. */
    private static void back(ActivityController<? extends Activity> from, ActivityController<? extends Activity> to) {
        // The steps follow Android's back order: the top activity pauses, the one below restarts,
        // starts and resumes, and only then is the top stopped and destroyed; the final layout
        // gives the revealed views sizes for the assertions that follow.
        from.pause();
        to.restart().start().resume();
        from.stop().destroy();
        layout(to.get());
    }

    /** The weather detail's pages, left to right. */
    private static List<View> pages(Activity detail) {
        ViewGroup pager = (ViewGroup) detail.findViewById(R.id.weather_page);
        List<View> pages = new ArrayList<View>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            pages.add(pager.getChildAt(i));
        }
        // Sorting by left edge makes index 0 the leftmost page, whatever order the pager keeps its
        // children in.
        pages.sort((a, b) -> a.getLeft() - b.getLeft());
        return pages;
    }

}
