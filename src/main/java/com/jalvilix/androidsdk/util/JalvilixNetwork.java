/*
 * Sends blocking GET and POST requests through HttpURLConnection and returns the response body as
 * UTF-8 text. Every public request method funnels into request, which makes up to the given number
 * of tries, sends the shared static userAgent and hands a 2xx body to readAll.
 * checkInternetConnection stands apart: it only asks the ConnectivityManager whether an active
 * network is connected.
 */
package com.jalvilix.androidsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP helpers of the SDK. Every request sends {@link #userAgent}; a failure, after the
 * given number of tries, gives null.
 */
public class JalvilixNetwork {

    private static final String TAG = "JalvilixNetwork";
    /**
     * Default connect and read timeout of 10 s each, used by the two-argument wgetText and by
     * wpostString.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Public and mutable, and read on every request, so a change applies to all later requests;
     * when it is null, no User-Agent header is set.
     */
    public static String userAgent = "ANVSDK Android";

    /**
     * User agent the media engine sends for the stream requests.
     */
    public static String proxyServerUserAgent = "ANVSDK Android Player";

    public static String wgetText(String url, int tries) {
        return wgetText(url, tries, TIMEOUT_MS, TIMEOUT_MS);
    }

    public static String wgetText(String url, int tries, int connectTimeoutMs, int readTimeoutMs) {
        return request("GET", url, null, null, tries, connectTimeoutMs, readTimeoutMs);
    }

    public static String wpostString(String url, String payload, String contentType) {
        return request("POST", url, payload, contentType, 1, TIMEOUT_MS, TIMEOUT_MS);
    }

    /**
     * False when there is no ConnectivityManager or no active network.
     */
    public static boolean checkInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static String request(String method, String url, String payload, String contentType,
                                  int tries, int connectTimeoutMs, int readTimeoutMs) {
        // Math.max makes a tries value of 0 or less still give one attempt; tries 3 gives up to
        // three attempts, each on a new connection and with no pause between them.
        for (int i = 0; i < Math.max(1, tries); i++) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(connectTimeoutMs);
                conn.setReadTimeout(readTimeoutMs);
                if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent);
                if (payload != null) {
                    conn.setDoOutput(true);
                    if (contentType != null) conn.setRequestProperty("Content-Type", contentType);
                    OutputStream out = conn.getOutputStream();
                    out.write(payload.getBytes("UTF-8"));
                    out.close();
                }
                // Any status outside 200-299, for example 404 or a redirect left unfollowed,
                // counts as a failed try and is retried while tries remain.
                int status = conn.getResponseCode();
                if (status >= 200 && status < 300) {
                    return readAll(conn.getInputStream());
                }
                AnvtLog.d(TAG, method + " " + url + " answered " + status);
            } catch (IOException | RuntimeException e) {
                AnvtLog.d(TAG, method + " " + url + " failed: " + e);
            } finally {
                // Runs on every path, including the successful return, so each try's connection is
                // closed.
                if (conn != null) conn.disconnect();
            }
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
