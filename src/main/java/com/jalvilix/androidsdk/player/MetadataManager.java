package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Gets the stream metadata that no listener took (ID3 PRIV data the player forwards). A JSON
 * payload names an internal event and its fields, e.g. {"event":"EVENT_NEW_BROADCAST_AD",
 * "type":"ret","ts":12000}: that event is dispatched with the fields (numbers as longs, the rest
 * as strings) and the frame's "timestamp".
 */
public class MetadataManager extends BaseComponent {

    private static final String TAG = MetadataManager.class.getSimpleName();

    void processMetadata(EventHub.InternalEvent event, Bundle extra) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }
        byte[] metadata = extra.getByteArray("metadata");
        String text = metadata == null ? "" : new String(metadata);
        try {
            JSONObject json = new JSONObject(text);
            EventHub.InternalEvent named = EventHub.InternalEvent.valueOf(json.getString("event"));
            json.remove("event");
            if (named == EventHub.InternalEvent.EVENT_NEW_METADATA) {
                return; // dispatched again, it would come back here
            }
            Bundle fields = new Bundle();
            fields.putLong("timestamp", extra.getLong("timestamp"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = json.get(key);
                if (value instanceof Number) {
                    fields.putLong(key, ((Number) value).longValue());
                } else {
                    fields.putString(key, String.valueOf(value));
                }
            }
            VideoPlaybackController.dispatchInternalEvent(named, fields);
        } catch (JSONException | IllegalArgumentException e) {
            AnvtLog.d(TAG, event + " at " + extra.getLong("timestamp") + " not handled: " + text);
        }
    }
}
