package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * Metadata or a caption that is due when the playhead reaches its time (ms).
 */
public class TimedEvent {

    public enum MetadataType {
        EVENT_METADATA, EVENT_AD, EVENT_AD_FINISHED, EVENT_608, EVENT_TTML
    }

    private final long time;
    private final MetadataType type;
    private final Bundle bundle;

    public TimedEvent(long time, MetadataType type, Bundle bundle) {
        this.time = time;
        this.type = type;
        this.bundle = bundle;
    }

    public long getTime() {
        return time;
    }

    public MetadataType getType() {
        return type;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
