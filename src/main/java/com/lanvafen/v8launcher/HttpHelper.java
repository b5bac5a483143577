/*
 * Makes blocking HTTP calls for the launcher and either returns the response text or writes a
 * download to disk. httpGet first passes the URL through buildRequestUrl, which appends device,
 * version, network and package parameters. httpGetWithUserAgent and httpPost send the URL as
 * given. The text requests use 15-second connect and read timeouts, and downloadFile uses 20
 * seconds. Failed calls return null, or 0 from downloadFile, instead of throwing. fetchPopupConfig
 * runs on its own thread and stores its result in the shared popupEnabled flag.
 */
package com.lanvafen.v8launcher;

import android.content.Context;
import android.util.Log;

import com.lanvafen.v8launcher.activity.LaucherApplication;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpHelper {
	private final static String TAG = HttpHelper.class.getSimpleName();

	/**
	 * Written by the worker thread in fetchPopupConfig. It keeps its prior value, true at start,
	 * whenever the fetch or the JSON parse fails.
	 */
	public static boolean popupEnabled = true;

	/**
	 * Blocks the calling thread for up to both timeouts, so it has to run off the Android main
	 * thread. Returns the body with line breaks dropped, or null on any exception. The status code
	 * is not checked, so the body of an error reply is returned too.
	 */
	public static String httpGet(String url) {
		url = buildRequestUrl(url);
		Log.d(TAG, "httpRequest url=" + url);
		boolean bContinue = false;
		String httpString = null;
		BufferedReader reader = null;

		// The loop runs at most once because i < 1, and the finally block also sets bContinue, so
		// a failed attempt is not repeated.
		for (int i = 0; i < 1 && false == bContinue; i++) {
			try {
				// Re-decodes the string's default-charset bytes as UTF-8. Where the default
				// charset is UTF-8, as on Android, the URL comes out unchanged.
				url = new String(url.getBytes(),"UTF-8");
				HttpClient hc = new DefaultHttpClient();
				HttpGet hg = new HttpGet(url);
				final int timeoutConnection = 15000;
				final int timeoutSocket = 15000;
				HttpConnectionParams.setConnectionTimeout(hc.getParams(), timeoutConnection);
				HttpConnectionParams.setSoTimeout(hc.getParams(), timeoutSocket);
				hc.getParams();
				HttpResponse response = hc.execute(hg);

				// InputStreamReader decodes the body with the default charset, not with any
				// charset the server declares.
				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String line = null;
				StringBuffer sb = new StringBuffer("");
				// readLine strips line terminators, so a body with the lines a and b becomes ab.
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				reader.close();
				// Removes the word "null" wherever it stands alone; letters inside other words stay.
				httpString = sb.toString().replaceAll("\\bnull\\b", "");
				bContinue = true;
			} catch (Exception ex) {
				Log.d(TAG, ex.toString());
			} finally {
				// Closes the reader when an exception left it open. On success it was already
				// closed above and set to null here.
				try {
					if (reader != null) {
						reader.close();
						reader = null;
					}
					bContinue = true;
				} catch (IOException e) {
				}
			}
		}
		Log.d(TAG, "httpRequest return=" + httpString);
		return httpString;
	}

	/**
	 * Makes the same single-attempt GET as httpGet but skips buildRequestUrl, so no device
	 * parameters are added. Exceptions are dropped without logging and give null.
	 */
	public static String httpGetWithUserAgent(String userAgent, String url) {
		boolean bContinue = false;
		String httpString = null;
		BufferedReader reader = null;
		Log.d(TAG, "httpRequest url=" + url);
		for (int i = 0; i < 1 && false == bContinue; i++) {
			try {
				url = new String(url.getBytes(),"UTF-8");
				
				HttpClient hc = new DefaultHttpClient();
				HttpGet hg = new HttpGet(url);
				// A null or empty agent leaves the client's default User-Agent header in place.
				if (userAgent != null && !userAgent.equals("")) {
					hg.addHeader("User-Agent", userAgent);
				}
				final int timeoutConnection = 15000;
				final int timeoutSocket = 15000;
				HttpConnectionParams.setConnectionTimeout(hc.getParams(), timeoutConnection);
				HttpConnectionParams.setSoTimeout(hc.getParams(), timeoutSocket);
				hc.getParams();
				Log.d("InmobiHelper", "httpRequest url=" + url);
				HttpResponse response = hc.execute(hg);

				reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));

				String line = null;
				StringBuffer sb = new StringBuffer("");
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}

				reader.close();
				httpString = sb.toString().replaceAll("\\bnull\\b", "");
				bContinue = true;
			} catch (Exception ex) {
			} finally {
				try {
					if (reader != null) {
						reader.close();
						reader = null;
					}
					bContinue = true;
				} catch (IOException e) {
				}
			}
		}
		Log.d(TAG, "httpRequest return=" + httpString);
		return httpString;
	}

	/**
	 * key and value are parallel arrays, and pair j is key[j]=value[j], sent as a UTF-8 form body.
	 * A value array shorter than key throws inside the try, and the method returns null.
	 */
	public static String httpPost(String url, String[] key, String[] value) {
		boolean bContinue = false;
		String httpString = null;
		for (int i = 0; i < 1 && false == bContinue; i++) {
			BufferedReader reader = null;
			try {
				HttpClient hc = new DefaultHttpClient();
				final HttpPost post = new HttpPost(url);
				final ArrayList<NameValuePair> acts = new ArrayList<NameValuePair>();
				for (int j = 0; j < key.length; j++) {
					acts.add(new BasicNameValuePair(key[j], value[j]));
				}

				post.setEntity(new UrlEncodedFormEntity(acts, "UTF-8"));
				final int timeoutConnection = 15000;
				final int timeoutSocket = 15000;
				HttpConnectionParams.setConnectionTimeout(hc.getParams(), timeoutConnection);
				HttpConnectionParams.setSoTimeout(hc.getParams(), timeoutSocket);

				HttpResponse response = hc.execute(post);
				StatusLine status = response.getStatusLine();
				// The body is read whatever the status code, so a non-200 reply still returns its
				// text.
				if (status.getStatusCode() != HttpStatus.SC_OK) {
					status.toString();
				}
				// EntityUtils.toString keeps line breaks, unlike the line-joining GET methods.
				httpString = EntityUtils.toString(response.getEntity());
				bContinue = true;
			} catch (Exception ex) {
			} finally {
				try {
					if (reader != null) {
						reader.close();
						reader = null;
					}
				} catch (IOException e) {
				}
			}
		}
		return httpString;
	}

	/**
	 * Starts a new thread on each call and returns at once. Only a 200 reply is parsed, and it
	 * must have the shape {data:{data:{popup:boolean}}}. Any other status, a missing key or a
	 * non-boolean popup leaves popupEnabled unchanged.
	 */
	public static void fetchPopupConfig() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String url = AppConfig.adsUrl();

					HttpClient hc = new DefaultHttpClient();
					HttpGet hg = new HttpGet(url);
					final int timeoutConnection = 15000;
					final int timeoutSocket = 15000;
					HttpConnectionParams.setConnectionTimeout(hc.getParams(), timeoutConnection);
					HttpConnectionParams.setSoTimeout(hc.getParams(), timeoutSocket);
					HttpResponse response = hc.execute(hg);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String data = EntityUtils.toString(response.getEntity(), "utf-8");
						JSONObject json = new JSONObject(data);
						JSONObject dataObj = json.getJSONObject("data");
						JSONObject data2Obj = dataObj.getJSONObject("data");
						popupEnabled = data2Obj.getBoolean("popup");
					}
				} catch (Exception e) {
					Log.d("Constant", e.toString());
				}
			}

		}).start();
	}

	/**
	 * Null is ignored and an IOException from close is swallowed, so a close failure inside a
	 * finally block cannot replace the caller's result.
	 */
	public static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
		}
	}

	/**
	 * Returns 1 once the whole body is written to filePath and 0 otherwise, deleting the partial
	 * file on failure. Example: a 404 reply throws IllegalArgumentException, and the outer catch
	 * deletes the file and returns 0.
	 */
	public static int downloadFile(String urlStr, String filePath) {
		InputStream is = null;
		FileOutputStream os = null;
		HttpURLConnection conn = null;
		File file = new File(filePath);
		File parentFile = file.getParentFile();
		// Parent folders are created first. If that fails, no request is made and 0 is returned.
		if (parentFile != null && !parentFile.exists()) {
			if (!parentFile.mkdirs()) {
				return 0;
			}
		}
		try {
			URL url = new URL(urlStr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(20 * 1000);
			conn.setReadTimeout(20 * 1000);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			
			// identity asks the server not to compress, so the bytes written are the file itself.
			conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestMethod("GET");
			
			int code = conn.getResponseCode();
			// A non-numeric Content-Length throws NumberFormatException, which the outer catch
			// turns into 0.
			String size = conn.getHeaderField("Content-Length");
			// A chunked reply has no Content-Length header; total then starts at 0.
			long total = size == null ? 0 : Long.parseLong(size);

			if (code != HttpURLConnection.HTTP_OK) {
				throw new IllegalArgumentException("DownloadFail:" + code);
			}

			is = conn.getInputStream();

			// FileOutputStream replaces any existing file at filePath.
			os = new FileOutputStream(filePath);

			// A read error mid-download removes the truncated file and reports 0.
			try {
				byte[] b = new byte[1024];
				int len = -1;
				while ((len = is.read(b)) != -1) {
					os.write(b, 0, len);
					total += len;
				}
			} catch (Exception ex) {
				file.delete();
				return 0;
			}
			return 1;
		} catch (Exception ex) {
			file.delete();
			return 0;
		} finally {
			// Runs after either return, so on every path the streams are closed and the connection
			// is dropped.
			closeQuietly(is);
			closeQuietly(os);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String buildRequestUrl(String srcUrl) {
		Context context = LaucherApplication.getInstance();
		
		String url = srcUrl;
		int index = url.indexOf("?");
		String mark = "&";
		if (index >= 0) {
			url += mark;
		} else {
			mark = "?";
			url += mark;
		}
		// Any connection other than Wi-Fi is reported as 2/3/4G.
		String network = DeviceUtil.isWifiConnected(context) ? "wifi" : "2/3/4G";
		url += String.format("deviceId=%s&root=%d&system=%s&version=%s&network=%s&ip=%s&language=%s&channel=%s&package=%s",
				DeviceUtil.getDeviceHash(context),
				DeviceUtil.getNoneValue(),
				DeviceUtil.getOsVersion(),
				DeviceUtil.getVersionName(context),
				network,
				DeviceUtil.getLocalIp(),
				DeviceUtil.getLanguage(context),
				AppConfig.channel,
				context.getPackageName());
		return url;
	}
}
