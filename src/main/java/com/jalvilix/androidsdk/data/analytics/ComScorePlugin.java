/*
 * Sets the comScore customer c2 at construction, then keeps one StreamSense for the plugin's life.
 * Each video load builds a fresh label map, resets position and progress and replaces the clip;
 * video events are then reported against that clip at the last playhead position. No event is
 * consumed.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.content.Context;
import android.os.Bundle;

import com.comscore.analytics.comScore;
import com.comscore.streaming.StreamSense;
import com.comscore.streaming.StreamSenseEventType;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * comScore streaming: each video load sets a clip whose labels are c3, c4, the brand, the
 * video's id, title and length, and the config's mapping (label -> derived metadata key, or
 * literal text); playback changes, and progress every PROGRESS_MS of playback, are notified to
 * StreamSense at the current position.
 */
public class ComScorePlugin extends BaseEventHandler {

    /**
     * One instance serves every video; setClip on each load replaces the labels of the previous
     * one.
     */
    private final StreamSense streamSense;
    private long position;

    public ComScorePlugin(Context context) {
        // Set before the StreamSense is created, so its notifications already carry the customer
        // c2.
        comScore.setCustomerC2(JalvilixConfig.getInstance().comscore.getParam(JalvilixConfig.ComscoreParam.c2.toString()));
        streamSense = new StreamSense();
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String source, Bundle extra) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            JalvilixConfig.ComscoreConfig config = JalvilixConfig.getInstance().comscore;
            HashMap<String, String> labels = new HashMap<>();
            labels.put("c3", config.getParam(JalvilixConfig.ComscoreParam.c3.toString()));
            labels.put("c4", config.getParam(JalvilixConfig.ComscoreParam.c4.toString()));
            labels.put("ns_st_pu", config.getParam(JalvilixConfig.ComscoreParam.brandname.toString()));
            labels.put("ns_st_ci", extra.getString("mcpid"));
            try {
                JSONObject video = new JSONObject(extra.getString("videoJson"));
                labels.put("ns_st_ep", video.optString("def_title"));
                // The duration is multiplied by 1000, so 90 becomes "90000"; a missing duration
                // gives "0".
                labels.put("ns_st_cl", String.valueOf(video.optLong("duration") * 1000));
                JSONObject derived = video.optJSONObject("derived_metadata");
                // Without a mapping only the fixed labels are set.
                if (config.mapping != null) {
                    Iterator<String> keys = config.mapping.keys();
                    while (keys.hasNext()) {
                        String label = keys.next();
                        String value = config.mapping.optString(label);
                        // A mapping value names a derived_metadata key when present and is
                        // otherwise sent as written: mapping {"c6":"show"} with derived
                        // {"show":"News"} gives c6=News, and without that key gives c6=show.
                        labels.put(label, derived != null && derived.has(value) ? derived.optString(value) : value);
                    }
                }
            } catch (JSONException e) {
                // Bad video JSON keeps the labels set before it (c3, c4, brand and id), and the
                // clip is still set below.
                e.printStackTrace();
            }
            // Both reset together so the new video's first progress notification comes at position
            // 10000.
            position = 0;
            progressMark = 0;
            streamSense.setClip(labels);
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        switch (event) {
            case VIDEO_STARTED:
            case VIDEO_RESUMED:
            case VIDEO_BUFFERING_COMPLETED:
                // Start, resume and the end of buffering are all reported as PLAY at the last
                // known position.
                streamSense.notify(StreamSenseEventType.PLAY, new HashMap<String, String>(), position);
                break;
            case VIDEO_PAUSED:
                streamSense.notify(StreamSenseEventType.PAUSE, new HashMap<String, String>(), position);
                break;
            case VIDEO_BUFFERING_STARTED:
                streamSense.notify(StreamSenseEventType.BUFFER, new HashMap<String, String>(), position);
                break;
            case VIDEO_PLAYHEAD:
                // Only playhead events move the position, so every other notification reports the
                // last playhead seen, or 0 right after a load.
                position = extra.getLong("position");
                if (progressed(position)) {
                    HashMap<String, String> progress = new HashMap<>();
                    // Progress goes out as a CUSTOM event marked ns_st_ui=progress, once per new
                    // 10000 period: 12000 reports, 15000 does not.
                    progress.put("ns_st_ui", "progress");
                    streamSense.notify(StreamSenseEventType.CUSTOM, progress, position);
                }
                break;
            case VIDEO_ENDED:
            case VIDEO_PLAYBACK_ERROR:
                // Normal end and playback error both close the clip with END.
                streamSense.notify(StreamSenseEventType.END, new HashMap<String, String>(), position);
                break;
            default:
                break;
        }
        return false;
    }
}
