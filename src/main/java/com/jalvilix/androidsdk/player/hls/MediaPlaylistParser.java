package com.jalvilix.androidsdk.player.hls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the segments of an HLS media playlist and its ad pod markers:
 * #EXT-X-CUE-OUT[:TYPE=preroll|midroll|postroll] opens a pod, #EXT-X-CUE-IN closes it, and
 * #EXT-X-VAST:&lt;attributes&gt; starts an ad inside the pod (JSON="&lt;base64 cue&gt;").
 */
public class MediaPlaylistParser {

    public static class Segment {
        public double duration;
        public String uri;
        /** true for the segments of an ad pod */
        public boolean inPod;
        /** the pod type, on the first segment of a pod */
        public String podType;
        /** the attributes of #EXT-X-VAST (lowercase names), on the first segment of an ad */
        public HashMap<String, String> ad;
    }

    public ArrayList<Segment> parse(String m3u8) {
        ArrayList<Segment> segments = new ArrayList<>();
        Segment next = new Segment();
        boolean inPod = false;
        for (String line : m3u8.split("\r?\n")) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring(8);
                int comma = value.indexOf(',');
                next.duration = Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
            } else if (line.startsWith("#EXT-X-CUE-OUT")) {
                inPod = true;
                String type = attributes(line).get("type");
                next.podType = type == null ? "" : type;
            } else if (line.startsWith("#EXT-X-CUE-IN")) {
                inPod = false;
            } else if (line.startsWith("#EXT-X-VAST:")) {
                next.ad = attributes(line);
            } else if (line.length() > 0 && !line.startsWith("#")) {
                next.uri = line;
                next.inPod = inPod;
                segments.add(next);
                next = new Segment();
            }
        }
        return segments;
    }

    /** NAME=value,NAME="quoted, value" after the tag's colon; names in lowercase. */
    private static HashMap<String, String> attributes(String line) {
        HashMap<String, String> map = new HashMap<>();
        int colon = line.indexOf(':');
        if (colon < 0) {
            return map;
        }
        String s = line.substring(colon + 1);
        int i = 0;
        while (i < s.length()) {
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                break;
            }
            String name = s.substring(i, eq).trim().toLowerCase(Locale.US);
            int end;
            String value;
            if (eq + 1 < s.length() && s.charAt(eq + 1) == '"') {
                end = s.indexOf('"', eq + 2);
                end = end < 0 ? s.length() : end;
                value = s.substring(eq + 2, end);
                end = s.indexOf(',', end);
            } else {
                end = s.indexOf(',', eq);
                value = s.substring(eq + 1, end < 0 ? s.length() : end);
            }
            map.put(name, value);
            i = end < 0 ? s.length() : end + 1;
        }
        return map;
    }
}
