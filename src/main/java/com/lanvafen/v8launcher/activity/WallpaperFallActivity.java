/*
 * Lists the wallpapers of one category in a ListView whose rows alternate between two and three
 * images, fetching them page by page from a server. startLoad runs fetchPage on a new thread, and
 * fetchPage builds records from the JSON reply. It posts the list change to the main thread and
 * then messages handler, which hides the progress or error views and tells WallpaperAdapter to
 * redraw. Scrolling to the last row asks for the next page, and pull-to-refresh sets refreshing so
 * the next fetch starts over at page 1. Tapping an image opens WallpaperPreviewActivity with that
 * record's id and URLs.
 */
package com.lanvafen.v8launcher.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvafen.v8launcher.AppConfig;
import com.lanvafen.v8launcher.HttpHelper;
import com.lanvafen.v8launcher.ImageLoader;
import com.lanvafen.v8launcher.ImageLoader2;
import com.lanvafen.v8launcher.PageTracker;
import com.lanvafen.v8launcher.data.CityRecord;
import com.lanvafen.v8launcher.data.WallpaperInfoStore;
import com.lanvafen.v8launcher.widget.RefreshableView;
import com.lanvafen.vsharelauncher.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperFallActivity extends Activity implements
		View.OnClickListener {

	private ImageLoader2 imageLoader;

	private ArrayList<CityRecord> items = new ArrayList<CityRecord>();

	private String categoryId;

	/**
	 * Maps each small-image URL to the ImageView last bound to it in getView, so the loader's
	 * callback can find where to draw; a later bind for the same URL replaces the entry.
	 */
	private HashMap<String, ImageView> imageViewsByUrl = new HashMap<String, ImageView>();

	private ListView listView;
	private WallpaperAdapter adapter;

	private ProgressBar progressBar;
	private ImageView errorImage;

	private RefreshableView refreshableView;

	public static String categoryIdExtra = "catId";
	protected static String categoryNameExtra = "catName";
	private TextView categoryTitleView;
	/**
	 * Message codes for handler, sent by fetchPage from the loading thread and acted on in
	 * handleMessage on the main thread.
	 */
	private final int msgDataLoaded = 4;
	private final int msgNoMoreData = 8;
	private final int msgLoadError = 10;

	/**
	 * Created on the main thread with the activity, so every view and adapter update from
	 * fetchPage runs here, in the order it was queued.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case msgDataLoaded:
				if (progressBar != null) {
					progressBar.setVisibility(ProgressBar.INVISIBLE);

				};
				errorImage.setVisibility(View.INVISIBLE);
				// The Runnable that fetchPage posts with the new items was queued before this
				// message, so items already holds them when the adapter redraws.
				adapter.notifyDataSetChanged();
				refreshableView.finishRefreshing();
				break;

			case msgLoadError:
				refreshableView.finishRefreshing();
				// The error image appears only while the progress bar is still visible, which is
				// before the first page has loaded; a failed later page or refresh just ends the
				// refresh animation.
				if (progressBar != null
						&& progressBar.getVisibility() == ProgressBar.VISIBLE) {

					progressBar.setVisibility(ProgressBar.INVISIBLE);
					errorImage.setVisibility(View.VISIBLE);
				}
				break;
			// An empty page changes nothing on screen.
			case msgNoMoreData:
				break;

			}
		};
	};

	/**
	 * Next page number to request; raised by one for each page that has at least one item, and set
	 * back to 1 by a refresh.
	 */
	private int page = 1;
	/**
	 * Set by pull-to-refresh; the next fetchPage then starts again from page 1.
	 */
	private volatile boolean refreshing = false;

	private void initViews() {
		categoryId = getIntent().getStringExtra(categoryIdExtra);
		progressBar = (ProgressBar) findViewById(R.id.loading_progressbar);
		errorImage = (ImageView) findViewById(R.id.img_connect_error);
		categoryTitleView = (TextView) findViewById(R.id.wallpaper_cat_title);
		categoryTitleView.setText("" + getIntent().getStringExtra(categoryNameExtra));

		refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
		listView = (ListView) findViewById(R.id.wallpaper_fall_listview);
		adapter = new WallpaperAdapter();
		listView.setAdapter(adapter);
		findViewById(R.id.icon_back).setOnClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// getCount counts rows, not records, so this fires when the last row is on
					// screen once scrolling stops; each such stop starts another fetch.
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						loadMore();

					}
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
				// Going back to page 1, which the next fetchPage does once no other fetch is
				// running, makes it clear the old items before adding the new ones.
				refreshing = true;
				startLoad(WallpaperFallActivity.this);
			}
		}, 0);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
		// The first page is fetched at once, and the progress bar shown just above stays until it
		// arrives or fails.
		loadMore();
	}

	private void loadMore() {
		startLoad(this);
	}

	/**
	 * Synchronized on the activity, so fetches started by scrolling and by refreshing run one at a
	 * time and each reads and raises page without interleaving; two quick calls fetch consecutive
	 * pages.
	 */
	private synchronized void fetchPage(Context context) {

		if (refreshing) {
			refreshing = false;
			page = 1;
		}
		StringBuilder builder = new StringBuilder();
		builder.append(AppConfig.categoryDetailUrl()).append("?")
				.append("category_id=").append(categoryId);
		String url = builder.toString();
		url += "&page=" + page;
		// A blocking network call, which is why fetchPage runs only on the thread from startLoad;
		// a null result counts as a load error.
		String result = HttpHelper.httpGet(url);
		if (result == null) {
			handler.sendEmptyMessage(msgLoadError);
			return;
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				if (jsonObject != null && jsonObject.has("data")) {
					// The payload is nested: the outer data field is itself a JSON string, and the
					// object parsed from it holds the data array of items.
					String dataString = jsonObject.getString("data");
					if (dataString == null) {
						return;
					}
					JSONObject dataObject = new JSONObject(dataString);
					if (dataObject != null && dataObject.has("data")) {
						JSONArray array = dataObject.getJSONArray("data");
						if(array == null || array.length()<1){
							handler.sendEmptyMessage(msgNoMoreData);
							return;
						}
						// Items are cleared only once the new first page has parsed, so a failed
						// refresh keeps the old list. Both the clearing and the adding happen on
						// the main thread, where the adapter reads items.
						final boolean firstPage = page == 1;
						final ArrayList<CityRecord> loaded = new ArrayList<CityRecord>();
						// page is raised before the items are parsed, so the next fetch asks for
						// the following page.
						page++;
						for (int i = 0; i < array.length(); i++) {
							CityRecord record = new CityRecord();
							JSONObject item = (JSONObject) array.get(i);
							// Each record keeps the image id in data, the full image URL in city
							// and the small image URL in country; the adapter and the preview
							// screen read these fields.
							record.data = item.getString("imageid");
							record.city = item.getString("url");
							record.country = item.getString("url_small");
							loaded.add(record);
						}
						handler.post(new Runnable() {
							public void run() {
								if (firstPage) {
									items.clear();
								}
								items.addAll(loaded);
							}
						});
					} else {
						return;
					}

				} else {
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(msgLoadError);
				return;
			}
		}
		// Reached only after a non-empty page has fully parsed; the raw reply goes to
		// WallpaperInfoStore before the main thread is told the data is loaded.
		WallpaperInfoStore.getInstance().saveInfo(result);
		handler.sendEmptyMessage(msgDataLoaded);
	}

	public void startLoad(final Context context) {
		// Each call starts a new thread, and the lock on fetchPage keeps those threads from
		// fetching at the same time.
		new Thread() {

			@Override
			public void run() {
				fetchPage(context);
			}
		}.start();
	}

	@Override
	public void onClick(View view) {
		int vid = view.getId();
		// View id 10101 opens the system chooser for apps that handle ACTION_SET_WALLPAPER; the
		// back icon closes the screen.
		if (vid == 10101) {
			final Intent intent = new Intent(Intent.ACTION_SET_WALLPAPER);
			Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
			chooserIntent.putExtra(Intent.EXTRA_INTENT, intent);
			chooserIntent.putExtra(Intent.EXTRA_TITLE,
					getString(R.string.choose_wallpaper));
			startActivity(chooserIntent);

		} else if (vid == R.id.icon_back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wallpaperfall);
		Log.d("Activity", getClass().getName().toString());
		initViews();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			// getView creates imageLoader lazily, so it stays null if no row was ever drawn.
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
	}

	/**
	 * Callback for the small images requested in getView.
	 */
	ImageLoader2.ImageLoadListener imageLoadListener = new ImageLoader2.ImageLoadListener() {

		@Override
		public void onLoaded(String url, Bitmap bitmap) {
			if (bitmap != null) {
				ImageView imageView = imageViewsByUrl.get(url);
				// Rows are recycled, so the view mapped to this URL may now show another record;
				// the bitmap is drawn only if the view's tag still holds a record whose small URL
				// is this one.
				if (imageView != null && imageView.getTag() != null
						&& ((CityRecord) imageView.getTag()).country.equals(url)) {
					imageView.setImageBitmap(bitmap);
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

	class WallpaperAdapter extends BaseAdapter {

		/**
		 * Each group of five records takes two rows, a pair and then a triple. A partly filled
		 * last group adds one row if it holds one or two records, otherwise two. For example, 7
		 * records give rows for 5 + 2, so 3 rows, and 8 records give 4 rows.
		 */
		@Override
		public int getCount() {
			if (items == null || items.size() == 0) {
				return 0;
			} else if (items.size() == 1) {
				return 1;
			}
			if (items.size() - (items.size() - 1) / 5 * 5 <= 2) {
				return (items.size() - 1) / 5 * 2 + 1;
			} else {
				return (items.size() - 1) / 5 * 2 + 2;
			}

		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}
		@Override
		public int getViewTypeCount() {
			// Even rows use the two-image layout and odd rows the three-image layout, so a
			// recycled view always carries the holder type its row needs.
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			return position % 2;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ImageTripleHolder tripleHolder = null;
			ImageDoubleHolder doubleHolder = null;
			if (view == null) {
				if (i == 0 || i % 2 == 0) {
					// double
					view = LayoutInflater.from(WallpaperFallActivity.this)
							.inflate(R.layout.item_wall_paper_fall_1, null);
					doubleHolder = new ImageDoubleHolder();
					doubleHolder.leftImage = (ImageView) view
							.findViewById(R.id.img_main_1);
					doubleHolder.rightImage = (ImageView) view
							.findViewById(R.id.img_main_2);
					view.setTag(doubleHolder);

				} else {
					// triple
					view = LayoutInflater.from(WallpaperFallActivity.this)
							.inflate(R.layout.item_wall_paper_fall_2, null);
					tripleHolder = new ImageTripleHolder();
					tripleHolder.leftImage = (ImageView) view
							.findViewById(R.id.img_main_1);
					tripleHolder.middleImage = (ImageView) view
							.findViewById(R.id.img_main_2);
					tripleHolder.rightImage = (ImageView) view
							.findViewById(R.id.img_main_3);
					view.setTag(tripleHolder);
				}
			} else {
				if (i == 0 || i % 2 == 0) {
					// double
					doubleHolder = (ImageDoubleHolder) view.getTag();

				} else {
					// triple
					tripleHolder = (ImageTripleHolder) view.getTag();
				}
			}

			if (imageLoader == null) {
				imageLoader = new ImageLoader2();
			}

			// Each group of five records starts at index i/2*5: an even row shows its first two
			// records and an odd row its last three. For example, row 2 shows records 5 and 6 and
			// row 3 shows 7, 8 and 9; for even i, (i + 1) / 2 equals i / 2.
			if (i == 0 || i % 2 == 0) {
				// double
				CityRecord record = null;
				// The left slot has no else branch because getCount only reports rows whose first
				// index is below items.size().
				if ((i + 1) / 2 * 5 + 0 < items.size()) {
					record = items.get((i + 1) / 2 * 5 + 0);
					doubleHolder.leftImage.setTag(record);
					// A placeholder shows until the loader's callback draws the small image.
					doubleHolder.leftImage
							.setImageResource(R.drawable.loading_img);
					if (record != null) {
						imageViewsByUrl.put(record.country,
								doubleHolder.leftImage);
						imageLoader.loadBitmap(record.country, imageLoadListener);
						doubleHolder.leftImage.setOnClickListener(itemClickListener);
					}
				}
				if ((i + 1) / 2 * 5 + 1 < items.size()) {
					record = items.get((i + 1) / 2 * 5 + 1);
					doubleHolder.rightImage.setTag(record);
					doubleHolder.rightImage
							.setImageResource(R.drawable.loading_img);
					if (record != null) {
						imageViewsByUrl.put(record.country,
								doubleHolder.rightImage);
						imageLoader.loadBitmap(record.country, imageLoadListener);
						doubleHolder.rightImage.setOnClickListener(itemClickListener);
					}
				} else {
					// When the last group holds one record, as with 6 records on row 2, the
					// recycled right slot is emptied so it shows and opens nothing.
					doubleHolder.rightImage.setImageDrawable(null);
					doubleHolder.rightImage.setTag(null);
					doubleHolder.rightImage.setOnClickListener(null);
				}
			} else {
				CityRecord record = null;
				if (i / 2 * 5 + 2 < items.size()) {
					record = items.get(i / 2 * 5 + 2);
					tripleHolder.leftImage.setTag(record);
					tripleHolder.leftImage
							.setImageResource(R.drawable.loading_img);
					if (record != null) {
						imageViewsByUrl.put(record.country,
								tripleHolder.leftImage);
						imageLoader.loadBitmap(record.country, imageLoadListener);
						tripleHolder.leftImage.setOnClickListener(itemClickListener);
					}
				}
				if (i / 2 * 5 + 3 < items.size()) {
					record = items.get(i / 2 * 5 + 3);
					tripleHolder.middleImage.setTag(record);
					tripleHolder.middleImage
							.setImageResource(R.drawable.loading_img);
					if (record != null) {
						imageViewsByUrl.put(record.country,
								tripleHolder.middleImage);
						imageLoader.loadBitmap(record.country, imageLoadListener);
						tripleHolder.middleImage.setOnClickListener(itemClickListener);
					}
				} else {
					tripleHolder.middleImage.setImageDrawable(null);
					tripleHolder.middleImage.setTag(null);
					tripleHolder.middleImage.setOnClickListener(null);
				}
				// Slots past the end of the list are emptied, so a recycled view shows no older
				// image and opens nothing there.
				if (i / 2 * 5 + 4 < items.size()) {
					record = items.get(i / 2 * 5 + 4);

					tripleHolder.rightImage.setTag(record);
					tripleHolder.rightImage
							.setImageResource(R.drawable.loading_img);
					if (record != null) {
						imageViewsByUrl.put(record.country,
								tripleHolder.rightImage);
						imageLoader.loadBitmap(record.country, imageLoadListener);
						tripleHolder.rightImage.setOnClickListener(itemClickListener);
					}
				} else {
					tripleHolder.rightImage.setImageDrawable(null);
					tripleHolder.rightImage.setTag(null);
					tripleHolder.rightImage.setOnClickListener(null);
				}
			}
			return view;
		}

		class ImageDoubleHolder {
			ImageView leftImage;
			ImageView rightImage;
		}

		class ImageTripleHolder {
			ImageView leftImage;
			ImageView middleImage;
			ImageView rightImage;
		}

	}// end class

	View.OnClickListener itemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView puts the slot's record in the tag, and empty slots lose their listener, so a
			// tap here finds a record.
			CityRecord record = ((CityRecord) v.getTag());
			String wallpaperId = record.data;
			String previewUrl = record.city;
			if (wallpaperId != null) {
				Intent intent = new Intent();
				intent.setClass(WallpaperFallActivity.this, WallpaperPreviewActivity.class);
				intent.putExtra(WallpaperPreviewActivity.picIdExtra, wallpaperId);
				// WallpaperPreviewActivity reads the id, small URL and full URL back under these
				// same extra keys.
				intent.putExtra(WallpaperPreviewActivity.smallPicUrlExtra, record.country);
				intent.putExtra(WallpaperPreviewActivity.picUrlExtra, previewUrl);
				startActivity(intent);
			}

		}
	};


}
