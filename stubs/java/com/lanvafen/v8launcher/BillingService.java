/*
 * Stub.asInterface returns null for remote binders, which AIDL-generated stubs wrap in a proxy.
 */
package com.lanvafen.v8launcher;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the store's in-app billing service interface, with the calls the launcher makes.
 */
public interface BillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    abstract class Stub extends Binder implements BillingService {

        public static BillingService asInterface(IBinder binder) {
            return binder instanceof BillingService ? (BillingService) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
