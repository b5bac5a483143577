/*
 * Lets the user mark apps as hidden or visible, switching between a view of all apps and a view of
 * only the hidden ones. loadAllApps and loadHiddenApps fill allApps from AppLoader or
 * HiddenAppManager and send MSG_REFRESH. Its handler copies allApps into visibleApps, which the
 * adapter reads, and shows the empty text when the hidden view has nothing. Each row's checkbox
 * writes straight to HiddenAppManager. Any user toggle sets changed, and onPause then broadcasts
 * Launcher.ACTION_RESET.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.v8launcher.data.HiddenAppManager;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;

public class HideAppActivity extends Activity implements OnClickListener {

	private final String TAG = HideAppActivity.class.getSimpleName();

	private ListView list;
	private Button allButton;
	private Button hiddenButton;
	private TextView emptyText;

	/**
	 * Cleared in onResume, so only toggles made since the last resume trigger the broadcast in
	 * onPause.
	 */
	private boolean changed;

	private LayoutInflater inflater;

	/**
	 * True means checkbox events are handled, false means they are ignored. It is set false while
	 * code calls setSelected or setChecked, so those calls do not count as user toggles.
	 */
	private boolean listenerEnabled = true;

	private AppAdapter adapter;

	/**
	 * Chooses which source fills allApps, and whether rows drop the visible icon and the empty
	 * text may show.
	 */
	private boolean hiddenOnly;

	private ArrayList<AppItem> allApps = new ArrayList<AppItem>();

	/**
	 * The adapter reads only this list, and it changes only in the MSG_REFRESH handler, so a
	 * reload appears once that message is handled.
	 */
	private ArrayList<AppItem> visibleApps = new ArrayList<AppItem>();

	private void initViews() {
		inflater = LayoutInflater.from(this);
		list = (ListView) findViewById(R.id.list);
		adapter = new AppAdapter();
		list.setAdapter(adapter);
		list.setDividerHeight(1);
		emptyText = (TextView) findViewById(R.id.empty_text);
		allButton = (Button) findViewById(R.id.selector_all);
		allButton.setOnClickListener(this);
		hiddenButton = (Button) findViewById(R.id.selector_hidden);
		hiddenButton.setOnClickListener(this);
		findViewById(R.id.back_btn).setOnClickListener(this);

		// Starts in the all-apps view, since hiddenOnly defaults to false.
		loadAllApps();
	}

	private void showAll() {
		hiddenOnly = false;
		emptyText.setVisibility(View.GONE);
		loadAllApps();
		updateSelectors();
	}

	private void showHidden() {
		hiddenOnly = true;
		loadHiddenApps();
		updateSelectors();
	}

	/**
	 * Exactly one selector button ends up selected, matching hiddenOnly.
	 */
	private void updateSelectors() {
		listenerEnabled = false;
		if (hiddenOnly) {
			allButton.setSelected(false);
			hiddenButton.setSelected(true);
		} else {
			allButton.setSelected(true);
			hiddenButton.setSelected(false);
		}
		listenerEnabled = true;

	}

	private void loadAllApps() {
		allApps.clear();
		allApps.addAll(AppLoader.getInstance().getAllApps());
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	private void loadHiddenApps() {
		allApps.clear();
		allApps.addAll(HiddenAppManager.getInstance().getHiddenApps());
		handler.sendEmptyMessage(MSG_REFRESH);
	}

	class AppAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return visibleApps != null ? visibleApps.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			AppViewHolder holder;
			if (convertView != null) {
				view = convertView;
				holder = (AppViewHolder) view.getTag();
			} else {
				view = inflater.inflate(R.layout.hide_app_list_item, null);
				holder = new AppViewHolder();
				holder.title = (TextView) view.findViewById(R.id.app_title);
				holder.icon = (ImageView) view.findViewById(R.id.app_icon);
				holder.visibleIcon = view.findViewById(R.id.visible_icon);
				holder.checkbox = (CheckBox) view
						.findViewById(R.id.hidden_checkbox);
				// The listener is attached once, when the row is inflated. It finds the row's
				// current holder through the checkbox tag set below.
				holder.checkbox.setOnCheckedChangeListener(checkedListener);
				view.setTag(holder);
			}

			AppItem app = visibleApps.get(position);
			holder.app = app;
			holder.title.setText(app.title);
			// Set on every bind, so a recycled checkbox reports the app it now shows and not the
			// one it showed before.
			holder.checkbox.setTag(holder);
			if (app.icon != null)
				holder.icon.setImageBitmap(app.icon);

			// setChecked below would fire checkedListener; switching listenerEnabled off stops
			// this bind from hiding or unhiding the app.
			listenerEnabled = false;
			if (HiddenAppManager.getInstance().isHidden(app.activityName)) {
				holder.visibleIcon.setVisibility(View.INVISIBLE);
				holder.checkbox.setChecked(true);

			} else {
				holder.visibleIcon.setVisibility(View.VISIBLE);
				holder.checkbox.setChecked(false);
			}

			// In the hidden view every row is a hidden app, so the visible icon is taken out of
			// the layout.
			if (hiddenOnly) {
				holder.visibleIcon.setVisibility(View.GONE);
			}

			listenerEnabled = true;

			return view;
		}

	}

	private final int MSG_REFRESH = 1;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_REFRESH:
				if (allApps != null) {
					visibleApps.clear();
					visibleApps.addAll(allApps);
					adapter.notifyDataSetChanged();
				}

				// The empty text can show only in the hidden view, and only when visibleApps is
				// empty.
				if (hiddenOnly) {
					if (visibleApps == null || visibleApps.size() == 0) {
						emptyText.setVisibility(View.VISIBLE);
					} else {
						emptyText.setVisibility(View.GONE);
					}
				} else {
					emptyText.setVisibility(View.GONE);
				}

				break;

			default:
				break;
			}
		}
	};

	class AppViewHolder {
		public TextView title;
		public ImageView icon;
		public View visibleIcon;
		public CheckBox checkbox;
		public AppItem app;
	}

	OnCheckedChangeListener checkedListener = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			if (listenerEnabled == false)
				return;

			// Example: in the hidden view with apps A and B, unchecking A removes it from
			// HiddenAppManager and reloads, leaving only B, or the empty text if A was the last.
			// Checking an app hides it at once.
			AppViewHolder holder = (AppViewHolder) button.getTag();
			if (isChecked) {
				HiddenAppManager.getInstance().addHiddenApp(holder.app);
				holder.visibleIcon.setVisibility(View.INVISIBLE);
			} else {
				HiddenAppManager.getInstance().removeHiddenApp(holder.app);
				if (hiddenOnly) {
					loadHiddenApps();
				} else {
					holder.visibleIcon.setVisibility(View.VISIBLE);
				}
			}

			changed = true;
		}

	};

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.selector_all) {
			showAll();
		} else if (id == R.id.selector_hidden) {
			showHidden();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hide_app_layout);
		Log.d("Activity", getClass().getName().toString());
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		PageTracker.onPause(this);
		if (changed)
			sendBroadcast(new Intent(Launcher.ACTION_RESET));
	}

	@Override
	public void onResume() {
		super.onResume();
		PageTracker.onResume(this);
		// Resetting changed and redrawing rows makes each checkbox reread HiddenAppManager after
		// the user returns.
		changed = false;
		updateSelectors();
		adapter.notifyDataSetChanged();
	}
}
