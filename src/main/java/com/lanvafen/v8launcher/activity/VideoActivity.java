/*
 * Loads a rewarded video ad when the activity is created and shows it as soon as it has loaded.
 * The activity is its own ad listener; every callback except onAdLoaded does nothing. Pause,
 * resume and destroy are forwarded to the ad before the activity's own lifecycle call.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lanvafen.v8launcher.RewardItem;
import com.lanvafen.v8launcher.RewardedVideoAd;
import com.lanvafen.v8launcher.RewardedVideoAdListener;
import com.lanvafen.vsharelauncher.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class VideoActivity extends Activity implements RewardedVideoAdListener {

  /**
   * The reward-based video ad.
   */
  private RewardedVideoAd rewardedAd;

  private FrameLayout adContainer;
  
  private void loadRewardedAd() {
    rewardedAd.loadAd("YOUR_AD_UNIT_ID", new AdRequest.Builder()
        .addTestDevice("YOUR_TEST_DEVICE_ID")
        .build());
  }

  @Override
  public void onAdLoaded() {
	  // Showing from the load callback means the video plays as soon as it is ready, with no user
	  // action.
	  rewardedAd.show();
  }
  
  @Override
  public void onAdOpened() {
  }

  @Override
  public void onAdStarted() {
    
  }

  @Override
  public void onAdClosed() {
  }

  @Override
  public void onReward(RewardItem reward) { 
  }

  @Override
  public void onAdLeftApplication() {
  }

  @Override
  public void onAdFailedToLoad(int errorCode) {
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // MobileAds is initialized before the ad instance is requested below.
    MobileAds.initialize(this, "YOUR_ADMOB_APP_ID"); 

    setContentView(R.layout.activity_framelayout);

    // Get reference to the views defined in the layout.
    adContainer = (FrameLayout) findViewById(R.id.ad_container);

    // Create the reward-based video ad.
    rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
    // The listener must be set before loadRewardedAd so onAdLoaded can fire.
    rewardedAd.setRewardedVideoAdListener(this);

    loadRewardedAd();

  }

  @Override
  public void onDestroy() {
    // The ad is destroyed before super.onDestroy, while the activity is still valid.
    rewardedAd.destroy(this);
    super.onDestroy();
  }

  @Override
  public void onPause() {
	rewardedAd.pause(this);
    super.onPause();
  }

  @Override
  public void onResume() {
	rewardedAd.resume(this);
    super.onResume();
  }
}
