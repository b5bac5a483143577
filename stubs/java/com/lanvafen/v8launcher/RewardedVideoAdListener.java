package com.lanvafen.v8launcher;

/**
 * Stand-in for the ads service's rewarded-video listener, as VideoActivity implements it.
 */
public interface RewardedVideoAdListener {

    void onAdLoaded();

    void onAdOpened();

    void onAdStarted();

    void onAdClosed();

    void onReward(RewardItem reward);

    void onAdLeftApplication();

    void onAdFailedToLoad(int errorCode);
}
