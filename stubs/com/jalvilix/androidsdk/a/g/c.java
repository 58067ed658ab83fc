/*
 * Stand-in for the media engine's renderer builder for HLS, which is not served: it fetches the
 * playlist (the first variant of a master playlist), adds up the segment durations and fetches the
 * segments, keeping the ID3v2 PRIV and GEOB frames it finds in each at the segment's start time.
 */
package com.jalvilix.androidsdk.a.g;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class c implements d.f {

    private final String userAgent;
    private final String url;

    public c(Context context, String userAgent, String url, Object debugView) {
        this.userAgent = userAgent;
        this.url = url;
    }

    @Override
    public void a(d.Media media) throws IOException {
        URL playlist = new URL(url);
        String[] lines = playlist(playlist);
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue;
            media.bitrate = (int) attribute(lines[i], "BANDWIDTH=(\\d+)", 0);
            media.width = (int) attribute(lines[i], "RESOLUTION=(\\d+)x", 0);
            media.height = (int) attribute(lines[i], "RESOLUTION=\\d+x(\\d+)", 0);
            while (++i < lines.length && (lines[i].isEmpty() || lines[i].startsWith("#"))) ;
            if (i == lines.length) throw new IOException("No variant in " + url);
            playlist = new URL(playlist, lines[i]);
            lines = playlist(playlist);
            break;
        }
        double seconds = 0;
        double segment = -1;
        long bytes = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                segment = Double.parseDouble(line.substring(8).split(",")[0].trim());
            } else if (segment >= 0 && !line.isEmpty() && !line.startsWith("#")) {
                byte[] data = fetch(new URL(playlist, line).toString(), userAgent);
                bytes += data.length;
                id3(data, Math.round(seconds * 1000), media);
                seconds += segment;
                segment = -1;
            }
        }
        if (seconds <= 0) throw new IOException("No segments in " + playlist);
        media.durationMs = Math.round(seconds * 1000);
        if (media.bitrate == 0) media.bitrate = (int) (bytes * 8000 / media.durationMs);
    }

    private String[] playlist(URL location) throws IOException {
        String text = new String(fetch(location.toString(), userAgent), StandardCharsets.UTF_8);
        if (!text.startsWith("#EXTM3U")) throw new IOException("Not an HLS playlist: " + location);
        return text.split("\\s*\\r?\\n");
    }

    private static long attribute(String line, String pattern, long otherwise) {
        Matcher m = Pattern.compile(pattern).matcher(line);
        return m.find() ? Long.parseLong(m.group(1)) : otherwise;
    }

    /** Keeps the PRIV and GEOB frames of the ID3v2.3/2.4 tags found in a segment. */
    private static void id3(byte[] data, long timeMs, d.Media media) {
        for (int at = 0; at + 10 <= data.length; at++) {
            if (data[at] != 'I' || data[at + 1] != 'D' || data[at + 2] != '3'
                    || (data[at + 3] != 3 && data[at + 3] != 4)
                    || ((data[at + 6] | data[at + 7] | data[at + 8] | data[at + 9]) & 0x80) != 0) continue;
            boolean v4 = data[at + 3] == 4;
            int end = Math.min(data.length, at + 10 + syncsafe(data, at + 6));
            Map<String, Object> frames = new HashMap<>();
            for (int frame = at + 10; frame + 10 <= end; ) {
                String id = new String(data, frame, 4, StandardCharsets.ISO_8859_1);
                int size = v4 ? syncsafe(data, frame + 4) : ByteBuffer.wrap(data, frame + 4, 4).getInt();
                int from = frame + 10;
                int to = from + size;
                if (data[frame] == 0 || size <= 0 || to > end) break;
                if (id.equals("PRIV")) {
                    int owner = from;
                    while (owner < to && data[owner] != 0) owner++;
                    frames.put(id, new com.jalvilix.androidsdk.a.f.e(
                            new String(data, from, owner - from, StandardCharsets.ISO_8859_1)));
                } else if (id.equals("GEOB")) {
                    int wide = data[from] == 1 || data[from] == 2 ? 2 : 1;
                    int object = skip(data, skip(data, skip(data, from + 1, to, 1), to, wide), to, wide);
                    frames.put(id, new com.jalvilix.androidsdk.a.f.a(Arrays.copyOfRange(data, object, to)));
                }
                frame = to;
            }
            if (!frames.isEmpty()) {
                if (!media.cues.containsKey(timeMs)) media.cues.put(timeMs, new HashMap<String, Object>());
                media.cues.get(timeMs).putAll(frames);
            }
            at = end - 1;
        }
    }

    private static int syncsafe(byte[] data, int at) {
        return (data[at] & 0x7f) << 21 | (data[at + 1] & 0x7f) << 14 | (data[at + 2] & 0x7f) << 7 | (data[at + 3] & 0x7f);
    }

    /** The index after the zero terminator of a string that starts at from. */
    private static int skip(byte[] data, int from, int to, int width) {
        for (int i = from; i + width <= to; i += width) {
            if (data[i] == 0 && (width == 1 || data[i + 1] == 0)) return i + width;
        }
        return to;
    }

    static byte[] fetch(String location, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("User-Agent", userAgent);
        try {
            int status = connection.getResponseCode();
            if (status / 100 != 2) throw new IOException("HTTP " + status + " for " + location);
            try (InputStream in = connection.getInputStream()) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
