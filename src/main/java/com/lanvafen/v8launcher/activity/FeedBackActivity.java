/*
 * Shows a conversation of user feedback and replies, and sends new feedback over HTTP. onCreate
 * wires the views, attaches ReplyAdapter to the replies list and starts loadReplies, which
 * rebuilds replies from a JSON string cached in preferences. The send button passes its text to
 * sendFeedback, whose worker thread issues a GET request and reports back through handler: message
 * 0 refreshes the list and scrolls to its end, and -1 shows a failure toast. Worker threads change
 * replies only by posting to handler, so the list is modified on the UI thread that the adapter
 * reads from.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.DeviceUtil;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.data.RemoteConfigManager;
import com.lanvafen.vsharelauncher.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity {

	private ImageView backButton;

	private Context context;

	private EditText contentInput;
	private Button sendButton;

	private ListView replyList;

	private ReplyAdapter adapter;
	private ArrayList<ReplyItem> replies = new ArrayList<ReplyItem>();

	private int pageState = 1;

	/**
	 * Values of ReplyItem.type. Loaded and sent user entries use replyTypeUser, and replies from
	 * the cache use replyTypeOther, which is the only type that gets the developer-reply layout.
	 */
	private final int replyTypeDev = 2;
	private final int replyTypeUser = 0;
	private final int replyTypeOther = 1;

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.icon_back);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		replyList = (ListView) findViewById(R.id.fb_reply_list);
		sendButton = (Button) findViewById(R.id.fb_send_btn);
		contentInput = (EditText) findViewById(R.id.fb_send_content);
		// Clears the static new-feedback flag in RemoteConfigManager as soon as the page is
		// opened.
		RemoteConfigManager.hasNewFeedback = false;

		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is read before the field is cleared. Whitespace-only text is not empty
				// to TextUtils.isEmpty, so it is sent.
				String content = contentInput.getText().toString();
				contentInput.getEditableText().clear();
				if (TextUtils.isEmpty(content)) {

				} else {
					sendFeedback(content);
					// The label goes back to send when handler handles any message, since
					// handleMessage resets it for every code.
					sendButton.setText(R.string.sending);
				}
			}
		});
	}

	private boolean sending = false;

	/**
	 * Runs on a new thread per call; the sent item is added to replies on the UI thread, where the
	 * adapter reads it.
	 */
	private void sendFeedback(final String content) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				sending = true;
				String response;
				// If encoding throws, the literal unknown is sent for that parameter instead.
				String enContent = "unknown";
				String model = "unknown";
				try {
					enContent = URLEncoder.encode(content, "utf-8");
					model = URLEncoder.encode(DeviceUtil.getModel(), "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
				// Example: content "hi there" encodes to hi+there, giving the push URL followed by
				// ?screen=<size>&content=hi+there&devmodel=<model>.
				String url = AppConfig.feedbackPushUrl()
						+ "?screen=" + DeviceUtil.getScreenSize(FeedBackActivity.this)
						+ "&content=" + enContent + "&devmodel=" + model;
				response = HttpHelper.httpGet(url);
				// A null response is taken as a failed request; -1 shows the failure toast.
				if (response == null) {
					handler.sendEmptyMessage(-1);
					return;
				}

				sending = false;
				try {
					boolean sent = false;
					// Expected shape: an outer object whose data field holds a JSON string for an
					// object with message OK. Any other message leaves sent false but still
					// refreshes with 0.
					JSONObject json = new JSONObject(response);
					if (json.has("data")) {
						String data = json.getString("data");
						if (data == null)
							return;
						json = new JSONObject(data);
						if (json.has("message")) {
							String msg = json.getString("message");
							if (msg == null)
								return;
							if (msg.equals("OK"))
								sent = true;
						} else {
							// A reply without the message or data key counts as a failed send.
							handler.sendEmptyMessage(-1);
							return;
						}
					} else {
						handler.sendEmptyMessage(-1);
						return;
					}

					// Only a confirmed send adds the user's own entry. It is posted before message
					// 0 is sent, so the refresh that follows already sees it.
					if (sent) {
						final ReplyItem reply = new ReplyItem();
						reply.content = content;
						reply.type = replyTypeUser;
						reply.time = System.currentTimeMillis();
						handler.post(new Runnable() {
							public void run() {
								replies.add(reply);
							}
						});
					}
				} catch (JSONException e) {
					// A reply that does not parse refreshes the list instead of showing the
					// failure toast.
					handler.sendEmptyMessage(0);
					e.printStackTrace();
					return;
				}

				handler.sendEmptyMessage(0);

			}
		});
		t.start();

	}

	private void loadReplies() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// With nothing cached, the thread ends without sending a message of its own.
				String replyJson = DeviceUtil.getStringPref(context,
						"feedback_content", null);
				if (replyJson == null)
					return;

				try {
					JSONObject cache = new JSONObject(replyJson);
					JSONArray entries;
					if (cache == null)
						return;
					if (cache.has("data") && (entries = cache.getJSONArray("data")) != null) {
					} else {
						return;
					}

					ReplyItem reply;
					// Filled here and put in place of replies on the UI thread only after the whole
					// cache parses, so bad cache leaves the list as it was.
					final ArrayList<ReplyItem> loaded = new ArrayList<ReplyItem>();

					JSONObject item = null;
					// Example: entries [{status:1, feedback_content:a, reply_content:b},
					// {status:0, feedback_content:c}] yield a, b, c. An entry without status is
					// skipped.
					for (int i = 0; i < entries.length(); ++i) {
						item = (JSONObject) entries.get(i);
						if (!item.has("status"))
							continue;
						reply = new ReplyItem();
						reply.content = item.getString("feedback_content");
						reply.type = replyTypeUser;
						loaded.add(reply);
						if (item.getInt("status") == 1) {
							if (item.getString("reply_content") != null) {
								reply = new ReplyItem();
								reply.content = item.getString("reply_content");
								reply.type = replyTypeOther;
								loaded.add(reply);
							}
						}
					}
					handler.post(new Runnable() {
						public void run() {
							replies.clear();
							replies.addAll(loaded);
						}
					});
				} catch (JSONException e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
					return;
				}

				handler.sendEmptyMessage(0);

			}
		});
		t.start();

		// This refresh is sent at once, before the thread has read the cache; the thread sends its
		// own 0 when it is done.
		handler.sendEmptyMessage(0);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.d("Activity", getClass().getName().toString());
		setContentView(R.layout.activity_feedback);

		context = this;

		initViews();
		adapter = new ReplyAdapter();
		replyList.setAdapter(adapter);
		loadReplies();
	}

	private final String className = FeedBackActivity.class.getName();

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so it runs
	 * on that thread's looper, the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sendButton.setText(R.string.send);
			if (msg.what == 0) {
				adapter.notifyDataSetChanged();
				replyList.setSelection(adapter.getCount() - 1);
			} else if (msg.what == -1) {
				Toast.makeText(FeedBackActivity.this,
						getResources().getString(R.string.send_failed), Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		PageTracker.onPause(this);
		RemoteConfigManager.getInstance().loadFeedback(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		PageTracker.onResume(this);
	}

	/**
	 * time is set only on items added by sendFeedback; the adapter displays only content.
	 */
	class ReplyItem {
		String content;
		int type;
		long time;
	}

	/**
	 * getViewTypeCount and getItemViewType keep the two layouts apart, so the convertView that
	 * ListView passes to getView was inflated for the same type as the item.
	 */
	class ReplyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return replies.size();
		}

		@Override
		public Object getItem(int position) {
			return replies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView;
			ReplyItem reply = replies.get(position);

			if (convertView == null) {
				if (replyTypeOther == reply.type)
					itemView = LayoutInflater.from(context).inflate(
							R.layout.custom_fb_dev_reply, null);
				else
					itemView = LayoutInflater.from(context).inflate(
							R.layout.custom_fb_user_reply, null);

				// The holder caches the view lookups, but getView fills only the content text.
				ReplyViewHolder holder = new ReplyViewHolder();
				holder.content = (TextView) itemView
						.findViewById(R.id.fb_reply_content);
				holder.progress = (ProgressBar) itemView
						.findViewById(R.id.fb_reply_progressBar);
				holder.failedIcon = (ImageView) itemView
						.findViewById(R.id.fb_reply_state_failed);
				holder.date = (TextView) itemView.findViewById(R.id.fb_reply_date);
				itemView.setTag(holder);
			} else {
				itemView = convertView;
			}

			ReplyViewHolder holder = (ReplyViewHolder) itemView.getTag();
			holder.content.setText(reply.content);

			return itemView;
		}

		class ReplyViewHolder {
			TextView content;
			ProgressBar progress;
			ImageView failedIcon;
			TextView date;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Must agree with the layout choice in getView and stay below getViewTypeCount.
			return replyTypeOther == replies.get(position).type ? 1 : 0;
		}

	}

}
