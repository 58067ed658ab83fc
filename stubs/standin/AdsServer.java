/*
 * Stand-in for the ad server and the ad-stitched stream server of the video SDK (not product code),
 * answering from stubs/data/ads.json:
 * - ads.jalvilix.example     GET /gampad/ads?iu=&correlator=&output=vmap: a VMAP of the ad unit's
 *                            breaks, VAST 3 inline; GET /vast/<stream>/<pod>.json: the VAST JSON of a
 *                            stream's pod; GET /media/<ad>.mp4: the ad's media (an mp4 header of its
 *                            duration); GET /track?e=&ad=&corr=: records a tracking ping;
 *                            GET /click/<ad>: records the click, redirects to the landing page;
 * - stream.jalvilix.example  GET /hls/<id>.json: the stream's description (master_m3u8);
 *                            /hls/<id>/master.m3u8, /hls/<id>/media.m3u8 (ad pods as #EXT-X-CUE-OUT,
 *                            #EXT-X-VAST, #EXT-X-CUE-IN), /hls/<id>/<n>.ts (an ID3 GEOB stream-info
 *                            frame, on a content block's first segment a PRIV stream beacon with the
 *                            block's title, then MPEG-TS null packets); GET /captions/<id>.ttml: TTML.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike a live ad server, every answer is built from ads.json, re-read on each request, so an
 * unchanged file gives the same request the same ads, and no ad decisioning takes place. An
 * unknown ad id, pod number or segment number is answered with 404. Tracking and click pings are
 * only kept in a process-wide list, which pings() copies.
 */
public final class AdsServer implements StandInServer.Handler {

    static final String[] HOSTS = {"ads.jalvilix.example", "stream.jalvilix.example"};
    private static final String ADS = "http://ads.jalvilix.example";
    private static final String STREAM = "http://stream.jalvilix.example";
    private static final double SEGMENT_S = 4;
    private static final String[] EVENTS = {"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"};
    private static final List<String> PINGS = Collections.synchronizedList(new ArrayList<String>());

