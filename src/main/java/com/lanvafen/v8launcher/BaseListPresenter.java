/*
 * Runs one list screen: attach creates the model through createModel and registers this presenter
 * with it. attachView keeps the view and starts loadInitialData, so attach must come first.
 * requestLoad checks a small load-state machine before passing the request on to model.loadData.
 * The model then reports back through onLoadCompleted or onLoadFailed, which move the state back
 * to Idle or to a failed state that lets a retry through.
 */
package com.lanvafen.v8launcher;

import android.content.Context;

import hugo.weaving.DebugLog;

import java.lang.ref.WeakReference;

@SuppressWarnings(value = {"unused"})
public abstract class BaseListPresenter<DataType extends ListModel> implements ListContract.PresenterCallback,
        ListContract.ListPresenter {

    public enum LoadState {
        Idle, Refresh, LoadData, LoadMore, RefreshFailed, LoadDataFailed, LoadMoreFailed
    }

    // Held weakly, so this reference does not keep the view reachable. It is null before
    // attachView and after detach or destroy.
    protected WeakReference<? extends ListContract.ListView> viewRef;
    protected ModelPresenter<DataType> model;
    protected DataListAdapter<DataType> adapter;
    protected Context context;

    // Only Idle, a failed state, or a refresh request may start a load; destroy sets this to null.
    protected LoadState state = LoadState.Idle;
    protected final String tag = getClass().getSimpleName();

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onLoadCompleted(int loadType) {
        state = LoadState.Idle;
    }

    // load types: 0 = refresh, 1 = load data, 3 = load more
    @Override
    public void onLoadFailed(int loadType, String error) {
        if (loadType == 0) {
            state = LoadState.RefreshFailed;
        } else if (loadType == 1) {
            state = LoadState.LoadDataFailed;
        } else if (loadType == 3) {
            state = LoadState.LoadMoreFailed;
        }
    }

    @Override
    public void attach(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null!");
        }
        this.context = context;
        // Subclasses must override createModel; the base version throws.
        model = createModel();
        if (model == null) {
            throw new NullPointerException("mModel must not be null!");
        }
        // Registering here makes the model call the loader's onCreate, which needs getContext, so
        // context is assigned first.
        model.attachPresenter(this);
    }

    protected void setAdapter(DataListAdapter<DataType> adapter2) {
        adapter = adapter2;
    }

    @Override
    public void attachView(ListContract.ListView view) {
        viewRef = new WeakReference<ListContract.ListView>(view);
        // Loading starts as soon as a view is attached, so the subclass can use getView inside
        // loadInitialData.
        loadInitialData();
    }

    @Override
    public void detach() {
        if (adapter != null) {
            // Clearing both views calls notifyDataSetChanged each time and drops the header and
            // footer rows from the adapter's count.
            adapter.setHeaderView(null);
            adapter.setFooterView(null);
        }
        viewRef = null;
    }

    @DebugLog
    @Override
    public void requestLoad(int type) {
        // A load in progress blocks new requests, except a refresh during a refresh. For example,
        // state LoadData with type 3 does nothing.
        if (state == LoadState.Idle || state == LoadState.LoadDataFailed || state == LoadState.LoadMoreFailed
                || state == LoadState.RefreshFailed
                || (state == LoadState.Refresh && type == 0)) {
            if (type == 0) {
                state = LoadState.Refresh;
            } else if (type == 1) {
                state = LoadState.LoadData;
            } else if (type == 3) {
                state = LoadState.LoadMore;
            }
            model.loadData(type);
        }
        // A refresh may preempt a load-more. From LoadMore, type 0 fails the first test, lands
        // here, becomes Refresh and loads. A fresh Refresh does not match LoadMore, so it never
        // loads twice.
        if (state == LoadState.LoadMore && type == 0) {
            state = LoadState.Refresh;
            model.loadData(type);
        }
    }

    @Override
    public void destroy() {
        if (adapter != null) {
            adapter.release();
        }
        // The model is released after the adapter. Every field is then nulled, so the presenter
        // cannot be used again.
        model.destroy();
        viewRef = null;
        state = null;
        context = null;
        model = null;
        adapter = null;
    }

    @Override
    public void onViewAttached() {
    }

    @Override
    public void onViewDetached() {
    }

    @Override
    public boolean hasMore() {
        return model.hasMore();
    }

    @DebugLog
    protected abstract void loadInitialData();

    public Context getAppContext() {
        Context appContext = null;
        try {
            // Gives null instead of throwing when context is null, before attach or after destroy.
            appContext = context.getApplicationContext();
        } catch (NullPointerException ex) {
        }
        return appContext;
    }

    @DebugLog
    protected ModelPresenter<DataType> createModel() {
        throw new UnsupportedOperationException("createModel() must be overridden!");
    }

    public <T extends ListContract.ListView> T getView() {
        T view = null;
        try {
            // The cast is unchecked. The result is null when viewRef is unset or the view has been
            // collected.
            view = (T) viewRef.get();
        } catch (NullPointerException ex) {
        }
        return view;
    }

    public <T extends ListContract.ModelProvider> T getModel() {
        return (T) model;
    }

    public DataListAdapter<DataType> getAdapter() {
        return adapter;
    }

    public LoadState getState() {
        return state;
    }
}
