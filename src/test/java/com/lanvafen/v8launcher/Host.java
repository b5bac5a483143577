package com.lanvafen.v8launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

/**
 * The host's part of a start under Robolectric: what the device and the store give the launcher.
 */
public class Host {

    /** Binds the store's billing stand-in where the launcher looks for the store's billing service. */
    public static StoreBillingService bindStore(Application app) {
        StoreBillingService store = new StoreBillingService();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", StoreBillingService.class.getName()), store);
        return store;
    }
}
