/*
 * initialize does nothing here, unlike the real SDK.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.lanvafen.v8launcher.RewardedVideoAd;

/**
 * Stand-in for Google Mobile Ads' entry point.
 */
public class MobileAds {

    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
