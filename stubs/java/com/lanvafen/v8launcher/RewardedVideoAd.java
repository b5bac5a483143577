package com.lanvafen.v8launcher;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the ads service's rewarded video: a video is never loaded, so every load tells
 * the listener that it failed, and show does nothing.
 */
public class RewardedVideoAd {

    private RewardedVideoAdListener rewardedListener;
    private VideoAdListener videoListener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        rewardedListener = listener;
    }

    public void setRewardedVideoAdListener(VideoAdListener listener) {
        videoListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (rewardedListener != null) {
            rewardedListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
        if (videoListener != null) {
            videoListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
    }
}
