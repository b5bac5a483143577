package com.lanvafen.v8launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.server.Backend;
import com.lanvafen.vsharelauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the current city and country from the device's position, through the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    @Test
    public void positionGivesTheCityByGeocodingAndANewCityIsOffered() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher ran before in Paris; now the device stands in London.
        DeviceUtil.setStringPref(app, "current_city", "Paris");
        DeviceUtil.setStringPref(app, "current_country", "France");
        placeDevice(app, 51.51, -0.13);
        Launcher launcher = start();
        Host.waitFor(() -> locationDialog() != null);
        assertEquals("London", DeviceUtil.getStringPref(app, "location_city", null));
        assertEquals("United Kingdom", DeviceUtil.getStringPref(app, "location_country", null));
        assertEquals("GB", DeviceUtil.getStringPref(app, "key_location_country_short_name", null));
        Dialog dialog = locationDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.loc_dialog_content)).getText().toString().contains("London"));
        dialog.findViewById(R.id.loc_certain_layout).performClick();
        Host.waitFor(() -> true);
        assertEquals("London", DeviceUtil.getStringPref(app, "current_city", null));
        assertEquals("United Kingdom", DeviceUtil.getStringPref(app, "current_country", null));
    }

    @Test
    public void withNoGeocodeResultTheLocationServiceGivesTheCity() {
        Application app = RuntimeEnvironment.getApplication();
        placeDevice(app, 30, -45);   // the open Atlantic: the geocoder knows no place there
        start();
        Host.waitFor(() -> "Boston".equals(DeviceUtil.getStringPref(app, "current_city", null)));
        assertEquals("United States", DeviceUtil.getStringPref(app, "location_country", null));
        assertTrue(Backend.start().requests().stream().anyMatch(r -> r.contains("/maps/api/geocode/json?latlng=30.0,-45.0")));
    }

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

    private static Dialog locationDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.loc_dialog_content) != null) {
                return dialog;
            }
        }
        return null;
    }
}
