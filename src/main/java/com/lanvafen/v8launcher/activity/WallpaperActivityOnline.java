/*
 * Shows a scrolling list of wallpaper categories fetched page by page from a remote JSON service,
 * with an optional ad row at a configured position. Each fetch runs fetchPage on a new worker
 * thread, which parses one page and hands the rows to the main-thread handler. The handler then
 * updates the shared items list and refreshes the adapter. Pull-to-refresh restarts from page 1,
 * and scrolling to the last row requests the next page. Row images come from ImageLoader2 and are
 * matched back to their views through pendingImages and each view's tag.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.ImageLoader2;
import com.lanvafen.v8launcher.ImageLoader2.ImageLoadListener;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.data.InMobiAd;
import com.lanvafen.v8launcher.data.InmobiHelper;
import com.lanvafen.v8launcher.data.RemoteConfigManager;
import com.lanvafen.v8launcher.data.StringRecord;
import com.lanvafen.v8launcher.widget.RefreshableView;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperActivityOnline extends Activity implements
		OnClickListener {

	private ProgressBar progressBar;
	private ListView listView;
	private ImageView errorImage;
	private RefreshableView refreshableView;
	private CategoryAdapter adapter;
	/**
	 * Set true after the first page that parses; until then the handler leaves the progress bar
	 * visible and does not attach the adapter.
	 */
	private boolean dataLoaded = false;
	/**
	 * Starts true and is cleared in fetchPage as soon as the server returns any response, even one
	 * whose JSON later fails to parse.
	 */
	private boolean networkError = true;
	private final int msgDataLoaded = 4;
	private final int msgLoadError = 5;
	private ImageLoader2 imageLoader;
	/**
	 * Read by the adapter and changed only inside runnables posted to handler, so reads and writes
	 * both happen on the main thread.
	 */
	private ArrayList<StringRecord> items = new ArrayList<StringRecord>();
	/**
	 * Maps an image URL to the ImageView that last requested it; a later request for the same URL
	 * replaces the earlier view.
	 */
	private HashMap<String, ImageView> pendingImages = new HashMap<String, ImageView>();
 

	/**
	 * Created in a field initializer while the activity is built on the main thread, so messages
	 * and posted runnables run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			super.handleMessage(msg);

			switch (msg.what) {
			case msgDataLoaded:
				if (progressBar != null && dataLoaded) {
					progressBar.setVisibility(View.INVISIBLE);
					// page is incremented before parsing, so it is 2 right after page 1 loads,
					// whether on first open or after a refresh; that is when the adapter is
					// attached.
					if(page == 2)
						listView.setAdapter(adapter);
				}
				if(!networkError){
					errorImage.setVisibility(View.INVISIBLE);
				}
				// The items runnable was posted before this message from the same worker, so the
				// list already holds the new page when the adapter is told to redraw.
				adapter.notifyDataSetChanged();
				refreshableView.finishRefreshing();
				break;
			case msgLoadError:
				refreshableView.finishRefreshing();
				// The progress bar is visible only before the first successful load, so the error
				// image appears only for a failure before any data has been shown.
				if(progressBar != null &&  progressBar.getVisibility() == View.VISIBLE){
					progressBar.setVisibility(View.INVISIBLE);
					errorImage.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Written on the main thread by the refresh listener and read on the worker inside fetchPage.
	 */
	private volatile boolean isRefreshing = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wallpaper_seting_online_layout);
		Log.d("Activity", this.getClass().getName().toString());
		// Stored for the ad tracking calls made when the ad image is shown and when the ad is
		// clicked.
		trackId = InmobiHelper.getUserAgent(this);
		initViews();
	}

	private void initViews() {

		progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		errorImage = (ImageView) findViewById(R.id.img_connect_error);
		listView = (ListView) findViewById(R.id.wallpaper_listview);
		adapter = new CategoryAdapter();

		findViewById(R.id.back_btn).setOnClickListener(this);
		findViewById(R.id.cat_ad_desc_btn).setOnClickListener(this);

		findViewById(R.id.title_bar);
		
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fetch starts only when scrolling stops with the last row visible. Nothing
				// stops several of these from queueing, but fetchPage runs them one at a time.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
						&& (view.getLastVisiblePosition() == view.getCount() - 1)) {
					loadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		refreshableView.setOnRefreshListener(new RefreshableView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh restarts from page 1: the next fetchPage resets page once no other fetch
				// is running, and clears the list before adding the new results.
				isRefreshing = true;
				fetchInBackground(WallpaperActivityOnline.this);
			}
		}, 0);

		// Loads page 1 as soon as the views exist; the progress bar stays visible until that
		// request succeeds or fails.
		fetchInBackground(WallpaperActivityOnline.this);

	}

	private void loadMore() {
		fetchInBackground(WallpaperActivityOnline.this);
	}

 
 
	/**
	 * Number of the next page to request. It starts at 1, goes up by one for each page parsed, and
	 * is reset to 1 by a refresh.
	 */
	private int page = 1;
	private InMobiAd ad;
	private String trackId;
	/**
	 * Ensures the ad image impression is reported at most once for each instance of this activity.
	 */
	private boolean statSent = false;

	/**
	 * This runs on a worker thread. Being synchronized stops two overlapping fetches, such as a
	 * refresh and a load-more, from interleaving their changes to page and items. The items
	 * themselves change on the main thread, where the adapter reads them.
	 */
	private synchronized void fetchPage(Context context) {

		if (isRefreshing) {
			isRefreshing = false;
			page = 1;
		}
		networkError = true;
		// For example, with page 3 the request goes to AppConfig.categoryUrl() followed by
		// "?page=3".
		String dataString = HttpHelper.httpGet(AppConfig.categoryUrl() + "?page=" + page);
		// A null response counts as a network failure. page does not change, so the next scroll or
		// refresh requests the same page again.
		if (dataString == null) {
			handler.sendEmptyMessage(msgLoadError);
			return;
		}

		networkError = false;
		try {
			JSONObject outer = new JSONObject(dataString);
			// A missing "data" key at either level makes the method return without posting items
			// and without sending any message to the handler.
			if (outer == null)
				return;

			if (!outer.has("data")) {
				return;
			}

			// The outer "data" value is read as text and parsed again as an object whose own
			// "data" key holds the array of categories.
			String innerString = outer.getString("data");
			if (innerString == null)
				return;

			JSONObject inner = new JSONObject(innerString);
			if (inner == null)
				return;

			if (!inner.has("data")) {
				return;
			}

			JSONArray array = inner.getJSONArray("data");
			if (array == null)
				return;

			// Page 1 replaces the whole list, so a refresh starts from an empty list. Any later
			// page is appended to the existing items. Both happen on the main thread, where the
			// adapter reads items.
			final boolean firstPage = page == 1;
			final ArrayList<StringRecord> loaded = new ArrayList<StringRecord>();

			// The page number advances before the items are parsed. If a later entry throws
			// JSONException, none of that page's items are added and that page is not fetched
			// again.
			page++;

			for (int i = 0; i < array.length(); i++) {

				StringRecord itemData = new StringRecord();

				// Each entry must be a JSON object holding all four keys. A missing key makes
				// getString throw JSONException, which the catch below reports as msgLoadError.
				JSONObject object = (JSONObject) array.get(i);
				// StringRecord fields are filled as name = category_id, path = picture, value =
				// amount, extra = category_name_en; the adapter and the click listener read them
				// under these names.
				itemData.name = object.getString("category_id");
				itemData.path = object.getString("picture");
				itemData.value = object.getString("amount");
				itemData.extra = object.getString("category_name_en");

				loaded.add(itemData);
			}
			handler.post(new Runnable() {
				public void run() {
					if (firstPage) {
						items.clear();
					}
					items.addAll(loaded);
				}
			});
		} catch (JSONException e) {
			handler.sendEmptyMessage(msgLoadError);
			e.printStackTrace();
			return;
		}

		dataLoaded = true;
		handler.sendEmptyMessage(msgDataLoaded);
	}

	/*
	 * Fetches the current page on a worker thread.
	 */
	public void fetchInBackground(final Context context) {

		// Each call starts its own thread. Concurrent calls wait on the activity's lock in
		// fetchPage, so pages are requested in order.
		new Thread() {

			@Override
			public void run() {
				fetchPage(context);
			}

		}.start();
	}

	/**
	 * Tag of an ad row's view; its ad field is what adClickListener reports and opens.
	 */
	class AdViewHolder {
		ImageView image;
		TextView title;
		InMobiAd ad;
	}

	/**
	 * Tag of a category row's view; item is the record the row shows, and itemClickListener reads
	 * it.
	 */
	class ItemViewHolder {
		ImageView image;
		TextView name;
		TextView amount;
		StringRecord item;

	}

	ArrayList<InMobiAd> ads = new ArrayList<InMobiAd>();

	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			// The ad row is counted only when the ad slot falls inside the list. For example, with
			// location 3 and 10 items, the count is 11; with 3 items and location 3, no ad row is
			// added and the count is 3.
			if (ad != null && RemoteConfigManager.adRule.isWallpaperEnabled() && items.size() > 0 && items.size() > RemoteConfigManager.adRule.getWallpaperLocation()) {
				return items.size() + 1;
			}
			return items.size();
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
		public int getItemViewType(int position) {
			// The ad row is type 1 and every category row is type 0, so ListView only hands back a
			// recycled view made from the same layout.
			if (ad != null && RemoteConfigManager.adRule.isWallpaperEnabled()) {
				if (position == RemoteConfigManager.adRule.getWallpaperLocation()) {
					return 1;
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Two layouts, the ad row and the category row, match the two values returned by
			// getItemViewType.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ItemViewHolder holder;
			AdViewHolder adHolder = null;
			if (view == null) {

				if (ad != null && RemoteConfigManager.adRule.isWallpaperEnabled()) {

					if (position == RemoteConfigManager.adRule.getWallpaperLocation()) {
						LayoutInflater inflater = LayoutInflater
								.from(WallpaperActivityOnline.this);
						view = inflater.inflate(R.layout.item_ad_view, null);
						AdViewHolder newAdHolder = new AdViewHolder();

						newAdHolder.image = (ImageView) view
								.findViewById(R.id.image_ad_item_main);
						newAdHolder.title = (TextView) view
								.findViewById(R.id.txt_ad_item_name);
						view.setTag(newAdHolder);

						// The holder is read straight back from the tag it was just stored in, and
						// then filled the same way as in the recycled-view path below.
						adHolder = (AdViewHolder) view.getTag();
						adHolder.image.setImageResource(R.drawable.loading_img);
						adHolder.ad = ad;
						adHolder.image.setTag(ad.screenshotsUrl);
						adHolder.title.setText(ad.description);
						if(ad != null && RemoteConfigManager.adRule.isWallpaperEnabled()){
							if (imageLoader == null) {
								imageLoader = new ImageLoader2();
							}
							// The image's tag is set to the same URL, so imageCallback can tell
							// whether this view still shows that URL when the bitmap arrives.
							pendingImages.put(ad.screenshotsUrl,
									adHolder.image);
							imageLoader
									.loadBitmap(ad.screenshotsUrl,
											imageCallback);
						}
						view.setOnClickListener(adClickListener);
					} else {
						LayoutInflater inflater = LayoutInflater
								.from(WallpaperActivityOnline.this);
						view = inflater.inflate(R.layout.item_wall_paper_list,
								null);

						ItemViewHolder newHolder = new ItemViewHolder();
						newHolder.image = (ImageView) view
								.findViewById(R.id.img_main);
						newHolder.name = (TextView) view
								.findViewById(R.id.txt_cat_name);
						newHolder.amount = (TextView) view
								.findViewById(R.id.txt_cat_amount);
						view.setTag(newHolder);

						holder = (ItemViewHolder) view.getTag();
						holder.image.setImageResource(R.drawable.loading_img);
						
						StringRecord record = null;
						// Rows after the ad slot are shifted down by one. With location 3,
						// position 5 shows items.get(4), while positions 0 to 2 map directly.
						if(ad != null && RemoteConfigManager.adRule.isWallpaperEnabled() && position > RemoteConfigManager.adRule.getWallpaperLocation()){
							record = items.get(position - 1);
						}else{
							record = items.get(position);
						}
						
						holder.item = record;
						holder.image.setTag(record.path);
						holder.name.setText(record.extra);
						holder.amount.setText(record.value);
						if(record.path != null) {
							if (imageLoader == null) {
								imageLoader = new ImageLoader2();
							}
							pendingImages.put(record.path,
									holder.image);
							imageLoader
							.loadBitmap(record.path,
									imageCallback);
						}
						view.setOnClickListener(itemClickListener);
					}

				} else {
					LayoutInflater inflater = LayoutInflater
							.from(WallpaperActivityOnline.this);
					view = inflater.inflate(R.layout.item_wall_paper_list, null);

					ItemViewHolder newHolder = new ItemViewHolder();
					newHolder.image = (ImageView) view
							.findViewById(R.id.img_main);
					newHolder.name = (TextView) view
							.findViewById(R.id.txt_cat_name);
					newHolder.amount = (TextView) view
							.findViewById(R.id.txt_cat_amount);
					view.setTag(newHolder);

					holder = (ItemViewHolder) view.getTag();
					holder.image.setImageResource(R.drawable.loading_img);
					StringRecord record = items.get(position);
					holder.item = record;
					holder.image.setTag(record.path);
					holder.name.setText(record.extra);
					holder.amount.setText(record.value);
					if(record.path != null) {
						if (imageLoader == null) {
							imageLoader = new ImageLoader2();
						}
						pendingImages.put(record.path,
								holder.image);
						imageLoader
						.loadBitmap(record.path,
								imageCallback);
					}
					view.setOnClickListener(itemClickListener);
				}

			} else {
				// A recycled view keeps its old holder, so every field, tag and image request is
				// reset for the new position; otherwise the row would keep showing its earlier
				// data.
				if (ad != null && RemoteConfigManager.adRule.isWallpaperEnabled()	&& position == RemoteConfigManager.adRule.getWallpaperLocation()) {
					adHolder = (AdViewHolder) view.getTag();
					adHolder.image.setImageResource(R.drawable.loading_img);
					adHolder.ad = ad;
					adHolder.image.setTag(ad.screenshotsUrl);
					adHolder.title.setText(ad.description);
					if(ad != null && RemoteConfigManager.adRule.isWallpaperEnabled()){
						if (imageLoader == null) {
							imageLoader = new ImageLoader2();
						}
						pendingImages.put(ad.screenshotsUrl,
								adHolder.image);
						imageLoader
								.loadBitmap(ad.screenshotsUrl,
										imageCallback);
					}
					view.setOnClickListener(adClickListener);
				} else {
					holder = (ItemViewHolder) view.getTag();
					holder.image.setImageResource(R.drawable.loading_img);
					
					StringRecord record = null;
					if(ad != null && RemoteConfigManager.adRule.isWallpaperEnabled() && position > RemoteConfigManager.adRule.getWallpaperLocation()){
						record = items.get(position - 1);
					}else{
						record = items.get(position);
					}
					holder.item = record;
					holder.image.setTag(record.path);
					holder.name.setText(record.extra);
					holder.amount.setText(record.value);
					if(record.path != null) {
						if (imageLoader == null) {
							imageLoader = new ImageLoader2();
						}
						pendingImages.put(record.path,
								holder.image);
						imageLoader
						.loadBitmap(record.path,
								imageCallback);
					}
					view.setOnClickListener(itemClickListener);
				}
			}
			return view;
		}
	}

	ImageLoadListener imageCallback = new ImageLoadListener() {

		@Override
		public void onLoaded(String path, Bitmap bitmap) {
			// A null bitmap is ignored, and the view keeps the loading placeholder.
			if (bitmap != null) {
				ImageView view = pendingImages.get(path);
				if (view != null) {
					// Views are recycled while images load, so the bitmap is applied only if the
					// view's tag still equals the URL that was requested.
					String tag = (String) view.getTag();
					if (tag.equals(path)) {
						view.setImageBitmap(bitmap);
						
						// report the ad once, when its image is first shown
						if (!statSent && ad != null && tag.equals(ad.screenshotsUrl)) {
							InmobiHelper.fireTrackingUrls(trackId, ad,
									18);
							statSent = true;
						}
					}
				}
			}
		}

		@Override
		public ImageLoader2.TargetSize getSize() {
			return null;
		}

		@Override
		public void onCleared() {

		}
	};

	OnClickListener itemClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {

			// Rows with no category id ignore the click. Otherwise the category id and English
			// name are passed to WallpaperFallActivity.
			ItemViewHolder holder = (ItemViewHolder) view.getTag();
			if (holder != null) {
				String category_id = holder.item.name;
				if (category_id != null) {
					Intent intent = new Intent();
					intent.setClass(WallpaperActivityOnline.this,
							WallpaperFallActivity.class);
					intent.putExtra(WallpaperFallActivity.categoryIdExtra,
							category_id);
					intent.putExtra(WallpaperFallActivity.categoryNameExtra,
							holder.item.extra);
					startActivity(intent);
				}
			}
		}
	};

	OnClickListener adClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			AdViewHolder holder = (AdViewHolder) view.getTag();
			if (holder != null && holder.ad != null) {
				// report the click, then open the ad's target page
				InmobiHelper.fireTrackingUrls(trackId, holder.ad,
						8);
				Uri uri = Uri.parse(holder.ad.landingPage);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				// Redraws the list after the ad's landing page has been opened.
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onClick(View v) {


			int id = v.getId();

			// Offers the system's wallpaper pickers in a chooser, titled from the choose_wallpaper
			// string.
			if (id == R.id.cat_ad_desc_btn) {
				Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
				Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
				chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
				chooserIntent.putExtra(Intent.EXTRA_TITLE,
						getString(R.string.choose_wallpaper));
				startActivity(chooserIntent);
			} else if (id == R.id.back_btn) {
				finish();
			}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			// Releases the bitmaps that the loader is holding once the activity is destroyed.
			imageLoader.clearMemory(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		PageTracker.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		PageTracker.onResume(this);
 		// The adapter is created in onCreate, which always runs before onResume, so it is never
 		// null here; this redraws the rows when the activity returns to the foreground.
 		adapter.notifyDataSetChanged();
 
	}

}
