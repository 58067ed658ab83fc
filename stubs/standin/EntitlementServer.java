/*
 * Stand-in for the video SDK's entitlement backend (not product code), host tve.jalvilix.example,
 * answering from stubs/data/tve.json. Every request is a POST of the SDK's signed request JSON
 * (checked as JalvilixSdkServer does: anvack, anvstk = md5(anvack|anvrid|anvts|secret), time):
 * - /v1/tve?anvack=&mvpd=&serviceZip=: {"user": {"tve-authorized": true}}, or false with the
 *   not_authorized_code and reason of the first failed check: provider, device (user.device),
 *   home zip (serviceZip, else user.hzip) in the provider's service area, geo zip (user.gzip);
 * - /v1/event/<id>, /v1/upid/<upid>: {"event": {...}} of the live event, with its
 *   custom_metadata_map (rating, authenticated, tveauthorized);
 * - /v1/key/<keyref>: {"keyref": ..., "key": hex}.
 * Refused or unknown requests answer {"exception": {"code", "user_msg"}}.
 */
package standin;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class EntitlementServer implements StandInServer.Handler {

    static final String[] HOSTS = {"tve.jalvilix.example"};

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        JSONObject data = StandInServer.json(StandInServer.dataText("tve.json"));
        JSONObject post;
        try {
            post = StandInServer.json(r.bodyText());
        } catch (RuntimeException e) {
            answer(r, JalvilixSdkServer.exception(400, "The request is not JSON."));
            return;
        }
        String refused = JalvilixSdkServer.checkSignature(r.query.get("anvack"), StandInServer.object(post, "api"));
        String[] path = r.path.split("/");
        if (refused != null || !r.method.equals("POST")) {
            answer(r, JalvilixSdkServer.exception(401, refused != null ? refused : "POST only."));
        } else if (r.path.equals("/v1/tve")) {
            answer(r, Map.of("user", tve(data, StandInServer.object(post, "user"), r.query)));
        } else if (path.length == 4 && (path[2].equals("event") || path[2].equals("upid"))) {
            for (Object event : StandInServer.list(data.optJSONArray("events"))) {
                if (path[3].equals(((JSONObject) event).opt(path[2].equals("event") ? "id" : "upid"))) {
                    answer(r, Map.of("event", event));
                    return;
                }
            }
            answer(r, JalvilixSdkServer.exception(404, "No live event " + path[3] + "."));
        } else if (path.length == 4 && path[2].equals("key") && data.optJSONObject("keys").has(path[3])) {
            answer(r, Map.of("keyref", path[3], "key", data.optJSONObject("keys").opt(path[3])));
        } else {
            answer(r, JalvilixSdkServer.exception(404, "Unknown request " + r.path + "."));
        }
    }

    private static Map<String, Object> tve(JSONObject data, JSONObject user, Map<String, String> query) {
        JSONObject areas = data.optJSONObject("service_areas");
        String mvpd = query.getOrDefault("mvpd", "");
        String homeZip = query.getOrDefault("serviceZip", user.optString("hzip", ""));
        String geoZip = user.optString("gzip", "");
        List<?> area = StandInServer.list(areas.optJSONArray(mvpd));
        String failed = area == null ? "mvpd"
                : !StandInServer.list(data.optJSONArray("devices")).contains(user.opt("device")) ? "device"
                : homeZip.isEmpty() ? "no_zip"
                : !area.contains(homeZip) ? "home_zip"
                : !geoZip.isEmpty() && !area.contains(geoZip) ? "geo_zip" : null;
        if (failed == null) return Map.of("tve-authorized", true);
        List<?> code = StandInServer.list(data.optJSONObject("codes").optJSONArray(failed));
        return Map.of("tve-authorized", false, "not_authorized_code", code.get(0), "not_authorized_reason", code.get(1));
    }

    private static void answer(StandInServer.Request r, Map<String, Object> json) throws IOException {
        r.send(200, "application/json", new JSONObject(json).toString());
    }
}
