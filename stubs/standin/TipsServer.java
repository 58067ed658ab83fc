/*
 * Stand-in server (not product code) for the TomoTips upload: tips.news-app.example POST /upload with
 * a multipart body (client id, title, description, tags, the video file). The part names and the
 * client id are the app's (src/main/res/values/strings.xml). The file is stored under
 * target/standin-uploads and the answer is {"code":0,"message":...}; a request
 * without the client id, a title or a file gets {"code":-1,"message":...}.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TipsServer implements StandInServer.Handler {

    public static final String[] HOSTS = {"tips.news-app.example"};
    private static final List<String> UPLOADS = Collections.synchronizedList(new ArrayList<String>());

    /** The uploads stored so far: "file name, size, title, tags", oldest first. */
    public static List<String> uploads() {
        synchronized (UPLOADS) {
            return new ArrayList<>(UPLOADS);
        }
    }

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        String type = String.valueOf(r.header("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!r.method.equals("POST") || !r.path.equals("/upload") || !boundary.find()) {
            r.send(400, "text/plain", "multipart POST /upload expected");
            return;
        }
        // ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged.
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        Map<String, List<String>> fields = new LinkedHashMap<>();
        String fileName = null;
        String file = null;
        for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0) continue;
            String headers = part.substring(0, end);
            String content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (name.group(1).equals(NewsAppServer.key("tomotips_api_request_name_videofile")) && filename.find()) {
                fileName = new File(filename.group(1)).getName();
                file = content;
            } else {
                fields.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        String clientId = first(fields, NewsAppServer.key("tomotips_api_request_name_clientid"));
        String title = first(fields, NewsAppServer.key("tomotips_api_request_name_title"));
        String message;
        if (!NewsAppServer.key("tomotips_api_request_value_clientid").equals(clientId)) {
            message = "unknown client";
        } else if (title == null || title.isEmpty()) {
            message = "no title";
        } else if (file == null || file.isEmpty()) {
            message = "no video file";
        } else {
            File dir = new File("target/standin-uploads");
            dir.mkdirs();
            File stored = new File(dir, System.currentTimeMillis() + "_" + fileName);
            Files.write(stored.toPath(), file.getBytes(StandardCharsets.ISO_8859_1));
            UPLOADS.add(stored.getName() + ", " + stored.length() + " bytes, " + title + ", " + fields.get(NewsAppServer.key("tomotips_api_request_name_tag")));
            answer(r, 0, "stored " + stored.getName());
            return;
        }
        answer(r, -1, message);
    }

    private static String first(Map<String, List<String>> fields, String name) {
        List<String> values = fields.get(name);
        return values == null ? null : values.get(0);
    }

    private static void answer(StandInServer.Request r, int code, String message) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put(NewsAppServer.key("tomotips_api_response_tag_code"), code);
        answer.put(NewsAppServer.key("tomotips_api_response_tag_message"), message);
        r.send(200, "application/json", new JSONObject(answer).toString());
    }
}
