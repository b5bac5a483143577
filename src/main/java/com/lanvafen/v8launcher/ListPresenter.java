/*
 * Presents a list loaded over HTTP in a RecyclerView. createModel turns the Builder's settings
 * into an HttpModelStrategy and a VSHttpListData. attach binds a DataListAdapter built with
 * ItemViewFactory to that model, and loadInitialData installs the layout manager and adapter on
 * the view. The load callbacks set the adapter mode through setLoadState and toggle the view's
 * indicators, swallowing exceptions so a missing view or adapter does not throw. reload uses the
 * loading flag so only one reload runs at a time.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import com.lanvafen.v8launcher.mvp.model.VSHttpListData;
import com.lanvafen.v8launcher.mvp.model.strategy.HttpModelStrategy;
import com.lanvafen.vsharelauncher.R;

/**
 * Presenter for a list fed over HTTP; url and item class are required and are handed to both the
 * strategy and the list data built in createModel.
 */
public class ListPresenter<T extends ListModel> extends BaseListPresenter<T>{

    /**
     * The Builder has no setter for this, so it is always 1 when handed to the strategy;
     * postRequestProvider, postHandler and extras likewise stay null.
     */
    private int requestMethod = 1;

    private String url;//the url to be fetched

    private boolean needCache;

    /**
     * Set by reload and cleared in onLoadCompleted and onLoadFailed.
     */
    private boolean loading = false;

    private Class<?> itemClass = null;

    private HttpModelStrategy.PostRequestProvider postRequestProvider;

    private VSHttpListData.PostHandler postHandler = null;

    private Bundle extras = null;

    private LayoutConfig layoutConfig = null;

    private RecyclerView.ItemDecoration itemDecoration = null;

    private boolean moreThanOnePage = false;

    /**
     * Copies every setting before validating, so a missing url or item class fails with
     * NullPointerException as soon as build() runs.
     */
    protected ListPresenter(Builder builder) {
        this.url = builder.url;
        this.requestMethod = builder.requestMethod;
        this.postRequestProvider = builder.postRequestProvider;
        this.moreThanOnePage = builder.moreThanOnePage;
        this.needCache = builder.needCache;
        this.itemClass = builder.itemClass;
        this.postHandler = builder.postHandler;
        this.extras = builder.extras;
        this.layoutConfig = builder.layoutConfig;
        this.itemDecoration = builder.itemDecoration;

        if(url == null) {
            throw new NullPointerException("mUrl must not be null!");
        }

        if(itemClass == null) {
            throw new NullPointerException("mItemClz must not be null!");
        }

        this.loading = false;
    }

    /**
     * Layout of the list: type 1 is a linear list, type 2 a grid with {@code spanCount} columns.
     */
    public static class LayoutConfig {

        /**
         * No code in ListPresenter assigns these private fields, so a Builder-made config stays
         * type 1 with span 1, giving a linear list.
         */
        private int layoutType = 1;
        private int spanCount = 1;
    }

    public static class Builder {

        private String url;//the url to be fetched

        /**
         * These default to true here but to false in the presenter. The constructor copies the
         * Builder values, so the Builder's defaults are the ones that apply.
         */
        boolean needCache = true;

        boolean moreThanOnePage = true;

        private int requestMethod = 1;

        private Class<?> itemClass;

        private HttpModelStrategy.PostRequestProvider postRequestProvider;

        private VSHttpListData.PostHandler postHandler;

        private Bundle extras = null;

        private LayoutConfig layoutConfig = new LayoutConfig();

        private RecyclerView.ItemDecoration itemDecoration;

        public Builder() {}

        public Builder setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
            this.itemDecoration = itemDecoration;
            return this;
        }

        public Builder setItemClass(Class<?> itemClass) {
            this.itemClass = itemClass;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setMoreThanOnePage(boolean moreThanOnePage) {
            this.moreThanOnePage = moreThanOnePage;
            return this;
        }

        /**
         * Returns a raw ListPresenter. The constructor throws unless setUrl and setItemClass were
         * both given non-null values.
         */
        public ListPresenter build() {
            return new ListPresenter<>(this);
        }

        public Builder setNeedCache(boolean needCache) {
            this.needCache = needCache;
            return this;
        }
    }

