/*
 * Stand-in for the BugSense crash reporting library, which is not served: the called members only.
 * A session start posts a ping and a session close a gnip to the crash server. While a session is
 * open, an uncaught exception is posted with its stack trace and the crash extra data, then handed
 * on to the handler that was there before.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BugSenseHandler {

    static final String SERVER_URL = "http://crash-report.example/api/";

    private static final Map<String, String> extraData = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private static String apiKey = "";
    private static int sessions;
    private static Thread.UncaughtExceptionHandler previousHandler;

    public static synchronized void initAndStartSession(Context context, String key) {
        apiKey = key;
        if (sessions++ == 0) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
                post("errors", "stacktrace=" + encode(Log.getStackTraceString(error)) + "&extra=" + encode(extraData.toString()));
                if (previousHandler != null) previousHandler.uncaughtException(thread, error);
            });
        }
        postInBackground("ping");
    }

    public static synchronized void closeSession(Context context) {
        if (sessions == 0) return;
        if (--sessions == 0) Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        postInBackground("gnip");
    }

    public static void addCrashExtraData(String key, String value) {
        extraData.put(key, value);
    }

    public static void removeCrashExtraData(String key) {
        extraData.remove(key);
    }

    private static void postInBackground(final String event) {
        new Thread(() -> post(event, "extra=" + encode(extraData.toString())), "BugSense " + event).start();
    }

    private static void post(String event, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + event).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("X-BugSense-Api-Key", apiKey);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            Log.w("BugSense", event + " not sent: " + e);
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
