/*
 * Wraps ViewPager around a plain list of views that is the adapter's data. Pages are added to the
 * list and then published with refreshPages. A selection listener keeps selectedPage up to date
 * and forwards each settled page to the single OnPageChangeListener.
 */
package com.lanvafen.v8launcher.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Horizontal pager of full-width views that snaps to a page and reports the page it settles on.
 */
public class PageContainerX extends ViewPager {

	public interface OnPageChangeListener {
		void onPageChanged(int pageIndex);
	}

	private final ArrayList<View> pages = new ArrayList<View>();
	private OnPageChangeListener listener;
	/**
	 * -1 means no page has been reported since the last refresh.
	 */
	private int selectedPage = -1;

	private final PagerAdapter adapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The same view object is both the page and its key, which isViewFromObject's identity
			// check relies on.
			View page = pages.get(position);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Views gone from the list return POSITION_NONE, so notifyDataSetChanged makes the
			// pager drop them; kept views report their current index.
			int index = pages.indexOf(object);
			return index < 0 ? POSITION_NONE : index;
		}
	};

	public PageContainerX(Context context) {
		this(context, null);
	}

	public PageContainerX(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdapter(adapter);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectedPage = position;
				if (listener != null) {
					listener.onPageChanged(position);
				}
			}
		});
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		this.listener = listener;
	}

	public void removeAllPages() {
		pages.clear();
		// Notifies at once, unlike addPage, so the pager empties immediately.
		adapter.notifyDataSetChanged();
	}

	/** The page shows after refreshPages. */
	public void addPage(View page) {
		pages.add(page);
	}

	/** Shows the pages added and selects the first, reporting it even when it was selected before. */
	public void refreshPages() {
		selectedPage = -1;
		adapter.notifyDataSetChanged();
		setCurrentItem(0, false);
		// If setCurrentItem fired onPageSelected, selectedPage is already 0 and the listener is
		// not called twice; an empty list reports nothing.
		if (selectedPage != 0 && !pages.isEmpty() && listener != null) {
			listener.onPageChanged(0);
		}
	}
}
