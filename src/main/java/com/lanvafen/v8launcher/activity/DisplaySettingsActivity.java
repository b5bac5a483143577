/*
 * Shows and edits launcher display settings: page rows and columns, dock columns, icon and label
 * size, label text color and page transition effect, each kept as an int preference through
 * DeviceUtil. onResume reads every preference into a field and its value view. A click on a
 * setting finds where the current value sits in that setting's options array and opens
 * SingleSelectActivity with that position checked and a listener. The listener maps the chosen
 * position back to a value and stores it. Layout and size listeners then broadcast
 * Launcher.ACTION_RESET, while the effect listener calls AppLoader.setDisplayMode. Badges on the
 * text color and effect rows show until those rows are first opened.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.vsharelauncher.R;

public class DisplaySettingsActivity extends Activity implements OnClickListener {
	/**
	 * Preference keys for the stored settings; the two new-feature keys hold booleans, the rest
	 * ints.
	 */
	public static String pageAppRowKey = "page_app_row";
	public static String pageAppColumnKey = "page_app_column";
	public static String dockAppColumnKey = "dock_app_column";
	public static String textColorKey = "text_color_value";
	public static String iconSizeKey = "icon_size";
	public static String labelSizeKey = "label_size";
	public static String effectTypeKey = "effect_type_value";
	public static String effectNewFeatureKey = "effect_new_feature";
	public static String textColorNewFeatureKey = "text_color_new_feature";
	ImageView textColorNewFeature;
	ImageView effectNewFeature;
	/**
	 * Copies of the stored values, refreshed in onResume and used to pick the checked position in
	 * each dialog.
	 */
	int pageAppRow;
	int pageAppColumn;
	int dockAppColumn;
	int textColorIndex;
	int iconSize;
	int labelSize;
	int effectType;
	
	TextView pageAppRowValue;
	TextView pageAppColumnValue;
	TextView dockAppColumnValue;
	View textColorView;
	TextView iconSizeValue;
	TextView textSizeValue;
	TextView effectTypeValue;
	
	/**
	 * Parallel to ROW_LABELS: dialog position i stores ROW_OPTIONS[i]; for example, position 2
	 * stores 6 rows.
	 */
	int[] ROW_OPTIONS = {4,5,6};
	String[] ROW_LABELS = {"4","5","6"};
	/**
	 * Shared by the page column and dock column dialogs.
	 */
	int[] COLUMN_OPTIONS = {4,5};
	String[] COLUMN_LABELS = {"4", "5"};
	
	/**
	 * SIZE_LABELS is filled in onCreate in the order small, middle, big, matching this array's
	 * order.
	 */
	int[] SIZE_OPTIONS = {LayoutMetrics.SCALE_SMALL, LayoutMetrics.SCALE_NORMAL, LayoutMetrics.SCALE_LARGE};
	String[] SIZE_LABELS = new String[SIZE_OPTIONS.length];
	
	/**
	 * The text color preference stores an index into TEXT_COLORS, not a color value.
	 */
	public static int DEFAULT_TEXT_COLOR_INDEX = 0;
	public static int ALT_TEXT_COLOR_INDEX = 1;
	/**
	 * Stored as the effect preference value and passed to AppLoader.setDisplayMode.
	 */
	public static int EFFECT_DEFAULT = 0;
	public static int EFFECT_ZROTATE = 1;
	public static int EFFECT_SCALE = 2;
	public static int EFFECT_WILD = 3;
	public static int EFFECT_BULLDOZE = 4;
	public static int EFFECT_CARDSTACK = 5;
	public static int EFFECT_CUBE = 6;
	public static int EFFECT_FADE = 7;
	public static int EFFECT_FLIP = 8;
	public static int EFFECT_FLIPX = 9;
	/**
	 * Hex strings parsed with Color.parseColor for the swatch; the color dialog receives them
	 * directly as its option labels.
	 */
	public static String[] TEXT_COLORS = {"#ffffff","#000000","#723e28","#fcab98","#426cb6","#335815","#8575cd","#19d1c9",
			"#fc8a03","#3130c9","#fc525d","#491560","#93da00","#ffb600","#100fab","#00a52c","#dd331c",
			"#fff000","#f044a6"};
	int[] TEXT_COLOR_INDICES ={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19};
	/**
	 * Dialog position i stores EFFECT_OPTIONS[i]; EFFECT_LABELS is filled in onCreate in this same
	 * order.
	 */
	int[] EFFECT_OPTIONS = { 
			EFFECT_DEFAULT,
			EFFECT_ZROTATE,
			EFFECT_SCALE,
			EFFECT_WILD,
			EFFECT_BULLDOZE,
			EFFECT_CARDSTACK,
			EFFECT_CUBE,
			EFFECT_FADE,
			EFFECT_FLIP
			};
	String[] EFFECT_LABELS = new String[EFFECT_OPTIONS.length];
	
	/**
	 * Each flag defaults to true, so a badge shows until onClick writes false for its row; the
	 * next onResume, after the dialog closes, then hides it.
	 */
	private void updateNewFeatureBadges(){
		if(DeviceUtil.getBoolPref(this, textColorNewFeatureKey, true)){
			textColorNewFeature.setVisibility(View.VISIBLE);
		}else {
			textColorNewFeature.setVisibility(View.GONE);
		}
		
		if(DeviceUtil.getBoolPref(this, effectNewFeatureKey, true)){
			effectNewFeature.setVisibility(View.VISIBLE);
		}else {
			effectNewFeature.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Attaches this activity as click handler to each setting row and keeps the views that show
	 * the current values.
	 */
	private void bindViews() {
		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.page_app_row).setOnClickListener(this);
		findViewById(R.id.page_app_column).setOnClickListener(this);
		findViewById(R.id.dock_app_column).setOnClickListener(this);
		findViewById(R.id.icon_size).setOnClickListener(this);
		findViewById(R.id.text_size).setOnClickListener(this);
		findViewById(R.id.text_color).setOnClickListener(this);
		findViewById(R.id.effect_type).setOnClickListener(this);
		pageAppRowValue = (TextView) findViewById(R.id.page_app_row_value);
		pageAppColumnValue = (TextView) findViewById(R.id.page_app_column_value);
		dockAppColumnValue = (TextView) findViewById(R.id.dock_app_column_value);
		textColorView = findViewById(R.id.text_color_view);
		iconSizeValue = (TextView) findViewById(R.id.icon_size_value);
		textSizeValue = (TextView) findViewById(R.id.text_size_value);
		effectTypeValue = (TextView) findViewById(R.id.effect_type_value);
		textColorNewFeature = (ImageView) findViewById(R.id.text_color_new_feature);
		effectNewFeature = (ImageView) findViewById(R.id.effct_new_feature);
	}
	
	/**
	 * Reads the stored value with a fallback from LayoutMetrics and shows it as plain digits.
	 */
	private void loadPageAppRow(){
		pageAppRow = DeviceUtil.getIntPref(this, pageAppRowKey,LayoutMetrics.defaultColumns);
		pageAppRowValue.setText(String.valueOf(pageAppRow));
	}
	
	private void loadPageAppColumn(){
		pageAppColumn = DeviceUtil.getIntPref(this, pageAppColumnKey,LayoutMetrics.defaultRows);
		pageAppColumnValue.setText(String.valueOf(pageAppColumn));
	}
	
	private void loadDockAppColumn(){
		dockAppColumn = DeviceUtil.getIntPref(this, dockAppColumnKey,LayoutMetrics.defaultFolderColumns);
		dockAppColumnValue.setText(String.valueOf(dockAppColumn));	
	}
	
	/**
	 * The stored index picks an entry of TEXT_COLORS, whose hex string becomes the swatch
	 * background.
	 */
	private void loadTextColor(){
		textColorIndex = DeviceUtil.getIntPref(this, textColorKey,DEFAULT_TEXT_COLOR_INDEX);
		textColorView.setBackgroundColor(Color.parseColor(TEXT_COLORS[textColorIndex]));
	}
	
	/**
	 * A stored value matching none of the constants leaves the previous text in place. The mode is
	 * pushed to AppLoader on every resume, so the loader follows the stored preference.
	 */
	private void loadEffectType(){
		effectType = DeviceUtil.getIntPref(this, effectTypeKey,EFFECT_DEFAULT);
		if(effectType == EFFECT_DEFAULT){
			effectTypeValue.setText(R.string.effect_default);
		}else if(effectType == EFFECT_ZROTATE){
			effectTypeValue.setText(R.string.effect_zrotate);
		}else if(effectType == EFFECT_SCALE){
			effectTypeValue.setText(R.string.effect_scale);
		}else if(effectType == EFFECT_WILD){
			effectTypeValue.setText(R.string.effect_wild);
		}else if(effectType == EFFECT_BULLDOZE){
			effectTypeValue.setText(R.string.effect_bulldoze);
		}else if(effectType == EFFECT_CARDSTACK){
			effectTypeValue.setText(R.string.effect_cardstack);
		}else if(effectType == EFFECT_CUBE){
			effectTypeValue.setText(R.string.effect_cube);
		}else if(effectType == EFFECT_FADE){
			effectTypeValue.setText(R.string.effect_fade);
		}else if(effectType == EFFECT_FLIP){
			effectTypeValue.setText(R.string.effect_flip);
		}else if(effectType == EFFECT_FLIPX){
			effectTypeValue.setText(R.string.effect_flipx);
		}
		AppLoader.setDisplayMode(effectType);
	}
	
	/**
	 * Maps the stored scale constant to a size word; an unmatched value leaves the text unchanged.
	 */
	private void loadIconSize(){
		iconSize = DeviceUtil.getIntPref(this, iconSizeKey,LayoutMetrics.SCALE_NORMAL);
		if(iconSize == LayoutMetrics.SCALE_NORMAL){
			iconSizeValue.setText(R.string.setting_size_middle);
		}else if(iconSize == LayoutMetrics.SCALE_SMALL){
			iconSizeValue.setText(R.string.setting_size_small);
		}else if(iconSize == LayoutMetrics.SCALE_LARGE){
			iconSizeValue.setText(R.string.setting_size_big);
		}
	}
	
	private void loadLabelSize(){
		labelSize = DeviceUtil.getIntPref(this, labelSizeKey,LayoutMetrics.SCALE_NORMAL);
		if(labelSize == LayoutMetrics.SCALE_NORMAL){
			textSizeValue.setText(R.string.setting_size_middle);
		}else if(labelSize == LayoutMetrics.SCALE_SMALL){
			textSizeValue.setText(R.string.setting_size_small);
		}else if(labelSize == LayoutMetrics.SCALE_LARGE){
			textSizeValue.setText(R.string.setting_size_big);
		}
	}
	
	/**
	 * The checked position falls back to 0 when the current value is not among the options; for
	 * example, pageAppRow 5 gives position 1.
	 */
	private void showRowDialog(){
		int checkedIndex = 0;
		for(int i=0;i<ROW_OPTIONS.length;i++){
			if(pageAppRow == ROW_OPTIONS[i]){
				checkedIndex = i;
				break;
			}
		}
		
		SingleSelectActivity.launch(this, getString(R.string.page_app_row), null, ROW_LABELS,
				checkedIndex,0,rowListener);
	}
	
	private void showColumnDialog(){
		int checkedIndex = 0;
		for(int i=0;i<COLUMN_OPTIONS.length;i++){
			if(pageAppColumn == COLUMN_OPTIONS[i]){
				checkedIndex = i;
				break;
			}
		}
		
		SingleSelectActivity.launch(this, getString(R.string.page_app_column), null, COLUMN_LABELS,
				checkedIndex, 0,columnListener);
	}
	
	private void showDockDialog(){
		int checkedIndex = 0;
		for(int i=0;i<COLUMN_OPTIONS.length;i++){
			if(dockAppColumn == COLUMN_OPTIONS[i]){
				checkedIndex = i;
				break;
			}
		}
		
		SingleSelectActivity.launch(this, getString(R.string.dock_app_column), null, COLUMN_LABELS,
				checkedIndex,0,dockListener);
	}
	
	private void showIconSizeDialog(){
		int checkedIndex = 0;
		for(int i=0;i<SIZE_OPTIONS.length;i++){
			if(iconSize == SIZE_OPTIONS[i]){
				checkedIndex = i;
				break;
			}
		}
		
		SingleSelectActivity.launch(this, getString(R.string.setting_icon_size), null, SIZE_LABELS,
				checkedIndex, 0,iconSizeListener);
	}
	
	private void showLabelSizeDialog(){
		int checkedIndex = 0;
		for(int i=0;i<SIZE_OPTIONS.length;i++){
			if(labelSize == SIZE_OPTIONS[i]){
				checkedIndex = i;
				break;
			}
		}
		SingleSelectActivity.launch(this, getString(R.string.setting_label_size), null, SIZE_LABELS,
				checkedIndex,0,labelSizeListener);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(id == R.id.back_btn){
			finish();
		}else if(id == R.id.text_color){
			int checkedIndex = 0;
			for(int i=0;i<TEXT_COLOR_INDICES.length;i++){
				if(textColorIndex == TEXT_COLOR_INDICES[i]){
					checkedIndex = i;
					break;
				}
			}
			// Cleared before launching, so the badge is already hidden when onResume runs on
			// return.
			DeviceUtil.setBoolPref(this, textColorNewFeatureKey, false);
			SingleSelectActivity.launch(this, getString(R.string.setting_text_color), 
					getString(R.string.launcher_settings), TEXT_COLORS, checkedIndex, 1,textColorListener);
		}else if(id == R.id.effect_type){
			int checkedIndex = 0;
			for(int i=0;i<EFFECT_OPTIONS.length;i++){
				if(effectType == EFFECT_OPTIONS[i]){
					checkedIndex = i;
					break;
				}
			}
			DeviceUtil.setBoolPref(this, effectNewFeatureKey, false);
			SingleSelectActivity.launch(this, getString(R.string.setting_effect_type), 
					getString(R.string.launcher_settings), EFFECT_LABELS, checkedIndex, 2,effectListener);
		}else if(id == R.id.page_app_row){
			showRowDialog();
		}else if(id == R.id.page_app_column){
			showColumnDialog();
		}else if(id == R.id.dock_app_column){
			showDockDialog();
		}else if(id == R.id.icon_size){
			showIconSizeDialog();
		}else if(id == R.id.text_size){
			showLabelSizeDialog();
		}
	}

	/**
	 * Labels are filled here, before any dialog can open, because getString needs the created
	 * activity; their indices must follow SIZE_OPTIONS and EFFECT_OPTIONS.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.display_seting_layout);
		Log.d("Activity", getClass().getName().toString());
		SIZE_LABELS[0] = getString(R.string.setting_size_small);
		SIZE_LABELS[1] = getString(R.string.setting_size_middle);
		SIZE_LABELS[2] = getString(R.string.setting_size_big);
		EFFECT_LABELS[0] = getString(R.string.effect_default);
		EFFECT_LABELS[1] = getString(R.string.effect_zrotate);
		EFFECT_LABELS[2] = getString(R.string.effect_scale);
		EFFECT_LABELS[3] = getString(R.string.effect_wild);
		EFFECT_LABELS[4] = getString(R.string.effect_bulldoze);
		EFFECT_LABELS[5] = getString(R.string.effect_cardstack);
		EFFECT_LABELS[6] = getString(R.string.effect_cube);
		EFFECT_LABELS[7] = getString(R.string.effect_fade);
		EFFECT_LABELS[8] = getString(R.string.effect_flip);
		bindViews();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		PageTracker.onPagePause(this);
	}
	
	/**
	 * Reloading every value here makes choices made in SingleSelectActivity show once this
	 * activity returns to the front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		PageTracker.onPageResume(this);
		loadPageAppRow();
		loadPageAppColumn();
		loadDockAppColumn();
		loadTextColor();
		loadIconSize();
		loadLabelSize();
		loadEffectType();
		updateNewFeatureBadges();
	}
	
	SingleSelectActivity.OnOptionSelectedListener textColorListener = new SingleSelectActivity.OnOptionSelectedListener() {
		
		@Override
		public void onSelected(int positionIndex) {
			// Positions beyond the array are ignored and nothing is stored.
			if(positionIndex < TEXT_COLOR_INDICES.length){
				int index = TEXT_COLOR_INDICES[positionIndex];
				if(index == DEFAULT_TEXT_COLOR_INDEX){}
				textColorIndex = index;
				DeviceUtil.setIntPref(DisplaySettingsActivity.this, textColorKey, index);
			}
		}
	}; 
	
	SingleSelectActivity.OnOptionSelectedListener effectListener = new SingleSelectActivity.OnOptionSelectedListener() {
		
		@Override
		public void onSelected(int positionIndex) {
			if(positionIndex < EFFECT_OPTIONS.length){
				int value = EFFECT_OPTIONS[positionIndex];
				effectType = value;
				DeviceUtil.setIntPref(DisplaySettingsActivity.this, effectTypeKey, value);
				// Applied at once through AppLoader; unlike the layout settings, no reset
				// broadcast is sent.
				AppLoader.setDisplayMode(value);
			}
		}
	}; 
	
	SingleSelectActivity.OnOptionSelectedListener rowListener = new SingleSelectActivity.OnOptionSelectedListener() {
		
		@Override
		public void onSelected(int positionIndex) {
			if(positionIndex < ROW_OPTIONS.length){
				int value = ROW_OPTIONS[positionIndex];
				pageAppRow = value;
				DeviceUtil.setIntPref(DisplaySettingsActivity.this, pageAppRowKey, value);
				// Sent after the preference is written, so receivers of the reset can read the new
				// value.
				Intent intent = new Intent(Launcher.ACTION_RESET);
		        sendBroadcast(intent);
			}
		}
	};
	
	SingleSelectActivity.OnOptionSelectedListener columnListener = new SingleSelectActivity.OnOptionSelectedListener() {
		
		@Override
		public void onSelected(int positionIndex) {
			if(positionIndex < COLUMN_OPTIONS.length){
				int value = COLUMN_OPTIONS[positionIndex];
				pageAppColumn = value;
				DeviceUtil.setIntPref(DisplaySettingsActivity.this, pageAppColumnKey, value);
				Intent intent = new Intent(Launcher.ACTION_RESET);
		        sendBroadcast(intent);
			}
		}
	};
	
	SingleSelectActivity.OnOptionSelectedListener dockListener = new SingleSelectActivity.OnOptionSelectedListener() {
		
		@Override
		public void onSelected(int positionIndex) {
			if(positionIndex < COLUMN_OPTIONS.length){
				int value = COLUMN_OPTIONS[positionIndex];
				dockAppColumn = value;
				DeviceUtil.setIntPref(DisplaySettingsActivity.this, dockAppColumnKey, value);
				Intent intent = new Intent(Launcher.ACTION_RESET);
		        sendBroadcast(intent);
			}
		}
	};
	
	SingleSelectActivity.OnOptionSelectedListener iconSizeListener = new SingleSelectActivity.OnOptionSelectedListener() {
		
		@Override
		public void onSelected(int positionIndex) {
			// Icon and label size share SIZE_OPTIONS, so position 0 stores SCALE_SMALL for either
			// setting.
			if(positionIndex < SIZE_OPTIONS.length){
				int value = SIZE_OPTIONS[positionIndex];
				iconSize = value;
				DeviceUtil.setIntPref(DisplaySettingsActivity.this, iconSizeKey, value);
				Intent intent = new Intent(Launcher.ACTION_RESET);
		        sendBroadcast(intent);
			}
		}
	};
	
	SingleSelectActivity.OnOptionSelectedListener labelSizeListener = new SingleSelectActivity.OnOptionSelectedListener() {
		
		@Override
		public void onSelected(int positionIndex) {
			if(positionIndex < SIZE_OPTIONS.length){
				int value = SIZE_OPTIONS[positionIndex];
				labelSize = value;
				DeviceUtil.setIntPref(DisplaySettingsActivity.this, labelSizeKey, value);
				Intent intent = new Intent(Launcher.ACTION_RESET);
		        sendBroadcast(intent);
			}
		}
	};
}
