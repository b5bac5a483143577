/*
 * Shows an app's detail page. The header fields come straight from intent extras, under the keys
 * that HttpActivity.openDetail writes. loadDetail then fetches a detail list and routes each item
 * by its css value: 2011 to the screenshots strip, 2012 to the intro text, 2013 to the info block,
 * and 2014 to a new SubItemsView inserted into the layout. A banner ad loads only while the "true"
 * preference is true. Tapping the error view retries the fetch.
 */
package com.lanvafen.v8launcher.react_dagger2;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lanvafen.v8launcher.BaseActivity;
import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.react_dagger2.model.VSList;
import com.lanvafen.vsharelauncher.R;
import com.google.android.gms.ads.AdView;

public class AppDetailActivity extends BaseActivity {
  AdView adView;
  DetailScreenShotsView screenShotsView;
  DetailIntroMore introView;
  DetailInfoView infoView;

  private void loadDetail(String appId) {
    // The request is bound to the activity's requestTag before subscribing.
    ApiService.getApi()
        .getAppDetail(appId)
        .bindTo(requestTag)
        .subscribe(new ResponseCallback<VSList>() {
          @Override
          public void onSuccess(VSList vsList) {
            // On success the content layout is shown and the progress bar hidden before any item
            // is bound.
            findViewById(R.id.detail_http_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            // Items whose css is not one of the four handled values are skipped.
            for (VSList.VSItem item : vsList.getData()) {
              if (item.css == 2011) {
                screenShotsView.bind(item);
              } else if (item.css == 2012) {
                introView.bind(item);
              } else if (item.css == 2013) {
                infoView.bind(item);
              } else if (item.css == 2014) {
                SubItemsView subItemsView = new SubItemsView(screenShotsView.getContext(), item.subs.length, 3);
                subItemsView.bind(item);
                LinearLayout holder = (LinearLayout) findViewById(R.id.detail_http_layout_container);
                // Inserts at the index just before the container's last child, for example at
                // index 3 when there are 4 children. Several 2014 items therefore keep their order
                // and all stay above that last child.
                holder.addView(subItemsView, holder.getChildCount() - 1);
              }
            }
          }

          @Override
          public void onError(Throwable throwable) {
            super.onError(throwable);
            // A failure shows the error view, which is the tap target that retries the load.
            findViewById(R.id.errorView).setVisibility(View.VISIBLE);
          }
        });
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_detail);

    // The extras are assumed present, and each key read here matches one written by
    // HttpActivity.openDetail.
    final Bundle extras = getIntent().getExtras();
    ((TextView) findViewById(R.id.appgame_detail_title)).setText(extras.getString("extra_title"));
    ((VSRatingBar) findViewById(R.id.appgame_detail_rating)).setRating(extras.getFloat("extra_rating"));
    ((TextView) findViewById(R.id.appgame_detail_size)).setText(extras.getString("extra_size"));
    ((TextView) findViewById(R.id.appgame_detail_totalcount)).setText(extras.getString("extra_count"));
    // A light grey placeholder fills the icon until Glide has loaded and center-cropped the image.
    Glide.with(this)
        .load(extras.getString("extra_icon"))
        .placeholder(new ColorDrawable(0xFFEAEAEA))
        .centerCrop()
        .into((ImageView) findViewById(R.id.appgame_detail_icon));

    screenShotsView = (DetailScreenShotsView) findViewById(R.id.screen_shot_layout);
    introView = (DetailIntroMore) findViewById(R.id.detail_layout);
    infoView = (DetailInfoView) findViewById(R.id.detail_info);

    findViewById(R.id.appgame_detail_back).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
    findViewById(R.id.appgame_detail_downloadbtn).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // Reports the market event before opening the app's Google Play page for the same app id.
        StatisticHelper.reportEventWithKey(StatisticHelper.EVENT_MARKET,"GooglePlay",extras.getString("extra_appid"));
        AppLauncher.openGooglePlay(getApplicationContext(), extras.getString("extra_appid"));
      }
    });

    adView = (AdView) findViewById(R.id.AdsView);
    // The "true" flag defaults to true, so ads load unless PurchaseActivity has stored false after
    // finding or completing the ad-free purchase.
    if (PrefsUtil.getBoolean2(this, "true", true)) {
      adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }
    findViewById(R.id.errorView).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // A retry hides the error view and brings the progress bar back before reloading.
        findViewById(R.id.errorView).setVisibility(View.GONE);
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        loadDetail(extras.getString("extra_appid"));
      }
    });
    loadDetail(extras.getString("extra_appid"));

    // Logs a "look" market event each time the screen is created.
    StatisticHelper.reportEventWithKey(StatisticHelper.EVENT_MARKET,"look",extras.getString("extra_appid"));
  }
}
