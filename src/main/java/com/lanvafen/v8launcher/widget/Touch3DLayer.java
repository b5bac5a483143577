/*
 * Shows a full-screen overlay for a long-pressed home-screen widget: the overlay's background
 * fades in, then a themed menu panel pops out of the widget's icon. showFor stores the widget and
 * calls refreshMenu, which picks the menu content for that kind of widget and writes it into the
 * shared menuItems, title, showTitle and weatherMode fields. fadeHandler then raises the
 * background alpha step by step, and at full alpha buildMenuLayout builds the panel from those
 * fields, places it and animates it open. A tap on a row goes through MenuItemClickListener, which
 * runs the matching intent, dialog or theme change and then calls hideMenu to shrink the panel
 * back before the overlay is cleared. dispatchDraw redraws the selected widget over everything
 * else.
 */
package com.lanvafen.v8launcher.widget;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvafen.v8launcher.activity.FeedBackActivity;
import com.lanvafen.v8launcher.activity.HideAppActivity;
import com.lanvafen.v8launcher.activity.LaucherApplication;
import com.lanvafen.v8launcher.activity.ResolverActivity;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.v8launcher.data.ThemeManager;
import com.lanvafen.v8launcher.data.ThemePackage;
import com.lanvafen.v8launcher.data.WeatherManager;
import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceInfo;
import com.lanvafen.v8launcher.LayoutMetrics;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.StoragePaths;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.vsharelauncher.R;

import java.io.File;
import java.util.ArrayList;

public class Touch3DLayer extends RelativeLayout
{
	
	/**
	 * Widget the menu belongs to, set by showFor. Most methods here dereference it without a null
	 * check, so showFor must run before the overlay is drawn, refreshed or built.
	 */
	private BaseWidget	selectItem;
	/**
	 * Created lazily on the first dispatchDraw and reused for every later frame.
	 */
	private DrawFilter	drawFilter;
	private Workspace	workspace;
	/**
	 * URI scheme passed to Uri.fromParts when building the app-details settings URI.
	 */
	private final String packageScheme = "package";
	/**
	 * Message codes for fadeHandler. The two values must stay distinct because handleMessage
	 * branches on msg.what.
	 */
	private final int   showMessage = 1;
	private final int   hideMessage = 20;
	/**
	 * Background alpha reached so far in the fade-in, from 0 up to 255 in steps of 10. showFor,
	 * refreshMenu and the hide message each reset it to 0.
	 */
	private int alpha = 0;
	/**
	 * Rows of the current menu. refreshMenu clears and refills it; buildMenuLayout reads it both
	 * for the rows and to estimate the panel height.
	 */
	private ArrayList<MenuItem>	menuItems = new ArrayList<Touch3DLayer.MenuItem>();
	/**
	 * Panel currently attached to the overlay, or null before the first build. Each build replaces
	 * it.
	 */
	private LinearLayout menuLayout;
	/**
	 * Text for the title row. It defaults to the app item's title and is overridden for weather,
	 * themes and an empty call log.
	 */
	private String   title = null;
	
	/**
	 * When false, buildMenuLayout adds no title row and leaves the title out of the height
	 * estimate.
	 */
	private boolean showTitle = true;
	/**
	 * Set only for weather widgets. It selects the weather colors and the larger row icons.
	 */
	private boolean   weatherMode = false;	
	/**
	 * Standard view constructors. None of them does extra setup; the menu state is filled in later
	 * by showFor.
	 */
	public Touch3DLayer(Context context,
						AttributeSet attrs,
						int defStyle)
	{
		super(context,
				attrs,
				defStyle);
	}

 	public Touch3DLayer(Context context,
						AttributeSet attrs)
	{
		super(context,
				attrs);
    }

	public Touch3DLayer(Context context)
	{
		super(context);
	}

