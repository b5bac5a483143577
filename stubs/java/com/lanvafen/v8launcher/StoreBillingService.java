package com.lanvafen.v8launcher;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the app store's billing service: nothing is ever paid. It owns no item unless a
 * test's own call adds one with {@link #addOwnedItem}; a purchase is refused (no buy intent).
 */
public class StoreBillingService extends BillingService.Stub {

    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final ArrayList<String> ownedItems = new ArrayList<String>();

    public void addOwnedItem(String sku) {
        ownedItems.add(sku);
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedItems));
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return bundle;
    }
}
