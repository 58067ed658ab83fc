/*
 * Stand-in for the Nielsen App SDK, which is not served. It sends each measurement call (play,
 * loadMetadata, the playhead at most every PING_MS, sendID3, stop) as a GET beacon to the
 * collection server http://<sfcode>.nielsen.example/beacon, in order, off the caller's thread, and
 * tells the notifier each beacon's HTTP status. It keeps the user's opt-out in the app's
 * preferences: no beacon goes out while opted out. The opt-out page (userOptOutURLString) ends in
 * a link to nielsenappsdk://1 (opt out) or nielsenappsdk://0 (opt in), which is given back to
 * userOptOut.
 */
package com.nielsen.app.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSdk {
    private static final long PING_MS = 10000;
    private static final String OPT_OUT = "nielsen_opt_out";
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "NielsenBeacons");
        thread.setDaemon(true);
        return thread;
    });

    private final IAppNotifier notifier;
    private final SharedPreferences preferences;
    private final String server;
    private final String appId;
    private final String appName;
    private long lastPing;

    public AppSdk(Context context, String config, IAppNotifier notifier) {
        this.notifier = notifier;
        preferences = context.getSharedPreferences("NielsenAppSdk", Context.MODE_PRIVATE);
        JSONObject json;
        try {
            json = new JSONObject(config);
        } catch (JSONException e) {
            json = new JSONObject();
        }
        appId = json.optString("appId");
        appName = json.optString("appName");
        server = "http://" + json.optString("sfcode") + ".nielsen.example/";
    }

    /** A config without an app id is refused. */
    public boolean isValid() {
        return appId.length() > 0;
    }

    public void play(String channelInfo) {
        beacon("play", channelInfo);
    }

    public void loadMetadata(String metadata) {
        beacon("metadata", metadata);
    }

    public void setPlayheadPosition(long position) {
        long now = System.currentTimeMillis();
        if (now - lastPing >= PING_MS) {
            lastPing = now;
            beacon("playhead", String.valueOf(position));
        }
    }

    public void sendID3(String id3) {
        beacon("id3", id3);
    }

    public void stop() {
        beacon("stop", "");
    }

    public String userOptOutURLString() {
        return server + "optout?appid=" + Uri.encode(appId) + "&optout=" + (preferences.getBoolean(OPT_OUT, false) ? 1 : 0);
    }

    public void userOptOut(String url) {
        if (url.equals("nielsenappsdk://1") || url.equals("nielsenappsdk://0")) {
            preferences.edit().putBoolean(OPT_OUT, url.endsWith("1")).apply();
        }
    }

    private void beacon(final String event, String data) {
        if (preferences.getBoolean(OPT_OUT, false)) {
            return;
        }
        final String url = server + "beacon?appid=" + Uri.encode(appId) + "&appname=" + Uri.encode(appName)
                + "&ev=" + event + "&data=" + Uri.encode(data);
        SENDER.execute(() -> {
            int status;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                status = connection.getResponseCode();
                connection.disconnect();
            } catch (IOException e) {
                status = -1;
            }
            notifier.onAppSdkEvent(System.currentTimeMillis(), status, event);
        });
    }
}