	/**
	 * Builds the open (type 0) or close (any other type) animation for the panel. x and y are the
	 * panel's left and top margins. Scaling runs about the panel's top-left corner, while the
	 * translation moves the panel between its own position and the icon's center. For example, an
	 * icon with left 100 and width 144 has center x 172; with a panel left of 110, dx is 62, so
	 * the open animation starts 62 px to the right and slides back to 0.
	 */
	private AnimationSet buildAnimation(float x, float y, int type)
	{
		AnimationSet animationSet = new AnimationSet(true);
		
		Animation scaleAnimation = null;
		if(type == 0){
			scaleAnimation = new ScaleAnimation(0f,1f,0f,1f);
		}else {
			scaleAnimation = new ScaleAnimation(1f,0f,1f,0f);
		}
		scaleAnimation.setDuration(200);
		animationSet.addAnimation(scaleAnimation);
		// Fill-after keeps the end state, so a closed panel stays at zero scale until the hide
		// message removes it.
		animationSet.setFillAfter(true);
		
		// Icon center in overlay coordinates, taken from the widget's location rect plus half the
		// icon size from LayoutMetrics.
		float iconCenterX = selectItem.getLocationRect().left + LayoutMetrics.getIconWidth()/2;
		float iconCenterY = selectItem.getLocationRect().top + LayoutMetrics.getIconHeight()/2;
		float dx = iconCenterX -x;
		float dy = iconCenterY - y;
		
		TranslateAnimation translateAnimation = null;
		if(type == 0){
		    translateAnimation = new TranslateAnimation(dx,0,dy,0);;
		}else {
			translateAnimation = new TranslateAnimation(0,dx,0,dy);
		}
		
		translateAnimation.setDuration(200);
		animationSet.addAnimation(translateAnimation);
		return animationSet;
	}
	
	/**
	 * Opens the system application-details screen for the given package through an intent built
	 * from the package URI.
	 */
	private void openAppSettings(String package_name)
	{
		Intent intent = new Intent();         
		intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
		Uri uri = Uri.fromParts(packageScheme,package_name,null);
		if(uri != null){
			intent.setData(uri);
		    getContext().startActivity(intent);
		}
	}
	
	/**
	 * Sends the click report as a one-shot HTTP GET on a new thread. Android rejects network calls
	 * on the main thread, so the request cannot run inline in the click handler.
	 */
	private void reportMenuClick(final String name, final String menuType){
		
		new Thread(){
			public void run() {
				HttpHelper.httpGet(AppConfig.emptyUrl() + "?package_name=" + name + "&menu_type=" + menuType);
			};
		}.start();
	}
	
	/**
	 * A null address opens an empty compose screen; otherwise the screen opens addressed to that
	 * recipient. The send_sms row passes null and the sms_list rows pass the sender's address.
	 */
	private void sendSms(String address)
	{
		Uri uri = address!=null ? Uri.parse("smsto:" + address) : Uri.parse("smsto:");
		Intent it = new Intent(Intent.ACTION_SENDTO, uri);
		getContext().startActivity(it);
	}
	
	
	//1-centi,0-Fahrenheit
	private String formatTemperature(String temp)
	{
		// A null temperature shows N/A. For Fahrenheit, an input of "20" gives 1.8*20+32 = 68,
		// shown as 68℉; the int cast truncates toward zero, so "-18" gives -0.4 and is shown as
		// 0℉. A string that is not an integer makes parseInt throw NumberFormatException. Any
		// preference value other than 0 keeps the text unchanged and adds ℃.
		if(temp == null){
			return "N/A";
		}
		int type = DeviceUtil.getIntPref(getContext(), "temperature_unit",1);
		if(type == 0){
			int inteTemp = (int)(1.8 * Integer.parseInt(temp) + 32);
			return inteTemp+"℉";
		}else {
			return temp + "℃";
		}
	}
	
