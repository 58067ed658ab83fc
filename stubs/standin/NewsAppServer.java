/*
 * Stand-in server (not product code) for the news app's own servers, answering from
 * stubs/data/news_app.json and the keys and tags in src/main/res/values{,-ja}/strings.xml:
 * - api.news-app.example     POST /v1/request?id=&timestamp=&sgn=&page_sz= with the XML request body:
 *                            the category list of the region whose public key is `id`, as XML; the
 *                            sgn (Base64 HMAC-SHA256 over body + timestamp, region's private key) is
 *                            checked and a wrong one refused (403).
 * - feeds.news-app.example   GET /feeds/<feed id>?sort=&start=&count=[&filters=][&q=]: the feed's news
 *                            (a category, a theme, or a region's all-videos feed) as JSON, filtered by
 *                            category ids and keyword, sorted and paged.
 * - news-app.example         GET /themes.json: the themes as a playlist list.
 * - images.news-app.example  GET any .png path: a PNG of one colour computed from the path; a
 *                            "_<w>x<h>" in the name gives its size.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes each request by its Host to the category, feed, theme or image answer. Query parameter
 * names, response keys and region keys are looked up in the app's strings.xml on every call, and
 * news_app.json is reread for each request, so edits to either show up without a restart.
 * REGIONS[i] pairs with RES_FOLDERS[i] as region index i.
 */
public class NewsAppServer implements StandInServer.Handler {

