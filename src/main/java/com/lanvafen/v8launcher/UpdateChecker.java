/*
 * Asks an upgrade server whether a newer build exists and, if one does, shows a dialog that opens
 * the download link. checkUpdate stores the callback in the shared listener field and runs
 * requestUpgrade on a new thread. That thread fetches and validates the JSON reply and reports
 * STATUS_ERROR, STATUS_INVALID or STATUS_LATEST through the listener. When every update field is
 * present, a dialog is posted to the singleton's Handler instead. checkDailyUpdate limits checks
 * to one per calendar day using a date string kept in preferences.
 */
package com.lanvafen.v8launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.lanvafen.vsharelauncher.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    public interface UpdateCallback{
        void onResult(int status);
    }
    private String versionName;
    private String apkUrl;
    private String upgradeInfo;
    /**
     * Created when the singleton is constructed, so it posts to that thread's Looper. The first
     * getInstance call must come from a thread that has a Looper for the dialog to be shown there.
     */
    private Handler handler = new Handler();
    private static String lastCheckKey = "check_update_time";
    public static int STATUS_LATEST = 1;
    public static int STATUS_ERROR = 2;
    public static int STATUS_INVALID = 3;
    private static UpdateChecker instance;
    public static UpdateChecker getInstance() {
        if(instance == null){
            instance = new UpdateChecker();
        }
        return instance;
    }

    /**
     * Runs on the worker thread, so listener callbacks arrive off the main thread. The reply must
     * have a data field whose value is itself JSON text with is_latest. When is_latest is false,
     * it must also have version_name, apk and upgrade_info. A missing key or a parse error reports
     * STATUS_INVALID, and a null HTTP result reports STATUS_ERROR.
     */
    private void requestUpgrade(final Context context){
        String result;
        String requestUrl = AppConfig.upgradeUrl()+"?version_code="+DeviceUtil.getVersionCode(context);
        result = HttpHelper.httpGet(requestUrl);
        Log.i("CheckUpgrade","CheckUpgrade="+result);
        if(result == null){
            if(listener != null)
            listener.onResult(STATUS_ERROR);
            return;
        }

        try {
            JSONObject response = new JSONObject(result);
            if(response == null){
                if(listener != null)
                listener.onResult(STATUS_INVALID);
                return;
            }

            if(!response.has("data")){
                if(listener != null)
                listener.onResult(STATUS_INVALID);
                return;
            }

            String dataStr = response.getString("data");
            if(dataStr == null){
                if(listener != null)
                listener.onResult(STATUS_INVALID);
                return;
            }

            JSONObject data = new JSONObject(dataStr);
            if(data == null){
                if(listener != null)
                listener.onResult(STATUS_INVALID);
                return;
            }

            if(!data.has("is_latest")){
                if(listener != null)
                listener.onResult(STATUS_INVALID);
                return;
            }
            if(data.getBoolean("is_latest")){
                if(listener != null) listener.onResult(STATUS_LATEST);
                return ;
            }

            if(!data.has("version_name")){
                if(listener != null)listener.onResult(STATUS_INVALID);
                return;
            }
            this.versionName = data.getString("version_name");

            if(!data.has("apk")){
                if(listener != null)listener.onResult(STATUS_INVALID);
                return;
            }
            this.apkUrl = data.getString("apk");

            if(!data.has("upgrade_info")){
                if(listener != null)listener.onResult(STATUS_INVALID);
                return;
            }
            this.upgradeInfo = data.getString("upgrade_info");

            // Building and showing the dialog needs the Handler's thread, so it is posted there;
            // on this path the listener is never called.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showUpgradeDialog(context);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            if(listener != null)listener.onResult(STATUS_INVALID);
        }
    }

    private void showUpgradeDialog(final Context context) {
        AlertDialog.Builder customizeDialog = new AlertDialog.Builder(context);
        customizeDialog.setTitle(R.string.upgrade_prompt);
        customizeDialog.setMessage(upgradeInfo);
        customizeDialog.setPositiveButton(R.string.upgrade_confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload(context);
                    }
                });
        customizeDialog.setNegativeButton(R.string.upgrade_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customizeDialog.show();
    }

    /**
     * Hands apkUrl to whatever activity handles ACTION_VIEW for that URI.
     */
    private void startDownload(Context context){

        Intent intent = new Intent();
        intent.setData(Uri.parse(apkUrl));
        intent.setAction(Intent.ACTION_VIEW);
        context.startActivity(intent);
    }

    /**
     * The date is saved right after the background check starts, not after it succeeds, so a
     * failed check is not repeated until the next day. Passing null as the callback means no
     * status is reported.
     */
    public void checkDailyUpdate(Context context){
        String today = getToday();
        if(today.equals(DeviceUtil.getStringPref(context, lastCheckKey, ""))){
            return;
        }
        checkUpdate(context, null);
        DeviceUtil.setStringPref(context,lastCheckKey,today);
    }
    /**
     * Shared by all requests: a second checkUpdate call replaces the callback that an earlier
     * request, if still running, will report to.
     */
    UpdateCallback listener;
    public void checkUpdate(final Context context, UpdateCallback callback) {
        this.listener = callback;
        new Thread(){
            @Override
            public void run() {
                requestUpgrade(context);
            }
        }.start();
    }

    /**
     * Formats the current date in the default time zone as yyyy-MM-dd, the value that
     * checkDailyUpdate compares and stores.
     */
    public String getToday() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        long   currentTime=System.currentTimeMillis();
        return simpleDateFormat.format(new   Date(currentTime));
    }
}
