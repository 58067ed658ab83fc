/*
 * Thin class over the served com.loopj.android.http (android-async-http 1.4.11), under the
 * package name the logging library calls.
 */
package com.bellavia.lorbebex.loopj.android.http;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
