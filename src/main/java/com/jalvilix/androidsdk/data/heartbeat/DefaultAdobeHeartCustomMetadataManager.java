/*
 * Keeps Adobe heartbeat context data for video, chapter and ad tracking. onDataEvent stores each
 * incoming "derived_metadata" object in derivedMetadata and calls reloadContextData, which
 * rebuilds the context maps from the configured heartbeat templates through buildContextMap. The
 * getters expand macros on the stored maps and hand out copies. Template values and
 * resolveHeartbeatField both treat a configured string as a key into derivedMetadata and fall back
 * to the string itself, so results depend on a prior data event. The other listener callbacks do
 * nothing and return false.
 */
package com.jalvilix.androidsdk.data.heartbeat;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.data.adobepass.AdobePassBase;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// Default metadata setup for Adobe heartbeat
// MacroManager is used when replacement of macros are required
public class DefaultAdobeHeartCustomMetadataManager implements AdobePassBase.AdobePassEventListener, EventHub.InternalEventListener,
     JalvilixGlobals.JalvilixDataEventListener, JalvilixGlobals.JalvilixVideoEventListener {

    private static final String PROVIDER = "Jalvilix";
    private static final String OS_KEY = "Mobile Operating System";
    private static final String DEVICE_TYPE = "Mobile";
    private static final String CONNECTION_TYPE = "Network";
    private static final String APP_NAME = "JalvilixRefApp";
    private static final String LOG_TAG = "DefaultAdobeHeartCustomMetadataManager";

    /**
     * The context maps hold String keys and String values built by buildContextMap; the getters
     * depend on those values being Strings when they cast them.
     */
    private HashMap adMetadata = new HashMap<>();
    private HashMap chapterMetadata = new HashMap<>();
    private HashMap videoMetadata = new HashMap<>();
    /**
     * Holds the latest "derived_metadata" object and is empty until the first data event, so
     * before then every lookup falls back to the literal configured string.
     */
    private JSONObject derivedMetadata = new JSONObject();

    public DefaultAdobeHeartCustomMetadataManager() {
        AnvtLog.d(LOG_TAG, "Creating default custom handler.");
    }

    public String getDeviceType() {
        return DEVICE_TYPE;
    }

    public String getAppName() {
        return APP_NAME;
    }

    public String getConnectionType() {
        return CONNECTION_TYPE;
    }

    /**
     * If fieldType.getValue() is null or empty, valueName is returned unchanged. Otherwise that
     * value is used as a key into derivedMetadata: with value "show_name" and derived
     * {"show_name":"News"} the result is "News", while a missing key yields "show_name" itself.
     * Macros are replaced in either case when a MacroManager exists.
     */
    public String resolveHeartbeatField(JalvilixConfig.HeartbeatFields fieldType, String valueName) {
        // see if the value is returned directly or as part of derived metadata
        String val = fieldType.getValue();

        if ((val == null) || (val.length() == 0)) {
            return valueName;
        }

        val = derivedMetadata.optString(val, null) != null ? derivedMetadata.optString(val, null): val;
        // replace macros if they exist
        if (MacroManager.getInstance() != null) {
            return MacroManager.getInstance().replaceMacros(val);
        } else {
            return val;
        }
    }

    public HashMap getVideoMetadata() {
        // Macros are expanded in place, so the stored values stay expanded, and a copy is returned
        // so callers cannot change the stored map.
        expandMacros(videoMetadata);
        return new HashMap(videoMetadata);
    }

    public HashMap getChapterMetadata() {
        expandMacros(chapterMetadata);
        return new HashMap(chapterMetadata);
    }

    public HashMap getAdMetadata() {
        expandMacros(adMetadata);
        return new HashMap(adMetadata);
    }

    /**
     * Overwriting the value of an existing key is not a structural change to a HashMap, so doing
     * it while iterating the key set leaves the iterator valid. Each value is cast to String, so a
     * non-String value would throw ClassCastException.
     */
    private void expandMacros(HashMap input) {
        MacroManager macroManager = MacroManager.getInstance();

        if (input != null) {
            Iterator iter = input.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                String val = (String) input.get(key);
                if (macroManager != null) {
                    input.put(key, macroManager.replaceMacros(val));
                } else {
                    input.put(key, val);
                }
            }
        }
    }

    /**
     * Each template value is looked up as a key in derivedMetadata, replaced by the derived value
     * when present, then macro-expanded. With template {"a.show":"show_name","a.x":""} and derived
     * {"show_name":"News"}, the result is {"a.show":"News"}, because empty values are dropped.
     * Without a MacroManager the error is logged and an empty map is returned.
     */
    private HashMap buildContextMap(JSONObject input) {
        HashMap dataDictionary = new HashMap<>();
        // MacroManager is used to replace macros
        MacroManager macroManager = MacroManager.getInstance();

        // add the heartbeat config data to dictionary if not empty
        Iterator<String> iter = input.keys();

        if (macroManager == null) {
            AnvtLog.e(LOG_TAG, "MacroManager is null");
        } else {
            while (iter.hasNext()) {
                String key = iter.next();
                String val = input.optString(key);
                val = derivedMetadata.optString(val, null) != null ? derivedMetadata.optString(val, null): val;
                if (val.length() != 0) {
                    dataDictionary.put(key, macroManager.replaceMacros(val));
                }
            }
        }
        return dataDictionary;
    }

    /**
     * All three maps are cleared first, so a map with no template or with disabled tracking ends
     * up empty instead of keeping the previous video's data.
     */
    private void reloadContextData() {
        adMetadata.clear();
        videoMetadata.clear();
        chapterMetadata.clear();

        // for video context data
        if (JalvilixConfig.getInstance().heartbeat.mVideoContextData != null) {
            videoMetadata = buildContextMap(JalvilixConfig.getInstance().heartbeat.mVideoContextData);
        }

        // for chapter context data if chapter tracking is enabled
        if ((JalvilixConfig.getInstance().heartbeat.mChapterContextData != null) &&
                (JalvilixConfig.getInstance().heartbeat.mIsChapterTrackingEnabled == true)) {
            chapterMetadata = buildContextMap(JalvilixConfig.getInstance().heartbeat.mChapterContextData);
        }

        // for ad context data if ad tracking is enabled
        if ((JalvilixConfig.getInstance().heartbeat.mAdContextData != null) &&
                (JalvilixConfig.getInstance().heartbeat.mIsAdTrackingEnabled == true)) {
            adMetadata = buildContextMap(JalvilixConfig.getInstance().heartbeat.mAdContextData);
        }
    }

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle extras) {
        // metadata stays null unless the payload carries a "derived_metadata" object, and only
        // then are derivedMetadata and the maps replaced; a JSON parse failure is printed and
        // leaves the current state as it was.
        JSONObject metadata = null;
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                JSONObject videoData = new JSONObject(extras.getString("videoJson"));

                if (videoData.optJSONObject("derived_metadata") != null) {
                    metadata = videoData.optJSONObject("derived_metadata");
                }
                if (metadata != null) {
                    synchronized (this) {
                        derivedMetadata = metadata;
                    }
                    reloadContextData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            try {
                // Program metadata may be wrapped in an "event" object, which is unwrapped when
                // present; otherwise "derived_metadata" is looked for at the top level.
                JSONObject metaDataObj = new JSONObject(extras.getString("metaDataString"));
                if (metaDataObj.optJSONObject("event") != null) {
                    metaDataObj = metaDataObj.optJSONObject("event");
                }
                if (metaDataObj.optJSONObject("derived_metadata") != null) {
                    metadata = metaDataObj.optJSONObject("derived_metadata");
                }

                if (metadata != null) {
                    synchronized (this) {
                        derivedMetadata = metadata;
                    }
                    reloadContextData();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean handleDataEvent(JalvilixGlobals.DataEvent event, String message, Bundle extras) {
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extras) {
        return false;
    }

    @Override
    public boolean handleAdobePassEvent(AdobePassBase.AdobePassEvent event, Bundle extras) {
        return false;
    }

    @Override
    public boolean onInternalEvent(EventHub.InternalEvent event, Bundle extras) {
        return false;
    }
}
