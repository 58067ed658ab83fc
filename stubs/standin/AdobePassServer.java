/*
 * Stand-in for the Adobe Pass service and the TV providers' login pages (not product code), host
 * sp.adobepass.example, answering from stubs/data/adobepass.json (requestors, MVPDs, users):
 * - POST /api/v1/config/<requestor> (signed_requestor_id): checks the signature of the requestor id
 *   with the requestor's certificate (stubs/data/adobepass-requestor.crt, whose key is in the PKCS#12
 *   credential of the SDK config, stubs/data/jalvilix_config.json) and answers its MVPD list;
 * - GET /api/v1/authenticate/saml?requestor_id&device_id&mso_id&redirect_url: the MVPD's login
 *   form (a temp pass MVPD logs the device in at once); POST /api/v1/authenticate/login checks the
 *   user (SHA-256 of the password) and redirects to redirect_url;
 * - GET /api/v1/tokens/authn, /api/v1/authorize (resource, or the title of an RSS resource),
 *   /api/v1/tokens/usermetadata (name; values the MVPD marks are RSA-encrypted with the requestor's
 *   certificate), POST /api/v1/preauthorize (resources, comma-separated): for the device's login;
 * - GET /api/v1/logout?requestor_id&device_id&redirect_url: ends the login, redirects.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers every Adobe Pass path from one handler that reads adobepass.json again on each request,
 * so edits to the data apply without a restart; form fields of a POST override query fields of the
 * same name, and one login is kept per requestor id and device id pair.
 */
public final class AdobePassServer implements StandInServer.Handler {

    static final String[] HOSTS = {"sp.adobepass.example"};

    /** A device's login at an MVPD for a requestor. */
    private record Login(String mvpd, String userId, JSONObject metadata, long expires, String token) {
    }

    private static final Map<String, Login> LOGINS = new ConcurrentHashMap<>();

    @Override
    public void handle(StandInServer.Request r) throws IOException {
        Map<String, String> p = new LinkedHashMap<>(r.query);
        if (r.method.equals("POST")) p.putAll(StandInServer.parseForm(r.bodyText()));
        JSONObject data = StandInServer.json(StandInServer.dataText("adobepass.json"));
        JSONObject requestor = data.optJSONObject("requestors").optJSONObject(p.get("requestor_id"));
        JSONObject mvpds = data.optJSONObject("mvpds");
        String key = p.get("requestor_id") + "|" + p.get("device_id");
        Login login = LOGINS.get(key);
        // An expired login is dropped only when a request with the same requestor and device
        // arrives; remove(key, login) leaves alone a newer login that another request stored
        // meanwhile.
        if (login != null && login.expires < System.currentTimeMillis()) LOGINS.remove(key, login);
        login = LOGINS.get(key);
        boolean tokenOk = login != null && login.token.equals(p.get("authn_token"));

        if (r.path.startsWith("/api/v1/config/")) {
            String id = r.path.substring("/api/v1/config/".length());
            requestor = data.optJSONObject("requestors").optJSONObject(id);
            if (requestor == null) {
                error(r, 404, "unknown_requestor", "No requestor " + id);
            } else if (!verify(requestor, id, p.get("signed_requestor_id"))) {
                error(r, 401, "invalid_signature", "The requestor id is not signed with the requestor's credential.");
            } else {
                List<Object> list = new ArrayList<>();
                for (Object mvpd : StandInServer.list(requestor.optJSONArray("mvpds")))
                    list.add(Map.of("id", mvpd, "displayName", mvpds.optJSONObject((String) mvpd).opt("displayName")));
                json(r, 200, Map.of("requestor", id, "mvpds", list));
            }
        } else if (r.path.equals("/api/v1/authenticate/saml") || r.path.equals("/api/v1/authenticate/login")) {
            JSONObject mvpd = mvpds.optJSONObject(p.get("mso_id"));
            if (requestor == null || !StandInServer.list(requestor.optJSONArray("mvpds")).contains(p.get("mso_id")) || p.get("device_id") == null) {
                r.send(400, "text/html", "<html><body>Unknown requestor or provider.</body></html>");
                return;
            }
            JSONObject user = null;
            // A temp pass MVPD skips the form, so every device gets an immediate login named after
            // its device id, with no metadata.
            if (Boolean.TRUE.equals(mvpd.opt("temp_pass"))) {
                user = new JSONObject(Map.of("id", "temp-" + p.get("device_id"), "metadata", Map.of()));
            } else if (r.method.equals("POST")) {
                for (Object u : StandInServer.list(data.optJSONArray("users"))) {
                    JSONObject candidate = (JSONObject) u;
                    if (p.get("mso_id").equals(candidate.opt("mvpd")) && candidate.opt("username").equals(p.get("username"))
                            && candidate.opt("password_sha256").equals(sha256(p.getOrDefault("password", ""))))
                        user = candidate;
                }
            }
            if (user == null) {
                String form = "<html><body><h1>" + mvpd.opt("displayName") + "</h1>"
                        + (r.method.equals("POST") ? "<p>Wrong user name or password.</p>" : "")
                        + "<form method=\"post\" action=\"/api/v1/authenticate/login\">";
                for (String field : new String[]{"requestor_id", "device_id", "mso_id", "redirect_url"})
                    form += "<input type=\"hidden\" name=\"" + field + "\" value=\"" + html(p.get(field)) + "\">";
                r.send(r.method.equals("POST") ? 401 : 200, "text/html", form + "<input name=\"username\">"
                        + "<input name=\"password\" type=\"password\"><input type=\"submit\" value=\"Sign in\"></form></body></html>");
                return;
            }
            long ttl = ((Number) mvpd.opt("ttl_s")).longValue() * 1000;
            LOGINS.put(key, new Login(p.get("mso_id"), (String) user.opt("id"), user.optJSONObject("metadata"),
                    System.currentTimeMillis() + ttl, UUID.randomUUID().toString()));
            redirect(r, p.get("redirect_url"));
        } else if (r.path.equals("/api/v1/logout")) {
            LOGINS.remove(key);
            redirect(r, p.get("redirect_url"));
        } else if (login == null) {
            error(r, 404, "authn_not_found", "User not Authenticated");
        } else if (r.path.equals("/api/v1/tokens/authn")) {
            json(r, 200, Map.of("token", login.token, "mvpd", login.mvpd, "userId", login.userId,
                    "expires", login.expires, "passguid", sha256(login.mvpd + "|" + login.userId).substring(0, 32)));
        } else if (!tokenOk) {
            error(r, 401, "invalid_authn_token", "The authentication token does not match the login.");
        } else if (r.path.equals("/api/v1/authorize")) {
            String resource = resourceId(p.get("resource"));
            if (entitled(requestor, mvpds.optJSONObject(login.mvpd), resource)) {
                // The authorization token is a fresh random id that no later request checks, and
                // it is stamped to expire five minutes (300,000 ms) from now.
                json(r, 200, Map.of("token", UUID.randomUUID().toString(), "resource", resource, "mvpd", login.mvpd,
                        "expires", System.currentTimeMillis() + 300_000));
            } else {
                error(r, 403, "not_authorized", "Your TV provider does not carry " + resource + ".");
            }
        } else if (r.path.equals("/api/v1/preauthorize")) {
            List<Object> authorized = new ArrayList<>();
            for (String resource : p.getOrDefault("resources", "").split(","))
                if (entitled(requestor, mvpds.optJSONObject(login.mvpd), resourceId(resource))) authorized.add(resource);
            json(r, 200, Map.of("resources", authorized));
        } else if (r.path.equals("/api/v1/tokens/usermetadata")) {
            String name = p.get("name");
            Object value = login.metadata.opt(name);
            if (value == null) {
                error(r, 404, "metadata_not_found", "No user metadata " + name);
                return;
            }
            boolean encrypted = StandInServer.list(mvpds.optJSONObject(login.mvpd).optJSONArray("encrypted_metadata")).contains(name);
            json(r, 200, Map.of("name", name, "encrypted", encrypted,
                    "value", encrypted ? encrypt(requestor, String.valueOf(value)) : String.valueOf(value)));
        } else {
            error(r, 404, "not_found", "Unknown request " + r.path);
        }
    }

