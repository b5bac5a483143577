package com.lanvafen.v8launcher.activity;

import android.os.Environment;

import com.lanvafen.v8launcher.Host;
import com.lanvafen.v8launcher.StoreBillingService;
import com.lanvafen.v8launcher.server.Backend;

import org.robolectric.shadows.ShadowEnvironment;

/**
 * LaucherApplication as Robolectric, the host, starts it: first the host's part (external storage
 * mounted, the store's billing stand-in bound, the backend replacement started, a phone's apps
 * installed), then the app's own start.
 */
public class HostApplication extends LaucherApplication {

    public static StoreBillingService store;

    @Override
    public void onCreate() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store = Host.bindStore(this);
        Backend.start();
        Host.installApps(this);
        super.onCreate();
    }
}
