package com.lanvafen.v8launcher.react_dagger2;

import android.util.Log;

/**
 * Receives the outcome of an ApiRequest on the main thread: the data on success, else the
 * failure, which this base class logs.
 */
public abstract class ResponseCallback<T> {

    public abstract void onSuccess(T data);

    /**
     * Subclasses override this to react to a failure; this default only logs, tagged with the
     * class's simple name.
     */
    public void onError(Throwable throwable) {
        Log.w(getClass().getSimpleName(), "request failed", throwable);
    }
}
