/*
 * Sends form-encoded POSTs on a fixed pool of worker threads, parses each reply as a JSON object
 * or array, and reports the outcome through a Handler on the main looper. request() files the stub
 * with its listener in mPending before queuing the work. The worker fills the stub, then posts
 * code that removes the listener from mPending before calling it. cancel() removes the same entry,
 * so each stub hears at most one of done, error or cancel, and an answer arriving after a cancel
 * finds no listener and is dropped.
 */
package com.zennobex.android.jgxcore;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * POSTs form fields on worker threads and hands the JSON reply to a listener on the main thread.
 */
public class JSONHttpRequest {

	/**
	 * Shared by all requests; the constructor's thread count caps how many run at once, and later
	 * requests queue behind them.
	 */
	private ExecutorService mExecutor = null;

	/**
	 * Bound to the main looper, so listener calls never run on a worker thread.
	 */
	private Handler mHandler = null;

	//尚未结束的请求及其监听器
	private Hashtable<JSONHttpRequestStub, JSONHttpRequestListener> mPending = new Hashtable<JSONHttpRequestStub, JSONHttpRequestListener>();

	/**
	 * threads is how many requests run at once.
	 */
	public JSONHttpRequest(Context context, int threads) {
		mHandler = new Handler(context.getMainLooper());
		mExecutor = Executors.newFixedThreadPool(threads);
	}

	/**
	 * Returns the stub at once, before any network work; the reply fields are written on the
	 * worker and are meant to be read from the listener call.
	 */
	public JSONHttpRequestStub request(final String url, final List<NameValuePair> params, JSONHttpRequestListener listener, Object userData) {
		final JSONHttpRequestStub stub = new JSONHttpRequestStub();
		stub.mUserData = userData;
		// Registered before execute, so the posted result or an early cancel always finds the
		// entry.
		mPending.put(stub, listener);

		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// -1 covers every failure without an HTTP status: any exception, and a 200 body
				// that is neither a JSON object nor an array.
				int code = -1;
				try {
					StringBuilder form = new StringBuilder();
					for (NameValuePair pair : params) {
						// Pairs model=2 and payIds=a,b give "model=2&payIds=a%2Cb", since
						// URLEncoder encodes the comma.
						if (form.length() > 0) {
							form.append('&');
						}
						form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
						// A null value still sends the name with an empty value, as "name=".
						if (pair.getValue() != null) {
							form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
						}
					}

					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Writing a body makes HttpURLConnection send POST instead of GET.
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					try (OutputStream os = conn.getOutputStream()) {
						os.write(form.toString().getBytes("UTF-8"));
					}

					// A non-200 status stays in code and the body is never read, so a 400 reaches
					// OnJSONRequestError as 400.
					code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						try (InputStream is = conn.getInputStream()) {
							byte[] buffer = new byte[4096];
							for (int n; (n = is.read(buffer)) != -1; ) {
								body.write(buffer, 0, n);
							}
						}

						// Only the first JSON value is parsed; an empty body throws and ends as
						// -1, and a bare string or number falls to the else branch and also gives
						// -1.
						Object json = new JSONTokener(body.toString("UTF-8")).nextValue();
						if (json instanceof JSONArray) {
							stub.mJSONArray = (JSONArray) json;
						} else if (json instanceof JSONObject) {
							stub.mJSONObject = (JSONObject) json;
						} else {
							code = -1;
						}
					}
					conn.disconnect();
				} catch (Exception e) {
					code = -1;
				}

				// Copied into a final local so the posted Runnable can read it.
				final int responsecode = code;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread, like cancel(), and whichever of the two removes
						// the entry first decides what the listener hears.
						JSONHttpRequestListener listener = mPending.remove(stub);
						if (listener == null) {
							// Cancelled: the answer is dropped.
						} else if (responsecode == HttpURLConnection.HTTP_OK) {
							listener.OnJSONRequestDone(stub);
						} else {
							listener.OnJSONRequestError(stub, responsecode);
						}
					}
				});
			}
		});

		return stub;
	}

	/**
	 * Called on the main thread: the stub's answer is never delivered, its listener hears
	 * OnJSONRequestCancel instead.
	 */
	public void cancel(JSONHttpRequestStub stub) {
		// The remove gives null for a stub that was already answered or cancelled, so calling
		// cancel twice is silent the second time.
		JSONHttpRequestListener listener = mPending.remove(stub);
		if (listener != null) {
			listener.OnJSONRequestCancel(stub);
		}
	}
}
