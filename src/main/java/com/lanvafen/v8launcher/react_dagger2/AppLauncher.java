package com.lanvafen.v8launcher.react_dagger2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens an app's page in the Play Store app, or in the browser where no store app is installed.
 */
public class AppLauncher {

    /**
     * Tries the market: address first and, when no app takes it, reuses the same intent with the
     * web address. NEW_TASK lets a context that is not an activity start it.
     */
    public static void openGooglePlay(Context context, String appId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            context.startActivity(intent);
        }
    }
}
