/*
 * Requests the next page when a RecyclerView comes to rest with its last item visible. onScrolled
 * records the last visible position on each scroll. onScrollStateChanged compares that position
 * with the final adapter position once the list is idle, and calls requestLoad(3) when the
 * presenter still exists and hasMore() is true. The presenter is held weakly, so this listener
 * does not keep it alive.
 */
package com.lanvafen.v8launcher;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import java.lang.ref.WeakReference;

public class LoadMoreListener<Presenter extends ListContract.ListPresenter>
	extends RecyclerView.OnScrollListener {

	private WeakReference<Presenter> presenterRef;
	private int lastVisiblePosition;
	private String TAG = LoadMoreListener.class.getSimpleName();
	/**
	 * Stays 0 until the first onScrolled detects the manager, and the result is then cached, so a
	 * later change of layout manager is not noticed.
	 */
	private int layoutType = 0;

	public LoadMoreListener(Presenter presenter) {
		super();
		this.presenterRef = new WeakReference<Presenter>(presenter);
	}

	@Override
	public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
		RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
		if(manager == null) {
			throw new NullPointerException("layoutManager must not be null!");
		}

		int visibleItemCount = manager.getChildCount();
		// Example: 20 items give positionEnd 19. Scrolling until position 19 is visible and
		// letting the list settle triggers the load.
		int positionEnd = manager.getItemCount() - 1;

		if(visibleItemCount > 0
			&& newState == RecyclerView.SCROLL_STATE_IDLE
			&& lastVisiblePosition >= positionEnd) {

			// presenterRef is set in the constructor and never cleared. When the presenter has
			// been collected, get() returns null and the resulting NullPointerException is caught,
			// skipping the load.
			if(this.presenterRef == null) {
				return;
			}

			try {

				boolean hasMoreData = this.presenterRef.get().hasMore();

				if(hasMoreData) {
					Log.d(TAG, TAG+"->onScrollStateChanged() load more data");
					this.presenterRef.get().requestLoad(3);
				}
			} catch(NullPointerException ex) {
			}
		}
	}

	private static final int LINEAR_LAYOUT = 1;
	private static final int GRID_LAYOUT = 2;

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
		if(layoutManager == null) {
			throw new NullPointerException("layoutManager must not be null!");
		}

		if(layoutType == 0) {
			// GridLayoutManager extends LinearLayoutManager, so this branch also matches grids;
			// both branches call the same findLastVisibleItemPosition.
			if(layoutManager instanceof LinearLayoutManager) {
				layoutType = LINEAR_LAYOUT;
			} else if(layoutManager instanceof GridLayoutManager){
				layoutType = GRID_LAYOUT;
			} else {
				// Any other manager, such as a staggered grid, throws on the first scroll.
				throw new RuntimeException("Unsupported layout type!");
			}
		}

		switch(layoutType) {
			case LINEAR_LAYOUT:
				LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
				lastVisiblePosition = linearLayoutManager.findLastVisibleItemPosition();
				break;
			case GRID_LAYOUT:
				GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
				lastVisiblePosition = gridLayoutManager.findLastVisibleItemPosition();
				break;
			default:
				break;
		}
	}
}
