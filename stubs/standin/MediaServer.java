/*
 * Stand-in for the video SDK's media server (not product code), media.jalvilix.example. It serves
 * the media files that the video catalogue (stubs/data/jalvilix_videos.json, read through
 * JalvilixSdkServer.videoJson) names on this host, and 404 for any other. A video is half a second
 * longer than its whole seconds: the "duration" of the news of its id in stubs/data/news_app.json,
 * else 12 to 42 from the id:
 * - GET /video/<id>.mp4: an mp4 of ftyp, moov (mvhd of the length, a 640x360 tkhd) and an mdat;
 * - GET /hls/<id>/master.m3u8: one variant; /hls/<id>/media.m3u8: a VOD playlist of SEGMENT_S
 *   segments; /hls/<id>/<n>.ts: MPEG-TS null packets, PACKETS_PER_S for each second of the segment.
 */
package standin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class MediaServer implements StandInServer.Handler {

    static final String[] HOSTS = {"media.jalvilix.example"};
    private static final int SEGMENT_S = 6;
    private static final int PACKETS_PER_S = 10;

    /** The length of a video (ms): half a second longer than its whole seconds. */
    static int lengthMs(String id) {
        return seconds(id) * 1000 + 500;
    }

    /** The whole seconds of a video. */
    private static int seconds(String id) {
        try {
            for (JSONObject news : NewsAppServer.list(StandInServer.json(StandInServer.dataText("news_app.json")).optJSONArray("news"))) {
                if (id.equals(news.opt("id"))) return ((Number) news.opt("duration")).intValue();
            }
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return 12 + Math.floorMod(id.hashCode(), 31);
    }

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        Matcher m = Pattern.compile("/(?:video/([^/]+)\\.mp4|hls/([^/]+)/(master\\.m3u8|media\\.m3u8|(\\d+)\\.ts))").matcher(r.path);
        String id = !m.matches() ? null : m.group(1) != null ? m.group(1) : m.group(2);
        if (id == null || !catalogued(id, "http://" + HOSTS[0]
                + (m.group(1) != null ? "/video/" + id + ".mp4" : "/hls/" + id + "/master.m3u8"))) {
            r.send(404, "text/plain", "no media at " + r.path);
            return;
        }
        int ms = lengthMs(id);
        int segments = (ms + SEGMENT_S * 1000 - 1) / (SEGMENT_S * 1000);
        if (m.group(1) != null) {
            r.send(200, "video/mp4", mp4(ms));
        } else if (m.group(3).equals("master.m3u8")) {
            r.send(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH="
                    + PACKETS_PER_S * 188 * 8 + ",RESOLUTION=640x360\nmedia.m3u8\n");
        } else if (m.group(3).equals("media.m3u8")) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_S
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            for (int n = 0; n < segments; n++) {
                b.append(String.format(Locale.ROOT, "#EXTINF:%.3f,\n%d.ts\n", segmentMs(ms, n) / 1000.0, n));
            }
            r.send(200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString());
        } else {
            int n = Integer.parseInt(m.group(4));
            if (n >= segments) {
                r.send(404, "text/plain", "no segment " + n + " of " + id);
                return;
            }
            r.send(200, "video/mp2t", nullPackets(segmentMs(ms, n) * PACKETS_PER_S / 1000));
        }
    }

    /** MPEG-TS null packets. */
    static byte[] nullPackets(int count) {
        byte[] ts = new byte[count * 188];
        Arrays.fill(ts, (byte) 0xFF);
        for (int at = 0; at < ts.length; at += 188) {
            ts[at] = 0x47;
            ts[at + 1] = 0x1F;
            ts[at + 3] = 0x10;
        }
        return ts;
    }

    private static int segmentMs(int ms, int n) {
        return Math.min(SEGMENT_S * 1000, ms - n * SEGMENT_S * 1000);
    }

    /** Whether the catalogue's video of this id names the URL. */
    private static boolean catalogued(String id, String url) throws IOException {
        Map<String, Object> video = JalvilixSdkServer.videoJson(id);
        if (video == null) return false;
        for (Object published : (List<?>) video.get("published_urls")) {
            if (((Map<?, ?>) published).containsValue(url)) return true;
        }
        return false;
    }

    /** ftyp, moov (mvhd of the length at time scale 1000, trak with a 640x360 tkhd) and an mdat. */
    static byte[] mp4(int ms) {
        int mdat = 8 + ms / 4;
        ByteBuffer b = ByteBuffer.allocate(20 + 8 + 108 + 8 + 92 + mdat);
        b.putInt(20).put("ftypisom".getBytes(StandardCharsets.ISO_8859_1)).putInt(512).put("isom".getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(8 + 108 + 8 + 92).put("moov".getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(ms).putInt(0x00010000).putShort((short) 0x0100);
        b.position(b.position() + 10);
        matrix(b);
        b.position(b.position() + 24);
        b.putInt(2);
        b.putInt(8 + 92).put("trak".getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(92).put("tkhd".getBytes(StandardCharsets.ISO_8859_1)).putInt(3).putInt(0).putInt(0).putInt(1).putInt(0)
                .putInt(ms);
        b.position(b.position() + 16);
        matrix(b);
        b.putInt(640 << 16).putInt(360 << 16);
        b.putInt(mdat).put("mdat".getBytes(StandardCharsets.ISO_8859_1));
        return b.array();
    }

    private static void matrix(ByteBuffer b) {
        for (int v : new int[]{0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000}) b.putInt(v);
    }
}
