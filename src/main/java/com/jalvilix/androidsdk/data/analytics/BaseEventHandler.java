package com.jalvilix.androidsdk.data.analytics;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.data.adobepass.AdobePassBase;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Base of the analytics plugins: every event is ignored (false, not consumed) until a plugin
 * overrides its handler. The host's pause and resume come in as onPlayerPause/onPlayerResume.
 */
public class BaseEventHandler implements AnalyticsPlugin {

    /**
     * The plugins' beacons go out on this one background thread, in the order they are sent.
     */
    protected static final ExecutorService BEACONS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "AnalyticsBeacons");
        thread.setDaemon(true);
        return thread;
    });

    protected static final long PROGRESS_MS = 10000;
    protected long progressMark;

    /** True when position is in a new PROGRESS_MS period of playback, which then counts as reported. */
    protected boolean progressed(long position) {
        if (position / PROGRESS_MS == progressMark) {
            return false;
        }
        progressMark = position / PROGRESS_MS;
        return true;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String source, Bundle extra) {
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        return false;
    }

    @Override
    public boolean onInternalEvent(EventHub.InternalEvent event, Bundle extra) {
        return false;
    }

    @Override
    public boolean handleAdobePassEvent(AdobePassBase.AdobePassEvent event, Bundle extra) {
        return false;
    }

    public void onPlayerPause() {
    }

    public void onPlayerResume() {
    }

    @Override
    public void start() {
        onPlayerResume();
    }

    @Override
    public void pause() {
        onPlayerPause();
    }

    @Override
    public void onPrepare() {
    }

    @Override
    public void onMediaEnd() {
    }

    @Override
    public void onRelease() {
    }

    public JSONObject handleNielsenRequest(DataRequestType requestType, JSONObject data) {
        return null;
    }

    @Override
    public JSONObject getExtraData(DataRequestType requestType, JSONObject data) {
        return handleNielsenRequest(requestType, data);
    }
}
