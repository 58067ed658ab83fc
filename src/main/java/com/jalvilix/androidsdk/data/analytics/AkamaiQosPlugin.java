/*
 * Tracks one video at a time: a load starts a new session and resets position, progress and
 * rebuffer count, and each later playback event queues one beacon carrying that state. Beacons are
 * built on the calling thread and sent on the shared BEACONS thread, where the first one also
 * fetches the beacon URL. No event is consumed.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Akamai QoS: reads the beacon URL from the QoS config at config_url, then sends one beacon per
 * playback change (load, start with the startup time, pause, resume, rebuffer, progress every
 * PROGRESS_MS of playback, end, error) with the viewer id, a session id per load and the position.
 */
public class AkamaiQosPlugin extends BaseEventHandler {
    private static final String TAG = AkamaiQosPlugin.class.getSimpleName();

    private final String configUrl;
    private final String viewerId;
    /**
     * Filled on the beacon thread by the first beacon whose config fetch names a URL; while null,
     * each beacon retries the fetch.
     */
    private volatile String beaconUrl;
    private String sessionId;
    private String videoId;
    private String title;
    private long loadTime;
    private long position;
    private int rebuffers;

    public AkamaiQosPlugin(Context context) {
        configUrl = JalvilixConfig.getInstance().akamaiQos.getParam(JalvilixConfig.AkamaiQosParam.config_url.toString());
        viewerId = JalvilixConfig.getInstance().akamaiQos.getParam(JalvilixConfig.AkamaiQosParam.viewer_id.toString());
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String source, Bundle extra) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // A fresh UUID per load groups every beacon of this video under one session.
            sessionId = UUID.randomUUID().toString();
            videoId = extra.getString("mcpid");
            try {
                title = new JSONObject(extra.getString("videoJson")).optString("def_title");
            } catch (JSONException e) {
                title = "";
            }
            // Start time of the load, from which the start beacon's startup value is measured.
            loadTime = System.currentTimeMillis();
            position = 0;
            // With the mark back at 0, the first progress beacon of the new video comes at
            // position 10000, since 10000 / 10000 = 1 differs from 0.
            progressMark = 0;
            rebuffers = 0;
            beacon("load", "");
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        switch (event) {
            case VIDEO_STARTED:
                // Startup is milliseconds from load to start, e.g. a load at 1000 and a start at
                // 3500 send startup=2500.
                beacon("start", "&ad=" + extra.getBoolean("curIsAd") + "&startup=" + (System.currentTimeMillis() - loadTime));
                break;
            case VIDEO_PAUSED:
                beacon("pause", "");
                break;
            case VIDEO_RESUMED:
                beacon("resume", "");
                break;
            case VIDEO_BUFFERING_STARTED:
                // The count runs from the last load, so the third buffering start sends count=3.
                rebuffers++;
                beacon("rebuffer", "&count=" + rebuffers);
                break;
            case VIDEO_PLAYHEAD:
                position = extra.getLong("position");
                // Positions 0 to 9999 fall in period 0, the current mark, and send nothing; 12000
                // falls in period 1, sends one progress beacon and moves the mark to 1.
                if (progressed(position)) {
                    beacon("progress", "&dur=" + extra.getLong("duration"));
                }
                break;
            case VIDEO_ENDED:
                beacon("end", "");
                break;
            case VIDEO_PLAYBACK_ERROR:
                beacon("error", "");
                break;
            default:
                break;
        }
        return false;
    }

    private void beacon(String event, String params) {
        // The query is built on the caller's thread, so it carries the session, video and position
        // as they are at this event, not when the task runs.
        final String query = "?e=" + event + "&vid=" + Uri.encode(viewerId) + "&sid=" + sessionId + "&id=" + Uri.encode(videoId)
                + "&title=" + Uri.encode(title) + "&pos=" + position + params;
        // The single beacon thread sends beacons in order, so the config fetch of an earlier
        // beacon finishes before a later beacon checks the URL.
        BEACONS.execute(() -> {
            if (beaconUrl == null) {
                // the QoS config at config_url names the beacon URL
                String config = JalvilixNetwork.wgetText(configUrl, 1);
                try {
                    // optString with a null fallback keeps the URL null when the config lacks
                    // beacon_url, so the next beacon fetches the config again.
                    beaconUrl = config == null ? null : new JSONObject(config).optString("beacon_url", null);
                } catch (JSONException e) {
                    AnvtLog.e(TAG, "Bad QoS config from " + configUrl);
                }
            }
            if (beaconUrl != null) {
                // The beacon's answer is only logged; nothing reads it.
                AnvtLog.d(TAG, "QoS beacon " + query + ": " + JalvilixNetwork.wgetText(beaconUrl + query, 1));
            }
        });
    }
}
