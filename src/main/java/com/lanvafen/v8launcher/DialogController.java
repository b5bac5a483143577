/*
 * Turns a Params holder into a vertical LinearLayout and makes it the whole content of the given
 * window. DialogActivity creates one controller per window in onCreate and calls installContent
 * after its subclass has filled the params.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Builds a dialog-style window from Params: the title on top, then the list of the adapter, then
 * the custom view; each part only when it is set.
 */
public class DialogController {

	/**
	 * A plain holder that is filled field by field before installContent. A null field, or an
	 * empty title, leaves that part out of the column.
	 */
	public static class Params {
		public CharSequence title;
		public View view;
		public ListAdapter adapter;
	}

	private final Context context;
	private final Window window;

	public DialogController(Context context, Window window) {
		this.context = context;
		this.window = window;
	}

	public void installContent(Params params) {
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		if (params.title != null && params.title.length() > 0) {
			TextView title = new TextView(context);
			title.setText(params.title);
			title.setTextSize(20);
			// Converts 16dp to pixels for the padding on every side, so a density of 2.0 gives 32
			// px. The text size of 20 is in sp.
			int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
			title.setPadding(pad, pad, pad, pad);
			content.addView(title);
		}
		if (params.adapter != null) {
			ListView list = new ListView(context);
			list.setAdapter(params.adapter);
			// Weight 1 gives the list any spare height in the column; the custom view below gets
			// no weight.
			content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		if (params.view != null) {
			content.addView(params.view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Replaces whatever the window showed before. Calling installContent again rebuilds the
		// whole column from the params.
		window.setContentView(content);
	}
}
