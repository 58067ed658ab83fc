/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 * This plugin sends each event, with all its parameters and the publisher, OVP and SDK of its
 * config, as one GET beacon to http://<tracking server>/, in order, off the caller's thread.
 */
package com.adobe.primetime.va.plugins.ah;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

public class AdobeHeartbeatPlugin implements BiConsumer<String, Map<String, String>> {
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "HeartbeatBeacons");
        thread.setDaemon(true);
        return thread;
    });
    private AdobeHeartbeatPluginConfig config;

    public AdobeHeartbeatPlugin(AdobeHeartbeatPluginDelegate delegate) {
    }

    public void configure(AdobeHeartbeatPluginConfig config) {
        this.config = config;
    }

    @Override
    public void accept(String event, Map<String, String> params) {
        Uri.Builder beacon = Uri.parse("http://" + config.trackingServer + "/").buildUpon()
                .appendQueryParameter("publisher", config.publisher)
                .appendQueryParameter("ovp", config.ovp)
                .appendQueryParameter("sdk", config.sdk);
        for (Map.Entry<String, String> param : params.entrySet()) {
            beacon.appendQueryParameter(param.getKey(), param.getValue());
        }
        final String url = beacon.build().toString();
        SENDER.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int status = connection.getResponseCode();
                connection.disconnect();
                if (config.debugLogging) {
                    Log.d("AdobeHeartbeatPlugin", status + " " + url);
                }
            } catch (IOException e) {
                Log.w("AdobeHeartbeatPlugin", "beacon failed: " + url + ": " + e);
            }
        });
    }
}
