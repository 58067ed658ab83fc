/*
 * Stand-in for the video SDK's backend (not product code). One handler for four hosts:
 * - cfg.jalvilix.example   GET /configs/<access key>.json: the config of stubs/data/jalvilix_config.json,
 *                          for the app's access key (jalvilix_anvack in strings.xml) only, else 404;
 * - time.jalvilix.example  GET /server_time?anvack=K: {"server_time": "<unix seconds>"};
 * - api.jalvilix.example   POST /v3/video/<id>?anvack=K: checks the signature anvstk =
 *                          md5(anvack|anvrid|anvts|secret) (jalvilix_anvSeckey) and the time, then
 *                          answers the video JSON of stubs/data/jalvilix_videos.json (JSONP-wrapped),
 *                          an "exception" for an unknown id (a live channel there may name its
 *                          failover_channel); id "xurl" answers the video JSON
 *                          described by the posted content (xurl, video_format, video_type);
 * - feed.jalvilix.example  GET /v1/feed?offset=&count=&format=&order=asc|desc: a page of video JSONs.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class JalvilixSdkServer implements StandInServer.Handler {

    static final String[] HOSTS = {"cfg.jalvilix.example", "time.jalvilix.example", "api.jalvilix.example", "feed.jalvilix.example"};
    private static final long MAX_CLOCK_SKEW_S = 600;

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        switch (r.host) {
            case "cfg.jalvilix.example": config(r); break;
            case "time.jalvilix.example": time(r); break;
            case "api.jalvilix.example": video(r); break;
            default: feed(r);
        }
    }

    private static void config(StandInServer.Request r) throws IOException {
        Matcher m = Pattern.compile("/configs/([^/]+)\\.json").matcher(r.path);
        if (!m.matches() || !m.group(1).equals(NewsAppServer.key("jalvilix_anvack"))) {
            r.send(404, "text/plain", "no config for " + r.path);
            return;
        }
        r.send(200, "application/json", StandInServer.dataText("jalvilix_config.json"));
    }

    private static void time(StandInServer.Request r) throws IOException {
        if (!r.path.equals("/server_time") || !NewsAppServer.key("jalvilix_anvack").equals(r.query.get("anvack"))) {
            r.send(404, "text/plain", "unknown time request");
            return;
        }
        r.send(200, "application/json", new JSONObject(Map.of("server_time", String.valueOf(System.currentTimeMillis() / 1000))).toString());
    }

    private static void video(StandInServer.Request r) throws IOException {
        Matcher m = Pattern.compile("/v3/video/([^/]+)").matcher(r.path);
        if (!m.matches() || !r.method.equals("POST")) {
            r.send(404, "text/plain", "unknown video request");
            return;
        }
        String id = m.group(1);
        JSONObject post;
        try {
            post = StandInServer.json(r.bodyText());
        } catch (RuntimeException e) {
            answer(r, exception(400, "The request is not JSON."));
            return;
        }
        String refused = checkSignature(r.query.get("anvack"), StandInServer.object(post, "api"));
        if (refused != null) {
            answer(r, exception(401, refused));
            return;
        }
        if (id.equals("xurl")) {
            answer(r, describedVideo(StandInServer.object(post, "content")));
            return;
        }
        Map<String, Object> video = videoJson(id);
        answer(r, video != null ? video : exception(404, "The video " + id + " is not available."));
    }

    /** Returns why the request is refused, or null for a good signature. */
    static String checkSignature(String anvack, JSONObject api) throws IOException {
        if (anvack == null || !anvack.equals(NewsAppServer.key("jalvilix_anvack"))) return "Unknown access key.";
        Object rid = api.opt("anvrid");
        Object ts = api.opt("anvts");
        if (rid == null || ts == null) return "The request is not signed.";
        String expected = md5(anvack + "|" + rid + "|" + ts + "|" + NewsAppServer.key("jalvilix_anvSeckey"));
        if (!expected.equals(api.opt("anvstk"))) return "Bad signature.";
        long skew;
        try {
            skew = Math.abs(Long.parseLong(String.valueOf(ts)) - System.currentTimeMillis() / 1000);
        } catch (NumberFormatException e) {
            return "Bad time stamp.";
        }
        return skew > MAX_CLOCK_SKEW_S ? "The request time is " + skew + " s off the server time." : null;
    }

    private static Map<String, Object> describedVideo(JSONObject content) {
        Object url = content.opt("xurl");
        String format = String.valueOf(content.opt("video_format"));
        if (!(url instanceof String) || !((String) url).matches("https?://[^/\\s]+.*")) {
            return exception(400, "xurl is not a URL: " + url);
        }
        if (!format.startsWith("mp4") && !format.startsWith("m3u8")) {
            return exception(400, "Unsupported video_format: " + format);
        }
        Map<String, Object> video = new LinkedHashMap<>();
        content.keys().forEachRemaining(k -> video.put(k, content.opt(k)));
        video.put("video_id", "xurl");
        video.put("video_type", "2".equals(content.opt("video_type")) ? 2L : 0L);
        video.put("published_urls", List.of(Map.of("format", format, "embed_url", url)));
        return video;
    }

    /** The video JSON of a known id, or null. */
    static Map<String, Object> videoJson(String id) throws IOException {
        long n;
        try {
            n = Long.parseLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
        JSONObject data = StandInServer.json(StandInServer.dataText("jalvilix_videos.json"));
        for (Object o : StandInServer.list(data.optJSONArray("videos"))) {
            JSONObject range = (JSONObject) o;
            if (n < range.optLong("first") || n > range.optLong("last")) continue;
            List<Object> urls = new ArrayList<>();
            for (Object u : StandInServer.list(range.optJSONArray("published_urls"))) {
                Map<String, Object> url = new LinkedHashMap<>();
                ((JSONObject) u).keys().forEachRemaining(k -> url.put(k, String.valueOf(((JSONObject) u).opt(k)).replace("{id}", id)));
                urls.add(url);
            }
            Map<String, Object> video = new LinkedHashMap<>();
            video.put("video_id", id);
            video.put("mcp_id", id);
            video.put("owner_id", data.opt("owner_id"));
            video.put("upload_id", "u" + id);
            video.put("video_type", range.has("video_type") ? range.opt("video_type") : 0L);
            if (range.has("failover_channel")) video.put("failover_channel", range.opt("failover_channel"));
            video.put("published_urls", urls);
            return video;
        }
        return null;
    }

    private static void feed(StandInServer.Request r) throws IOException {
        if (!r.path.equals("/v1/feed")) {
            r.send(404, "text/plain", "unknown feed " + r.path);
            return;
        }
        int offset = Math.max(0, intParam(r, "offset", 0));
        int count = Math.max(0, intParam(r, "count", 10));
        String format = r.query.get("format");
        List<Map<String, Object>> all = new ArrayList<>();
        JSONObject data = StandInServer.json(StandInServer.dataText("jalvilix_videos.json"));
        for (Object o : StandInServer.list(data.optJSONArray("videos"))) {
            JSONObject range = (JSONObject) o;
            for (long n = range.optLong("first"); n <= range.optLong("last"); n++) {
                Map<String, Object> video = videoJson(String.valueOf(n));
                boolean match = format == null;
                for (Object u : (List<?>) video.get("published_urls")) {
                    match |= String.valueOf(((Map<?, ?>) u).get("format")).startsWith(format == null ? "" : format);
                }
                if (match) all.add(video);
            }
        }
        if ("desc".equals(r.query.get("order"))) Collections.reverse(all);
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("total", (long) all.size());
        page.put("offset", (long) offset);
        page.put("items", all.subList(Math.min(offset, all.size()), Math.min(offset + count, all.size())));
        r.send(200, "application/json", new JSONObject(page).toString());
    }

    private static int intParam(StandInServer.Request r, String name, int dflt) {
        try {
            return Integer.parseInt(r.query.getOrDefault(name, String.valueOf(dflt)));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Map<String, Object> exception(long code, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("code", code);
        e.put("user_msg", message);
        return Map.of("exception", e);
    }

    private static void answer(StandInServer.Request r, Map<String, Object> json) throws IOException {
        r.send(200, "application/javascript", "jalvilixVideoJSONLoaded(" + new JSONObject(json) + ")");
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
