/*
 * Acts as a base activity that binds to the Play Store in-app billing service and mirrors
 * purchases into PrefsUtil booleans. These are one flag under the key "true", plus one flag per
 * owned SKU stored under the SKU name. Once the service connects, queryPurchases runs, and it runs
 * again on each resume while connected. Subclasses start a purchase through startNoAdsPurchase
 * (request code 1001) or startProductPurchase (1002). onActivityResult then writes the result into
 * the same preferences and calls the onProductPurchased hook.
 */
package com.lanvafen.v8launcher.pay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.lanvafen.v8launcher.BillingService;
import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;

public class PurchaseActivity extends Activity {

  /**
   * Stays null until onServiceConnected and becomes null again after a disconnect. Callers either
   * check for null or rely on the caught NullPointerException.
   */
  BillingService billingService;
  ServiceConnection billingConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      billingService = BillingService.Stub.asInterface(service);
      // The first query happens here, because onResume skips the query while the service is still
      // null.
      queryPurchases();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      billingService = null;
    }
  };

  // the "true" preference decides whether ads are shown
  private void queryPurchases() {
    try {
      // Uses billing API version 3 and the "inapp" type. The continuation token is null, so the
      // request starts from the first batch and no later batch is requested.
      Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", (String) null);
      int response = ownedItems.getInt("RESPONSE_CODE");
      // Any non-zero response code sets the "true" flag to true, the same state as having no
      // ad-free purchase.
      if (response != 0) {
        PrefsUtil.putBoolean(PurchaseActivity.this, "true", true);
      } else {
        ArrayList<String> ownedSkus =
            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        // A missing item list makes this loop throw NullPointerException, which the catch below
        // swallows.
        for (String sku : ownedSkus) {
          // Only the "no_advertisement" SKU clears the "true" flag. Every owned SKU, including
          // that one, is also stored as true under its own name.
          if (sku.equals("no_advertisement")) {
            PrefsUtil.putBoolean(PurchaseActivity.this, "true", false);
          }
          PrefsUtil.putBoolean(PurchaseActivity.this, sku, true);
        }
      }
    } catch (RemoteException | NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * Launches the purchase flow for the "no_advertisement" SKU, with the buy_gid string resource as
   * developer payload. The outcome arrives in onActivityResult with request code 1001.
   */
  protected void startNoAdsPurchase(Context context) {
    try {
      Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
          "no_advertisement", "inapp", getString(R.string.buy_gid));
      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      if (pendingIntent == null) {
        Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
      } else {
        // The empty Intent is the fill-in intent, and all flag arguments are 0.
        startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
      }
    } catch (IntentSender.SendIntentException | RemoteException | NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * Buys an arbitrary in-app SKU. The result comes back through onActivityResult with request code
   * 1002.
   */
  protected void startProductPurchase(Context context, String paid_id) {
    try {
      Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(),
          paid_id, "inapp", "bPiQa+V7g/yJo4pfbGoqDXvK4uQZ9Rqq+JTFnRzJ");
      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      if (pendingIntent == null) {
        Toast.makeText(context, R.string.unknown_error, Toast.LENGTH_LONG).show();
      } else {
        Intent intent = new Intent();
        // onActivityResult reads the SKU back from the result data under this same "paid_id" key.
        intent.putExtra("paid_id", paid_id);
        startIntentSenderForResult(pendingIntent.getIntentSender(), 1002, intent, 0, 0, 0);
      }
    } catch (IntentSender.SendIntentException | RemoteException | NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * Empty hook for subclasses. It runs after the purchased SKU has been stored as true.
   */
  protected void onProductPurchased(String paid_id) {

  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any result other than RESULT_OK shows the cancel toast, whichever request code it belongs
    // to.
    if (resultCode != Activity.RESULT_OK) {
      Toast.makeText(PurchaseActivity.this, R.string.purchase_cancel, Toast.LENGTH_SHORT).show();
    } else {
      if (requestCode == 1001) {  // no ads purchase result
        PrefsUtil.putBoolean(PurchaseActivity.this, "true", false);
      } else if (requestCode == 1002) {   // product purchase result
        String paid_id = data.getStringExtra("paid_id");
        PrefsUtil.putBoolean(PurchaseActivity.this, paid_id, true);
        onProductPurchased(paid_id);
      }
    }
  }

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Targets the Play Store package explicitly. BIND_AUTO_CREATE starts the billing service if it
    // is not already running.
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
  }


  @Override protected void onDestroy() {
    super.onDestroy();
    // Unbinds only while a service is connected, so nothing is unbound if the connection never
    // arrived or was already lost.
    if (billingService != null) {
      unbindService(billingConnection);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Re-reads purchases when returning to the screen, for example after the purchase flow
    // finishes, once the service is connected.
    if (billingService != null) {
      queryPurchases();
    }
  }
}
