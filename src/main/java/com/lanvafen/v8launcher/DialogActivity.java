package com.lanvafen.v8launcher;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity shown as a dialog: a subclass fills columns after onCreate, then calls setupViews to
 * build its window from them.
 */
public class DialogActivity extends Activity {
	protected DialogController controller;
	protected DialogController.Params columns;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = new DialogController(this, getWindow());
		columns = new DialogController.Params();
	}

	/**
	 * Call this only after onCreate, once columns are filled. Parts set afterwards are not shown.
	 */
	protected void setupViews() {
		controller.installContent(columns);
	}
}
