/*
 * Creates the item views a DataListAdapter asks for, choosing what to build from the view type
 * code. Types 1000, 1003 and 1004 inflate theme and icon-store item layouts into the parent
 * without attaching them. Types 1001, 1002 and any unknown type get an empty plain View, so the
 * adapter always receives a non-null view.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvafen.vsharelauncher.R;

public class ItemViewFactory
	implements DataListAdapter. ViewFactory {

	private final String tag = getClass().getSimpleName();
	private final boolean flag = false;

	private View inflateMoreTheme(Context context, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);

		// attachToRoot is false: the RecyclerView attaches the view itself, but parent still
		// supplies its layout params.
		return inflater.inflate(R.layout.more_theme_layout, parent, false);
	}

	private View inflateNormalTheme(Context context, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		return inflater.inflate(R.layout.theme_normal_item, parent, false);

	}

	@Override
	public View createView(int viewType, ViewGroup parent) {

		View view = null;
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);

		switch (viewType) {

			case 1000:
				view = inflateNormalTheme(context, parent);
				break;

			// Both codes fall through to an empty plain View, the same result as the default
			// branch.
			case 1001:
			case 1002:
				view = new View(context);
				break;

			case 1003:
				view = inflateMoreTheme(context, parent);
				break;

			case 1004:
				view = inflater.inflate(R.layout.custom_icon_store_item, parent, false);
				break;

			default:
				view = new View(context);
				break;
		}

		return view;
	}
}
