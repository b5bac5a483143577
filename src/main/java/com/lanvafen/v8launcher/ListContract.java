/*
 * Groups the interfaces that connect a list screen. ListView is what the presenter drives on
 * screen, and ListPresenter is what the view calls. PresenterCallback is how the model layer
 * reports load results, and ModelProvider exposes the ListModel.
 */
package com.lanvafen.v8launcher;

import android.support.v7.widget.RecyclerView;

public interface ListContract {

    interface ModelProvider<DataType extends ListModel>{
        DataType getModel();
    }

    interface ListView extends ContextProvider {
        void setRefreshing(boolean show);

        RecyclerView getRecyclerView();

        void showLoading();

        void hideLoading();

        void showEmpty();

        void hideEmpty();

        void showError();

        void hideError();

        void showLoadMore();

        void hideLoadMore();
    }

    interface ListPresenter extends ViewPresenter<ListView> {
        void requestLoad(int type);

        void onViewAttached();

        void onViewDetached();

        boolean hasMore();

        void reload();
    }

    interface PresenterCallback extends ContextProvider {
        /**
         * BaseListPresenter reads loadType as 0 for refresh, 1 for load data and 3 for load more.
         */
        public void onLoadCompleted(int loadType);

        public void onItemChanged(int position, int count);

        public void onLoadFailed(int loadType, String msg);
    }
}