	private void setupViews()
	{
	}
	/**
	 * Rebuilds the menu state for selectItem. The first matching branch wins, so the checks for
	 * widget classes run before the item-type checks, and plain apps fall through to the last
	 * branch. The method only fills fields: the panel itself is built later, once the fade started
	 * at its end has reached full alpha.
	 */
	private void refreshMenu()
	{
		// Drops the previous panel, and any animation still running on it, so a second showFor
		// never stacks two panels.
		if(menuLayout != null){
			menuLayout.clearAnimation();
			this.removeView(menuLayout);
		}
		// Expects the overlay to have a background drawable, because fadeHandler fades this
		// drawable.
		getBackground().setAlpha(0);
		alpha = 0;
		menuItems.clear();
		
		title = selectItem.getAppItem().title;
		weatherMode = false;
		
		// The title row is shown only when the theme's touch panel title is 1; folder and rewarded-ad
		// menus drop it regardless.
		showTitle = (ThemeManager.getInstance().getTouchPanelTitle() == 1);
		
		if(selectItem instanceof WeatherWidget){
			weatherMode = true;
			title = getContext().getString(R.string.weather_forcast);
			ArrayList<WeatherManager.ForecastItem> forecasetItems = WeatherManager.getInstance().getForecast();
			// Forecast rows are added only when at least four forecast entries exist, and only the
			// first four are used. With fewer entries the panel shows just the title.
			if(forecasetItems != null && forecasetItems.size() > 3) {
				for(int i=0;i<4;i++){
					menuItems.add(new MenuItem(MenuType.weather_forcast, 
							forecasetItems.get(i).day + " " + this.formatTemperature(forecasetItems.get(i).low)  + "-" +  this.formatTemperature(forecasetItems.get(i).high), null,forecasetItems.get(i).iconRes));	
				}
							
			}
		}
		else if(selectItem instanceof FolderItem){
			// Folders get neither rows nor a title, so the panel ends up with no children and
			// hideMenu hides the overlay without an animation.
			showTitle = false;
		}
		else if(selectItem instanceof CalendarWidget){
			menuItems.add(new MenuItem(MenuType.add_calender_event, 
					getContext().getString(R.string.add_day_plan),null,R.drawable.icon_add_content));
			getCalenderEvent();
		} 
		else if(selectItem instanceof AlarmWidget){
			menuItems.add(new MenuItem(MenuType.set_alarm,
					getContext().getString(R.string.set_alarm_colck), null, R.drawable.icon_alarm_colck));
			getAlarmClock();
		}	
		else if(selectItem instanceof ThemeWidget){
			getLocalTheme();		
		}
		else if(selectItem instanceof RewardedAdWidget){
			showTitle = false;
		}
		else if(selectItem.getAppItem().itemType == AppItem.TYPE_MESSAGING) {
			menuItems.add(new MenuItem(MenuType.send_sms,
					getContext().getString(R.string.send_sms), null,R.drawable.icon_change_name));
			getSMSList();
		}
		else if(selectItem.getAppItem().itemType == AppItem.TYPE_DIALER){
			getContactRecord();
		}
		else if(selectItem instanceof SettingWidget)
		{
			// The default-launcher row appears only when another package is the current home app.
			String curHomePackage= DeviceUtil.getHomePackage(getContext());
			if(!getContext().getPackageName().equals(curHomePackage)){
				menuItems.add(new MenuItem(MenuType.set_default_app, getContext().getString(R.string.default_desktop),null, R.drawable.icon_set_home));
			}
			menuItems.add(new MenuItem(MenuType.focus_us,getContext().getString(R.string.setting_focus_me),null, R.drawable.icon_focus_us));
			menuItems.add(new MenuItem(MenuType.praise_us,getContext().getString(R.string.praise_us),null, R.drawable.icon_praise_us));
			menuItems.add(new MenuItem(MenuType.set_hide_app,getContext().getString(R.string.setting_hide_app),null, R.drawable.icon_hide_app));
			menuItems.add(new MenuItem(MenuType.feedback,getContext().getString(R.string.feed_back),null, R.drawable.icon_feedback));
		}
		else if(selectItem.getAppItem().activityName.equals("com.android.contacts.activities.PeopleActivity"))
		{
			getContacter();
		}
		else{
			menuItems.add(new MenuItem(MenuType.app_detail,
					getContext().getString(R.string.app_detail_list), null, R.drawable.icon_app_detail));
			menuItems.add(new MenuItem(MenuType.change_name,
					getContext().getString(R.string.change_name), null, R.drawable.icon_change_name));
		}
		
		// Starts the background fade. The panel is built when the fade finishes.
		fadeHandler.sendEmptyMessage(showMessage);
	}
	
