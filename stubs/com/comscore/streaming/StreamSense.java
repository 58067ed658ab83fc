/*
 * Stand-in for the comScore streaming library, which is not served: the called members only.
 * Each event goes out as a comScore beacon with the clip's labels, the event's labels, the event
 * type (ns_st_ev) and the playback position in ms (ns_st_po).
 */
package com.comscore.streaming;

import com.comscore.analytics.comScore;

import java.util.HashMap;
import java.util.Map;

public class StreamSense {

    private final Map<String, String> clip = new HashMap<>();

    public synchronized void setClip(Map<String, String> labels) {
        clip.clear();
        clip.putAll(labels);
    }

    public synchronized void notify(StreamSenseEventType type, Map<String, String> labels, long position) {
        Map<String, String> all = new HashMap<>(clip);
        if (labels != null) all.putAll(labels);
        all.put("ns_st_ev", type.name().toLowerCase());
        all.put("ns_st_po", String.valueOf(position));
        comScore.send("hidden", all);
    }
}