    public static final String[] HOSTS = {"api.news-app.example", "feeds.news-app.example", "news-app.example", "images.news-app.example"};
    static final String IMAGES = "http://images.news-app.example/";
    static final String[] REGIONS = {"us", "jp"};
    static final String[] RES_FOLDERS = {"values", "values-ja"};

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        switch (r.host) {
            case "api.news-app.example": categories(r); break;
            case "feeds.news-app.example": feed(r); break;
            case "images.news-app.example": image(r); break;
            default:
                if (r.path.equals("/themes.json")) themes(r);
                else r.send(404, "text/plain", "no page " + r.path);
        }
    }

    /** A string of the app's strings.xml in res/<folder>, or null when that file has none. */
    private static String appString(String folder, String name) throws IOException {
        java.nio.file.Path file = Paths.get("src/main/res", folder, "strings.xml");
        if (!Files.exists(file)) return null;
        Matcher m = Pattern.compile("<string name=\"" + Pattern.quote(name) + "\"[^>]*>([^<]*)</string>")
                .matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        // Only a plain-text value is found, since a value containing a tag stops the match.
        // Backslash escapes are dropped and the three entities unescaped, so \'s gives 's.
        return m.find() ? m.group(1).trim().replaceAll("\\\\(.)", "$1").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
    }

    /** The query parameter name of a URL part string such as "&start=". */
    static String param(String name) throws IOException {
        return appString("values", name).replaceAll("[?&=]", "");
    }

    static String key(String name) throws IOException {
        return appString("values", name);
    }

    /** A region's value: the Japan region's own one, else the default. */
    static String regional(int region, String name) throws IOException {
        String value = appString(RES_FOLDERS[region], name);
        return value != null ? value : appString("values", name);
    }

    static JSONObject data() throws IOException {
        return StandInServer.json(StandInServer.dataText("news_app.json"));
    }

    @SuppressWarnings("unchecked")
    static List<JSONObject> list(JSONArray value) {
        return (List<JSONObject>) (List<?>) StandInServer.list(value);
    }

    private void categories(StandInServer.Request r) throws IOException {
        String publicKey = r.query.getOrDefault(param("jalvilix_request_id"), "");
        int region = -1;
        for (int i = 0; i < REGIONS.length; i++) if (publicKey.equals(regional(i, "jalvilix_publicKey"))) region = i;
        String body = r.bodyText();
        String timestamp = r.query.getOrDefault(param("jalvilix_request_timestamp"), "");
        if (region < 0) {
            r.send(403, "text/xml", error("unknown key"));
        } else if (!r.method.equals("POST") || !body.contains("<type>list_categories</type>")) {
            r.send(400, "text/xml", error("unknown request"));
        } else if (!hmac(regional(region, "jalvilix_privateKey"), body + timestamp).equals(r.query.get(param("jalvilix_request_sgn")))) {
            r.send(403, "text/xml", error("bad signature"));
        } else {
            int size = Integer.parseInt(r.query.getOrDefault(param("jalvilix_request_page_sz"), "50"));
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>\n<status>ok</status>\n<categories>\n");
            for (JSONObject category : list(data().optJSONObject("regions").optJSONArray(REGIONS[region]))) {
                // page_sz caps the categories listed: the default is 50, and zero or less lists
                // none.
                if (size-- <= 0) break;
                xml.append("<category><id>").append(category.opt("id")).append("</id><title>").append(escape((String) category.opt("title")))
                        .append("</title></category>\n");
            }
            r.send(200, "text/xml; charset=utf-8", xml.append("</categories>\n</response>\n").toString());
        }
    }

    static String hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><response><status>error</status><message>" + message + "</message></response>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void feed(StandInServer.Request r) throws IOException {
        JSONObject data = data();
        String feed = r.path.replaceFirst("^/feeds/", "");
        List<String> categoryIds = new ArrayList<>();
        String theme = null;
        for (int i = 0; i < REGIONS.length; i++) {
            for (JSONObject category : list(data.optJSONObject("regions").optJSONArray(REGIONS[i]))) {
                // Naming a region's all-videos feed takes every category of that region.
                if (feed.equals(regional(i, "jalvilix_feeds_all_videos")) || feed.equals(category.opt("feed"))) categoryIds.add((String) category.opt("id"));
            }
        }
        for (JSONObject t : list(data.optJSONArray("themes"))) if (feed.equals(t.opt("feed"))) theme = (String) t.opt("title");
        if (categoryIds.isEmpty() && theme == null) {
            r.send(404, "text/plain", "no feed " + feed);
            return;
        }
        // filters=category="4476","4478": only those categories
        String filters = r.query.getOrDefault(param("jalvilix_feeds_filters"), "");
        List<String> filterIds = new ArrayList<>();
        if (filters.startsWith(key("jalvilix_feeds_response_category") + "=")) {
            for (String id : filters.substring(filters.indexOf('=') + 1).split(",")) {
                if (!id.isEmpty()) filterIds.add(id.replaceAll("^\"|\"$", ""));
            }
        }
        // With no search, splitting the empty text gives one empty word, which every text
        // contains, so nothing is filtered out.
        String[] words = r.query.getOrDefault(param("jalvilix_feeds_search"), "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject news : list(data.optJSONArray("news"))) {
            String text = (news.opt("title") + " " + news.optString("mobile_headline", "") + " " + news.opt("description")).toLowerCase(Locale.ROOT);
            boolean matches = theme != null ? theme.equals(news.opt("theme")) : categoryIds.contains(news.opt("category"));
            if (!filterIds.isEmpty()) matches &= filterIds.contains(news.opt("category"));
            for (String word : words) matches &= text.contains(word);
            if (matches) found.add(news);
        }
        String[] sort = r.query.getOrDefault(param("jalvilix_feeds_sort"), "date desc").split(" ");
        // Any sort field other than date compares the values as text, so numbers sort as strings;
        // only date compares as a number. Without a second word the order is ascending.
        Comparator<JSONObject> order = Comparator.comparing(news -> String.valueOf(news.opt(sort[0])));
        if (sort[0].equals("date")) order = Comparator.comparingLong(news -> ((Number) news.opt("date")).longValue());
        found.sort(sort.length > 1 && sort[1].equals("desc") ? order.reversed() : order);
        int start = Integer.parseInt(r.query.getOrDefault(param("jalvilix_feeds_page_start"), "0"));
        int count = Integer.parseInt(r.query.getOrDefault(param("jalvilix_feeds_page_count"), "20"));
        List<Object> docs = new ArrayList<>();
        // A start past the end gives an empty page, while numFound still counts every match.
        for (JSONObject news : found.subList(Math.min(start, found.size()), Math.min(start + count, found.size()))) {
            docs.add(feedItem(news));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("numFound", found.size());
        answer.put("start", start);
        answer.put(key("jalvilix_feeds_response_array"), docs);
        r.send(200, "application/json; charset=utf-8", new JSONObject(answer).toString());
    }

    private static Map<String, Object> feedItem(JSONObject news) throws IOException {
        String id = (String) news.opt("id");
        Map<String, Object> item = new LinkedHashMap<>();
        item.put(key("jalvilix_feeds_response_id"), id);
        item.put(key("jalvilix_feeds_response_date"), news.opt("date"));
        item.put(key("jalvilix_feeds_response_title"), news.opt("title"));
        item.put(key("jalvilix_feeds_response_description"), news.opt("description"));
        for (String field : new String[] {"mobile_headline", "theme", "hat_tip_name", "hat_tip_url"}) {
            if (news.has(field)) item.put(key("jalvilix_feeds_response_" + field), news.opt(field));
        }
        item.put(key("jalvilix_feeds_response_category"), List.of(news.opt("category")));
        item.put(key("jalvilix_feeds_response_info"), Map.of(key("jalvilix_feeds_response_duration"), news.opt("duration")));
        List<Object> images = new ArrayList<>();
        for (int[] size : new int[][] {{0, 0}, {174, 98}, {348, 195}}) {
            Map<String, Object> image = new LinkedHashMap<>();
            image.put(key("jalvilix_feeds_image_role"), key(size[0] == 0 ? "jalvilix_feeds_poster" : "jalvilix_feeds_Thumbnail"));
            if (size[0] > 0) {
                image.put(key("jalvilix_feeds_Thumbnail_width"), size[0]);
                image.put(key("jalvilix_feeds_Thumbnail_height"), size[1]);
            }
            image.put(key("jalvilix_feeds_image_url"), IMAGES + (size[0] == 0 ? "posters/" + id + "_640x360.png" : "thumbs/" + id + "_" + size[0] + "x" + size[1] + ".png"));
            images.add(image);
        }
        item.put(key("jalvilix_feeds_response_thumbnails"), images);
        return item;
    }

    private void themes(StandInServer.Request r) throws IOException {
        List<Object> playlist = new ArrayList<>();
        for (JSONObject theme : list(data().optJSONArray("themes"))) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put(key("movideo_api_response_id"), theme.opt("id"));
            item.put(key("movideo_api_response_title"), theme.opt("title"));
            item.put(key("movideo_api_response_tags"), Map.of(key("movideo_api_response_tag"), List.of(
                    tag("movideo_api_response_tag_ns_color", "movideo_api_response_tag_predicate_hexcode", theme.opt("color")),
                    tag("movideo_api_response_tag_ns_order", "movideo_api_response_tag_predicate_priority", String.valueOf(theme.opt("priority"))))));
            playlist.add(item);
        }
        r.send(200, "application/json", new JSONObject(Map.of(key("movideo_api_response_list"), List.of(Map.of(key("movideo_api_response_playlist"), playlist)))).toString());
    }

    private static Map<String, Object> tag(String ns, String predicate, Object value) throws IOException {
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put(key("movideo_api_response_tag_ns"), key(ns));
        tag.put(key("movideo_api_response_tag_predicate"), key(predicate));
        tag.put(key("movideo_api_response_tag_value"), value);
        return tag;
    }

    private void image(StandInServer.Request r) throws IOException {
        if (!r.path.endsWith(".png")) {
            r.send(404, "text/plain", "no image " + r.path);
            return;
        }
        Matcher size = Pattern.compile("_(\\d+)x(\\d+)\\.png$").matcher(r.path);
        boolean sized = size.find();
        // A path without a _WxH size gives 348x195. Every image is one colour taken from the first
        // three MD5 bytes of its path, so the same path always gets the same colour.
        int width = sized ? Integer.parseInt(size.group(1)) : 348;
        int height = sized ? Integer.parseInt(size.group(2)) : 195;
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(r.path.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(digest[0] & 0xff, digest[1] & 0xff, digest[2] & 0xff).getRGB();
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) picture.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        r.send(200, "image/png", png.toByteArray());
    }
}
