package com.jalvilix.androidsdk.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One VAST ad as JSON: ad_id, ad_title, duration (seconds), media_url, vpaid, companions and
 * trackers (event name -> URL list; clickthrough included). VmapParser and the ad servers' VAST
 * JSON write this form.
 */
public class VastAd {

    private final JSONObject json;
    private final HashMap<String, ArrayList<String>> trackers = new HashMap<>();

    public VastAd(JSONObject json) throws JSONException {
        this.json = json;
        JSONObject trackersJson = json.optJSONObject("trackers");
        if (trackersJson == null) {
            return;
        }
        // keys are kept lowercase, the form VastTracker asks for
        Iterator<String> keys = trackersJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray urls = trackersJson.getJSONArray(key);
            ArrayList<String> list = new ArrayList<>();
            for (int i = 0; i < urls.length(); i++) {
                list.add(urls.getString(i));
            }
            trackers.put(key.toLowerCase(Locale.US), list);
        }
    }

    public HashMap<String, ArrayList<String>> getTrackers() {
        return trackers;
    }

    /** Linear duration in seconds. */
    public int getDuration() {
        return json.optInt("duration");
    }

    public String getPlayURL() {
        return json.optString("media_url", null);
    }

    public boolean isVpaidAd() {
        return json.optBoolean("vpaid");
    }

    public String getAdID() {
        return json.optString("ad_id", null);
    }

    public String getAdTitle() {
        return json.optString("ad_title", null);
    }

    public JSONArray getCompanionAds() {
        return json.optJSONArray("companions");
    }
}
