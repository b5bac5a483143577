/*
 * Provides one shared OkHttp client and a fluent NetworkRequest builder for asynchronous GET and
 * form POST calls. init must run with a Context before the first getInstance, because the private
 * constructor reads sContext for the version code and for the response cache under the app cache
 * directory. Callers take a NetworkRequest from doGet or doPost, set url, headers, form bodies,
 * cache policy, tag and listener, then call request(), which builds the Request, appends device
 * query parameters and enqueues it. The outcome reaches OnNetEventListener on an OkHttp worker
 * thread through NetEventCallback, and an interceptor switches requests to cache-only when no
 * network is connected.
 */
package com.lanvafen.v8launcher.mvp.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.WorkerThread;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lanvafen.v8launcher.DeviceUtil;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ProtocolException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VSHttpHelper
{
	public static final String CACHE_DIR = "http_cache";

	private static final int REQUEST_TYPE_GET = 1;

	private static final int REQUEST_TYPE_POST = 2;

	private static boolean DEBUG = false;

	private static final String TAG = VSHttpHelper.class.getSimpleName();
	/** 30 s，连接超时时间 */
	private static final long CONNECT_TIMEOUT = 30000L;

	/** Socket 等待数据超时时间：超过该时间没有读到数据则断开网络连接 */
	private static final int READ_TIMEOUT = 30000;

	/**
	 * Set by init and read by the constructor and by modifyUrl on every request.
	 */
	public static Context sContext;

	private final OkHttpClient mClient;

	private static VSHttpHelper sInstance;
	
	public static final String GET = "GET";

	/**
	 * Read once from DeviceUtil in the constructor and sent as version_code on each request URL.
	 */
	public int versionCode;

	public static final String POST = "POST";
	
	/**
	 * Creates the singleton lazily under the class lock; throws IllegalArgumentException if init
	 * has not run, and since sInstance then stays null a later call tries again.
	 */
	public static VSHttpHelper getInstance()
	{
		synchronized (VSHttpHelper.class)
		{
			if (sInstance == null)
			{
				sInstance = new VSHttpHelper();
			}
			return sInstance;
		}
	}

	public static void init(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context must not be null!");
		}
		sContext = context;
	}

	private VSHttpHelper()
	{
		if (sContext == null)
		{
			throw new IllegalArgumentException("context must not be null!");
		}
		versionCode = DeviceUtil.getVersionCode(sContext);
		// Responses are cached in the http_cache subdirectory, created if absent, up to 10 * 1024
		// * 1024 = 10485760 bytes.
		File cache = new File(sContext.getCacheDir(), CACHE_DIR);
		if (!cache.exists())
		{
			cache.mkdirs();
		}
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.addInterceptor(makeInterceptor(sContext));
		builder.retryOnConnectionFailure(true);
		// 指定缓存目录
		builder.cache(new Cache(cache, 10 * 1024 * 1024));
		// 指定连接超时时间
		builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);

		builder.readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS);

		mClient = builder.build();
	}

	public NetworkRequest doGet()
	{
		return new NetworkRequest(REQUEST_TYPE_GET, mClient);
	}

	public NetworkRequest doPost()
	{
		return new NetworkRequest(REQUEST_TYPE_POST, mClient);
	}

	/**
	 * True as soon as any network reports CONNECTED; a null manager or null info array counts as
	 * offline.
	 */
	private boolean isNetworkAvailable(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
		{
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	private Interceptor makeInterceptor(final Context context)
	{
		return new Interceptor()
		{

			@Override
			public Response intercept(Chain chain)
					throws IOException
			{
				Request request = chain.request();
				Request.Builder builder = request.newBuilder();
				request = builder.build();
				// Requests that asked to bypass or revalidate the cache (NoCache sets no-cache,
				// Refresh sets max-age=0) pass unchanged; only the default policy is altered, and
				// only when offline, where FORCE_CACHE makes OkHttp answer from the cache alone
				// and return a 504 response if nothing is stored, which NetEventCallback reports
				// as a failure.
				CacheControl cacheControl = request.cacheControl();
				if (cacheControl.noCache())
				{
					return chain.proceed(request);
				}
				if (cacheControl.maxAgeSeconds() == 0)
				{
					return chain.proceed(request);
				}
				boolean isNetworkAvailable = isNetworkAvailable(context);
				if (!isNetworkAvailable)
				{
					request = request.newBuilder()
							.cacheControl(CacheControl.FORCE_CACHE).build();
				}
				return chain.proceed(request);
			}
		};
	}

	/**
	 * 请求的缓存策略
	 */
	public static enum SimpleCacheControl
	{
		NoCache, Refresh, UseCache
	} 

	/**
	 * Both methods run on OkHttp's dispatcher thread, not the main thread, so UI work has to be
	 * posted back.
	 */
	public static interface OnNetEventListener
	{
		@WorkerThread
		void onFailure(String msg);

		@WorkerThread
		void onSuccess(String response);
	}

	/**
	 * Adapts OkHttp's Callback to OnNetEventListener, turning every outcome into a single string.
	 */
	private static class NetEventCallback implements Callback
	{

		private final OnNetEventListener mListener;

		public NetEventCallback(OnNetEventListener listener)
		{
			mListener = listener;
		}

		@Override
		public void onFailure(Call call, IOException throwable)
		{

			// A null exception message becomes "Unknown exception"; calls cancelled through
			// cancelRequest or stopAll report nothing.
			String msg = throwable.getMessage();
			if (msg == null)
			{
				msg = "Unknown exception";
			}
			if (!call.isCanceled())
			{
				if (mListener != null)
				{
					mListener.onFailure(msg);
				}
			}
		}

		@Override
		public void onResponse(Call call, Response response)
				throws IOException
		{
			try
			{
				if (DEBUG)
				{
					Log.d(TAG, "onResponse: " + response.body().toString());
					Log.d(TAG, "onResponse response:" + response);
					Log.d(TAG, "onResponse cache response: " + response.cacheResponse());
					Log.d(TAG, "onResponse network response: "
							+ response.networkResponse());

				}
				// Only 2xx responses call onSuccess with the full body text; others report, for
				// example, "code: 404, message: Not Found" through onFailure.
				if (response.isSuccessful())
				{
					String result = response.body().string();
					if (mListener != null)
					{
						mListener.onSuccess(result);
					}
				} else
				{
					int code = response.code();
					String message = response.message();
					String msg = String.format("code: %d, message: %s", code,
							message);
					if (mListener != null)
					{
						mListener.onFailure(msg);
					}
				}

			} finally
			{
				// The body is closed on every path, so the connection is released even if the
				// listener throws.
				response.body().close();
			}
		}

	}

	/**
	 * Collects the settings of a single call; each setter returns this so calls chain, and nothing
	 * is sent until request() runs.
	 */
	public static class NetworkRequest
	{

		private int mRequestType;

		private final OkHttpClient mClient;

		private String mUrl;

		private Object mTag;

		/**
		 * UseCache sets no cache directive, leaving caching to the interceptor and the server's
		 * headers.
		 */
		private SimpleCacheControl mCacheControl = SimpleCacheControl.UseCache;

		private Map<String, String> mHeaders;

		private OnNetEventListener mListener;

		private Map<String, String> mBodies;

		private Call mCall;

		public NetworkRequest(int requestType, OkHttpClient client)
		{
			if (client == null)
			{
				throw new IllegalArgumentException("client must not be null!");
			}
			// Only the two private request type constants are accepted.
			if (requestType != REQUEST_TYPE_GET
					&& requestType != REQUEST_TYPE_POST)
			{
				throw new IllegalArgumentException(
						"requestType is not supported");
			}
			this.mRequestType = requestType;
			this.mClient = client;
		}

		private Callback createCallback(OnNetEventListener listener)
		{
			return new NetEventCallback(listener);
		}

		private void enqueueRequestWithListener(Request request,
				OnNetEventListener listener)
		{
			if (request == null)
			{
				throw new IllegalArgumentException("request must not be null!");
			}
			Callback callback = createCallback(listener);
			// Replaces any earlier call, so after request() runs twice only the latest call is
			// reachable through cancelRequest and the first only through stopAll.
			mCall = mClient.newCall(request);
			mCall.enqueue(callback);
		}

		private Request makeRequest(int requestType, String url,
				Object tag, SimpleCacheControl cacheControl,
				Map<String, String> headers, Map<String, String> bodies)
		{
			Request.Builder builder = new Request.Builder();
			if (headers != null)
			{
				// addHeader keeps duplicate names instead of replacing them.
				for (Map.Entry<String, String> entry : headers.entrySet())
				{
					builder.addHeader(entry.getKey(), entry.getValue());
				}
			}
			switch (requestType)
			{
			case VSHttpHelper.REQUEST_TYPE_GET:
				builder.method(GET, null);
				break;
			case VSHttpHelper.REQUEST_TYPE_POST:
				// Bodies are form-encoded; a null map sends an empty form.
				FormBody.Builder formBuilder = new FormBody.Builder();
				if (bodies != null)
				{
					for (Map.Entry<String, String> entry : bodies.entrySet())
					{
						formBuilder.add(entry.getKey(), entry.getValue());
					}
				}
				FormBody body = formBuilder.build();
				builder.method(POST, body);
				break;
			default:
				throw new UnsupportedOperationException(
						"Unsupported request type");
			}

			// NoCache forces the network and skips the cache, Refresh accepts a stored response
			// only after revalidating with the server, and UseCache adds nothing.
			if (cacheControl == SimpleCacheControl.NoCache)
			{
				builder.cacheControl(CacheControl.FORCE_NETWORK);
			} else if (cacheControl == SimpleCacheControl.Refresh)
			{
				CacheControl.Builder b = new CacheControl.Builder()
						.maxAge(0, TimeUnit.SECONDS);
				CacheControl control = b.build();
				builder.cacheControl(control);
			}

			// The URL gets the device parameters from modifyUrl before OkHttp parses it.
			builder.url(modifyUrl(url));
			builder.tag(tag);
			return builder.build();
		}

		public NetworkRequest bodies(Map<String, String> bodies)
		{
			mBodies = bodies;
			return this;
		}

		public NetworkRequest cacheControl(SimpleCacheControl cacheControl)
		{
			mCacheControl = cacheControl;
			return this;
		}

		public void cancelRequest()
		{
			if (mCall != null)
			{
				mCall.cancel();
			}
		}

		public NetworkRequest headers(Map<String, String> headers)
		{
			mHeaders = headers;
			return this;
		}

		public NetworkRequest listener(OnNetEventListener listener)
		{
			mListener = listener;
			return this;
		}

		/**
		 * Appends version_code, package and the screen size in pixels, joining with & when the URL
		 * already has a query: "/list?page=2" becomes "/list?page=2&version_code=12&package=" plus
		 * the app's package name and "&w=1080&h=1920"; a null source becomes an empty string with
		 * no parameters, and sInstance is read, which exists when the request came from doGet or
		 * doPost.
		 */
		public String modifyUrl(String source)
		{
			if (source == null)
			{
				source = "";
			} else
			{
				StringBuilder stringBuilder = new StringBuilder(source);
				if (source.indexOf('?') != -1)
				{
					stringBuilder.append('&');
				} else
				{
					stringBuilder.append('?');
				} 
				stringBuilder
				.append("version_code="
				+ sInstance.versionCode)
				.append("&" + "package=" + sContext.getPackageName());

				DisplayMetrics dm = sContext.getResources().
						getDisplayMetrics();
				int w = dm.widthPixels;
				int h = dm.heightPixels;

				stringBuilder.append("&w=" + w)
				.append("&h=" + h);
				source = stringBuilder.toString();
			}
			return source;
		}

		/**
		 * Builds and enqueues the call with the current settings and returns at once; the result
		 * arrives later on the listener, and with a null listener it is dropped.
		 */
		public NetworkRequest request()
		{
			String url = mUrl;
			if (DEBUG)
				Log.d(TAG, "request: url: " + url);
			Request request = makeRequest(mRequestType, url, mTag,
					mCacheControl, mHeaders, mBodies);
			enqueueRequestWithListener(request, mListener);
			return this;
		}

		public NetworkRequest tag(Object tag)
		{
			mTag = tag;
			return this;
		}

		public NetworkRequest url(String url)
		{
			mUrl = url;
			return this;
		}
	}

	/**
	 * Cancels every queued and running call on the shared client, not just one NetworkRequest's,
	 * and failures from those cancelled calls are not passed to listeners.
	 */
	public void stopAll() {
		mClient.dispatcher().cancelAll();
	}
}