    /** The tracking pings so far, "event ad corr", oldest first. */
    public static List<String> pings() {
        synchronized (PINGS) {
            return new ArrayList<>(PINGS);
        }
    }

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        try {
            answer(r);
        } catch (IllegalArgumentException | IndexOutOfBoundsException unknown) {
            r.send(404, "text/plain", String.valueOf(unknown.getMessage()));
        }
    }

    private static void answer(StandInServer.Request r) throws IOException {
        JSONObject data = StandInServer.json(StandInServer.dataText("ads.json"));
        Matcher m;
        if (r.path.equals("/gampad/ads")) {
            vmap(r, data);
        } else if ((m = match("/vast/([^/]+)/(\\d+)\\.json", r.path)) != null) {
            JSONObject pod = pods(data, m.group(1)).get(Integer.parseInt(m.group(2)));
            List<Map<String, Object>> ads = new ArrayList<>();
            for (Object id : StandInServer.list(pod.optJSONArray("ads"))) ads.add(vastJson(data, (String) id, m.group(1) + "-" + m.group(2)));
            ads.get(ads.size() - 1).put("tracking", List.of(
                    Map.of("type", "videoView", "url", ADS + "/track?e=videoView&ad=&corr=" + m.group(1)),
                    Map.of("type", "breakStart", "url", ADS + "/track?e=breakStart&ad=&corr=" + m.group(1) + "-" + m.group(2))));
            r.send(200, "application/json", new JSONArray(ads).toString());
        } else if ((m = match("/media/([^/]+)\\.mp4", r.path)) != null) {
            r.send(200, "video/mp4", MediaServer.mp4((int) Math.round(seconds(ad(data, m.group(1)).opt("duration")) * 1000)));
        } else if (r.path.equals("/track") && r.query.containsKey("e")) {
            PINGS.add(r.query.get("e") + " " + r.query.getOrDefault("ad", "") + " " + r.query.getOrDefault("corr", ""));
            r.send(204, null, new byte[0]);
        } else if ((m = match("/click/([^/]+)", r.path)) != null) {
            String landing = (String) ad(data, m.group(1)).opt("landing");
            PINGS.add("click " + m.group(1) + " " + r.query.getOrDefault("corr", ""));
            r.exchange.getResponseHeaders().set("Location", landing);
            r.send(302, "text/plain", landing);
        } else if ((m = match("/hls/([^/]+)\\.json", r.path)) != null) {
            pods(data, m.group(1));
            r.send(200, "application/json", new JSONObject(Map.of("master_m3u8", STREAM + "/hls/" + m.group(1) + "/master.m3u8")).toString());
        } else if ((m = match("/hls/([^/]+)/master\\.m3u8", r.path)) != null) {
            pods(data, m.group(1));
            r.send(200, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\n"
                    + STREAM + "/hls/" + m.group(1) + "/media.m3u8\n");
        } else if ((m = match("/hls/([^/]+)/media\\.m3u8", r.path)) != null) {
            StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + (int) SEGMENT_S
                    + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            List<String[]> segments = segments(data, m.group(1));
            for (int i = 0; i < segments.size(); i++) {
                String[] s = segments.get(i);
                if (s[1] != null) b.append("#EXT-X-CUE-OUT:TYPE=").append(s[1]).append('\n');
                if (s[2] != null) b.append("#EXT-X-VAST:AD=").append(s[4]).append(",JSON=\"").append(s[2]).append("\"\n");
                b.append("#EXTINF:").append(s[0]).append(",\n").append(STREAM).append("/hls/").append(m.group(1)).append('/').append(i).append(".ts\n");
                if (s[3] != null) b.append("#EXT-X-CUE-IN\n");
            }
            r.send(200, "application/vnd.apple.mpegurl", b.append("#EXT-X-ENDLIST\n").toString());
        } else if ((m = match("/hls/([^/]+)/(\\d+)\\.ts", r.path)) != null) {
            List<String[]> segments = segments(data, m.group(1));
            int n = Integer.parseInt(m.group(2));
            if (n >= segments.size()) throw new IllegalArgumentException("no segment " + n);
            r.send(200, "video/mp2t", segment(segments.get(n)));
        } else if ((m = match("/captions/([^/]+)\\.ttml", r.path)) != null) {
            List<?> cues = StandInServer.list(data.optJSONObject("captions").optJSONArray(m.group(1)));
            if (cues == null) throw new IllegalArgumentException("no captions for " + m.group(1));
            StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<tt xmlns=\"http://www.w3.org/ns/ttml\" xml:lang=\"en\"><body><div>\n");
            for (Object o : cues) {
                List<?> cue = StandInServer.list((JSONArray) o);
                b.append("<p begin=\"").append(clock(seconds(cue.get(0)))).append("\" end=\"").append(clock(seconds(cue.get(1))))
                        .append("\">").append(String.valueOf(cue.get(2)).replace("&", "&amp;").replace("<", "&lt;")).append("</p>\n");
            }
            r.send(200, "application/ttml+xml", b.append("</div></body></tt>\n").toString());
        } else {
            r.send(404, "text/plain", "unknown request " + r.path);
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static double seconds(Object n) {
        return ((Number) n).doubleValue();
    }

    private static JSONObject ad(JSONObject data, String id) {
        JSONObject ad = data.optJSONObject("ads").optJSONObject(id);
        if (ad == null) throw new IllegalArgumentException("no ad " + id);
        return ad;
    }

    /** The VMAP of the ad unit iu; every URL in it carries the request's correlator. */
    private static void vmap(StandInServer.Request r, JSONObject data) throws IOException {
        String iu = r.query.get("iu");
        String corr = r.query.get("correlator");
        if (iu == null || corr == null || !"vmap".equals(r.query.get("output"))) {
            r.send(400, "text/plain", "iu, correlator and output=vmap are needed");
            return;
        }
        List<?> breaks = StandInServer.list(data.optJSONObject("units").optJSONArray(iu));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">\n");
        int n = 0;
        for (Object o : breaks == null ? List.of() : breaks) {
            JSONObject br = (JSONObject) o;
            b.append("<vmap:AdBreak timeOffset=\"").append(br.opt("timeOffset")).append("\" breakType=\"linear\" breakId=\"break").append(++n)
                    .append("\"><vmap:AdSource id=\"source").append(n).append("\"><vmap:VASTAdData><VAST version=\"3.0\">\n");
            int seq = 0;
            for (Object id : StandInServer.list(br.optJSONArray("ads"))) {
                Map<String, Object> vast = vastJson(data, (String) id, corr);
                Map<?, ?> tr = (Map<?, ?>) vast.get("trackers");
                b.append("<Ad id=\"").append(id).append("\" sequence=\"").append(++seq).append("\"><InLine><AdSystem>stand-in</AdSystem><AdTitle>")
                        .append(vast.get("ad_title")).append("</AdTitle><Impression><![CDATA[").append(first(tr, "impression"))
                        .append("]]></Impression><Creatives><Creative><Linear><Duration>").append(clock(seconds(vast.get("duration"))))
                        .append("</Duration><TrackingEvents>");
                for (String e : EVENTS) {
                    b.append("<Tracking event=\"").append(e).append("\"><![CDATA[").append(first(tr, e)).append("]]></Tracking>");
                }
                b.append("</TrackingEvents><VideoClicks><ClickThrough><![CDATA[").append(first(tr, "clickthrough"))
                        .append("]]></ClickThrough><ClickTracking><![CDATA[").append(first(tr, "clicktracking"))
                        .append("]]></ClickTracking></VideoClicks><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\"><![CDATA[")
                        .append(vast.get("media_url")).append("]]></MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad>\n");
            }
            b.append("</VAST></vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>\n");
        }
        r.send(200, "application/xml", b.append("</vmap:VMAP>\n").toString());
    }

    private static String first(Map<?, ?> trackers, String event) {
        return (String) ((List<?>) trackers.get(event)).get(0);
    }

    /** An ad in the SDK's VAST JSON form (ad_id, ad_title, duration, media_url, trackers, companions). */
    private static Map<String, Object> vastJson(JSONObject data, String id, String corr) {
        JSONObject ad = ad(data, id);
        Map<String, Object> trackers = new LinkedHashMap<>();
        List<String> events = new ArrayList<>(List.of(EVENTS));
        events.add("impression");
        events.add("clicktracking");
        for (String e : events) trackers.put(e, List.of(ADS + "/track?e=" + e + "&ad=" + id + "&corr=" + corr));
        trackers.put("clickthrough", List.of(ADS + "/click/" + id + "?corr=" + corr));
        Map<String, Object> vast = new LinkedHashMap<>();
        vast.put("ad_id", id);
        vast.put("ad_title", ad.opt("title"));
        vast.put("duration", ad.opt("duration"));
        vast.put("media_url", ADS + "/media/" + id + ".mp4");
        vast.put("vpaid", false);
        vast.put("trackers", trackers);
        vast.put("companions", List.of());
        return vast;
    }

    /** The pods of a stream, in order; an unknown stream throws. */
    private static List<JSONObject> pods(JSONObject data, String stream) {
        List<?> blocks = StandInServer.list(data.optJSONObject("streams").optJSONArray(stream));
        if (blocks == null) throw new IllegalArgumentException("no stream " + stream);
        List<JSONObject> pods = new ArrayList<>();
        for (Object o : blocks) if (o instanceof JSONObject) pods.add((JSONObject) o);
        return pods;
    }

    /**
     * The segments of a stream: {duration, pod type on a pod's first segment, base64 cue on an ad's
     * first, "in" on a pod's last, ad id, stream-info type, PRIV beacon on a content block's first}.
     */
    private static List<String[]> segments(JSONObject data, String stream) {
        List<String[]> list = new ArrayList<>();
        int pod = 0;
        int part = 0;
        for (Object o : StandInServer.list(data.optJSONObject("streams").optJSONArray(stream))) {
            if (!(o instanceof JSONObject)) {
                int first = list.size();
                cut(list, seconds(o), null, null, null, "master");
                list.get(first)[6] = "{\"event\":\"EVENT_STREAM_BEACON\",\"title\":\"" + stream + " part " + ++part + "\"}";
                continue;
            }
            JSONObject p = (JSONObject) o;
            List<?> ads = StandInServer.list(p.optJSONArray("ads"));
            double podDuration = 0;
            for (Object id : ads) podDuration += seconds(ad(data, (String) id).opt("duration"));
            for (int i = 0; i < ads.size(); i++) {
                double d = seconds(ad(data, (String) ads.get(i)).opt("duration"));
                Map<String, Object> cue = new LinkedHashMap<>();
                cue.put("type", p.opt("pod"));
                cue.put("sequence", (long) (i + 1));
                cue.put("ad_count", (long) ads.size());
                cue.put("pod_duration", podDuration);
                cue.put("duration", d);
                cue.put("vast_meta_url", ADS + "/vast/" + stream + "/" + pod + ".json");
                String b64 = Base64.getEncoder().encodeToString(new JSONObject(cue).toString().getBytes(StandardCharsets.UTF_8));
                cut(list, d, i == 0 ? (String) p.opt("pod") : null, b64, (String) ads.get(i), "ad");
            }
            list.get(list.size() - 1)[3] = "in";
            pod++;
        }
        return list;
    }

    private static void cut(List<String[]> list, double duration, String podType, String cue, String ad, String type) {
        for (double t = 0; t < duration - 0.001; t += SEGMENT_S) {
            double d = Math.min(SEGMENT_S, duration - t);
            list.add(new String[]{String.format(Locale.ROOT, "%.3f", d), t == 0 ? podType : null, t == 0 ? cue : null, null, ad, type, null});
        }
    }

    /**
     * An ID3v2.4 tag with a GEOB frame of the stream info (and the cue on an ad's first segment) and
     * the PRIV beacon if any (its JSON as the owner text, no private data), then TS null packets.
     */
    private static byte[] segment(String[] s) {
        String info = "{\"jalvilixStreamInfo\":{\"type\":\"" + s[5] + "\"}"
                + (s[2] != null ? ",\"jalvilixStreamCue\":{\"json\":\"" + s[2] + "\"}" : "") + "}";
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(3); // UTF-8
        frame.writeBytes("application/json\0\0stream info\0".getBytes(StandardCharsets.ISO_8859_1));
        frame.writeBytes(info.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frame(frames, "GEOB", frame.toByteArray());
        if (s[6] != null) frame(frames, "PRIV", (s[6] + "\0").getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'I', 'D', '3', 4, 0, 0});
        out.writeBytes(syncsafe(frames.size()));
        out.writeBytes(frames.toByteArray());
        out.writeBytes(MediaServer.nullPackets(4));
        return out.toByteArray();
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] body) {
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(syncsafe(body.length));
        out.writeBytes(new byte[2]);
        out.writeBytes(body);
    }

    private static byte[] syncsafe(int n) {
        return new byte[]{(byte) (n >> 21 & 0x7F), (byte) (n >> 14 & 0x7F), (byte) (n >> 7 & 0x7F), (byte) (n & 0x7F)};
    }

    private static String clock(double s) {
        long ms = Math.round(s * 1000);
        return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
    }
}
