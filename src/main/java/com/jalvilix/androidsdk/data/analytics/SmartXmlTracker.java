/*
 * Measures non-ad viewing time from media player timestamps and pings a video-view URL each time
 * that time reaches the next threshold. An EVENT_SMART_XML event of type videoView supplies the
 * URL, and EVENT_MEDIA_PLAYER_TS samples are ignored until it does. reset clears everything for a
 * new video.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub.InternalEvent;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * Smart XML: viewing time
 */
public class SmartXmlTracker extends BaseEventHandler {
    private static final String TAG = SmartXmlTracker.class.getSimpleName();
    private long lastTimestamp; // last media player timestamp, -1 when not set
    private String videoUrl;
    private long accumulatedMs;
    private int pingCount; // number of pings sent
    private int[] intervals = { 0, 5, 10, 15, 30, 60, 120, 180, 300 }; // seconds of viewing between pings

    public SmartXmlTracker() {
        super();
        reset();
    }

    @Override
    public boolean onInternalEvent(InternalEvent evt, Bundle bundle) {
        boolean result = false;
        if (evt == InternalEvent.EVENT_SMART_XML) {
            String type = bundle.getString("type", "");

            if (type.equalsIgnoreCase("videoView")) {
                videoUrl = bundle.getString("url", null);
            }

            AnvtLog.d(TAG, "SS Param " + type + "\turl" + bundle.getString("url", null));
        } else if (evt == InternalEvent.EVENT_MEDIA_PLAYER_TS) {
            // Ad samples, and samples that arrive before a videoView URL, return early without
            // reaching the base handler.
            if (bundle.getBoolean("curIsAd") || videoUrl == null) {
                return result;
            }

            long timestamp = bundle.getLong("ts");
            // a jump of more than 500 ms is not counted as viewing time
            if (Math.abs(timestamp - lastTimestamp) > 500) {
                // A jump only moves the baseline, so the skipped span adds no time.
                lastTimestamp = timestamp;
                return result;
            } else {
                accumulatedMs += timestamp - lastTimestamp;
                lastTimestamp = timestamp;
                // Past the last interval the threshold stays at 300 s: pingCount 0 pings on the
                // first counted sample (threshold 0), the next ping comes after 5 s, and from the
                // ninth ping on pings come every 300 s.
                int pos = Math.min(pingCount, intervals.length - 1);

                int interval = intervals[pos];
                if ((accumulatedMs / 1000) >= interval) {
                    int init = pingCount == 0 ? 1 : 0; // 1 for the first one only
                    // ct carries the threshold that was reached, not the exact time accumulated.
                    String url = videoUrl + "&init=" + init + "&ct=" + interval;

                    // Resetting to zero drops any overshoot: 5200 ms against a 5 s threshold sends
                    // ct=5, and the extra 200 ms are not carried over.
                    accumulatedMs = 0;
                    pingCount++;
                    JalvilixNetwork.wgetText(url, 1);
                    AnvtLog.i(TAG, "SmartXML ping: video view " + url);
                }
            }
        }

        result = super.onInternalEvent(evt, bundle);

        return result;

    }

    /**
     * Restores the state a new tracker starts with; clearing the video URL stops pings until
     * another videoView event arrives.
     */
    public void reset() {
        lastTimestamp = -1;
        videoUrl = null;
        accumulatedMs = 0;
        pingCount = 0;
    }
}
