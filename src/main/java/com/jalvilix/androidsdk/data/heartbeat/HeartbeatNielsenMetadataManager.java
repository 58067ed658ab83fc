/*
 * Builds Nielsen heartbeat metadata maps for content, ad and channel from the "derived_metadata"
 * object carried by video-load and program-metadata data events. Each value comes from a
 * configured derived-metadata key and is macro-expanded, with a fixed default when the result is
 * empty. Each successful event rebuilds the maps as new instances, and the getters return null
 * before the first one.
 */
package com.jalvilix.androidsdk.data.heartbeat;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.analytics.BaseEventHandler;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Heartbeat Nielsen metadata manager
 */
public class HeartbeatNielsenMetadataManager extends BaseEventHandler {
    private static final String TAG = HeartbeatNielsenMetadataManager.class.getSimpleName();
    /**
     * populateMetadata replaces these maps rather than updating them, and the getters return the
     * references directly, so a caller keeps the map it was given after a later event.
     */
    private Map contentMetadata, adMetadata, channelMetadata;

    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String errorMessage, Bundle extras) {
        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            try {
                JSONObject videoData = new JSONObject(extras.getString("videoJson"));
                populateMetadata(videoData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            try {
                JSONObject videoData = new JSONObject(extras.getString("metaDataString"));
                // Here the program metadata must be wrapped in an "event" object; without one
                // getJSONObject throws JSONException, which is caught, and the maps keep their
                // previous values.
                populateMetadata(videoData.getJSONObject("event"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    public Map getContentMetadata() {
        return contentMetadata;
    }

    public Map getAdMetadata() {
        return adMetadata;
    }

    public Map getChannelMetadata() {
        return channelMetadata;
    }

    // Populates the content, ad and channel maps from the derived metadata
    private void populateMetadata(JSONObject videoData) {
        JSONObject metadata;
        MacroManager macroManager = MacroManager.getInstance();

        if (macroManager == null) {
            AnvtLog.e(TAG, "MacroManager is null");
            return;
        }

        // get the "derived_metadata" json obj
        metadata = videoData.optJSONObject("derived_metadata");
        if (metadata == null) {
            AnvtLog.e(TAG, "Derived Metadata is null");
            return;
        }

        // The config maps each Nielsen parameter name to the derived-metadata key that holds its
        // value.
        JalvilixConfig.HeartbeatNielsenConfig config = JalvilixConfig.getInstance().heartbeat.heartbeatNielsen;

        // populate contentMetadata
        contentMetadata = new HashMap();
        contentMetadata.put("type", "content");
        contentMetadata.put("assetid", getMetadataValue(macroManager, metadata, config.getParam(JalvilixConfig.HeartbeatNielsenParams.assetID.toString()), ""));
        contentMetadata.put("program", getMetadataValue(macroManager, metadata, config.getParam(JalvilixConfig.HeartbeatNielsenParams.program.toString()), ""));
        contentMetadata.put("title", getMetadataValue(macroManager, metadata, config.getParam(JalvilixConfig.HeartbeatNielsenParams.title.toString()), ""));
        // length falls back to "1", while the other content fields fall back to an empty string.
        contentMetadata.put("length", getMetadataValue(macroManager, metadata, config.getParam(JalvilixConfig.HeartbeatNielsenParams.length.toString()), "1"));
        contentMetadata.put("segB", getMetadataValue(macroManager, metadata, config.getParam(JalvilixConfig.HeartbeatNielsenParams.segB.toString()), ""));
        contentMetadata.put("segC", getMetadataValue(macroManager, metadata, config.getParam(JalvilixConfig.HeartbeatNielsenParams.segC.toString()), ""));
        contentMetadata.put("adloadtype", getMetadataValue(macroManager, metadata,config.getParam(JalvilixConfig.HeartbeatNielsenParams.adLoadType.toString()),""));

        AnvtLog.d(TAG, "Heartbeat Nielsen metadataInfo is:" + contentMetadata.toString());

        // populate adMetadata
        adMetadata = new HashMap();
        adMetadata.put("type", "ad");
        // The ad asset id reads the same configured key as the content asset id but falls back to
        // "1".
        adMetadata.put("assetid", getMetadataValue(macroManager, metadata,config.getParam(JalvilixConfig.HeartbeatNielsenParams.assetID.toString()),"1"));

        AnvtLog.d(TAG, "Heartbeat Nielsen adMetadataInfo is:" + adMetadata.toString());

        // populate heartbeatNielsen channel
        channelMetadata = new HashMap();
        channelMetadata.put("channelName", getMetadataValue(macroManager, metadata,config.getParam(JalvilixConfig.HeartbeatNielsenParams.channel.toString()), ""));

        AnvtLog.d(TAG, "Heartbeat Nielsen channelInfo is:" + channelMetadata.toString());
    }

    /**
     * optString gives "" for a missing key, then macros are replaced and a null or empty result
     * yields defaultInfo. For example, if length maps to "duration" and the derived metadata has
     * no "duration", the result is "1".
     */
    private String getMetadataValue(MacroManager macroManager, JSONObject metadata, String key, String defaultInfo) {
        key = metadata.optString(key);
        key = macroManager.replaceMacros(key);

        if(key==null || key.isEmpty()){
            key = defaultInfo;
        }
        return key;
    }
}
