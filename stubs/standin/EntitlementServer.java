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

public final class EntitlementServer implements StandInServer.Handler {

    static final String[] HOSTS = {"tve.jalvilix.example"};

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        Map<String, Object> data = Json.object(Json.parse(StandInServer.dataText("tve.json")));
        Map<String, Object> post;
        try {
            post = Json.object(Json.parse(r.bodyText()));
        } catch (RuntimeException e) {
            answer(r, JalvilixSdkServer.exception(400, "The request is not JSON."));
            return;
        }
        String refused = JalvilixSdkServer.checkSignature(r.query.get("anvack"), Json.object(post.get("api")));
        String[] path = r.path.split("/");
        if (refused != null || !r.method.equals("POST")) {
            answer(r, JalvilixSdkServer.exception(401, refused != null ? refused : "POST only."));
        } else if (r.path.equals("/v1/tve")) {
            answer(r, Map.of("user", tve(data, Json.object(post.get("user")), r.query)));
        } else if (path.length == 4 && (path[2].equals("event") || path[2].equals("upid"))) {
            for (Object event : (List<?>) data.get("events")) {
                if (path[3].equals(Json.object(event).get(path[2].equals("event") ? "id" : "upid"))) {
                    answer(r, Map.of("event", event));
                    return;
                }
            }
            answer(r, JalvilixSdkServer.exception(404, "No live event " + path[3] + "."));
        } else if (path.length == 4 && path[2].equals("key") && Json.object(data.get("keys")).containsKey(path[3])) {
            answer(r, Map.of("keyref", path[3], "key", Json.object(data.get("keys")).get(path[3])));
        } else {
            answer(r, JalvilixSdkServer.exception(404, "Unknown request " + r.path + "."));
        }
    }

    private static Map<String, Object> tve(Map<String, Object> data, Map<String, Object> user, Map<String, String> query) {
        Map<String, Object> areas = Json.object(data.get("service_areas"));
        String mvpd = query.getOrDefault("mvpd", "");
        String homeZip = query.getOrDefault("serviceZip", String.valueOf(user.getOrDefault("hzip", "")));
        String geoZip = String.valueOf(user.getOrDefault("gzip", ""));
        List<?> area = (List<?>) areas.get(mvpd);
        String failed = area == null ? "mvpd"
                : !((List<?>) data.get("devices")).contains(user.get("device")) ? "device"
                : homeZip.isEmpty() ? "no_zip"
                : !area.contains(homeZip) ? "home_zip"
                : !geoZip.isEmpty() && !area.contains(geoZip) ? "geo_zip" : null;
        if (failed == null) return Map.of("tve-authorized", true);
        List<?> code = (List<?>) Json.object(data.get("codes")).get(failed);
        return Map.of("tve-authorized", false, "not_authorized_code", code.get(0), "not_authorized_reason", code.get(1));
    }

    private static void answer(StandInServer.Request r, Map<String, Object> json) throws IOException {
        r.send(200, "application/json", Json.write(json));
    }
}
