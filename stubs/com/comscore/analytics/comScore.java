/*
 * Stand-in for the comScore analytics library (2.x API), which is not served: the called members
 * only. Views, hidden events and streaming events go out as beacons (HTTP GET, the labels as query
 * parameters) to the beacon host, one after the other on a background thread.
 */
package com.comscore.analytics;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class comScore {

    static final String BEACON_URL = "http://beacon.scorecard.example/p";

    private static String customerC2 = "";
    private static int foregroundCount;
    private static boolean uxActive;
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "comScore beacons");
        thread.setDaemon(true);
        return thread;
    });

    public static void setCustomerC2(String c2) {
        customerC2 = c2;
    }

    public static synchronized void onEnterForeground() {
        foregroundCount++;
    }

    public static synchronized void onExitForeground() {
        if (foregroundCount > 0) foregroundCount--;
    }

    public static void onUxActive() {
        uxActive = true;
    }

    public static void onUxInactive() {
        uxActive = false;
    }

    public static void view(Map<String, String> labels) {
        send("view", labels);
    }

    public static void hidden(Map<String, String> labels) {
        send("hidden", labels);
    }

    /** Sends one beacon of the given type with the labels and the application state. */
    public static void send(String type, Map<String, String> labels) {
        // Only the given labels and the fields added below go into a beacon in this stub; the
        // library also adds its own application and device fields, such as a visitor ID.
        Map<String, String> all = new TreeMap<>();
        if (labels != null) all.putAll(labels);
        all.put("c1", "2");
        all.put("c2", customerC2);
        all.put("ns_type", type);
        all.put("ns_ap_fg", String.valueOf(foregroundCount));
        all.put("ns_ap_ux", uxActive ? "1" : "0");
        all.put("ns_ts", String.valueOf(System.currentTimeMillis()));
        StringBuilder url = new StringBuilder(BEACON_URL);
        char separator = '?';
        try {
            for (Map.Entry<String, String> label : all.entrySet()) {
                if (label.getValue() == null) continue;
                url.append(separator).append(URLEncoder.encode(label.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(label.getValue(), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        final String beacon = url.toString();
        sender.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(beacon).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                // A beacon that fails is logged and dropped here, whereas the library keeps unsent
                // events in its offline cache and sends them later.
                Log.w("comScore", "beacon not sent: " + e);
            }
        });
    }
}
