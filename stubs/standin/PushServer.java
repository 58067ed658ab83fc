/*
 * Stand-in server (not product code) for the push service the Urban Airship stand-in calls
 * (push-api.example), with the rich push messages of stubs/data/richpush.json:
 * - POST /api/channels/ {"opt_in","channel_id"}: registers or updates a channel, answers its id;
 * - GET /api/user/<user>/messages/: the user's inbox (messages not deleted, with their read state);
 * - POST /api/user/<user>/messages/{read,delete}/ {"messages":[ids]}: marks read or deletes;
 * - GET /api/messages/<id>/body: the message's HTML.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Keeps channel opt-ins and each user's read and deleted message ids in static concurrent maps
 * that last as long as the class and are never cleared here. The inbox is rebuilt from
 * richpush.json on each request, leaving out the deleted ids.
 */
public class PushServer implements StandInServer.Handler {

    public static final String[] HOSTS = {"push-api.example"};
    private static final Map<String, Boolean> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> READ = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> DELETED = new ConcurrentHashMap<>();

    /** The channels registered so far: channel id to opt-in state. */
    public static Map<String, Boolean> channels() {
        return Map.copyOf(CHANNELS);
    }

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        Matcher user = Pattern.compile("/api/user/([^/]+)/messages/(?:(read|delete)/)?").matcher(r.path);
        Matcher body = Pattern.compile("/api/messages/([^/]+)/body").matcher(r.path);
        if (r.path.equals("/api/channels/") && r.method.equals("POST")) {
            JSONObject request = StandInServer.json(r.bodyText());
            // A request without a string channel_id gets a new random id, and any opt_in other
            // than true is stored as false.
            String channel = request.opt("channel_id") instanceof String ? (String) request.opt("channel_id") : UUID.randomUUID().toString();
            CHANNELS.put(channel, Boolean.TRUE.equals(request.opt("opt_in")));
            r.send(200, "application/json", new JSONObject(Map.of("channel_id", channel)).toString());
        } else if (user.matches() && user.group(2) == null && r.method.equals("GET")) {
            List<Object> inbox = new ArrayList<>();
            for (JSONObject message : messages()) {
                String id = (String) message.opt("message_id");
                if (set(DELETED, user.group(1)).contains(id)) continue;
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("message_id", id);
                item.put("title", message.opt("title"));
                item.put("message_body_url", "http://push-api.example/api/messages/" + id + "/body");
                item.put("unread", !set(READ, user.group(1)).contains(id));
                inbox.add(item);
            }
            r.send(200, "application/json", new JSONObject(Map.of("messages", inbox)).toString());
        } else if (user.matches() && r.method.equals("POST")) {
            for (Object id : StandInServer.list(StandInServer.json(r.bodyText()).optJSONArray("messages"))) {
                set(user.group(2).equals("read") ? READ : DELETED, user.group(1)).add((String) id);
            }
            r.send(200, "application/json", "{\"ok\":true}");
        } else if (body.matches()) {
            for (JSONObject message : messages()) {
                if (message.opt("message_id").equals(body.group(1))) {
                    r.send(200, "text/html; charset=utf-8", (String) message.opt("body"));
                    return;
                }
            }
            r.send(404, "text/plain", "no message " + body.group(1));
        } else {
            r.send(404, "text/plain", "no page " + r.path);
        }
    }

    private static Set<String> set(Map<String, Set<String>> map, String user) {
        return map.computeIfAbsent(user, k -> ConcurrentHashMap.newKeySet());
    }

    private static List<JSONObject> messages() throws IOException {
        return NewsAppServer.list(StandInServer.json(StandInServer.dataText("richpush.json")).optJSONArray("messages"));
    }
}
