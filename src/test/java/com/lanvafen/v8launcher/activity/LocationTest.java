/*
 * Checks how the launcher's start turns the device's last network fix into a city and country kept
 * in preferences. In the first test, a London fix with Paris stored as current writes London to
 * the location_* prefs and shows a dialog offering it; once that dialog is confirmed, London moves
 * into current_*. In the second test the device is where geocoding finds nothing, yet Boston
 * becomes the current city after a geocode request, and the weather cell ends up showing that
 * city's temperature in Fahrenheit. Both tests start through Hands.start and poll with
 * Host.waitFor.
 */
package com.lanvafen.v8launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.v8launcher.widget.BaseWidget;
import com.lanvafen.v8launcher.widget.WeatherWidget;
import com.lanvafen.vsharelauncher.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

/** Job 1: the current city and country from the device's position, through the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void positionGivesTheCityByGeocodingAndANewCityIsOffered() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher ran before in Paris; now the device stands in London.
        DeviceUtil.setStringPref(app, "current_city", "Paris");
        // current_* holds the city the launcher last settled on, while location_* holds the one
        // just found; the asserts below keep the two apart.
        DeviceUtil.setStringPref(app, "current_country", "France");
        placeDevice(app, 51.51, -0.13);
        Launcher launcher = start();
        // The dialog appears only once the lookup has finished, so its appearance marks the point
        // where the prefs can be read.
        Host.waitFor(() -> locationDialog() != null);
        assertEquals("London", DeviceUtil.getStringPref(app, "location_city", null));
        assertEquals("United Kingdom", DeviceUtil.getStringPref(app, "location_country", null));
        assertEquals("GB", DeviceUtil.getStringPref(app, "key_location_country_short_name", null));
        Dialog dialog = locationDialog();
        // Checked with contains because the city sits inside a longer prompt.
        assertTrue(((TextView) dialog.findViewById(R.id.loc_dialog_content)).getText().toString().contains("London"));
        dialog.findViewById(R.id.loc_certain_layout).performClick();
        Host.waitFor(() -> true);
        assertEquals("London", DeviceUtil.getStringPref(app, "current_city", null));
        assertEquals("United Kingdom", DeviceUtil.getStringPref(app, "current_country", null));
    }

    @Test
    public void withNoGeocodeResultTheLocationServiceGivesTheCityAndItsWeather() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(WeatherManager.class, "instance", null);   // a fresh process's weather store
        // With a fixed clock, the backend's replies do not depend on when the test runs.
        Backend.start().setClock(Clock.fixed(Instant.parse("2016-03-12T15:00:00Z"), ZoneOffset.UTC));
        placeDevice(app, 30, -45);   // the open Atlantic: the geocoder knows no place there
        Launcher launcher = start();
        // The wait is on current_city itself, since this test confirms no dialog.
        Host.waitFor(() -> "Boston".equals(DeviceUtil.getStringPref(app, "current_city", null)));
        assertEquals("United States", DeviceUtil.getStringPref(app, "location_country", null));
        // The coordinates were given as numbers, so the request prints them as doubles:
        // 30.0,-45.0.
        assertTrue(Backend.start().requests().stream().anyMatch(r -> r.contains("/maps/api/geocode/json?latlng=30.0,-45.0")));
        JSONObject now = new JSONObject(Host.read("http://" + Backend.HOST + "/api/weather/?city=Boston&country=United%20States"))
                .getJSONObject("data").getJSONObject("current");
        // Celsius to Fahrenheit, truncated by the int cast: temp 11 gives 11 * 1.8 + 32 = 51.8,
        // shown as 51 followed by the ℉ sign.
        String expected = (int) (now.getInt("temp") * 1.8 + 32) + "\u2109";
        BaseWidget cell = Hands.cell(launcher, WeatherWidget.class);
        Hands.layout(launcher);
        Host.waitFor(() -> expected.equals(cell.getDisplayName(new Paint())));
    }

    /**
     * Both location permissions are granted and the network provider is enabled with a last-known
     * fix, so that fix is the only position the launcher can read.
     */
    private static void placeDevice(Application app, double latitude, double longitude) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    private static Launcher start() {
        return Hands.start().get();
    }

    /**
     * The dialog is found by its content view rather than by its text, because the text changes
     * with the city.
     */
    private static Dialog locationDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.loc_dialog_content) != null) {
                return dialog;
            }
        }
        return null;
    }
}
