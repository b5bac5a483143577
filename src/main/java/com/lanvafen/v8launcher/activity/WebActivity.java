/*
 * Shows a web page in a WebView. The address is built by AppConfig.marketUrl from the number 401,
 * the device's Android ID and the value stored under PREF_GAID, which may be null. The progress
 * bar hides once loading reports 100 percent, and the back key steps back through the page history
 * before it closes the screen.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.vsharelauncher.R;

public class WebActivity extends Activity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_web);
        Log.d("Activity", getClass().getName().toString());
        webView = (WebView) findViewById(R.id.web_view);
        progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
        // JavaScript is enabled before the page loads so the page's scripts run.
        webView.getSettings().setJavaScriptEnabled(true);
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String gaid = DeviceUtil.getStringPref(this, "PREF_GAID", null);
        String url = AppConfig.marketUrl(401, androidId, gaid);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view,
                                          int progress) {
                // Lower progress values leave the bar visible, and once hidden it is not shown
                // again for later pages.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while there is one; otherwise the default handling closes
        // the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
