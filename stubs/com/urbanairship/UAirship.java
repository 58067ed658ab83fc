/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 * takeOff keeps the application and options and fetches the rich push inbox.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.urbanairship.richpush.RichPushManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UAirship {

    private static UAirship shared;

    private final Application application;
    private final AirshipConfigOptions options;

    private UAirship(Application application, AirshipConfigOptions options) {
        this.application = application;
        this.options = options;
    }

    /** Each take-off (one per application instance) replaces the previous one. */
    public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
        shared = new UAirship(application, options);
        RichPushManager.shared().getRichPushUser().getInbox().refresh();
    }

    public static synchronized UAirship shared() {
        return shared;
    }

    public Context getApplicationContext() {
        return application;
    }

    public SharedPreferences getPreferences() {
        return application.getSharedPreferences("com.urbanairship", Context.MODE_PRIVATE);
    }

    /** Sends a request to the push server (JSON body or none) and returns the answer's body. */
    public String request(String method, String path, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(options.hostURL + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) throw new IOException("push server answered " + status + " for " + path);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
