/*
 * Shows a presenter's list in a RecyclerView inside a SwipeRefreshLayout, with a progress bar and
 * an error view. The presenter id, drag distance and refresh flag travel in the arguments Bundle
 * built by Builder and are read back in onCreate. onViewCreated finds the views, fetches the
 * presenter by id from the hosting PresenterProvider activity, attaches itself as its view and
 * adds a LoadMoreListener. Pulling down and tapping the error view both call requestLoad(0).
 * onDestroyView detaches the presenter, and onDestroy unbinds the remaining item views.
 */
package com.lanvafen.v8launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lanvafen.vsharelauncher.R;

import hugo.weaving.DebugLog;

public class RecyclerFragment extends BaseFragment
		implements View.OnClickListener, ListContract.ListView {

    public static class Builder {

        /**
         * In dp, converted to pixels in initViews; the Builder has no setter, so fragments it
         * builds always carry 100.
         */
        private int dragDistance = 100;

        private boolean refreshEnabled = true;

        /**
         * Position in the host's presenter list; TabPagerActivity.getPresenter looks it up with
         * List.get.
         */
        private int presenterId = 0;

        protected Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_PRESENTER_ID, presenterId);
            bundle.putInt(KEY_DRAG_DISTANCE, dragDistance);
            bundle.putBoolean(KEY_REFRESH_ENABLED, refreshEnabled);
            return bundle;
        }

        public Builder setPresenterId(int presenterId) {
            this.presenterId = presenterId;
            return this;
        }

        public Builder setRefreshEnabled(boolean enabled) {
            this.refreshEnabled = enabled;
            return this;
        }

        public Fragment build() {
            Fragment fragment = new RecyclerFragment();
            Bundle bundle = toBundle();
            if(bundle != null) {
                fragment.setArguments(bundle);
            }
            return fragment;
        }
    }

    private SwipeRefreshLayout refreshLayout;
	protected RecyclerView recyclerView;
	private ProgressBar progressBar;
	private View errorView;
	private LoadMoreListener scrollListener;
	private int presenterId;
	private ListContract.ListPresenter presenter = null;
	private int dragDistance;
	private boolean refreshEnabled;

    /**
     * Only a host implementing PresenterProvider can supply the presenter. Any other host, or a
     * null presenter from it, ends in NullPointerException.
     */
    private void attachPresenter() {
        FragmentActivity activity = getActivity();
        if(activity instanceof PresenterProvider) {
            presenter = (ListContract.ListPresenter)((PresenterProvider) activity).getPresenter(presenterId);
            presenter.attachView(this);
        }

        if(presenter == null) {
            throw new NullPointerException("mPresenter must not be null!");
        }
    }

    private void setupListeners() {
        refreshLayout.setOnRefreshListener(
			new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				try {
					// Load type 0 on pull; a presenter already cleared by onDestroyView is
					// tolerated by catching the NullPointerException.
					getPresenter().requestLoad(0);
				} catch(NullPointerException ex) {
					//do nothing
				}
			}
		});

		errorView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					getPresenter().requestLoad(0);
					// showError here starts the swipe spinner while the retry runs.
					showError();
				} catch(NullPointerException ex) {
					//do nothing
				}
			}
		});
    }

    private void setupScrollListener() {
        // Must run after attachPresenter, because the listener captures the presenter when it is
        // created.
        scrollListener = new LoadMoreListener<>(getPresenter());
        recyclerView.addOnScrollListener(scrollListener);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Views are found first so the presenter, once attached, can reach the RecyclerView and
        // indicators.
        initViews(view);
		attachPresenter();
		setupScrollListener();
	}

	@Override
	public Context getViewContext() {
		return getActivity();
	}

	@SuppressLint("NewApi")
	protected void initViews(View view) {
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setItemAnimator(null);
		progressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);
		errorView = view.findViewById(R.id.errorView);
        // Only enables or disables the swipe gesture; with refreshEnabled false the user cannot
        // pull to refresh.
        setRefreshing(refreshEnabled);
		if(dragDistance > 0) {
			// Example: 100 dp at density 2.0 gives a 200 px end target for the refresh spinner.
			int dragDistance = (int)(this.dragDistance * getActivity().getResources().getDisplayMetrics().density);
            refreshLayout.setProgressViewEndTarget(false, dragDistance);
		}
        setupListeners();
    }

	@Override
	public void setRefreshing(boolean refreshing) {
        // The presenter may call this before the views exist or after they are released, so a
        // missing layout is skipped.
        if(refreshLayout != null) {
            refreshLayout.setEnabled(refreshing);
        }
	}

	@Override
	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

    public static final String KEY_PRESENTER_ID = "ID";

    public static final String KEY_DRAG_DISTANCE = "TAG_DRAG_DIST";

    public static final String KEY_REFRESH_ENABLED = "TAG_ENABLE_REFRESH";

    @Override
	public void onClick(View view) {
		int id = view.getId();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Arguments take priority, and saved state is read only when there are none; fragments
		// made by Builder always have arguments. Missing keys read as 0 and false.
		if(bundle == null && savedInstanceState != null) {
            bundle = savedInstanceState;
        }
		if(bundle != null) {
			presenterId = bundle.getInt(KEY_PRESENTER_ID);
			dragDistance = bundle.getInt(KEY_DRAG_DISTANCE);
			refreshEnabled  = bundle.getBoolean(KEY_REFRESH_ENABLED);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.d(tag,tag+"->onCreateView() id: " + presenterId);
		return inflater.inflate(R.layout.fragment_recycler_template, container, false);
	}

    @DebugLog
	@Override
	public void onDestroy() {
		super.onDestroy();

        // unbind every item view that is still attached
        if(recyclerView != null) {
            // recyclerView is still set here because onDestroyView does not clear it, so attached
            // children implementing ItemBinder get unbind() before the reference is dropped.
            int size = recyclerView.getChildCount();
            for(int i=0; i<size; i++) {
                View itemView = recyclerView.getChildAt(i);
                if(itemView instanceof DataListAdapter.ItemBinder) {
                    ((DataListAdapter.ItemBinder)itemView).unbind();
                }
            }
        }

		recyclerView = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the listener and detaches the presenter before their references are nulled;
		// recyclerView itself is kept for onDestroy.
		recyclerView.removeOnScrollListener(scrollListener);
        if(presenter != null) {
            presenter.detach();
        }

		refreshLayout.setOnRefreshListener(null);

		presenter = null;
		scrollListener = null;
		refreshLayout = null;
		progressBar = null;
		errorView = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same keys as the arguments so onCreate can fall back to them.
		outState.putInt(KEY_PRESENTER_ID, presenterId);
        outState.putInt(KEY_DRAG_DISTANCE, dragDistance);
        outState.putBoolean(KEY_REFRESH_ENABLED, refreshEnabled);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void showLoading() {
		// In this fragment showLoading and hideLoading drive the error view, showEmpty and
		// hideEmpty the progress bar, and showError and hideError the swipe spinner;
		// ListPresenter's calls follow this mapping.
		errorView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideLoading() {
		errorView.setVisibility(View.GONE);
	}

	@Override
	public void showEmpty() {
		progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideEmpty() {
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public void showError() {
		refreshLayout.setRefreshing(true);
	}

	@Override
	public void hideError() {
		refreshLayout.setRefreshing(false);
	}

	/**
	 * Empty body, so the presenter's showLoadMore and hideLoadMore calls have no visible effect
	 * here.
	 */
	@Override
	public void showLoadMore() {
	}

	@Override
	public void hideLoadMore() {
	}

	/**
	 * Unchecked cast to the caller's expected type; a mismatch fails with ClassCastException where
	 * the result is used.
	 */
	@SuppressWarnings("unchecked")
	public <T extends ListContract.ListPresenter> T getPresenter() {
		return (T)presenter;
	}
}