    /**
     * Type 2 makes a grid whose SpanSizeLookup gets the adapter and span count; any other type, or
     * a null config, gives a vertical linear list. The decoration is added before the adapter is
     * set, and each call adds it again.
     */
    private void setupRecyclerView(ListContract.ListView listView) {
        RecyclerView recyclerView = listView.getRecyclerView();

        if(layoutConfig != null) {
            if(layoutConfig.layoutType == 2) {
                GridLayoutManager manager = new GridLayoutManager(getAppContext(), layoutConfig.spanCount);
                manager.setSpanSizeLookup(new DataListAdapter.SpanSizeLookup(getAdapter(), layoutConfig.spanCount));
                recyclerView.setLayoutManager(manager);
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            }
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        }

        if(itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }

        recyclerView.setAdapter(getAdapter());
    }

    /**
     * Checks the provider, then its model, then the count, so it returns false instead of throwing
     * when any of them is missing or the count is zero.
     */
    private boolean hasItems() {

        ListContract.ModelProvider modelProvider = getModel();

        return modelProvider != null
                && modelProvider.getModel() != null
                && modelProvider.getModel().getListItemCount() > 0;
    }

    @Override
    public void onLoadCompleted(int loadType) {
        super.onLoadCompleted(loadType);
        loading = false;
        // Any exception, such as a null view after detach, is swallowed; loading is cleared before
        // the try so reload works again either way.
        try {
            // Puts the adapter in mode 2 and redraws every row through notifyDataSetChanged.
            setLoadState(2);

            ListContract.ListView listView = getView();
            // In RecyclerFragment, setRefreshing(true) re-enables swipe-to-refresh rather than
            // showing a spinner, so after a load the user can pull again.
            listView.setRefreshing(true);
            listView.hideEmpty();
            listView.hideLoading();
            listView.hideError();

            // Runs after the indicators are reset, so for a still-empty list showLoadMore is the
            // last call made.
            showEmptyIfNoData();

        } catch ( Exception ex) {
            //do nothing
        }
    }

    @Override
    public void onItemChanged(int from, int count) {
        try {
            // Ignores from and count and resets the adapter to mode 0 with a full redraw.
            setLoadState(0);
        } catch ( Exception ex) {
            //do nothing
        }
    }

    @Override
    public void onLoadFailed(int loadType, String reason) {
        super.onLoadFailed(loadType, reason);
        loading = false;
        try {
            // Shown on every failure, whatever the loadType, including load-more requests.
            Toast.makeText(getContext(), R.string.no_network, Toast.LENGTH_SHORT).show();
            setLoadState(1);

            ListContract.ListView listView = getView();
            listView.setRefreshing(true);
            listView.hideEmpty();
            listView.hideLoading();
            listView.hideError();

            ListModel listDataModel = getModel().getModel();

            // With no items, showLoading runs; in RecyclerFragment that makes the error view
            // visible, and tapping it retries with requestLoad(0). With items, the earlier
            // hideLoading is simply repeated.
            if(listDataModel == null || listDataModel.getListItemCount() <= 0) {
                listView.showLoading();
            } else {
                listView.hideLoading();
            }

        } catch ( Exception ex) {
            //do nothing
        }
    }

    @Override
    public void attach(Context context) {
        // Builds a new adapter on every attach and binds it to the provider's model; getModel()
        // must return a non-null provider here or this throws.
        super.attach(context);

        ListContract.ModelProvider listDataPrvd = getModel();

        ItemViewFactory viewFactory = new ItemViewFactory();

        DataListAdapter adapter = new DataListAdapter<>(context, viewFactory);

        setAdapter(adapter);

        adapter.setModel(listDataPrvd.getModel());
    }

