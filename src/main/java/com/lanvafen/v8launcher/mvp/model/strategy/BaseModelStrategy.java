/*
 * Keeps the context, model and callback handed over in onCreate and marks the strategy enabled.
 * onDestroy drops all three and disables it, and subclasses check isEnabled before doing any work.
 */
package com.lanvafen.v8launcher.mvp.model.strategy;

import android.content.Context;

import com.lanvafen.v8launcher.ListModel;
import com.lanvafen.v8launcher.LoadableModel;

public abstract class BaseModelStrategy<DataType extends ListModel> implements LoadableModel<DataType> {
    protected DataType mModel;
    protected Context mContext;
    protected ModelCallback mCallback;
    protected boolean mEnabled;

    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void onCreate(Context context, DataType model, ModelCallback callback) {
        this.mContext = context;
        this.mModel = model;
        this.mCallback = callback;
        this.mEnabled = true;
    }

    @Override
    public void onDestroy() {
        this.mModel = null;
        this.mContext = null;
        this.mCallback = null;
        this.mEnabled = false;
    }

}
