package com.lanvafen.v8launcher;

import android.content.Context;

/**
 * A presenter with a life cycle: attached to a context once, then to its view while the view
 * exists, and destroyed with its host.
 */
public interface ViewPresenter<V> extends BasePresenter<V> {
    void attach(Context context);

    /**
     * Comes after attach, whenever a view exists. Detach undoes it.
     */
    void attachView(V view);

    void detach();

    void destroy();
}
