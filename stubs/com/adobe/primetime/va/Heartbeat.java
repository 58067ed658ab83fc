/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served. Heartbeat links
 * the plugins it is given: each event that the video player plugin tracks goes, as one map of
 * parameters, through the plugins in their order (the video player plugin adds the player's
 * state, the analytics plugin its channel and metadata, the heartbeat plugin sends the beacon to
 * its tracking server, the Nielsen plugin reports to the Nielsen App SDK). While the video plays,
 * a "progress" event goes through them every PROGRESS_MS.
 */
package com.adobe.primetime.va;

import android.util.Log;

import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;

public class Heartbeat {
    private static final long PROGRESS_MS = 5000;

    private final List plugins;
    private boolean debugLogging;
    private Timer progress;

    public Heartbeat(HeartbeatDelegate delegate, List plugins) {
        this.plugins = plugins;
        for (Object plugin : plugins) {
            if (plugin instanceof VideoPlayerPlugin) {
                ((VideoPlayerPlugin) plugin).heartbeat = this;
            }
        }
    }

    public void configure(HeartbeatConfig config) {
        debugLogging = config.debugLogging;
    }

    /**
     * One event tracked by the video player plugin.
     */
    public synchronized void track(String event) {
        if (progress != null && !event.equals("progress")) {
            progress.cancel();
            progress = null;
        }
        if (event.equals("play")) {
            progress = new Timer("Heartbeat", true);
            progress.schedule(new TimerTask() {
                @Override
                public void run() {
                    track("progress");
                }
            }, PROGRESS_MS, PROGRESS_MS);
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (Object plugin : plugins) {
            ((BiConsumer<String, Map<String, String>>) plugin).accept(event, params);
        }
        if (debugLogging) {
            Log.d("Heartbeat", event + " " + params);
        }
    }
}
