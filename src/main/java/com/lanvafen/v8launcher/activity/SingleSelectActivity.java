/*
 * launch stores the listener in a static field and passes the title, subtitle, labels, checked
 * index and mode as intent extras. onCreate reads these back and fills a ListView through
 * OptionAdapter. A tap records the position, calls the listener and then finishes. The listener
 * therefore runs before the screen closes and before the calling activity resumes.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvafen.vsharelauncher.R;

/**
 * Option picker: a title, one row per option with the checked one marked, and the listener given to
 * launch called with the picked position. Mode 0 shows the labels as text, mode 1 as colour
 * swatches (labels are "#rrggbb"), mode 2 as the names of page effects.
 */
public class SingleSelectActivity extends Activity {
	/**
	 * Only MODE_COLOR changes how a row is drawn; every other mode value, including 2, takes the
	 * text branch.
	 */
	private static final int MODE_TEXT = 0;
	private static final int MODE_COLOR = 1;

	public interface OnOptionSelectedListener {
		void onSelected(int position);
	}

	/** Kept static, since a listener cannot ride in the intent. */
	private static OnOptionSelectedListener listener;

	private String[] labels;
	private int checked;
	private int mode;

	/**
	 * checked is the index of the row shown as chosen, so 2 marks the third label. A null subtitle
	 * keeps the back button's text from the layout.
	 */
	public static void launch(Activity activity, String title, String subtitle, String[] labels,
			int checked, int mode, OnOptionSelectedListener l) {
		// Each launch overwrites the static listener, so only the latest caller is notified.
		// Passing null means a tap only closes the screen.
		listener = l;
		Intent intent = new Intent(activity, SingleSelectActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("subtitle", subtitle);
		intent.putExtra("labels", labels);
		intent.putExtra("checked", checked);
		intent.putExtra("mode", mode);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.single_select_layout);
		Intent intent = getIntent();
		labels = intent.getStringArrayExtra("labels");
		// A missing checked extra defaults to 0, which marks the first row.
		checked = intent.getIntExtra("checked", 0);
		mode = intent.getIntExtra("mode", MODE_TEXT);
		((TextView) findViewById(R.id.select_title)).setText(intent.getStringExtra("title"));
		TextView back = (TextView) findViewById(R.id.back_btn);
		String subtitle = intent.getStringExtra("subtitle");
		// With no subtitle extra, the back button keeps the text it has in the layout.
		if (subtitle != null) {
			back.setText(subtitle);
		}
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ListView list = (ListView) findViewById(R.id.select_list);
		list.setAdapter(new OptionAdapter());
		// Scrolls the list so the checked row is in view when the screen opens.
		list.setSelection(checked);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Keeps checked in step with the tap before the listener runs, even though the
				// screen closes right after.
				checked = position;
				if (listener != null) {
					listener.onSelected(position);
				}
				finish();
			}
		});
	}

	class OptionAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Null labels give an empty list instead of failing on labels.length.
			return labels == null ? 0 : labels.length;
		}

		@Override
		public Object getItem(int position) {
			return labels[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one. Each branch below resets the swatch
			// visibility, the label text and the check state, so nothing carries over from the
			// row's previous position.
			View view = convertView != null ? convertView
					: LayoutInflater.from(SingleSelectActivity.this).inflate(R.layout.single_select_item, parent, false);
			TextView label = (TextView) view.findViewById(R.id.select_label);
			View swatchFrame = view.findViewById(R.id.select_swatch_frame);
			if (mode == MODE_COLOR) {
				swatchFrame.setVisibility(View.VISIBLE);
				// parseColor needs a form such as "#ff8800". A label it cannot parse throws
				// IllegalArgumentException while the row is being drawn.
				view.findViewById(R.id.select_swatch).setBackgroundColor(Color.parseColor(labels[position]));
				label.setText("");
			} else {
				swatchFrame.setVisibility(View.GONE);
				label.setText(labels[position]);
			}
			((RadioButton) view.findViewById(R.id.select_check)).setChecked(position == checked);
			return view;
		}
	}
}