    @Override
    public void requestLoad(int loadType) {
        // After the base class handles loadType, the state it leaves decides the view. For any
        // state but Idle, swipe is disabled, the progress bar (RecyclerFragment.showEmpty) shows
        // only for LoadData, and the error view is hidden. A NullPointerException from a missing
        // view is ignored.
        super.requestLoad(loadType);
        LoadState state = getState();
        LoadState defaultState = LoadState.Idle;
        try {
            if(state != defaultState) {
                //Hide refresh view
                ListContract.ListView listView = getView();
                listView.setRefreshing(false);

                if(getState() == LoadState.LoadData) {
                    listView.showEmpty();
                } else {
                    listView.hideEmpty();
                }

                listView.hideLoading();
                listView.hideLoadMore();
            }
        } catch(NullPointerException ex) {
        }
    }

    /**
     * In RecyclerFragment, showError starts the swipe spinner and showEmpty shows the progress
     * bar, so Refresh shows the spinner and LoadData the progress bar with swipe disabled. The
     * three failed states show the error view through showLoading only when there are no items,
     * and LoadMore changes nothing.
     */
    protected void updateView(ListContract.ListView listView) {

        LoadState state = getState();
        boolean hasItems = hasItems();
        if(state == LoadState.Idle) {

            showEmptyIfNoData();

        } else if(state == LoadState.Refresh) {

            listView.showError();

        } else if(state == LoadState.LoadData) {

            listView.showEmpty();
            listView.setRefreshing(false);

        } else if(state == LoadState.LoadMore) {

        } else if(state == LoadState.RefreshFailed) {

            if(!hasItems) {
                listView.showLoading();
            }

        } else if(state == LoadState.LoadDataFailed) {

            if(!hasItems) {
                listView.showLoading();
            }

        } else if(state == LoadState.LoadMoreFailed) {

            if(!hasItems) {
                listView.showLoading();
            }
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        this.postHandler = null;
        this.postRequestProvider = null;
        this.itemClass = null;
        this.extras = null;
        this.layoutConfig = null;
        this.url = null;
    }

    /**
     * Any exception, for instance when no adapter is set yet, is ignored and the mode is left
     * unchanged.
     */
    protected void setLoadState(int state) {
        try {
            getAdapter().setMode(state);
            getAdapter().notifyDataSetChanged();

        } catch ( Exception ex) { }
    }

    /**
     * Requests loading with type 1 unless a reload is still running; the flag is cleared when the
     * load completes or fails.
     */
    @Override
    public void reload() {
        // Example: two reload calls before the first load finishes request load type 1 once; the
        // second call does nothing.
        if(!loading) {
            loading = true;
            requestLoad(1);
        }
    }

    /**
     * The RecyclerView gets its layout manager and adapter before updateView applies the first
     * indicator state. A null view is ignored.
     */
    @Override
    protected void loadInitialData() {
        try {
            ListContract.ListView listView = getView();
            setupRecyclerView(listView);
            updateView(listView);

        } catch(NullPointerException ex) {}
    }

    @Override
    protected ModelPresenter<T> createModel() {
        // The strategy and the list data are given the same item class and post handler, so both
        // sides are configured with one item type.
        HttpModelStrategy modelStrategy = createStrategy();
        VSHttpListData dataModel = createListData();
        return new ModelPresenter<>(dataModel, modelStrategy);
    }

    protected HttpModelStrategy createStrategy() {

        return new HttpModelStrategy.Builder()
                .setUrl(url)
                .setClass(itemClass)
                .setRequestMethod(this.requestMethod)
                .setPostRequestProvider(this.postRequestProvider)
                .setNeedCache(needCache)
                .setPostHandler(postHandler)
                .setMoreThan1Page(moreThanOnePage)
                .build();
    }

    protected VSHttpListData createListData() {

        return new VSHttpListData.Builder()
                .setPostHandler(postHandler)
                .setItemClass(itemClass)
                .build();
    }

    /**
     * Casts to VSHttpListData, which createListData builds; a null itemList counts as empty.
     * RecyclerFragment.showLoadMore has an empty body, so there this call shows nothing.
     */
    protected void showEmptyIfNoData() {
        try {
            VSHttpListData dataModel = (VSHttpListData) getModel().getModel();
            if(dataModel == null || dataModel.itemList == null || dataModel.itemList.isEmpty()) {
                getView().showLoadMore();
            }
        } catch(NullPointerException ex) {
        }
    }
}
