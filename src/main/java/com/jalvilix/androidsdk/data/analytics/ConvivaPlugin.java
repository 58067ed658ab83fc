/*
 * Builds a monitoring session for each loaded video and reports it as JSON. onDataEvent opens the
 * session and resets the per-session counters, and onInternalEvent and onVideoEvent turn bitrate
 * and playback events into reports. All reports go through send, which numbers each one and hands
 * its HTTP post to BEACONS. The fields are state shared by the handlers: the last bitrate and
 * playhead are copied into every report, whatever its type.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conviva: one monitoring session per video load. Each player state change (playing, paused,
 * buffering, stopped), a heartbeat every PROGRESS_MS of playback and the session's start, end and
 * errors are posted as JSON to service_url under the customer key.
 */
public class ConvivaPlugin extends BaseEventHandler {
    private static final String TAG = ConvivaPlugin.class.getSimpleName();

    private final String serviceUrl;
    private final String customerKey;
    private String sessionId;
    private String videoId;
    private String assetName;
    /**
     * Report number within the session; send uses it and then increments it, so the session_start
     * report carries 0.
     */
    private int sequence;
    private int bitrate;
    private long position;

    public ConvivaPlugin(Context context) {
        serviceUrl = JalvilixConfig.getInstance().conviva.getConvivaParam(JalvilixConfig.ConvivaParam.service_url);
        customerKey = JalvilixConfig.getInstance().conviva.getConvivaParam(JalvilixConfig.ConvivaParam.customer_key);
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String source, Bundle extra) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // A fresh id and zeroed counters come with each load. Reports sent before the first
            // load carry no sid, because org.json drops a key put with null.
            sessionId = UUID.randomUUID().toString();
            sequence = 0;
            position = 0;
            progressMark = 0;
            videoId = extra.getString("mcpid");
            try {
                // A missing def_title gives an empty name, since optString defaults to an empty
                // string; only JSON that fails to parse falls back to the video id.
                assetName = new JSONObject(extra.getString("videoJson")).optString("def_title");
            } catch (JSONException e) {
                assetName = videoId;
            }
            send("session_start", "loading");
        }
        return false;
    }

    @Override
    public boolean onInternalEvent(EventHub.InternalEvent event, Bundle extra) {
        if (event == EventHub.InternalEvent.BIT_RATE_CHANGE) {
            bitrate = extra.getInt("bitrate");
            send("bitrate", null);
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        switch (event) {
            case VIDEO_STARTED:
            case VIDEO_RESUMED:
            case VIDEO_BUFFERING_COMPLETED:
                send("state", "playing");
                break;
            case VIDEO_PAUSED:
                send("state", "paused");
                break;
            case VIDEO_BUFFERING_STARTED:
                send("state", "buffering");
                break;
            case VIDEO_PLAYHEAD:
                // The playhead is stored on every event, even when no heartbeat follows, so the
                // next state or bitrate report carries the latest position.
                position = extra.getLong("position");
                if (progressed(position)) {
                    send("heartbeat", null);
                }
                break;
            case VIDEO_PLAYBACK_ERROR:
                // An error marks the state stopped but does not end the session; only VIDEO_ENDED
                // sends session_end.
                send("error", "stopped");
                break;
            case VIDEO_ENDED:
                send("session_end", "stopped");
                break;
            default:
                break;
        }
        return false;
    }

    private void send(String type, String state) {
        final JSONObject report = new JSONObject();
        try {
            // For bitrate and heartbeat reports the state is null, and org.json drops a key put
            // with null, so those reports have no st field.
            report.put("cid", customerKey).put("sid", sessionId).put("seq", sequence++).put("t", type).put("st", state)
                    .put("asset", assetName).put("id", videoId).put("pht", position).put("br", bitrate);
        } catch (JSONException e) {
            // A report that fails to build is dropped without being posted.
            return;
        }
        // The post and the logging of its result are wrapped in one task handed to BEACONS; the
        // logged text is the report followed by the string wpostString returns.
        BEACONS.execute(() -> AnvtLog.d(TAG, "Conviva " + report + ": "
                + JalvilixNetwork.wpostString(serviceUrl, report.toString(), "application/json; charset=utf-8")));
    }
}
