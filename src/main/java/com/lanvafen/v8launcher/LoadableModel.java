/*
 * A loader set up with a context, the ListModel it fills, and a callback for results. loadData
 * takes the same type codes as requestLoad.
 */
package com.lanvafen.v8launcher;

import android.content.Context;

public interface LoadableModel<DataType extends ListModel> {
    interface ModelCallback {
        void onLoadCompleted(int loadType);

        void onItemChanged(int position, int count);

        void onLoadFailed(int loadType, String msg);
    }

    void onCreate(Context context, DataType model, ModelCallback callback);

    void loadData(int type);

    void stopLoadData();

    void onDestroy();
}
