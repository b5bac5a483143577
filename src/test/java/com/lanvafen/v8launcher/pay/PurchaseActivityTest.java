/*
 * Checks that the purchase screen keeps ads on while the billing store owns nothing, and turns
 * them off once the store owns "no_advertisement". The test stores a flag under the key "true" and
 * builds the activity. It then idles the main looper so pending work runs, adds the owned item to
 * HostApplication's store, and pauses and resumes the activity so the store is read again.
 */
package com.lanvafen.v8launcher.pay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lanvafen.v8launcher.activity.HostApplication;
import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.v8launcher.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

    @Test
    public void adsStayOnUntilTheStoreOwnsNoAdvertisement() {
        Application app = RuntimeEnvironment.getApplication();
        StoreBillingService store = HostApplication.store;
        PrefsUtil.putBoolean(app, "true", true);

        ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // A default of false means this passes only if true is actually stored.
        assertTrue(PrefsUtil.getBoolean2(app, "true", false));

        store.addOwnedItem("no_advertisement");
        controller.pause().resume();
        // A default of true means this passes only if false was actually written on resume.
        assertFalse(PrefsUtil.getBoolean2(app, "true", true));
        assertTrue(PrefsUtil.getBoolean2(app, "no_advertisement", false));
    }
}
