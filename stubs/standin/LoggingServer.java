/*
 * Stand-in server (not product code) that records what the app's logging libraries send:
 * - logging-api.example   GET .../event_create.json?event=&json=[&udid=&lat=&long=] (NGS logging via
 *                         LorbeBexModel): the event is recorded with its JSON and the Req_App header;
 *                         a request without event or with bad JSON is refused (400).
 * - crash-report.example  POST /api/{ping,gnip,errors} (the BugSense stand-in): recorded.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class LoggingServer implements StandInServer.Handler {

    public static final String[] HOSTS = {"logging-api.example", "crash-report.example"};
    private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

    /** What was recorded so far, "event json" or "crash <kind> <form>", oldest first. */
    public static List<String> events() {
        synchronized (EVENTS) {
            return new ArrayList<>(EVENTS);
        }
    }

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        if (r.host.equals("crash-report.example")) {
            if (!r.method.equals("POST") || !r.path.matches("/api/(ping|gnip|errors)")) {
                r.send(404, "text/plain", "no page " + r.path);
                return;
            }
            EVENTS.add("crash " + r.path.substring(5) + " " + StandInServer.parseForm(r.bodyText()));
            r.send(200, "application/json", "{\"status\":\"ok\"}");
            return;
        }
        String event = r.query.get("event");
        String json = r.query.get("json");
        try {
            if (!r.path.endsWith("/event_create.json") || event == null || event.isEmpty()) throw new IllegalArgumentException("no event");
            StandInServer.json(json == null ? "" : json);
        } catch (IllegalArgumentException e) {
            r.send(400, "application/json", "{\"status\":\"error\",\"message\":" + JSONObject.quote(e.getMessage()) + "}");
            return;
        }
        EVENTS.add(event + " " + json + " app=" + r.header("Req_App") + " udid=" + r.query.get("udid"));
        r.send(200, "application/json", "{\"status\":\"ok\"}");
    }
}
