/*
 * Stand-in for the analytics collectors of the video SDK (not product code). Each receives and
 * records beacons; a beacon without the fields its service needs (query parameters of a GET, keys
 * of a posted JSON object) is refused with 400, a recorded one is answered with its number on
 * that host:
 * - rt.analytics.example        GET /?act=&sid=: RealTimeAnalytics reports;
 * - hb.heartbeat.example        GET /?event=&publisher=&video.id=: Adobe heartbeat beacons;
 * - dcr.nielsen.example         GET /beacon?appid=&ev=: Nielsen App SDK beacons;
 *                               GET /optout?appid=&optout=: the opt-out page, with the user's
 *                               state and the links the App SDK takes back;
 * - qos.akamai.example          GET /config: the QoS config, naming this host's /beacon;
 *                               GET /beacon?e=&sid=: Akamai QoS beacons;
 * - pings.conviva.example       POST {"cid","sid","t",...}: Conviva session reports;
 * - mobiletest.jalvilix.example POST {"type","event","data"}: the mobile test plugin's events;
 * - beacon.scorecard.example    GET /p?c2=&ns_type=: comScore beacons.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AnalyticsServer implements StandInServer.Handler {

    static final String[] HOSTS = {"rt.analytics.example", "hb.heartbeat.example", "dcr.nielsen.example", "qos.akamai.example",
            "pings.conviva.example", "mobiletest.jalvilix.example", "beacon.scorecard.example"};
    private static final String[][] REQUIRED = {{"act", "sid"}, {"event", "publisher", "video.id"}, {"appid", "ev"}, {"e", "sid"},
            {"cid", "sid", "t"}, {"type", "event"}, {"c2", "ns_type"}};
    private static final List<String> BEACONS = Collections.synchronizedList(new ArrayList<String>());

    /** The beacons recorded so far, "host {fields}", oldest first. */
    public static List<String> beacons() {
        synchronized (BEACONS) {
            return new ArrayList<>(BEACONS);
        }
    }

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        String[] required = REQUIRED[Arrays.asList(HOSTS).indexOf(r.host)];
        if (r.host.equals("qos.akamai.example") && r.path.equals("/config")) {
            r.send(200, "application/json", new JSONObject(Map.of("beacon_url", "http://" + r.host + "/beacon")).toString());
        } else if (r.host.equals("dcr.nielsen.example") && r.path.equals("/optout")) {
            if (r.query.getOrDefault("appid", "").isEmpty()) {
                r.send(400, "text/plain", "missing appid");
                return;
            }
            boolean out = "1".equals(r.query.get("optout"));
            r.send(200, "text/html", "<html><body><p>Measurement of app " + escape(r.query.get("appid")) + " is "
                    + (out ? "off" : "on") + ".</p><p><a href=\"nielsenappsdk://1\">Opt out</a> "
                    + "<a href=\"nielsenappsdk://0\">Opt in</a></p></body></html>");
        } else {
            JSONObject fields;
            try {
                fields = r.method.equals("POST") ? StandInServer.json(r.bodyText()) : new JSONObject(r.query);
            } catch (RuntimeException notJson) {
                r.send(400, "text/plain", "not JSON: " + notJson.getMessage());
                return;
            }
            for (String field : required) {
                if (fields.isNull(field) || fields.optString(field).isEmpty()) {
                    r.send(400, "text/plain", "missing " + field);
                    return;
                }
            }
            int number;
            synchronized (BEACONS) {
                BEACONS.add(r.host + " " + fields.toString().replace("\\/", "/")); // "/" as sent, not org.json's "\/"
                number = 0;
                for (String beacon : BEACONS) {
                    if (beacon.startsWith(r.host + " ")) number++;
                }
            }
            r.send(200, "text/plain", "recorded " + number);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
