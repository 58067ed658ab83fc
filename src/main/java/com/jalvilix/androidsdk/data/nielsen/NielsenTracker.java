/*
 * Reports playback to the Nielsen app SDK. The constructor creates an AppSdk from the configured
 * Nielsen parameters. Data events store a channel name and a macro-expanded copy of
 * derived_metadata in a ChannelMetadata holder. Tracking begins with play and then loadMetadata on
 * a resume, a player resume or a late playhead tick, and it ends with stop on a pause, end, error
 * or completed playlist. Playhead positions go to the SDK only while tracking, and ID3 tags are
 * forwarded at any time. The isTracking flag keeps play and stop from being sent twice in a row.
 */
package com.jalvilix.androidsdk.data.nielsen;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.data.analytics.AnalyticsPlugin;
import com.jalvilix.androidsdk.data.analytics.BaseEventHandler;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nielsen tracking plugin.<br><br>
 *
 * For Nielsen to work properly, it needs below events<br>
 * 1. Data initialization from {@link JalvilixGlobals.DataEvent#VIDEO_LOAD_SUCCESS}<br>
 * or {@link JalvilixGlobals.DataEvent#NEW_PROGRAM_METADATA}<br>
 * 2. {@link JalvilixGlobals.VideoEvent#VIDEO_RESUMED} to start playing<br>
 * 3. {@link EventHub.InternalEvent#EVENT_MEDIA_PLAYER_TS} to update the playhead position<br>
 * 4. Listeners from {@link BaseEventHandler#onPlayerPause()} and {@link BaseEventHandler#onPlayerResume()}<br>
 * to notify changes on VideoPlayer
 */
public class NielsenTracker extends BaseEventHandler implements IAppNotifier {
    private static final String TAG = NielsenTracker.class.getSimpleName();
    /**
     * When a playhead tick arrives while not tracking, tracking restarts only if more than this
     * many milliseconds have passed since the last video load. After a load at time T, a tick at
     * T+16000 ms starts tracking and one at T+10000 ms does not. lastVideoLoadTime starts at 0, so
     * before any load every tick passes.
     */
    private static final long LOAD_DELAY_MS = 15 * 1000; // 15 secs
    private long lastVideoLoadTime;
    private AppSdk appSdk;

    private ChannelMetadata channelData = new ChannelMetadata();
    private boolean isTracking = false;
    /**
     * Holds the Context weakly so this tracker doesn't keep it alive; the SDK is built only if the
     * Context is still reachable during construction.
     */
    private final WeakReference contextRef;

    public NielsenTracker(Context context) {
        contextRef = new WeakReference(context);
        initSdk();
    }

    /**
     * Initialize Nielsen technical configuration
     */
    private void initSdk() {
        // With no Context, appSdk stays null, and startNielsen and stopNielsen then do nothing.
        if(contextRef != null && contextRef.get() != null) {
            Context context = (Context)contextRef.get();
            //create config string
            String appInitStr = "{\"appName\":\"" +
                    JalvilixConfig.getInstance().nielsenTVR.getNielsenTVRParam(JalvilixConfig.NielsenParam.app_name) + "\"," +
                    "\"appVersion\":\"" +
                    JalvilixConfig.getInstance().nielsenTVR.getNielsenTVRParam(JalvilixConfig.NielsenParam.app_version) + "\"," +
                    "\"sfcode\":\"" +
                    JalvilixConfig.getInstance().nielsenTVR.getNielsenTVRParam(JalvilixConfig.NielsenParam.sf_code) + "\"," +
                    "\"appId\":\"" +
                    JalvilixConfig.getInstance().nielsenTVR.getNielsenTVRParam(JalvilixConfig.NielsenParam.app_id) + "\"}";

            AnvtLog.d(TAG, "Nielsen Config: " + appInitStr);

            appSdk = new AppSdk(context, appInitStr, this);

            // An invalid SDK is only logged; appSdk stays set, so later calls still go to it.
            if (!appSdk.isValid())
                AnvtLog.e(TAG, "Failed in creating the App SDK framework");
        } else {
            AnvtLog.e(TAG, "Invalid context has been passed!");
        }
    }

    @Override
    public void onPlayerPause() {
        stopNielsen();
    }

    @Override
    public void onPlayerResume() {
        startNielsen();
    }

    @Override
    public void onAppSdkEvent(long timestamp, int code, String description) {

    }

    @Override
    public boolean onInternalEvent(EventHub.InternalEvent internalEvent, Bundle bundle) {

        if (internalEvent == EventHub.InternalEvent.EVENT_MEDIA_PLAYER_TS) {
            if (isTracking) {
                long ots;

                // ots is used when present, otherwise ts; Bundle.getLong yields 0 for a missing
                // key.
                if(bundle.containsKey("ots")) {
                    ots = bundle.getLong("ots");
                } else {
                    ots = bundle.getLong("ts");
                }
                appSdk.setPlayheadPosition(ots);
            } else {
                long currentTime = System.currentTimeMillis();
                if ((currentTime - lastVideoLoadTime) > LOAD_DELAY_MS) {
                    startNielsen();
                }
            }
        } else if (internalEvent == EventHub.InternalEvent.EVENT_NEW_METADATA) {
            byte[] metadata = bundle.getByteArray("metadata");
            if (metadata != null) {
                // The bytes are decoded with the platform default charset. Only text that starts
                // with the Nielsen domain prefix is sent on as an ID3 tag.
                String id3 = new String(metadata);
                if (id3.startsWith("www.nielsen.com")) {
                    AnvtLog.d(TAG, "Nielsen ID3 data is " + id3);
                    appSdk.sendID3(id3);
                }
            }
        }
        return false;
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String dataString, Bundle dataBundle) {

        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // A load only records the time and the channel data. Tracking starts later, from a
            // resume or from a tick after LOAD_DELAY_MS.
            lastVideoLoadTime = System.currentTimeMillis();

            channelData.setChannelName(dataBundle.getString("mcpid"));
            channelData.setDerivedMetadata(dataBundle.getString("videoJson"));
        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            // The stop is needed because startNielsen does nothing while isTracking is set. The
            // stop and start pair makes the SDK play again with the new program's channel info and
            // metadata. If the JSON fails, tracking restarts with the previous data.
            stopNielsen();
            try {
                JSONObject programJson = new JSONObject(dataBundle.getString("metaDataString"));
                JSONObject eventJson = programJson.getJSONObject("event");
                channelData.setChannelName(eventJson.getString("upload_id"));
                channelData.setDerivedMetadata(eventJson.toString());
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            startNielsen();
        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent videoEvent, Bundle bundle) {
        if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            startNielsen();
        } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_ENDED
                || videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED
                || videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PAUSED
                || videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            stopNielsen();
        }
        return false;
    }

    @Override
    public JSONObject handleNielsenRequest(AnalyticsPlugin.DataRequestType requestType, JSONObject dataObj) {
        JSONObject returnValue = null;
        // GET returns an object whose optOutUrl holds the SDK's URL. SET passes the given URL to
        // userOptOut when that key exists. For SET and any other request type the result is null.
        if (requestType == AnalyticsPlugin.DataRequestType.NIELSEN_GET_OPT_OUT_URL) {
            String nielsenOptOutUrl = appSdk.userOptOutURLString();
            returnValue = new JSONObject();
            try {
                returnValue.put("optOutUrl", nielsenOptOutUrl);
            } catch (JSONException e ) {
                e.printStackTrace();
            }
        } else if (requestType == AnalyticsPlugin.DataRequestType.NIELSEN_SET_OPT_OUT_URL) {
            if (dataObj.has("optOutUrl")) {
                try {
                    appSdk.userOptOut(dataObj.getString("optOutUrl"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return returnValue;
    }

    /**
     * play is sent before loadMetadata, both with the latest channel data, and the flag makes
     * repeated calls do nothing until stopNielsen runs.
     */
    private void startNielsen() {
        if (!isTracking && appSdk != null ) {
            AnvtLog.d(TAG, "Nielsen starting! channelInfo:" + channelData.channelInfo + " channelMetadata:" + channelData.channelMetadata);
            appSdk.play(channelData.channelInfo);
            appSdk.loadMetadata(channelData.channelMetadata);
            isTracking = true;
        }
    }

    /**
     * stop is sent only while tracking, but the flag is cleared either way.
     */
    private void stopNielsen() {
        if( appSdk != null ) {
            if (isTracking) {
                AnvtLog.d(TAG, "Nielsen stopping! channelInfo:" + channelData.channelInfo + " channelMetadata:" + channelData.channelMetadata);
                appSdk.stop();
            }
            isTracking = false;
        }
    }

    /* Private inner class to contain channel info required for Nielsen channel tracking config
     */
    private class ChannelMetadata {
        public String channelInfo = "";         // channel name is present in channelInfo
        public String channelMetadata = "";

        /**
         * Wraps the name in a one-key JSON string: abc gives { "channelName" : "abc" }.
         */
        public void setChannelName(String channelName) {
            channelInfo = "{ \"channelName\" : \"" + channelName + "\" }";
        }

        /**
         * channelMetadata changes only when the JSON has a derived_metadata object and a mapping
         * is configured; otherwise, or on a parse error, the previous value stays.
         */
        public void setDerivedMetadata(String jsonStr) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                JSONObject derivedMetaJson = json.optJSONObject("derived_metadata");             // get derived_metadata JSONObject, as that object has what we need

                if (derivedMetaJson != null) {
                    if (JalvilixConfig.getInstance().nielsenTVR.mMappingData != null) {
                        applyMacroMapping(derivedMetaJson, JalvilixConfig.getInstance().nielsenTVR.mMappingData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each key of the mapping picks the field with the same name from derived_metadata, and
         * that value, or an empty string if it is absent, goes through replaceMacros. With mapping
         * keys program and season, channelMetadata becomes an object with exactly those two keys.
         * The result replaces channelMetadata as a whole; with no MacroManager it is left
         * unchanged.
         */
        private void applyMacroMapping(JSONObject derivedMetaJson, JSONObject mappingJson) {
            MacroManager manager = MacroManager.getInstance();
            Iterator<String> iterator = mappingJson.keys();
            if (manager != null) {
                JSONObject mappedJson = new JSONObject();
                while(iterator.hasNext()) {
                    String key = iterator.next();
                    if (mappingJson.optString(key) != null) {
                        String val = derivedMetaJson.optString(key);
                        try {
                            mappedJson.put(key, manager.replaceMacros(val));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                channelMetadata = mappedJson.toString();
            } else {
                AnvtLog.e(TAG, "MacroManager is null");
            }
        }
    }
}
