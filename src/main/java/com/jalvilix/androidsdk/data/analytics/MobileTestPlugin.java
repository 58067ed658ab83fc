/*
 * Mirrors SDK events to a test server as JSON reports. Each of the three handlers tags its event
 * with a type (data, video or adobepass) and passes it with its bundle to post. post builds the
 * report and hands the HTTP post to BEACONS. A video load resets progressMark, the playhead
 * throttle shared with the base class, before that load is itself posted.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.adobepass.AdobePassBase;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.JalvilixNetwork;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mobile test: posts every data, video and Adobe Pass event of the SDK, with its bundle, as JSON
 * to the test server at server_url, so that a test run can check what the SDK reported. Playhead
 * events go out once every PROGRESS_MS of playback.
 */
public class MobileTestPlugin extends BaseEventHandler {
    private static final String TAG = MobileTestPlugin.class.getSimpleName();

    private final String serverUrl;

    public MobileTestPlugin() {
        serverUrl = JalvilixConfig.getInstance().jalvilixMobileTest.getParam(JalvilixConfig.JalvilixMobileTestParam.server_url.toString());
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String source, Bundle extra) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            progressMark = 0;
        }
        post("data", event.name(), extra);
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            // Playhead events that progressed rejects are dropped here; every other video event is
            // posted as is.
            if (!progressed(extra.getLong("position"))) {
                return false;
            }
        }
        post("video", event.name(), extra);
        return false;
    }

    @Override
    public boolean handleAdobePassEvent(AdobePassBase.AdobePassEvent event, Bundle extra) {
        post("adobepass", event.name(), extra);
        return false;
    }

    private void post(String type, String event, Bundle extra) {
        final JSONObject report = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            if (extra != null) {
                for (String key : extra.keySet()) {
                    // JSONObject.wrap turns each bundle value into a JSON-compatible value; a null
                    // bundle leaves data as an empty object.
                    data.put(key, JSONObject.wrap(extra.get(key)));
                }
            }
            // time is the device clock in milliseconds when the report is built, not a time
            // carried by the event.
            report.put("type", type).put("event", event).put("time", System.currentTimeMillis()).put("data", data);
        } catch (JSONException e) {
            return;
        }
        BEACONS.execute(() -> AnvtLog.d(TAG, "Mobile test " + type + " " + event + ": "
                + JalvilixNetwork.wpostString(serverUrl, report.toString(), "application/json; charset=utf-8")));
    }
}
