/*
 * Stand-in server (not product code): one small HTTP server on 127.0.0.1:80 that answers for
 * every server the app and the SDK call (category API, feeds, themes, images, TomoTips upload, logging,
 * SDK config, time, video API, ads, media, analytics beacons, Adobe Pass, cast device).
 * stubs/hosts maps their host names to this machine; servers are told apart by the Host header.
 * Each server is a Handler registered under its host name; answers are computed from the request
 * and from the data files in stubs/data.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    /** One server behind a host name. */
    public interface Handler {
        void handle(Request request) throws IOException;
    }

    /** A request as the handlers see it, with helpers to answer it. */
    public static final class Request {
        public final HttpExchange exchange;
        public final String host;
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final byte[] body;

        Request(HttpExchange exchange, String host, byte[] body) {
            this.exchange = exchange;
            this.host = host;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.query = parseForm(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public void send(int status, String contentType, byte[] data) throws IOException {
            if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(data);
                }
            }
            exchange.close();
        }

        public void send(int status, String contentType, String text) throws IOException {
            send(status, contentType, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final int PORT = 80;
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final List<String> LOG = Collections.synchronizedList(new ArrayList<String>());
    /** The system property (shared by every class loader) that holds the server on the port. */
    private static final String RUNNING = "standin.running";
    private static HttpServer server;

    static {
        // each server registers here under the host names that stubs/hosts maps
        register(new JalvilixSdkServer(), JalvilixSdkServer.HOSTS);
        register(new AdsServer(), AdsServer.HOSTS);
        register(new AnalyticsServer(), AnalyticsServer.HOSTS);
        register(new AdobePassServer(), AdobePassServer.HOSTS);
        register(new EntitlementServer(), EntitlementServer.HOSTS);
        register(new MediaServer(), MediaServer.HOSTS);
        register(new CastDeviceServer(), CastDeviceServer.HOSTS);
        register(new NewsAppServer(), NewsAppServer.HOSTS);
        register(new TipsServer(), TipsServer.HOSTS);
        register(new LoggingServer(), LoggingServer.HOSTS);
        register(new PushServer(), PushServer.HOSTS);
        register(new MovideoServer(), MovideoServer.HOSTS);
    }

    private StandInServer() {
    }

    public static void register(Handler handler, String... hosts) {
        for (String host : hosts) HANDLERS.put(host, handler);
    }

    /**
     * Starts the server once. Each Robolectric sandbox loads this class anew; a sandbox that finds
     * another sandbox's server on the port stops it and serves with its own handlers and records.
     */
    public static synchronized void start() throws IOException {
        Object running = System.getProperties().get(RUNNING);
        if (server != null && running == server) return;
        if (running instanceof HttpServer) ((HttpServer) running).stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", StandInServer::dispatch);
        server.start();
        System.getProperties().put(RUNNING, server);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            System.getProperties().remove(RUNNING, server);
        }
        server = null;
    }

    /** Every request so far, as "HOST METHOD /path?query", oldest first. */
    public static List<String> requests() {
        synchronized (LOG) {
            return new ArrayList<>(LOG);
        }
    }

    public static void clearRequests() {
        LOG.clear();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        byte[] body = readAll(exchange.getRequestBody());
        String target = exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
        LOG.add(host + " " + exchange.getRequestMethod() + " " + target);
        Handler handler = HANDLERS.get(host);
        Request request = new Request(exchange, host, body);
        try {
            if (handler == null) request.send(404, "text/plain", "no server for " + host);
            else handler.handle(request);
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            try {
                request.send(500, "text/plain", String.valueOf(e));
            } catch (IOException ignored) {
                // the answer was already under way
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    public static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** A data file under stubs/data (from the project root). */
    public static File dataFile(String name) {
        return new File("stubs/data", name);
    }

    public static String dataText(String name) throws IOException {
        return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
    }

    /** A JSON object read by org.json; bad JSON throws IllegalArgumentException. */
    public static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** A member object of a request's JSON, or an empty one where the request leaves it out. */
    public static JSONObject object(JSONObject json, String name) {
        JSONObject object = json.optJSONObject(name);
        return object != null ? object : new JSONObject();
    }

    /** The values of a JSON array as a list (null for no array). */
    public static List<Object> list(JSONArray array) {
        if (array == null) return null;
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.opt(i));
        return list;
    }
}