    private static boolean entitled(JSONObject requestor, JSONObject mvpd, String resource) {
        return contains(requestor.optJSONArray("resources"), resource) && contains(mvpd.optJSONArray("resources"), resource);
    }

    private static boolean contains(JSONArray list, String value) {
        for (Object item : StandInServer.list(list)) if (String.valueOf(item).equalsIgnoreCase(value)) return true;
        return false;
    }

    /** A plain resource id, or the channel title of an RSS resource. */
    private static String resourceId(String resource) {
        if (resource == null) return "";
        int start = resource.indexOf("<title>");
        return resource.trim().startsWith("<rss") && start >= 0
                ? resource.substring(start + 7, resource.indexOf("</title>", start)).trim() : resource;
    }

    private static PublicKey publicKey(JSONObject requestor) throws IOException {
        try {
            byte[] pem = Files.readAllBytes(StandInServer.dataFile((String) requestor.opt("certificate")).toPath());
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem)).getPublicKey();
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static boolean verify(JSONObject requestor, String id, String signed) throws IOException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey(requestor));
            signature.update(id.getBytes(StandardCharsets.UTF_8));
            return signed != null && signature.verify(Base64.getMimeDecoder().decode(signed));
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    private static String encrypt(JSONObject requestor, String value) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey(requestor));
            return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String html(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static void redirect(StandInServer.Request r, String url) throws IOException {
        if (url == null) {
            r.send(200, "text/plain", "done");
            return;
        }
        r.exchange.getResponseHeaders().set("Location", url);
        r.send(302, "text/plain", "");
    }

    private static void json(StandInServer.Request r, int status, Map<String, Object> body) throws IOException {
        r.send(status, "application/json", new JSONObject(body).toString());
    }

    private static void error(StandInServer.Request r, int status, String error, String message) throws IOException {
        json(r, status, Map.of("error", error, "message", message));
    }
}
