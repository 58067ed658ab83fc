/*
 * Holds one lazily created AsyncHttpClient shared by all callers and routes get and post through
 * it, logging the URL and parameters at debug level first. The static headers table is copied into
 * the client only when the client is first built, so values assigned to it afterwards do not reach
 * the client.
 */
package com.bellavia.lorbebex.library;

import android.util.Log;

import com.bellavia.lorbebex.loopj.android.http.AsyncHttpClient;
import com.bellavia.lorbebex.loopj.android.http.AsyncHttpResponseHandler;
import com.bellavia.lorbebex.loopj.android.http.RequestParams;

public class AsyncHttpClientHelper {

	private static final String LOG_TAG = "AsyncHttpClientHelper";
	private static AsyncHttpClient client = null;
	public static String[][] headers = new String[0][];
	
	private AsyncHttpClientHelper() {
		// Singleton
	}

	public static AsyncHttpClient getInstance() {
		if (client == null) {
			client = new AsyncHttpClient();
			for (int i = 0; i < headers.length; i++) {
				// Each row is a {name, value} pair, with the header name at index 0.
				client.addHeader(headers[i][0], headers[i][1]);
			}
		}
		return client;
	}

	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		Log.d(LOG_TAG, "Get " + url);
		if (params != null) {
			Log.d(LOG_TAG, params.toString());
		}
		getInstance().get(url, params, responseHandler);
	}

	public static void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		Log.d(LOG_TAG, "Post " + url);
		if (params != null) {
			Log.d(LOG_TAG, params.toString());
		}
		getInstance().post(url, params, responseHandler);
	}

}