	/**
	 * Opens the system alarm screen with an empty set-alarm intent.
	 */
	private void openAlarmSetter()
	{
		Intent intent = new Intent(AlarmClock.ACTION_SET_ALARM);
		getContext().startActivity(intent);
	}
	/**
	 * Opens the calendar app's new-event screen. It is marked for ICE_CREAM_SANDWICH because
	 * CalendarContract needs that API level.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void addCalendarEvent()
	{
		Intent intent = new Intent(Intent.ACTION_INSERT);

		// Create a URI that points to the event table 
		Uri calendarEventUri = CalendarContract.Events.CONTENT_URI;
		
		// Set the calendar event URI as the source URI for the Intent 
		intent.setData(calendarEventUri); 
		
		// Start the Activity 
		getContext().startActivity(intent);
	}
	/**
	 * Starts the platform's own chooser for HOME intents through its explicit component. On
	 * devices below Lollipop that fail the DeviceInfo check, it also opens this app's
	 * ResolverActivity.
	 */
	private void setDefaultLauncher()
	{
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory("android.intent.category.HOME");
		intent.setComponent(new ComponentName("android","com.android.internal.app.ResolverActivity"));
		getContext().startActivity(intent);
		
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !DeviceInfo.isXiaomi()){
			Intent resolverIntent = new android.content.Intent(getContext(), ResolverActivity.class);
			getContext().startActivity(resolverIntent);//弹出launcher列表
		}
	}
	
	/**
	 * Each column of each alarm row becomes its own set_alarm row, labeled with the column name
	 * followed by its value, so one alarm with five columns adds five rows. A null cursor adds
	 * nothing, and exceptions are only logged. The finally block closes the cursor in every case.
	 */
	private void getAlarmClock()
	{
		Cursor cc = getContext().getContentResolver().query(Uri.parse("content://com.android.alarmclock/alarm"), null, null, null, null); 
		if(cc != null) {
			try {
				while(cc.moveToNext()){ 
					for(int i=0;i<cc.getColumnCount();i++){
						String colName = cc.getColumnName(i);
						String colValue = cc.getString(i);
						menuItems.add(new MenuItem(MenuType.set_alarm, colName + colValue, null, R.drawable.icon_alarm_colck));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				cc.close();
			}

		}

	}
	
	private void getCalenderEvent()
	{
		ContentResolver cr = getContext().getContentResolver();
		// Picks only events that start now or later. The "limit 3" appended to the sort order caps
		// the list at the three soonest events.
		String selection = "(dtstart >= " + System.currentTimeMillis() + ")";
		Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, null, selection, null, "dtstart asc limit 3");
		if(cur != null ) {
			try {
				while(cur.moveToNext())
				{
					 String title = cur.getString(cur.getColumnIndex(CalendarContract.Events.TITLE));
					 menuItems.add(new MenuItem(MenuType.calender_event_list, title,null,R.drawable.icon_calender_events));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally
			{
				cur.close();
			}
		}
	}
	
	private void getUsingTime()
	{
		
	}
	
	/**
	 * Lists up to four numbers from the call log in the provider's default order. When the log is
	 * empty, no rows are added and the title changes to the no-record text.
	 */
	private void getContactRecord()
	{
		ContentResolver cr = getContext().getContentResolver();
		
		Cursor cur = cr.query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER}, null, null, CallLog.Calls.DEFAULT_SORT_ORDER + " limit 4");
        if(cur != null ){
        	if(!cur.moveToFirst()){
        		title = getContext().getString(R.string.no_contract_record);
        	}else {
	        	try {
					// A do-while is used because moveToFirst has already placed the cursor on the
					// first row.
					do
					{
						String number = cur.getString(0);
						menuItems.add(new MenuItem(MenuType.contact_record, number,null,R.drawable.icon_phone));
					} while(cur.moveToNext());
				} catch (Exception e) {
					e.printStackTrace();
				}finally
				{
					cur.close();
				}
        	}

        }
	}
	
	/**
	 * Lists starred contacts. For each one, it queries that contact's phone rows and keeps the
	 * last number returned, or an empty string if none come back. The name becomes the row title
	 * and the number goes into data, which the contacter click dials.
	 */
	private void getContacter()
	{
		ContentResolver cr = getContext().getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, 
				ContactsContract.Contacts.STARRED +" =  1 " ,null,null); 
		int counter = cur != null ? cur.getCount() : 0;
		System.out.println(""+counter);
		if(cur!= null){
			try {
				while(cur.moveToNext())
				{   	
					long contactID = cur.getLong(cur.getColumnIndex(ContactsContract.Contacts._ID));
					String number = "";
					 Cursor phones = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
															   null, 
					                               			   ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + Long.toString(contactID), 
									                           null, 
									                           null); 
				  	// Every phone row overwrites number, so only the last one the query returns is
				  	// kept.
				  	while (phones.moveToNext()) 
				    {             
				        number=phones.getString(phones.getColumnIndex(
							                     ContactsContract.CommonDataKinds.Phone.NUMBER)); 
					                 
				    } 
				    phones.close();
					String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
					menuItems.add(new MenuItem(MenuType.contacter, name,number,R.drawable.icon_contact));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}finally
			{
				cur.close();
			}
		}
	}
	
	/**
	 * Adds one set_theme row per installed theme, carrying the theme id in data for the click
	 * handler. The installed-theme title is set only when the list is not null.
	 */
	private void getLocalTheme()
	{
		ArrayList<ThemePackage> themeList = new ArrayList<ThemePackage>();
		themeList = ThemeManager.getInstance().getThemes();
		if(themeList != null) {
			title = getContext().getString(R.string.installed_theme);
		}
		for(int i=0;i<themeList.size();i++) {
			menuItems.add(new MenuItem(MenuType.set_theme, themeList.get(i).name,
					themeList.get(i).themeId,R.drawable.icon_my_theme));
		}
	}
	
	/**
	 * Reads the four newest inbox messages. The body becomes the row title and the sender address
	 * goes into data for the reply intent.
	 */
	private void getSMSList(){
		Uri uri = Uri.parse("content://sms/inbox");
		Cursor cur = getContext().getContentResolver().query(uri, new String[]{"body","address"}, null, null, "date desc limit 4");
        
        if(cur != null){
            // Read the sms data and store it in the list
        	try {
				while(cur.moveToNext()) { 
				    String body = cur.getString(0);      
				    String address= cur.getString(1);
				    menuItems.add(new MenuItem(MenuType.sms_list, body, address,R.drawable.icon_sms_list));
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}finally
			{
				cur.close();
			}

        }
	}

	/**
	 * The positive button renames only when the input is not empty and a widget with an app item
	 * is selected. It updates the on-screen title, stores the new title on the AppItem and saves
	 * it with AppItem.saveItem. It then hides the menu even when the input was empty, while the
	 * negative button leaves the menu open.
	 */
	private void showRenameDialog()
	{
	    final EditText input = new EditText(getContext());
	    input.setHint(getContext().getString(R.string.please_input_new_name));
	    new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_LIGHT).setTitle(getContext().getString(R.string.change_name)).setView(
	    		input).setPositiveButton("ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
									int which) 
				{
					if(input.getText().toString() != null && !input.getText().toString().equals("") && selectItem != null && selectItem.getAppItem() != null){
						
						selectItem.setTitle(input.getText().toString());
						AppItem appItem = selectItem.getAppItem();
						if(appItem != null ) {
							appItem.title = input.getText().toString();
							AppItem.saveItem(getContext(), appItem);
						}
						
					}
					hideMenu();
				}
			}).setNegativeButton(getContext().getString(R.string.upgrade_cancel), null).create().show();
	}
	
	/**
	 * Inflates a layout of three link icons. Each icon opens its URL from AppConfig in a viewer
	 * through ACTION_VIEW.
	 */
	private void showFocusDialog() {
        View view=inflate(getContext(), R.layout.notification_example_layout, null);
        view.findViewById(R.id.facebook_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(AppConfig.facebookUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        });
        view.findViewById(R.id.twitter_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(AppConfig.twitterUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        });
        view.findViewById(R.id.google_plus_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(AppConfig.googlePlusUrl());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            }
        });
        AlertDialog alertDialog = new AlertDialog.Builder(getContext(),AlertDialog.THEME_HOLO_LIGHT).setTitle(getContext().getString(R.string.setting_focus_me)).setView(
                view).setNegativeButton(getContext().getString(R.string.upgrade_cancel), null).create();
        alertDialog.show();
    }

	/**
	 * A panel with no children, as for folders and rewarded ads, is hidden at once. Otherwise the
	 * close animation shrinks the panel back into the icon, and the hide message is posted only
	 * when that animation ends. When no panel has been built yet, the method does nothing.
	 */
	public void hideMenu()
	{
		if(menuLayout != null && menuLayout.getChildCount() < 1) {
			fadeHandler.sendEmptyMessage(hideMessage);
		} else if(menuLayout != null) {
			
			LayoutParams layoutParams = (LayoutParams) menuLayout.getLayoutParams();
			AnimationSet animationSet = buildAnimation(layoutParams.leftMargin, layoutParams.topMargin, 1);
			animationSet.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					fadeHandler.sendEmptyMessage(hideMessage);
				}
			});
			menuLayout.startAnimation(animationSet);
		}
	}
	
	/**
	 * Entry point for opening the overlay. The alpha is reset before refreshMenu so the fade
	 * always starts from a clear background.
	 */
	public void showFor(BaseWidget selectItem)
	{
		this.selectItem = selectItem;
		getBackground().setAlpha(0);
		alpha = 0;
		this.refreshMenu();
		setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs on the thread that created this view, since the Handler is made without a Looper. Each
	 * show step posts the next one 5 ms later, 10 alpha higher: steps 0, 10, …, 250 run, and at
	 * 260 the alpha is pinned to 255 and the panel is built, about 26 steps in all. The hide
	 * message makes the overlay GONE and removes every child, including the panel.
	 */
	private Handler fadeHandler = new Handler()
	{
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == showMessage) {
				if(alpha < 255){
					getBackground().setAlpha(alpha);
					alpha += 10;
					fadeHandler.sendEmptyMessageDelayed(showMessage, 5);
				}else {
					getBackground().setAlpha(255);
					buildMenuLayout();
				}
			}else if(msg.what == hideMessage){
				setVisibility(View.GONE);
				getBackground().setAlpha(0);
				alpha = 0;
				if(menuLayout != null)
				{
					menuLayout.clearAnimation();
				}
				removeAllViews();
			}
		};
	};
	/**
	 * Builds and opens the panel. Colors, divider flags and corner radius come from the current
	 * theme, and each color string goes through Color.parseColor, which throws
	 * IllegalArgumentException on a malformed value. The panel is placed beside the icon, filled
	 * with an optional title row and one row per menu item, attached, and animated out of the
	 * icon.
	 */
	public void buildMenuLayout()
	{
		StatisticHelper.reportEvent(StatisticHelper.EVENT_3DTOUCH_USE, this.selectItem.getAppItem().packageName);
		 menuLayout = new LinearLayout(getContext());
		menuLayout.setOrientation(LinearLayout.VERTICAL);
		int panelUi = ThemeManager.getInstance().getTouchPanelHaveTitleDiv();
		int menuUi = ThemeManager.getInstance().getTouchPanelHaveItemDiv();
		String lineColor = ThemeManager.getInstance().getTouchPanelDivColor();
		String backColor;
		String textColor;
		if(weatherMode) {
			backColor = ThemeManager.getInstance().getTouchPanelWeatherColor();
			textColor = ThemeManager.getInstance().getTouchPanelWeatherFontColor();
		} else {
			backColor = ThemeManager.getInstance().getTouchPanelColor();
			// Weather menus take the touch panel's weather colors; every other menu takes the
			// touch panel colors.
			textColor = ThemeManager.getInstance().getTouchPanelFontColor();
		}
		
			
		int curvature = ThemeManager.getInstance().getTouchPanelCorner();
		// Scales the theme's corner radius from a 1080-px-wide design to the actual screen; 30 on
		// a 720-px-wide screen gives 20. The multiply comes before the integer divide so less
		// precision is lost.
		curvature = curvature * LayoutMetrics.getScreenWidth()/1080;
		 float[] outerR = new float[] {curvature, curvature, curvature, curvature, curvature, curvature, curvature, curvature};
		 RoundRectShape rr = new RoundRectShape(outerR, null, null);
		 ShapeDrawable bgDrawable = new ShapeDrawable(rr);
	     bgDrawable.getPaint().setColor(Color.parseColor(backColor));
	     menuLayout.setBackgroundDrawable(bgDrawable);
		LayoutParams rl = new LayoutParams(LayoutMetrics.getMenuWidth(),LayoutParams.WRAP_CONTENT);
		// The menu opens below icons in the upper half of the screen and above the others
		if(this.selectItem.getLocationRect().left < LayoutMetrics.getScreenWidth()/2)
		{
			// On the left half of the screen the panel's left edge follows the icon's left edge.
			// On the right half, the panel's right edge lines up with the icon's right edge.
			rl.leftMargin = this.selectItem.getLocationRect().left + LayoutMetrics.getIconGap()/2;
		} else {
			rl.leftMargin = this.selectItem.getLocationRect().left + LayoutMetrics.getIconWidth() - LayoutMetrics.getMenuWidth() + LayoutMetrics.getIconGap()/2;
		}
		// The check is whether the icon's center lies above the middle of the screen.
		if(this.selectItem.getLocationRect().top < LayoutMetrics.getScreenHeight()/2 - LayoutMetrics.getIconHeight()/2)
		{
			rl.topMargin = this.selectItem.getLocationRect().bottom - LayoutMetrics.getMenuOffset();
		} else {
			if(showTitle) {
				// Places the panel's bottom at the icon's top. The height is estimated as row
				// height times the item count, plus one row for the title; dividers are not
				// counted. With rows of 120 px, three items, a title and an icon top of 1500, the
				// top margin is 1020.
				rl.topMargin = this.selectItem.getLocationRect().top - LayoutMetrics.getMenuItemHeight()* (menuItems.size()+1);
			}else {
				rl.topMargin = this.selectItem.getLocationRect().top - LayoutMetrics.getMenuItemHeight()*menuItems.size();
			}
			
		}
		
		
		menuLayout.setLayoutParams(rl);
		
		if(showTitle) {
			RelativeLayout titleLayout = new RelativeLayout(getContext());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LayoutMetrics.getMenuItemHeight());
			titleLayout.setLayoutParams(layoutParams);
			TextView titleTxt = new TextView(getContext());

			titleTxt.setText(title);
			titleTxt.setTextColor(Color.parseColor(textColor));
			titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			titleTxt.setEllipsize(TextUtils.TruncateAt.END);
			titleTxt.setSingleLine(true);
			RelativeLayout.LayoutParams titleTxtLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			// These margins go on the title row's own params, the object already set on
			// titleLayout, so the whole row is indented.
			layoutParams.setMargins(LayoutMetrics.getMenuItemHeight()/5, 0, 0, 0);
			titleTxtLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			titleTxt.setLayoutParams(titleTxtLayoutParams);
			titleLayout.addView(titleTxt);
			menuLayout.addView(titleLayout);
			
			// Puts a 1 px divider under the title only when the theme's title-divider flag is 1.
			if(panelUi == 1){
				View line = new View(getContext());
				line.setBackgroundColor(Color.parseColor(lineColor));
				RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,1);
				line.setLayoutParams(lineParams);
				menuLayout.addView(line);
			}
		}
	
		for(int i=0;i<menuItems.size();i++) {
			LinearLayout itemLayout = new LinearLayout(getContext());
			itemLayout.setOrientation(LinearLayout.HORIZONTAL);
			itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LayoutMetrics.getMenuItemHeight()));
			
			ImageView icon = new ImageView(getContext());
			icon.setImageResource(menuItems.get(i).iconRes);
			LinearLayout.LayoutParams iconLayoutParams;
			// Weather icons take two thirds of the row height; all other icons take one third.
			if(weatherMode){
				iconLayoutParams = new LinearLayout.LayoutParams(LayoutMetrics.getMenuItemHeight() * 2/3, LayoutMetrics.getMenuItemHeight() * 2/3);
			}else {
				iconLayoutParams = new LinearLayout.LayoutParams(LayoutMetrics.getMenuItemHeight() * 1/3, LayoutMetrics.getMenuItemHeight() * 1/3);
			}
			
			iconLayoutParams.setMargins(LayoutMetrics.getMenuItemHeight()/5, 0, 0, 0);
			iconLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			icon.setLayoutParams(iconLayoutParams);
			itemLayout.addView(icon);

			TextView text = new TextView(getContext());
			text.setText(menuItems.get(i).title);
			text.setTextColor(Color.parseColor(textColor));
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			text.setEllipsize(TextUtils.TruncateAt.END);
			text.setSingleLine(true);
			LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			textLayoutParams.setMargins(LayoutMetrics.getMenuItemHeight()/5, 0, 0, 0);
			textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
			// Weight 1 lets the text take the remaining row width, so long titles are cut with an
			// ellipsis instead of pushing past the panel.
			textLayoutParams.weight = 1;
			text.setLayoutParams(textLayoutParams);
			itemLayout.addView(text);
			itemLayout.setOnClickListener(new MenuItemClickListener(menuItems.get(i)));
			menuLayout.addView(itemLayout);
			
			// Puts dividers only between rows, never after the last one, and only when the theme's
			// item-divider flag is 1.
			if(menuUi == 1 && i < menuItems.size()-1) {
				View line = new View(getContext());
				line.setBackgroundColor(Color.parseColor(lineColor));
				RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,1);
				line.setLayoutParams(lineParams);
				menuLayout.addView(line);
			}
		}
		addView(menuLayout);
		AnimationSet animationSet = buildAnimation(rl.leftMargin,rl.topMargin,0);
		menuLayout.startAnimation(animationSet);

	}

	/**
	 * Runs the action for one row's type and then hides the menu and reports the click. A
	 * set_theme row with no theme id returns early, which skips both hiding and reporting. Types
	 * with no branch, such as using_time, still hide the menu and report the click.
	 */
	private class MenuItemClickListener implements View.OnClickListener
	{
		private MenuItem item;

		public MenuItemClickListener(MenuItem item)
		{
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			
			if(item != null) {
				// The event label is the package name and the menu type name, joined by a colon.
				StatisticHelper.reportEvent(StatisticHelper.EVENT_3DTOUCH_USE, selectItem.getAppItem().packageName + ":" + item.type.name());
				if(item.type == MenuType.app_detail){
					openAppSettings(selectItem.getAppItem().packageName);
				}
				else if(item.type == MenuType.change_name){
					showRenameDialog();
				}
				else if(item.type == MenuType.using_time){
				}
				else if(item.type == MenuType.set_alarm){
					openAlarmSetter();
				}
				else if(item.type == MenuType.add_calender_event){
					addCalendarEvent();
				}
				else if(item.type == MenuType.send_sms){
					sendSms(null);
				}
				else if(item.type == MenuType.sms_list){
					sendSms(item.data);
				}
				else if(item.type == MenuType.contact_record){
					// Call-log rows keep the number in title, while contact rows keep it in data.
					Uri number = Uri.parse("tel:"+item.title);
					Intent it = new Intent(Intent.ACTION_CALL, number);
					getContext().startActivity(it);
				} else if(item.type == MenuType.contacter) {
					Uri number = Uri.parse("tel:"+item.data);
					Intent it = new Intent(Intent.ACTION_CALL, number);
					getContext().startActivity(it);
				} 
				else if(item.type == MenuType.set_default_app){
					setDefaultLauncher();
				} 
				else if(item.type == MenuType.set_hide_app){
					Intent intent = new Intent(getContext(), HideAppActivity.class);
					getContext().startActivity(intent);
				}
				else if(item.type == MenuType.focus_us){
					showFocusDialog();
				}
				else if(item.type == MenuType.praise_us){
					// When the market package is installed, its details page for this app opens
					// inside that package. Otherwise the fixed web page opens in whatever app
					// handles ACTION_VIEW.
					if(AppLoader.getInstance().hasPackage(AppConfig.marketPackage)){
						Uri uri = Uri.parse("market://details?id=" + getContext().getPackageName());
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
						marketIntent.setPackage(AppConfig.marketPackage);
						marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(marketIntent);
					}
					else {
						Uri uri = Uri.parse("http://a.app.qq.com/o/simple.jsp?pkgname=com.lanvafen.halolauncher");
						Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
						marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(marketIntent);
					}
					
				}
				else if(item.type == MenuType.set_theme) {
					if(item.data == null) {
						return;
					}
					// Looks for the theme file in the temp directory under the theme id plus
					// ".theme", registers it, then applies it. A false result from applyTheme
					// shows the loading toast in place of the success toast.
					String local_theme_path = StoragePaths.getTempDir() + File.separator + item.data + ".theme";
					ThemeManager.getInstance().addTheme(local_theme_path, item.data);
					boolean ret = ThemeManager.getInstance().applyTheme(LaucherApplication.getInstance(),item.data);
					if(ret) {
						Toast.makeText(getContext(), R.string.set_theme_success, Toast.LENGTH_SHORT).show();
					}else {
						Toast.makeText(getContext(), R.string.loading, Toast.LENGTH_LONG).show();
					}
				} 
				else if(item.type == MenuType.feedback){
					Intent intent = new Intent(getContext(),FeedBackActivity.class);
					getContext().startActivity(intent);
				}
				hideMenu();
				reportMenuClick(selectItem.getAppItem().packageName, item.type.name());
			}
		}

	}

	/**
	 * Sets anti-aliasing and bitmap filtering on the canvas, then draws the children. It redraws
	 * the selected widget last, at its on-screen rect, so the widget appears over the dimmed
	 * background and the panel.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if(drawFilter == null){
			drawFilter=new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);  
		}
		canvas.setDrawFilter(drawFilter);  
		super.dispatchDraw(canvas);
		Rect rect = selectItem.getLocationRect();
		selectItem.draw(canvas,
						rect,
						true);
	}

	public BaseWidget getSelectItem()
	{
		return selectItem;
	}

	/**
	 * The workspace is only stored and returned here.
	 */
	public Workspace getWorkspace()
	{
		return workspace;
	}

	@Override
	protected void onFinishInflate() 
	{
		super.onFinishInflate();
		setupViews();
	}

	public void setWorkspace(Workspace workspace)
	{
		this.workspace = workspace;
	}
	
	/**
	 * One menu row. The meaning of data depends on type: the sender address for sms_list, the
	 * phone number for contacter and the theme id for set_theme; other rows leave it null. iconRes
	 * is a drawable resource id.
	 */
	class MenuItem {
		MenuType type;
		String title;
		String data;
		int    iconRes;
		public MenuItem(MenuType type, String title, String data, int iconRes){
			this.type = type;
			this.title = title;
			this.data = data;
			this.iconRes = iconRes;
		}
	}
	/**
	 * Drives the click dispatch. Each constant's name() is also sent in both the statistics event
	 * and the HTTP report, so renaming a constant changes the values reported.
	 */
	enum MenuType {
		app_detail,//应用详情
		change_name,//修改应用名称
		using_time,//使用时长
		weather_forcast,//天气预报
		set_alarm,//设置闹铃
		add_calender_event, //添加日程
		calender_event_list, //日程列表
		send_sms,// 写信息
		sms_list,//最近信息列表
		contact_record,//最近电话
		set_default_launcher, //设为默认桌 面
		google_play, //Google Play 打开
		contacter, //收藏联系人
		set_default_app,//设为主桌面
		set_hide_app,//应用隐藏
		focus_us,//关注我们
		praise_us,//点赞
		set_theme,
		feedback//反馈
	}
}
