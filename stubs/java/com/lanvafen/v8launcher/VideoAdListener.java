package com.lanvafen.v8launcher;

/**
 * Stand-in for the ads service's rewarded-video listener, as RewardedAdWidget implements it.
 */
public interface VideoAdListener {

    void onRewarded(RewardItem reward);

    void onAdLoaded();

    void onAdFailedToLoad(int errorCode);

    void onAdOpened();

    void onAdStarted();

    void onAdClosed();

    void onAdCompleted();
}
