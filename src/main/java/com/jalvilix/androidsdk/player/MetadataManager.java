package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * Gets the stream metadata that no listener took (ID3 PRIV/GEOB data the player forwards).
 */
public class MetadataManager extends BaseComponent {

    private static final String TAG = MetadataManager.class.getSimpleName();

    void processMetadata(EventHub.InternalEvent event, Bundle extra) {
        if (isClosed()) {
            AnvtLog.e(TAG, getClass() + " is called after being closed.");
            return;
        }
        byte[] metadata = extra.getByteArray("metadata");
        AnvtLog.d(TAG, event + " at " + extra.getLong("timestamp") + " not handled: "
                + (metadata == null ? "" : new String(metadata)));
    }
}
