/*
 * Stand-in server (not product code) for the video platform session API the app's
 * MovideoConnectionManager calls: movideo-api.example GET /rest/session?output=json&applicationalias=&key=
 * answers {"session":{"token":...}} with a new token when alias and key are the app's
 * (src/main/res/values/strings.xml), else 403.
 */
package standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MovideoServer implements StandInServer.Handler {

    public static final String[] HOSTS = {"movideo-api.example"};

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        String session = java.net.URI.create(NewsAppServer.key("movideo_api_baseurl")).getPath() + NewsAppServer.key("movideo_api_endpoint_session");
        if (!r.path.equals(session)) {
            r.send(404, "text/plain", "no page " + r.path);
        } else if (!NewsAppServer.key("movideo_api_applicationalias").equals(r.query.get(NewsAppServer.param("movideo_api_request_applicationalias")))
                || !NewsAppServer.key("movideo_api_key").equals(r.query.get(NewsAppServer.param("movideo_api_request_key")))) {
            r.send(403, "application/json", "{\"error\":\"unknown application or key\"}");
        } else {
            r.send(200, "application/json", new JSONObject(Map.of(NewsAppServer.key("movideo_api_response_session"),
                    Map.of(NewsAppServer.key("movideo_api_response_token"), UUID.randomUUID().toString()))).toString());
        }
    }
}
