/*
 * Thin class over the served com.loopj.android.http (android-async-http 1.4.11), under the
 * package name the logging library calls. The served client refuses a null response handler; a
 * null one is replaced by a handler that only logs the outcome.
 */
package com.bellavia.lorbebex.loopj.android.http;

import android.util.Log;

import com.loopj.android.http.RequestHandle;

import cz.msebera.android.httpclient.Header;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    public RequestHandle get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        return super.get(url, params, responseHandler != null ? responseHandler : logOnly(url));
    }

    private static AsyncHttpResponseHandler logOnly(final String url) {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                Log.d("AsyncHttpClient", statusCode + " " + url);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                Log.w("AsyncHttpClient", statusCode + " " + url + ": " + error);
            }
        };
    }
}
