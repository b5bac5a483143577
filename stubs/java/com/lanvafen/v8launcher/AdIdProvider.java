package com.lanvafen.v8launcher;

import android.content.Context;

/**
 * Stand-in for the advertising-id client: there is no advertising id to give.
 */
public class AdIdProvider {

    public static AdIdProvider from(Context context) {
        return new AdIdProvider();
    }

    public String getAdvertisingId() {
        return null;
    }
}
