/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 * configure creates the Nielsen App SDK (its stand-in) that the Nielsen plugin reports to.
 */
package com.adobe.primetime.va.plugins.nielsen;

import android.content.Context;
import android.util.Log;

import com.nielsen.app.sdk.AppSdk;

import java.util.Map;

import org.json.JSONObject;

public class AdobeNielsenAPI {
    static AppSdk appSdk;

    public static void configure(Context context, Map<String, String> config) {
        appSdk = new AppSdk(context, new JSONObject(config).toString(),
                (timestamp, code, description) -> Log.d("AdobeNielsenAPI", code + " " + description));
    }
}
