package com.lanvafen.v8launcher.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog in the given theme whose whole content is the given view.
 */
public class StyledDialog extends Dialog {
	/**
	 * The content is set here, so callers only need to call show().
	 */
	public StyledDialog(Context context, View content, int themeResId) {
		super(context, themeResId);
		setContentView(content);
	}
}
