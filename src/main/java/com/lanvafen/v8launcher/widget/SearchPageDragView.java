/*
 * Implements a pull-down search overlay: dragging moves a header by changing its top margin, and
 * the margin also sets the fade of the background. Each change to the search text filters apps at
 * once on the UI thread. It then starts background queries for audio and video files, contacts and
 * inbox SMS, and their results come back through one handler that fills the matching result lists.
 * Tapping a result views or shares a file, calls or texts a contact, or launches an app, and each
 * of these reports a statistics event. Header motion uses a Scroller that a runnable steps every
 * 20 ms through the same handler. Closing the overlay animates the header away, and a delayed
 * handler message then hides the whole view and clears the text.
 */
package com.lanvafen.v8launcher.widget;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.vsharelauncher.R;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchPageDragView extends FrameLayout implements View.OnClickListener {
    private Context context;
    private LinearLayout header;
    private GridLayout appGrid;
    private GridLayout recentGrid;
    /**
     * Top margin of the header when the last animation began; it is the start point passed to the
     * scroller.
     */
    private int headerStartMargin;
    private final int scrollDuration = 500;
    private TextView webSearchText;
    private EditText searchEdit;
    private Scroller scroller;
    private View searchContent;
    private View clearButton;
    private ImageView bgImage;
    private LinearLayout searchContainer;
    /**
     * Set only by ScrollTouchListener on touch down or move, and read only in the touch log within
     * this class.
     */
    public boolean scrolledToBottom = true;
    private LinearLayout musicList;
    private LinearLayout messageList;
    private LinearLayout contactList;
    private LinearLayout recentContent;
    private ScrollView searchScroll;

    private LinearLayout adContainer;
    private com.google.android.gms.ads.AdView adView;

    public SearchPageDragView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public SearchPageDragView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.context = context;
        initViews();
    }

    /**
     * One media search hit, or a share action built from one. mediaType holds the query type (1
     * audio, 2 video) and chooses the row icon.
     */
    private class MediaItem implements Serializable {
        String displayName;
        String mimeType;
        String title;
        int mediaType;
        String path;
        int action;//0,VIEW,1SHARE
    }

    /**
     * The row view carries an item with action 0, which opens the file. The share icon carries a
     * copy with action 1. Both use this listener and branch on action.
     */
    OnClickListener mediaClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaItem item = (MediaItem) v.getTag();
            Log.v("onclickItem",">>>>");
            if (item != null) {
                StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_DROP,"MediaClick");
                if (item.action == 1) {
                    File file = new File(item.path);
                    if(!file.exists() || file.isDirectory()){
                        Toast.makeText(getContext(), "failed", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri uri = Uri.fromFile(file);

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    shareIntent.setType(item.mimeType);
                    getContext().startActivity(Intent.createChooser(shareIntent, "Share"));
                } else {
                    // View: a missing file or a directory returns without any message. Only the
                    // startActivity call is guarded, so a device with no viewer for the type gets
                    // a toast instead of a crash.
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    File f = new File(item.path);
                    if(!f.exists() || f.isDirectory()){
                        return;
                    }
                    Uri uri = Uri.fromFile(f);
                    intent.setDataAndType(uri, item.mimeType);
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), "failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };


    /**
     * Picks the MediaStore table by type: 0 images, 1 audio, 2 video. Any other type leaves the
     * cursor null and returns an empty list. The filter is wrapped in % for a LIKE match on
     * DISPLAY_NAME, so the key "song" matches "my_song.mp3".
     */
    private ArrayList<MediaItem> queryMedia(Context context, int type, String filter) {
        Cursor cursor = null;
        if (type == 0) {
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Images.ImageColumns._ID,
                            MediaStore.Images.ImageColumns.DISPLAY_NAME,
                            MediaStore.Images.ImageColumns.TITLE,
                            MediaStore.Images.ImageColumns.MIME_TYPE,
                            MediaStore.Images.ImageColumns.SIZE,
                            MediaStore.Files.FileColumns.DATA
                    },
                    MediaStore.Images.ImageColumns.DISPLAY_NAME + " like ?",
                    new String[]{"%" + filter + "%"}, null);
        } else if (type == 1) {
            cursor = context.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.AudioColumns._ID,
                            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
                            MediaStore.Audio.AudioColumns.TITLE,
                            MediaStore.Audio.AudioColumns.MIME_TYPE,
                            MediaStore.Audio.AudioColumns.SIZE,
                            MediaStore.Files.FileColumns.DATA
                    },
                    MediaStore.Audio.AudioColumns.DISPLAY_NAME + " like ?",
                    new String[]{"%" + filter + "%"}, null);
        } else if (type == 2) {
            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Video.VideoColumns._ID,
                            MediaStore.Video.VideoColumns.DISPLAY_NAME,
                            MediaStore.Video.VideoColumns.TITLE,
                            MediaStore.Video.VideoColumns.MIME_TYPE,
                            MediaStore.Video.VideoColumns.SIZE,
                            MediaStore.Files.FileColumns.DATA
                    },
                    MediaStore.Video.VideoColumns.DISPLAY_NAME + " like ?",
                    new String[]{"%" + filter + "%"}, null);
        }

        ArrayList<MediaItem> list = new ArrayList<SearchPageDragView.MediaItem>();
        if (cursor == null) {
            return list;
        }
        if (cursor.moveToFirst()) {
            do {
                MediaItem item = new MediaItem();
                // Column indexes follow the projection order: 1 display name, 2 title, 3 MIME
                // type, 5 file path. Index 4 (size) is fetched but never read.
                item.displayName = cursor.getString(1);
                item.title = cursor.getString(2);
                item.mimeType = cursor.getString(3);
                item.mediaType = type;
                item.action = 0;
                // When the data column is null, path stays null.
                if (cursor.getString(5) != null) {
                    item.path = cursor.getString(5);
                }
                list.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    /**
     * Each category runs on its own thread and reports through the handler, so results arrive in
     * any order and are drawn on the UI thread. Every keystroke starts three new threads. A reply
     * for an older key that arrives after the text has changed is dropped by the handler.
     */
    private void searchAll(final String key) {
        // Audio rows come first, then video rows are appended, so showMedia lists music before
        // videos.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MediaItem> list = queryMedia(getContext(), 1, key);
                list.addAll(queryMedia(getContext(), 2, key));
                Message msg = new Message();
                msg.what = MSG_MEDIA;
                msg.obj = list;
                msg.getData().putString("key", key);
                handler.sendMessage(msg);
            }
        }).start();
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<ContactItem> list = queryContacts(key);
                Message msg = new Message();
                msg.what = MSG_CONTACT;
                msg.obj = list;
                msg.getData().putString("key", key);
                handler.sendMessage(msg);
            }
        }).start();
        new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<SmsItem> list = querySms(key);
                Message msg = new Message();
                msg.what = MSG_SMS;
                msg.obj = list;
                msg.getData().putString("key", key);
                handler.sendMessage(msg);
            }
        }).start();

    }

    /**
     * Clears the old rows first. A null list leaves the section empty without changing its label
     * or frame. An empty list hides both the label and the frame.
     */
    private void showMedia(ArrayList<MediaItem> list) {
        musicList.removeAllViews();
        if (list == null) {
            return;
        }
        if (list.size() == 0) {
            findViewById(R.id.music_search_label).setVisibility(View.GONE);
            findViewById(R.id.music_list_frame).setVisibility(View.GONE);
        } else {
            findViewById(R.id.music_search_label).setVisibility(View.VISIBLE);
            findViewById(R.id.music_list_frame).setVisibility(View.VISIBLE);
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < list.size(); i++) {
            MediaItem item = list.get(i);
            View itemView = inflater.inflate(R.layout.item_search_media, null);
            ImageView icon = (ImageView) itemView.findViewById(R.id.item_media_icon);
            TextView title = (TextView) itemView.findViewById(R.id.item_media_title);
            TextView size = (TextView) itemView.findViewById(R.id.item_media_size);

            // iconA only gets an image and no listener of its own. iconB gets a separate share
            // item, so a tap on it shares the file while a tap elsewhere on the row views it.
            ImageView iconA = (ImageView) itemView.findViewById(R.id.item_media_icon_a);
            ImageView iconB = (ImageView) itemView.findViewById(R.id.item_media_icon_b);

            if (item.mediaType == 1) {// audio
                icon.setImageResource(R.drawable.icon_music_white);
            } else if (item.mediaType == 2) {// video
                icon.setImageResource(R.drawable.icon_video_white);
            }
            title.setText(item.displayName);
            iconA.setImageResource(R.drawable.icon_player_white);
            iconB.setImageResource(R.drawable.icon_share_white);
            itemView.setTag(item);
            itemView.setOnClickListener(mediaClickListener);

            MediaItem shareitem = new MediaItem(); // share
            shareitem.path = item.path;
            shareitem.mimeType = item.mimeType;
            shareitem.action = 1;
            iconB.setTag(shareitem);
            iconB.setOnClickListener(mediaClickListener);

            musicList.addView(itemView);
        }
    }

    /**
     * The flag is applied inverted: true hides the recent-apps block and false shows it.
     * showSearchContent passes true, so results and recent apps never show together.
     */
    private void setRecentVisible(boolean visible) {
        if (visible) {
            recentContent.setVisibility(View.GONE);
        } else {
            recentContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A contact hit. type 0 means a tap places a call, and 1 means a tap opens an SMS composer.
     */
    class ContactItem {
        String name;
        String number;
        int type;//0,tel,1sms
    }

    /**
     * A substring LIKE match on the display name, run on a worker thread from searchAll.
     */
    private ArrayList<ContactItem> queryContacts(String key) {
        ArrayList<ContactItem> list = new ArrayList<ContactItem>();
        //Query conditions
        String where = ContactsContract.Contacts.DISPLAY_NAME + " like ?";
        String[] keyarray = new String[]{"%" + key + "%"};

        // The outer cursor gives contact ids and names; a second query per contact then reads its
        // phone rows.
        Cursor cursor = getContext().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, where,
                keyarray, null);
        int total = cursor != null ? cursor.getCount() : 0;
        System.out.println("" + total);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // 取得联系人ID
                    long contactid = cursor.getLong(cursor.getColumnIndex("_id"));// Query the phone of contact
                    Cursor phones = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + Long.toString(contactid), null, null);
                    String phoneNum = "";
                    // Each phone row overwrites phoneNum, so a contact with several numbers keeps
                    // the last one returned. A contact with none keeps "".
                    while (phones.moveToNext()) {
                        phoneNum = phones
                                .getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    phones.close();
                    // 取得联系人名字
                    String name = cursor.getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    ContactItem item = new ContactItem();
                    item.name = name;
                    item.number = phoneNum;
                    item.type = 0;
                    list.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Animates from the header's current margin, not from the previous target. For example, going
     * from -300 to 0 starts a scroll with dy = 300 over 500 ms. The runnable is posted at once and
     * then reposts itself until the scroller ends.
     */
    private void animateHeaderTo(int target) {
        ViewGroup.MarginLayoutParams hp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
        headerStartMargin = hp.topMargin;

        scroller.startScroll(0, headerStartMargin, 0, target - headerStartMargin,
                scrollDuration);

        handler.postDelayed(scrollRunnable, 0);
    }

    /**
     * Reuses the media row layout. The row places a call, and iconB carries a copy with type 1
     * that opens an SMS to the same number.
     */
    private void showContacts(ArrayList<ContactItem> list) {
        contactList.removeAllViews();
        if (list == null) {
            return;
        }

        if (list.size() == 0) {
            findViewById(R.id.contactor_search_label).setVisibility(View.GONE);
            findViewById(R.id.contactor_list_frame).setVisibility(View.GONE);
        } else {
            findViewById(R.id.contactor_search_label).setVisibility(View.VISIBLE);
            findViewById(R.id.contactor_list_frame).setVisibility(View.VISIBLE);
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < list.size(); i++) {
            ContactItem item = list.get(i);
            View itemView = inflater.inflate(R.layout.item_search_media, null);
            ImageView icon = (ImageView) itemView.findViewById(R.id.item_media_icon);
            TextView title = (TextView) itemView.findViewById(R.id.item_media_title);
            TextView size = (TextView) itemView.findViewById(R.id.item_media_size);

            ImageView iconA = (ImageView) itemView.findViewById(R.id.item_media_icon_a);
            ImageView iconB = (ImageView) itemView.findViewById(R.id.item_media_icon_b);

            icon.setImageResource(R.drawable.icon_contact_white);

            iconA.setImageResource(R.drawable.icon_phone_white);
            iconB.setImageResource(R.drawable.icon_feedback_white);
            title.setText(item.name);
            itemView.setTag(item);
            itemView.setOnClickListener(contactClickListener);

            ContactItem messageItem = new ContactItem(); // sms
            messageItem.name = item.name;
            messageItem.number = item.number;
            messageItem.type = 1;
            iconB.setTag(messageItem);
            iconB.setOnClickListener(contactClickListener);

            contactList.addView(itemView);

        }
    }

    OnClickListener contactClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactItem item = (ContactItem) v.getTag();
            Log.v("onclickItem",">>>>");
            if (item != null) {
                StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_DROP,"ContactClick");
                // ACTION_CALL dials the number directly instead of opening the dialer, and the
                // number may be "" when the contact had no phone row.
                if (item.type == 1) {
                    sendSms(item.number);
                }else {
                    Uri call = Uri.parse("tel:" + item.number);
                    Intent it = new Intent(Intent.ACTION_CALL, call);
                    getContext().startActivity(it);
                }

            }
        }
    };

    /**
     * An inbox message hit, holding the sender address and the message text.
     */
    class SmsItem {
        String address;
        String body;
    }

    /**
     * Matches the key as a substring of either the message text or the sender address. The sort
     * argument also carries a limit clause, which asks for at most the four newest matches.
     */
    private ArrayList<SmsItem> querySms(String key) {
        ArrayList<SmsItem> list = new ArrayList<SmsItem>();
        Uri SMS_INBOX = Uri.parse("content://sms/inbox");
        //Query conditions
        String where = "body like ? or address like ?";
        String[] keyarray = new String[]{"%" + key + "%", "%" + key + "%"};
        String limit = "date desc limit 4";
        Cursor cur = getContext().getContentResolver().query(SMS_INBOX, new String[]{"body", "address"}, where,
                keyarray, limit);
        if (cur != null) {
            try {
                while (cur.moveToNext()) {
                    SmsItem item = new SmsItem();
                    // The projection order is body then address, so index 1 is the address and
                    // index 0 is the body.
                    item.address = cur.getString(1);

                    item.body = cur.getString(0);
                    list.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        }
        return list;
    }


    /**
     * Behaves like showMedia and showContacts: the rows are cleared, a null list returns early,
     * and an empty list hides the label and the frame.
     */
    private void showSms(ArrayList<SmsItem> list) {
        messageList.removeAllViews();
        if (list == null) {
            return;
        }
        if (list.size() == 0) {
            findViewById(R.id.message_search_label).setVisibility(View.GONE);
            findViewById(R.id.message_list_frame).setVisibility(View.GONE);
        } else {
            findViewById(R.id.message_search_label).setVisibility(View.VISIBLE);
            findViewById(R.id.message_list_frame).setVisibility(View.VISIBLE);
        }
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < list.size(); i++) {
            SmsItem item = list.get(i);
            View itemView = inflater.inflate(R.layout.item_search_sms, null);
            TextView title = (TextView) itemView.findViewById(R.id.item_sms_title);
            TextView body = (TextView) itemView.findViewById(R.id.item_sms_body);

            title.setText(item.address);
            body.setText(item.body);

            itemView.setTag(item);
            itemView.setOnClickListener(smsClickListener);

            messageList.addView(itemView);

        }
    }

    /**
     * Tapping a message opens a reply composer addressed to its sender.
     */
    OnClickListener smsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SmsItem item = (SmsItem) v.getTag();
            Log.v("onclickItem",">>>>");
            if (item != null) {
                sendSms(item.address);
                StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_DROP,"SmsClick");
            }
        }
    };

    /**
     * A null address gives a bare smsto: Uri, which opens the composer with no recipient filled
     * in.
     */
    private void sendSms(String address) {
        Uri smsToUri = null;
        if (address != null) {
            smsToUri = Uri.parse("smsto:" + address);
        } else {
            smsToUri = Uri.parse("smsto:");
        }
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        getContext().startActivity(intent);
    }


    /**
     * Used for empty search text. It hides the results and passes false, which brings back the
     * recent-apps block.
     */
    private void hideSearchContent() {
        searchContent.setVisibility(View.GONE);
        setRecentVisible(false);
    }

    private void showSearchContent() {
        searchContent.setVisibility(View.VISIBLE);
        setRecentVisible(true);
    }

    private void refreshWebSearchText() {
        webSearchText.setText(searchEdit.getText().toString());
    }

    /**
     * Unlike the other categories, apps are searched here on the UI thread with the current text,
     * so this grid updates before the threaded results arrive.
     */
    private void showAppGrid() {
        appGrid.removeAllViews();
        List<AppItem> apps = AppLoader.getInstance()
                .search(searchEdit.getText().toString());
        if (apps == null) {
            return;
        }

        if (apps.size() == 0) {
            findViewById(R.id.app_search_label).setVisibility(View.GONE);
            findViewById(R.id.app_grid_frame).setVisibility(View.GONE);
        } else {
            findViewById(R.id.app_search_label).setVisibility(View.VISIBLE);
            findViewById(R.id.app_grid_frame).setVisibility(View.VISIBLE);
        }

        // Each cell is an equal share of the grid width. For example, 1080 px across 4 columns
        // gives cells 270 px wide.
        int childWidth = appGrid.getWidth() / appGrid.getColumnCount();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        int i = 0;
        while (i < apps.size()) {
            AppItem app = apps.get(i);
            View itemView = inflater.inflate(R.layout.app_grid_item, null);
            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            TextView title = (TextView) itemView.findViewById(R.id.title);

            icon.setImageBitmap(app.icon);
            title.setText(app.title);
            icon.setTag(app);
            // Only the icon is clickable; a tap on the title does nothing.
            icon.setOnClickListener(appClickListener);

            GridLayout.LayoutParams grid = new GridLayout.LayoutParams(new
                    ViewGroup.LayoutParams(childWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            appGrid.addView(itemView, grid);

            i++;
        }
    }

    /**
     * Records the app as recent before launching it. A built-in item goes through
     * AppItem.launchItem; any other app is started by its explicit package and activity, in a new
     * task.
     */
    OnClickListener appClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            AppItem app = (AppItem) v.getTag();
            if (app != null) {
                StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_DROP,app.packageName);
                AppLoader.getInstance().addRecent(app);
                Intent intent = new Intent();
                if (app.isBuiltIn) {
                    AppItem.launchItem(context, app);
                } else {
                    intent.setClassName(app.packageName, app.activityName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent != null) {
                        getContext().startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * Setting the text to "" in the clear button or the dismiss handler also runs this watcher,
     * and that empty path hides the results again.
     */
    TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            String key = s.toString();
            if (key.length() == 0) {
                clearButton.setVisibility(View.INVISIBLE);
                hideSearchContent();
            } else {
                // Order matters here: the web search label and the app grid fill at once, the
                // three background searches start, and only then is the results area shown.
                refreshWebSearchText();
                showAppGrid();
                searchAll(key);
                showSearchContent();
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

    };

    /**
     * Checks whether any activity resolves ACTION_WEB_SEARCH as a default, so the web search bar
     * can fall back to ACTION_SEARCH.
     */
    private boolean hasWebSearchActivity() {
        return getContext().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_WEB_SEARCH), PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Runs once from initViews. When the boolean preference (default true) allows it, a centered
     * banner is built with the unit id from resources, added to adContainer, and loaded.
     */
    private void initAd() {
        boolean shouldShowAd = PrefsUtil.getBoolean2(getContext(), "true", true);
        if (shouldShowAd) {
            adView = new com.google.android.gms.ads.AdView(context);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            adView.setLayoutParams(params);

            adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
            String ad_unit = context.getString(R.string.admob_search_dropdown_banner_id);
            adView.setAdUnitId(ad_unit);
            adContainer.addView(adView);

            adView.setAdListener(
                new com.google.android.gms.ads.AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    // Each time the ad is opened, today's date is stored as a yyyy-MM-dd string
                    // under the banner click-time preference.
                    @Override
                    public void onAdOpened() {
                        long current=System.currentTimeMillis();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        String today = formatter.format(new Date(current));
                        DeviceUtil.setStringPref(getContext(), "ad_banner_last_click_time", today);
                    }
                }
            );
            com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            // Start loading the ad in the background.
            adView.loadAd(adRequest);
        }
    }

    /**
     * Maps the header margin to opacity as (margin + height) / height. With a height of 300, a
     * margin of 0 gives 1.0, -150 gives 0.5 and -300 gives 0.0. Callers keep the margin between
     * -height and 0.
     */
    private void setSearchBgAlpha(int y) {

        float alpha = (float) (y + header.getHeight()) / header.getHeight();

        bgImage.setAlpha(alpha);
        searchContainer.setAlpha(alpha);

    }

    /**
     * Called by both constructors. The layout is inflated into this view before any findViewById,
     * so every lookup below depends on that inflate. The scroller is created only if it does not
     * exist yet.
     */
    public void initViews() {

        LayoutInflater.from(getContext()).inflate(R.layout.search_drag_view, this,
                true);
        header = (LinearLayout) findViewById(R.id.search_drag_view_header);
        bgImage = (ImageView) findViewById(R.id.search_drag_view_bg);

        searchContainer = (LinearLayout) findViewById(R.id.search_drag_container);
        if (scroller == null) {
            scroller = new Scroller(getContext());
        }

        searchEdit = (EditText) findViewById(R.id.drag_search_text);
        searchEdit.addTextChangedListener(searchWatcher);
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchContent = findViewById(R.id.drag_search_content);
        searchScroll = (ScrollView) findViewById(R.id.drag_search_content_scroll);
        searchScroll.setOnTouchListener(new ScrollTouchListener());
        webSearchText = (TextView) findViewById(R.id.web_search_text);
        appGrid = (GridLayout) findViewById(R.id.app_grid);
        recentGrid = (GridLayout) findViewById(R.id.app_recent_grid);
        recentContent = (LinearLayout) findViewById(R.id.recent_content);
        musicList = (LinearLayout) findViewById(R.id.music_list);
        contactList = (LinearLayout) findViewById(R.id.contactor_list);
        messageList = (LinearLayout) findViewById(R.id.message_list);
        clearButton = findViewById(R.id.drag_btn_clear);
        clearButton.setOnClickListener(this);
        findViewById(R.id.web_search_bar).setOnClickListener(this);

        adContainer = (LinearLayout) findViewById(R.id.ad_container);
        initAd();
    }

    /**
     * delta is the total offset from the touch-down point, not the change since the last move, so
     * each move event adds another twentieth of it. With moves at -100 then -200, a margin of 0
     * becomes -5 and then -20. The result is clamped to [-height, 0].
     */
    public void scrollHeaderBy(int delta) {
        ViewGroup.MarginLayoutParams hp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
        hp.topMargin += delta / 20;
        if (hp.topMargin < -header.getHeight()) {
            hp.topMargin = -header.getHeight();
        } else if (hp.topMargin > 0) {
            hp.topMargin = 0;
        }

        header.setLayoutParams(hp);
        setSearchBgAlpha(hp.topMargin);
        invalidate();
    }

    /**
     * Jumps straight to fully hidden with no animation, and sets the background opacity to 0.
     */
    public void hideHeader() {
        ViewGroup.MarginLayoutParams hp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
        hp.topMargin = -header.getHeight();
        header.setLayoutParams(hp);
        setSearchBgAlpha(hp.topMargin);
        invalidate();
    }

    /**
     * Chooses a direction by the halfway point. With a header height of 300 the threshold is -150:
     * a margin of -100 opens fully, and -200 dismisses.
     */
    public void snapHeader() {
        ViewGroup.MarginLayoutParams hp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
        int offset = -header.getHeight() * 1 / 2;
        if (hp.topMargin > offset) {
            showHeader();
        } else {
            dismiss();
        }

    }

    /**
     * Position of the last ACTION_DOWN; the move and up handling measure their deltas from it.
     */
    private float downY = 0;
    private float downX = 0;


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        Log.i("SearchDrag", "scrolltobottom=" + scrolledToBottom + " mSearchContent.visibility=" + searchContent.getVisibility());
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                downX = ev.getX();
                downY = ev.getY();
                break;
            // With no results showing, two kinds of release close the overlay: a tap with no
            // vertical travel below the header's bottom edge, and an upward drag. Every other
            // release snaps the header open or closed.
            case MotionEvent.ACTION_UP:
                if (ev.getY() - downY == 0 && searchContent.getVisibility() !=
                        View.VISIBLE && downY > header.getBottom()) {
                    dismiss();
                } else if (ev.getY() - downY < 0 && searchContent.getVisibility() !=
                        View.VISIBLE) {
                    dismiss();
                } else {
                    snapHeader();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaX = (int) (ev.getX() - downX);
                int deltaY = (int) (ev.getY() - downY);

                // Only an upward drag that is mostly vertical, made while no results are shown, is
                // taken here and consumed. Other moves go on to the children, such as the results
                // ScrollView.
                if (Math.abs(deltaX) < Math.abs(deltaY)) {
                    // vertical
                    if (deltaY < 0 && searchContent.getVisibility() !=
                            View.VISIBLE) {
                        scrollHeaderBy(deltaY);
                        return true;
                    }
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Animates the header fully open. A banner that already exists reloads 500 ms later if the
     * preference still allows it, and is made invisible otherwise.
     */
    public void showHeader() {
        animateHeaderTo(0);
        if (adView != null) {
            boolean shouldShowAd = PrefsUtil.getBoolean2(getContext(), "true", true);
            if (shouldShowAd) {
                final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                adView.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            adView.loadAd(adRequest);
                        }
                    }, 500
                );
            } else {
                adView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The hide message is due after 250 ms, halfway through the 500 ms animation. The whole view
     * is then hidden, the keyboard closed and the text cleared.
     */
    public void dismiss() {
        animateHeaderTo(-header.getHeight());
        handler.sendEmptyMessageDelayed(-1, 250);
    }

    /**
     * Built the same way as the app search grid, but from AppLoader's recent list. An empty list
     * hides the recent section.
     */
    public void showRecentApps() {
        recentGrid.removeAllViews();
        List<AppItem> apps = AppLoader.getInstance().getRecentApps();
        if (apps == null) {
            return;
        }
        if (apps.size() == 0) {
            findViewById(R.id.recent_content).setVisibility(View.GONE);
            findViewById(R.id.app_recent_frame).setVisibility(View.GONE);
        } else {
            findViewById(R.id.recent_content).setVisibility(View.VISIBLE);
            findViewById(R.id.app_recent_frame).setVisibility(View.VISIBLE);
        }

        int childWidth = recentGrid.getWidth() / recentGrid.getColumnCount();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        int i = 0;
        while (i < apps.size()) {
            AppItem app = apps.get(i);
            View itemView = inflater.inflate(R.layout.app_grid_item, null);
            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            TextView title = (TextView) itemView.findViewById(R.id.title);

            icon.setImageBitmap(app.icon);
            title.setText(app.title);
            icon.setTag(app);
            icon.setOnClickListener(appClickListener);

            GridLayout.LayoutParams grid = new GridLayout.LayoutParams(new
                    ViewGroup.LayoutParams(childWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            recentGrid.addView(itemView, grid);

            i++;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The query comes from webSearchText, which refreshWebSearchText keeps in step with the
        // edit text while the text is not empty.
        if (id == R.id.web_search_bar) {
            StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_DROP,"WebSearch");
            Intent intent = new Intent();
            if (hasWebSearchActivity()) {
                intent.setAction(Intent.ACTION_WEB_SEARCH);
            } else {
                intent.setAction(Intent.ACTION_SEARCH);
            }
            intent.putExtra(SearchManager.QUERY, webSearchText.getText().toString());
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "failed", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.drag_btn_clear) {
            hideKeyboard();
            searchEdit.setText("");
        }
    }

    private static final int MSG_IDLE = 0;
    private static final int MSG_MEDIA = 1;
    private static final int MSG_CONTACT = 2;
    private static final int MSG_SMS = 3;
    private static final int MSG_CLEAR = 4;


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results of a key the search text has since moved on from are dropped.
            String key = msg.getData().getString("key");
            if (key != null && !key.equals(searchEdit.getText().toString())) {
                return;
            }
            // A message with what -1 comes from dismiss. It carries no key, so the stale check
            // above always lets it through.
            if (msg.what == -1) {
                setVisibility(View.GONE);
                hideKeyboard();
                searchEdit.setText("");
                bgImage.setBackgroundColor(Color.TRANSPARENT);
                Log.i("SearchDrag", "setVisibility(View.GONE);");
            } else if (msg.what == MSG_MEDIA) {
                ArrayList<MediaItem> list = (ArrayList<SearchPageDragView.MediaItem>) msg.obj;
                showMedia(list);
            } else if (msg.what == MSG_CONTACT) {
                ArrayList<ContactItem> list = (ArrayList<ContactItem>) msg.obj;
                showContacts(list);
            } else if (msg.what == MSG_SMS) {
                ArrayList<SmsItem> list = (ArrayList<SmsItem>) msg.obj;
                showSms(list);
            } else if (msg.what == MSG_CLEAR) {
                handler.removeMessages(MSG_CLEAR);
                searchEdit.setText("");
            }
        }
    };

    /**
     * Steps the header animation. While the scroller is still running, its current Y becomes the
     * header margin and the fade is updated, then the runnable reposts in 20 ms; that is about 25
     * steps over 500 ms.
     */
    Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                ViewGroup.MarginLayoutParams hp = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
                hp.topMargin = scroller.getCurrY();
                header.setLayoutParams(hp);
                setSearchBgAlpha(hp.topMargin);
                invalidate();
                handler.postDelayed(this, 20);
            } else {
                // After the scroller ends, any extra queued copy of this runnable is removed.
                handler.removeCallbacks(scrollRunnable);
            }
        }
    };

    /**
     * The dismiss handler resets this background to transparent, so a new drawable must be set
     * each time the overlay is shown.
     */
    public void setBlurBackground(Drawable drawable) {
        bgImage.setBackgroundDrawable(drawable);
    }

    /**
     * Tracks whether the results ScrollView is scrolled to its end. For example, scrollY 700 plus
     * height 1000 reaches content 1700, which counts as the bottom.
     */
    private class ScrollTouchListener implements OnTouchListener{
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    int scrollY = v.getScrollY();
                    int height = v.getHeight();
                    int scrollViewMeasuredHeight = searchScroll.getChildAt(0).getMeasuredHeight();

                    if (scrollY + height >= scrollViewMeasuredHeight) {
                        scrolledToBottom = true;
                    } else {
                        scrolledToBottom = false;
                    }
            }

            // Returning false leaves the event to the ScrollView, so it still scrolls as usual.
            return false;
        }
    }
}
