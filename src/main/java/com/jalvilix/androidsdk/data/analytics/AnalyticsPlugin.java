package com.jalvilix.androidsdk.data.analytics;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.data.adobepass.AdobePassBase;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;

import org.json.JSONObject;

/**
 * An analytics plugin of AnalyticsManager: it gets every data, internal, video and Adobe Pass
 * event of the SDK and reports them to its service.
 */
public interface AnalyticsPlugin extends JalvilixGlobals.JalvilixDataEventListener, JalvilixGlobals.JalvilixVideoEventListener,
        EventHub.InternalEventListener, AdobePassBase.AdobePassEventListener {

    enum DataRequestType {
        NIELSEN_GET_OPT_OUT_URL,
        NIELSEN_SET_OPT_OUT_URL
    }

    void onPrepare();

    void onMediaEnd();

    void onRelease();

    /**
     * Answers a data request of the SDK, or null when this plugin does not handle it.
     */
    JSONObject getExtraData(DataRequestType requestType, JSONObject data);

    /**
     * Analytics start, or resume with the host.
     */
    default void start() {
        onPrepare();
    }

    /**
     * The host pauses.
     */
    default void pause() {
    }

    /**
     * The SDK closes: the media in play ends and the plugin is released.
     */
    default void stop() {
        onMediaEnd();
        onRelease();
    }

    default JSONObject requestData(DataRequestType requestType, JSONObject data) {
        return getExtraData(requestType, data);
    }
}
