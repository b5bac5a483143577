/*
 * Runs a launcher search panel. Each edit searches installed apps at once on the UI thread. It
 * also starts background queries over audio and video files, contacts and inbox SMS, and shows
 * each category in its own section with tap actions to open, share, call, text or launch. While
 * the text is empty, an ad container takes the place of the results. The background threads report
 * back through one Handler that tags every message with its search key, so only results for the
 * current text are drawn. Child views are looked up in onFinishInflate. The host forwards onShow,
 * onHide, onResume, onPause and onDestroy so the ad view follows the page's visibility.
 */
package com.lanvafen.v8launcher.widget;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.PrefsUtil;
import com.lanvafen.v8launcher.StatisticHelper;
import com.lanvafen.v8launcher.data.AppItem;
import com.lanvafen.v8launcher.data.AppLoader;
import com.lanvafen.vsharelauncher.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchPage extends LinearLayout implements View.OnClickListener {
    private Context context;

    private EditText searchText;

    /**
     * Holds the rows for both audio and video hits. The media thread merges the two kinds into one
     * result list.
     */
    private LinearLayout musicList;

    private LinearLayout contactList;

    private LinearLayout messageList;

    /**
     * Scroll view for all result sections. It is swapped with adContainer: exactly one of the two
     * is shown after showAdPanel or showAdPanel's counterpart runs. onShow and onHide test its
     * visibility to tell whether results are on screen.
     */
    private View contentScroll;

    /**
     * Mirrors the current search text. The web search bar sends this text as the query.
     */
    private TextView webSearchText;

    private View clearButton;

    private LinearLayout adContainer;

    private GridLayout appGrid;

    /**
     * Stays null when the ad preference is off at inflation. Every lifecycle method checks it
     * before use.
     */
    private AdView adView;

    /**
     * Handles both taps on a media row: the row itself carries shareMode 0, and its share icon
     * carries a copy with shareMode 1. A missing path or a directory aborts either action. Sharing
     * shows a toast in that case, while opening returns silently.
     */
    OnClickListener mediaClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            MediaItem item = (MediaItem) v.getTag();
            Log.v("onclickItem", ">>>>");
            if (item != null) {
                StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_LEFT, "MediaClick");
                if (item.shareMode == 1) {
                    File file = new File(item.path);
                    if (!file.exists() || file.isDirectory()) {
                        Toast.makeText(SearchPage.this.getContext(), "failed", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Uri filePath = Uri.fromFile(file);
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, filePath);
                    shareIntent.setType(item.mimeType);
                    getContext().startActivity(Intent.createChooser(shareIntent, "Share"));
                    return;
                } else {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    File file = new File(item.path);
                    if (!file.exists() || file.isDirectory()) {
                        return;
                    }
                    Uri uri = Uri.fromFile(file);
                    intent.setDataAndType(uri, item.mimeType);
                    // Opening can fail when no app handles the MIME type, so the failure is turned
                    // into a toast here.
                    try {
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(SearchPage.this.getContext(), "failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    /**
     * kind 1 comes from the message icon and opens the SMS composer; any other kind places a call.
     * A contact with no phone rows has an empty number, which gives a bare "tel:" URI.
     */
    OnClickListener contactClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactItem item = (ContactItem) v.getTag();
            Log.v("onclickItem", ">>>>");
            if (item != null) {
                StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_LEFT, "ContactClick");
                if (item.kind == 1) {
                    openSmsComposer(item.number);
                } else {
                    Uri uri = Uri.parse("tel:" + item.number);
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);
                    getContext().startActivity(intent);
                }
            }
        }
    };

    OnClickListener smsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            SmsItem item = (SmsItem) v.getTag();
            Log.v("onclickItem", ">>>>");
            if (item != null) {
                openSmsComposer(item.address);
                StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_LEFT, "SmsClick");
            }
        }
    };

    /**
     * The tap is recorded as a recent app before launch. Built-in items go through
     * AppItem.launchItem; other items start their activity by explicit package and class name in a
     * new task.
     */
    OnClickListener appClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppItem item = (AppItem) v.getTag();

            if (item != null) {
                StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_LEFT, item.packageName);
                AppLoader.getInstance().addRecent(item);
                Intent intent = new Intent();
                if (item.isBuiltIn) {
                    AppItem.launchItem(context, item);
                } else {
                    intent.setClassName(item.packageName, item.activityName);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent != null) {
                        SearchPage.this.getContext().startActivity(intent);
                    }
                }
            }
        }
    };

    /**
     * The four message codes only need to differ from one another. The three result codes each
     * pair with a results list in msg.obj; clearWhat carries no data.
     */
    private int musicResultWhat = 0x16;

    private int contactResultWhat = 0x17;

    private int smsResultWhat = 0x18;

    private int clearWhat = 0x19;

    /**
     * Built without an explicit looper, so it binds to the thread that constructs the view, which
     * is the UI thread during inflation. This is why the search threads may safely hand it results
     * that touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Results of a key the search text has since moved on from are dropped.
            String key = msg.getData().getString("key");
            // A clearWhat message has no key, so it always passes. For example, after typing "ab"
            // then "abc", the "ab" lists still arrive later, but they differ from "abc" and are
            // discarded.
            if (key != null && !key.equals(searchText.getText().toString())) {
                return;
            }
            if (msg.what == musicResultWhat) {
                ArrayList<MediaItem> array = (ArrayList<MediaItem>) msg.obj;
                showMediaResults(array);
            } else if (msg.what == contactResultWhat) {
                ArrayList<ContactItem> array = (ArrayList<ContactItem>) msg.obj;
                showContactResults(array);
            } else if (msg.what == smsResultWhat) {
                ArrayList<SmsItem> array = (ArrayList<SmsItem>) msg.obj;
                showSmsResults(array);
            } else if (msg.what == clearWhat) {
                // Removing other queued clears makes repeated onHide calls collapse into a single
                // clear.
                handler.removeMessages(clearWhat);
                // Setting empty text re-enters searchWatcher, which hides the clear button and
                // brings back the ad panel.
                searchText.setText("");
            }
        }
    };

    /**
     * Every edit starts a fresh set of three search threads. Older threads are not cancelled; the
     * handler drops their results once the text no longer holds their key.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every change, including the programmatic clears from the handler and the
            // clear button.
            String text = s.toString();
            if (text.length() == 0) {
                clearButton.setVisibility(View.INVISIBLE);
                showAdPanel();
            } else {
                // App results are built synchronously here. The other categories appear later, as
                // each thread's message arrives.
                updateWebSearchText();
                showAppResults();
                startSearch(text);
                showContentPanel();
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

    public SearchPage(Context context) {
        super(context);
        this.context = context;
    }

    public SearchPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SearchPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Type 0 queries images, 1 audio and 2 video; any other type leaves the cursor null and
     * returns an empty list. The "%key%" LIKE argument matches the key anywhere in DISPLAY_NAME. A
     * key containing % or _ acts as an SQL wildcard.
     */
    private ArrayList<MediaItem> queryMedia(Context context, int type, String searchKey) {
        Cursor cursor = null;
        if (type == 0) {
            cursor = context.getContentResolver().query(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
                            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA

                    }, MediaStore.MediaColumns.DISPLAY_NAME + " like ?",
                    new String[] {
                            "%" + searchKey + "%"
                    }, null);
        } else if (type == 1) {
            cursor = context.getContentResolver().query(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
                            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA
                    }, MediaStore.MediaColumns.DISPLAY_NAME + " like ?",
                    new String[] {
                            "%" + searchKey + "%"
                    }, null);
        } else if (type == 2) {
            cursor = context.getContentResolver().query(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                            BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.MIME_TYPE,
                            MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA
                    }, MediaStore.MediaColumns.DISPLAY_NAME + " like ?",
                    new String[] {
                            "%" + searchKey + "%"
                    }, null);
        }

        ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                MediaItem item = new MediaItem();
                // Indexes follow the projection above: 1 display name, 2 title, 3 MIME type, 5
                // file path.
                item.displayName = cursor.getString(1);
                item.title = cursor.getString(2);
                item.mimeType = cursor.getString(3);
                item.mediaType = type;
                item.shareMode = 0;
                // A null DATA column leaves path null. The click handler later builds a File from
                // it.
                if (cursor.getString(5) != null)
                    item.path = cursor.getString(5);
                mediaList.add(item);
            } while (cursor.moveToNext());
            cursor.close();
        }
        return mediaList;
    }

    /**
     * Each call starts three independent threads whose results may arrive in any order. Each
     * message is stamped with the key it was searched for, which the handler compares against the
     * live text.
     */
    private void startSearch(final String key) {
        Thread mediaThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only audio (1) and video (2) are searched; images (0) are not. Audio rows come
                // first in the merged list.
                ArrayList<MediaItem> musicList = queryMedia(getContext(), 1, key);
                ArrayList<MediaItem> videoList = queryMedia(getContext(), 2, key);
                ArrayList<MediaItem> array = new ArrayList<MediaItem>();
                array.addAll(musicList);
                array.addAll(videoList);
                Message msg = new Message();
                msg.what = musicResultWhat;
                msg.obj = array;
                msg.getData().putString("key", key);
                handler.sendMessage(msg);
            }
        });

        mediaThread.start();

        Thread contactThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<ContactItem> array = queryContacts(key);
                Message msg = new Message();
                msg.what = contactResultWhat;
                msg.obj = array;
                msg.getData().putString("key", key);
                handler.sendMessage(msg);
            }
        });

        contactThread.start();

        Thread smsThread = new Thread(new Runnable() {

            @Override
            public void run() {
                ArrayList<SmsItem> array = querySms(key);
                Message msg = new Message();
                msg.what = smsResultWhat;
                msg.obj = array;
                msg.getData().putString("key", key);
                handler.sendMessage(msg);
            }
        });

        smsThread.start();
    }

    /**
     * Rebuilds the media section from scratch. An empty list hides the label and frame. A null
     * list clears the rows but leaves the section's visibility as it was.
     */
    private void showMediaResults(ArrayList<MediaItem> array) {
        musicList.removeAllViews();
        if (array != null) {
            if (array.size() == 0) {
                findViewById(R.id.music_search_label).setVisibility(GONE);
                findViewById(R.id.music_list_frame).setVisibility(GONE);

            } else {
                findViewById(R.id.music_search_label).setVisibility(VISIBLE);
                findViewById(R.id.music_list_frame).setVisibility(VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (int i = 0; i < array.size(); i++) {
                    MediaItem item = array.get(i);
                    View convertView = inflater.inflate(R.layout.item_search_media, null);
                    ImageView mediaIcon = (ImageView) convertView
                            .findViewById(R.id.item_media_icon);
                    TextView mediaTitle = (TextView) convertView
                            .findViewById(R.id.item_media_title);
                    ImageView mediaIconA = (ImageView) convertView
                            .findViewById(R.id.item_media_icon_a);
                    ImageView mediaIconB = (ImageView) convertView
                            .findViewById(R.id.item_media_icon_b);
                    if (item.mediaType == 1) {
                        mediaIcon.setImageResource(R.drawable.icon_music_white);
                    } else if (item.mediaType == 2) {
                        mediaIcon.setImageResource(R.drawable.icon_video_white);
                    }
                    mediaTitle.setText(item.displayName);

                    mediaIconA.setImageResource(R.drawable.icon_player_white);
                    mediaIconB.setImageResource(R.drawable.icon_share_white);
                    convertView.setTag(item);
                    convertView.setOnClickListener(mediaClickListener);

                    // The share icon gets a separate item with only path, MIME type and shareMode
                    // 1. A tap on the icon therefore shares instead of opening, while the same
                    // listener serves both.
                    MediaItem shareItem = new MediaItem();
                    shareItem.path = item.path;
                    shareItem.mimeType = item.mimeType;
                    shareItem.shareMode = 1;

                    mediaIconB.setTag(shareItem);
                    mediaIconB.setOnClickListener(mediaClickListener);

                    musicList.addView(convertView);

                }
            }
        }
    }

    /**
     * Makes one extra Phone query per matching contact, so cost grows with the number of matches.
     * Any exception stops the loop but keeps the contacts already collected, and the finally block
     * closes the outer cursor.
     */
    private ArrayList<ContactItem> queryContacts(String key) {
        ArrayList<ContactItem> array = new ArrayList<>();
        Cursor cursor = getContext().getContentResolver().query(Contacts.CONTENT_URI,
                new String[] {
                        Contacts._ID, Contacts.DISPLAY_NAME

                }, Contacts.DISPLAY_NAME + " like ?",
                new String[] {
                        "%" + key + "%"

                }, null);

        // The count is only printed; the loop below does not depend on it.
        int count = cursor != null ? cursor.getCount() : 0;
        System.out.println("" + count);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String number = "";
                    long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                    // the last phone number of the contact wins
                    Cursor pCur = getContext().getContentResolver().query(Phone.CONTENT_URI,
                            null, Phone.CONTACT_ID + "=" + Long.toString(contactId), null, null);
                    while (pCur.moveToNext()) {
                        number = pCur
                                .getString(pCur.getColumnIndex(Phone.NUMBER));
                    }
                    pCur.close();

                    String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                    ContactItem item = new ContactItem();
                    item.name = name;
                    item.number = number;
                    // kind 0 marks a call target; the message icon gets a copy with kind 1.
                    item.kind = 0;
                    array.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Tag payload for contact rows: kind 0 calls the number and kind 1 opens the SMS composer.
     */
    class ContactItem {
        String name;

        String number;

        int kind;
    }

    /**
     * Follows the same rebuild and visibility rules as showMediaResults. Each row reuses the media
     * row layout, with contact, phone and message icons.
     */
    private void showContactResults(ArrayList<ContactItem> array) {
        contactList.removeAllViews();
        if (array != null) {
            if (array.size() == 0) {
                findViewById(R.id.contactor_search_label).setVisibility(GONE);
                findViewById(R.id.contactor_list_frame).setVisibility(GONE);

            } else {
                findViewById(R.id.contactor_search_label).setVisibility(VISIBLE);
                findViewById(R.id.contactor_list_frame).setVisibility(VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (int i = 0; i < array.size(); i++) {
                    ContactItem item = array.get(i);
                    View convertView = inflater.inflate(R.layout.item_search_media, null);
                    ImageView mediaIcon = (ImageView) convertView
                            .findViewById(R.id.item_media_icon);
                    TextView title = (TextView) convertView.findViewById(R.id.item_media_title);
                    ImageView mediaIconA = (ImageView) convertView
                            .findViewById(R.id.item_media_icon_a);
                    ImageView mediaIconB = (ImageView) convertView
                            .findViewById(R.id.item_media_icon_b);
                    mediaIcon.setImageResource(R.drawable.icon_contact_white);
                    mediaIconA.setImageResource(R.drawable.icon_phone_white);
                    mediaIconB.setImageResource(R.drawable.icon_feedback_white);
                    title.setText(item.name);

                    convertView.setTag(item);
                    convertView.setOnClickListener(contactClickListener);
                    // The copy differs only in kind = 1, so a tap on the message icon opens the
                    // composer instead of placing a call.
                    ContactItem messageItem = new ContactItem();
                    messageItem.name = item.name;
                    messageItem.number = item.number;
                    messageItem.kind = 1;

                    mediaIconB.setTag(messageItem);
                    mediaIconB.setOnClickListener(contactClickListener);

                    contactList.addView(convertView);

                }
            }
        }
    }

    class SmsItem {
        String address;

        String body;
    }

    /**
     * Reads the SMS inbox provider and matches the key anywhere in the body or the sender address.
     * Appending "limit 4" to the sort order caps the result at the four newest messages by date.
     * Indexes follow the projection: 0 body, 1 address.
     */
    private ArrayList<SmsItem> querySms(String key) {
        ArrayList<SmsItem> array = new ArrayList<>();
        Uri uri = Uri.parse("content://sms/inbox");
        Cursor cursor = getContext().getContentResolver()
                .query(uri, new String[] {
                        "body", "address"
                }, "body like ? or address like ?", new String[] {
                        "%" + key + "%", "%" + key + "%"
                }, "date desc limit " + 4);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    SmsItem item = new SmsItem();
                    item.address = cursor.getString(1);
                    item.body = cursor.getString(0);
                    array.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                cursor.close();
            }
        }
        return array;
    }

    /**
     * Same rebuild and visibility rules as the other sections. A tap on a row opens the composer
     * for that row's address.
     */
    private void showSmsResults(ArrayList<SmsItem> array) {
        messageList.removeAllViews();
        if (array != null) {
            if (array.size() == 0) {
                findViewById(R.id.message_search_label).setVisibility(GONE);
                findViewById(R.id.message_list_frame).setVisibility(GONE);

            } else {
                findViewById(R.id.message_search_label).setVisibility(VISIBLE);
                findViewById(R.id.message_list_frame).setVisibility(VISIBLE);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (int i = 0; i < array.size(); i++) {
                    SmsItem item = array.get(i);
                    View convertView = inflater.inflate(R.layout.item_search_sms, null);
                    TextView address = (TextView) convertView
                            .findViewById(R.id.item_sms_title);
                    TextView body = (TextView) convertView
                            .findViewById(R.id.item_sms_body);
                    address.setText(item.address);
                    body.setText(item.body);

                    convertView.setTag(item);
                    convertView.setOnClickListener(smsClickListener);

                    messageList.addView(convertView);

                }
            }
        }
    }

    /**
     * A null number still opens the composer, with no recipient filled in.
     */
    private void openSmsComposer(String number) {
        Uri uri;
        if (number != null)
            uri = Uri.parse("smsto:" + number);
        else
            uri = Uri.parse("smsto:");

        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        getContext().startActivity(intent);
    }

    /**
     * The order matters: adContainer must be assigned before loadAd adds the ad view to it. The
     * watcher is attached here, so text changes before inflation finishes are never seen.
     */
    private void initViews() {
        searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(searchWatcher);
        // The Done action keeps the keyboard from offering a newline or a next-field step.
        searchText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        contentScroll = findViewById(R.id.left_search_content_scroll);

        webSearchText = (TextView) findViewById(R.id.web_search_text);
        appGrid = (GridLayout) findViewById(R.id.app_grid);

        musicList = (LinearLayout) findViewById(R.id.music_list);
        contactList = (LinearLayout) findViewById(R.id.contactor_list);
        messageList = (LinearLayout) findViewById(R.id.message_list);
        clearButton = findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this);
        findViewById(R.id.web_search_bar).setOnClickListener(this);

        adContainer = (LinearLayout) findViewById(R.id.ad_container);

        loadAd();
    }

    private void showAdPanel() {
        contentScroll.setVisibility(View.GONE);
        adContainer.setVisibility(View.VISIBLE);
    }

    private void showContentPanel() {
        contentScroll.setVisibility(View.VISIBLE);
        adContainer.setVisibility(View.GONE);
    }

    private void updateWebSearchText() {
        webSearchText.setText(searchText.getText().toString());
    }

    /**
     * Searches the in-memory app list with the current text. Each result goes into a fixed-width
     * grid cell: a grid 1080 px wide with 4 columns gives 270 px cells. The width is read at call
     * time, so it reflects the grid's last layout. Only the icon, not the whole cell, carries the
     * click listener.
     */
    private void showAppResults() {
        appGrid.removeAllViews();
        List<AppItem> results = AppLoader.getInstance().search(searchText.getText().toString());
        if (results != null) {
            if (results.size() == 0) {
                findViewById(R.id.app_search_label).setVisibility(GONE);
                findViewById(R.id.app_grid_frame).setVisibility(GONE);

            } else {
                findViewById(R.id.app_search_label).setVisibility(VISIBLE);
                findViewById(R.id.app_grid_frame).setVisibility(VISIBLE);
                int cellWidth = appGrid.getWidth() / appGrid.getColumnCount();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                for (int i = 0; i < results.size(); i++) {
                    AppItem item = results.get(i);
                    View convertView = inflater.inflate(R.layout.app_grid_item, null);
                    ImageView mediaIcon = (ImageView) convertView.findViewById(R.id.icon);
                    TextView mediaTitle = (TextView) convertView.findViewById(R.id.title);
                    mediaIcon.setImageBitmap(item.icon);
                    mediaTitle.setText(item.title);
                    mediaIcon.setTag(item);
                    mediaIcon.setOnClickListener(appClickListener);
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams(new ViewGroup.LayoutParams(cellWidth,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    appGrid.addView(convertView, params);
                }
            }
        }
    }

    /**
     * Describes one media row: mediaType uses queryMedia's type codes. Share copies carry only
     * path, MIME type and shareMode.
     */
    private class MediaItem implements Serializable {

        int mediaType;

        String displayName;

        String title;

        String mimeType;

        int shareMode; // 0 opens the file, 1 shares it

        String path;
    }

    /**
     * Returns true when some activity can handle ACTION_WEB_SEARCH as a default match. onClick
     * uses this to choose between web search and the generic search action.
     */
    private boolean hasWebSearchActivity() {
        return getContext().getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_WEB_SEARCH), PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The window token comes from this view, so the keyboard is only hidden when the panel is
        // attached.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    /**
     * Does nothing when the stored boolean preference is false; it defaults to true when unset.
     * Otherwise it creates one centered medium-rectangle AdView in adContainer, using the unit id
     * from resources, and requests a first ad.
     */
    private void loadAd() {
            if (!PrefsUtil.getBoolean2(getContext(), "true", true)) {
                return;
            }

            adView = new AdView(context);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            adView.setLayoutParams(lp);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            String unit = context.getString(R.string.admob_search_banner_id);
            adView.setAdUnitId(unit);
            adContainer.addView(adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdLoaded() {
                }

                // Stores the day of the last ad open as a yyyy-MM-dd string, so readers of this
                // preference get day-level granularity only.
                @Override
                public void onAdOpened() {
                    long currentTime = System.currentTimeMillis();
                    final SimpleDateFormat todayFormat = new SimpleDateFormat("yyyy-MM-dd");
                    final String today = todayFormat.format(new Date(currentTime));
                    DeviceUtil.setStringPref(getContext(), "ad_banner_last_click_time", today);
                }
            });

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    /**
     * Returning to the page resets a visible result list to the ad panel but keeps the typed text.
     * The ad is reloaded after a 500 ms delay while the preference is on; otherwise it is hidden
     * with INVISIBLE, so its space stays reserved.
     */
    public void onShow() {
        StatisticHelper.reportEvent(StatisticHelper.EVENT_ITEM_CLICK, "SearchPage");
        if (contentScroll.getVisibility() == View.VISIBLE) {
            showAdPanel();
        }
        if (adView != null) {
            if (PrefsUtil.getBoolean2(getContext(), "true", true)) {
                final AdRequest adRequest = new AdRequest.Builder().build();
                adView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        adView.loadAd(adRequest);
                    }
                }, 500);
            } else {
                adView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The clear is posted rather than done inline, so the text is emptied on a later handler pass.
     * When that happens, the watcher shows the ad panel a second time. The ad is paused in every
     * case.
     */
    public void onHide() {
        if (contentScroll.getVisibility() == View.VISIBLE) {
            handler.sendEmptyMessage(clearWhat);
            showAdPanel();
        }
        onPause();
    }

    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Handles the web search bar and the clear button. The clear button hides the keyboard and
     * empties the text, which through the watcher hides results and shows the ad panel.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.web_search_bar:
                StatisticHelper.reportEvent(StatisticHelper.EVENT_SEARCH_LEFT, "WebSearch");
                Intent i = new Intent();
                if (hasWebSearchActivity()) {
                    i.setAction(Intent.ACTION_WEB_SEARCH);
                } else {
                    i.setAction(Intent.ACTION_SEARCH);
                }
                // The query is the mirrored web search text, which matches the search box after
                // every non-empty edit.
                i.putExtra(SearchManager.QUERY, webSearchText.getText().toString());
                try {
                    getContext().startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(SearchPage.this.getContext(), "failed", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_clear:
                hideKeyboard();
                searchText.setText("");
                break;
        }
    }

}
