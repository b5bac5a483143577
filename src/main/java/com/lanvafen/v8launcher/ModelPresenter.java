/*
 * Links a ListModel and its LoadableModel to one presenter. attachPresenter sets up the loader
 * with the presenter's context, and after that the loader's callbacks are passed on to the
 * presenter. Callbacks that arrive before attachment are dropped. destroy stops any load, then
 * destroys the model and the loader and clears them, after which loadData and stopLoad do nothing.
 */
package com.lanvafen.v8launcher;

public class ModelPresenter<DataType extends ListModel> implements LoadableModel.ModelCallback,
        ListContract.ModelProvider<DataType> {

    protected final String tag = getClass().getSimpleName();

    private DataType model;
    /**
     * May be null; every call that uses it checks for this first, except the onCreate call in
     * attachPresenter.
     */
    private LoadableModel<DataType> loader;
    private ListContract.PresenterCallback presenter;

    public ModelPresenter(DataType m, LoadableModel<DataType> loader) {
        if (m == null) {
            throw new NullPointerException("model must not be null!");
        }
        this.model = m;
        this.loader = loader;
    }

    public void destroy() {
        // Loading is stopped before the model is destroyed, so the loader stops filling it.
        stopLoad();
        if (model != null) {
            model.onDestroy();
        }
        if (loader != null) {
            loader.onDestroy();
        }
        model = null;
        loader = null;
    }

    @Override
    public void onLoadCompleted(int type) {
        if (presenter != null) {
            presenter.onLoadCompleted(type);
        }
    }

    @Override
    public void onItemChanged(int position, int count) {
        if (presenter != null) {
            presenter.onItemChanged(position, count);
        }
    }

    @Override
    public void onLoadFailed(int type, String msg) {
        if (presenter != null) {
            presenter.onLoadFailed(type, msg);
        }
    }

    public void attachPresenter(ListContract.PresenterCallback presenter) {
        if (presenter == null) {
            throw new NullPointerException("presenter must not be null!");
        }
        this.presenter = presenter;
        try {
            // A null loader, or a NullPointerException thrown inside onCreate, is caught here. The
            // presenter stays attached even if the loader was never set up.
            this.loader.onCreate(this.presenter.getContext(), this.model, this);
        } catch (NullPointerException ex) {
        }
    }

    public void stopLoad() {
        if (loader != null) {
            loader.stopLoadData();
        }
    }

    public void loadData(int type) {
        if (loader != null) {
            loader.loadData(type);
        }
    }

    @Override
    public DataType getModel() {
        return model;
    }

    public boolean hasMore() {
        // Uses the model directly, unlike DataListAdapter, which treats a missing model as having
        // nothing more to load.
        return model.hasMoreToLoad();
    }

}
