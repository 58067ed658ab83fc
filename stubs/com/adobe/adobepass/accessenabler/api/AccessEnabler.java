/*
 * Stand-in for the Adobe Pass AccessEnabler library, which is not served: the calls the SDK makes.
 * Each call runs on one worker thread against the Adobe Pass server given to setRequestor (the
 * stand-in server here) and answers through the delegate. The authentication token fetched after
 * a login at the provider's page is kept in the app's preferences until it expires or logout().
 */
package com.adobe.adobepass.accessenabler.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.adobe.adobepass.accessenabler.models.MetadataKey;
import com.adobe.adobepass.accessenabler.models.MetadataStatus;
import com.adobe.adobepass.accessenabler.models.Mvpd;
import com.adobe.adobepass.accessenabler.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessEnabler {
    /** Where the provider's login and logout pages send the browser back to the application. */
    public static final String ADOBEPASS_REDIRECT_URL = "adobepass://redirect";

    /** The answers of the library. */
    public interface Delegate {
        void setRequestorComplete(int status);

        void setAuthenticationStatus(int status, String errorCode);

        void selectedProvider(Mvpd mvpd);

        void displayProviderDialog(ArrayList<Mvpd> mvpds);

        void navigateToUrl(String url);

        void setToken(String token, String resourceId);

        void tokenRequestFailed(String resourceId, String errorCode, String errorDescription);

        void setMetadataStatus(MetadataKey key, MetadataStatus result);

        void preauthorizedResources(ArrayList<String> resources);

        void sendTrackingData(String event, HashMap<String, String> data);
    }

    public static class Factory {
        public static AccessEnabler getInstance(Context context) {
            if (context == null)
                throw new AccessEnablerException("No context");
            return new AccessEnabler(context.getApplicationContext());
        }
    }

    private final SharedPreferences store;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AccessEnabler");
        thread.setDaemon(true);
        return thread;
    });
    private final ArrayList<Mvpd> mvpds = new ArrayList<>();
    private Delegate delegate;
    private String server;
    private String requestor;

    private AccessEnabler(Context context) {
        store = context.getSharedPreferences("adobepass_accessenabler", Context.MODE_PRIVATE);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /** Registers the requestor (its id signed with its credential) and loads its provider list. */
    public void setRequestor(String requestorId, String signedRequestorId, ArrayList<String> urls) {
        if (urls == null || urls.isEmpty() || requestorId == null)
            throw new AccessEnablerException("No requestor or Adobe Pass server");
        server = urls.get(0).replaceAll("/+$", "");
        requestor = requestorId;
        worker.execute(() -> {
            JSONObject config = call("POST", "/api/v1/config/" + enc(requestorId),
                    "signed_requestor_id=" + enc(signedRequestorId) + "&device_id=" + enc(deviceId()));
            JSONArray list = config == null ? null : config.optJSONArray("mvpds");
            synchronized (mvpds) {
                mvpds.clear();
                for (int i = 0; list != null && i < list.length(); i++) {
                    JSONObject mvpd = list.optJSONObject(i);
                    mvpds.add(new Mvpd(mvpd.optString("id"), mvpd.optString("displayName")));
                }
            }
            delegate.setRequestorComplete(list == null ? 0 : 1);
        });
    }

    public void checkAuthentication() {
        worker.execute(() -> {
            boolean authenticated = authnToken() != null;
            delegate.setAuthenticationStatus(authenticated ? 1 : 0, authenticated ? null : "User not Authenticated");
        });
    }

    /** Authenticated already, or asks the application to pick a provider. */
    public void getAuthentication() {
        worker.execute(() -> {
            if (authnToken() != null)
                delegate.setAuthenticationStatus(1, null);
            else
                synchronized (mvpds) {
                    delegate.displayProviderDialog(new ArrayList<>(mvpds));
                }
        });
    }

    /** Sends the browser to the chosen provider's login page; null cancels the login. */
    public void setSelectedProvider(String mvpdId) {
        worker.execute(() -> {
            if (mvpdId == null)
                delegate.setAuthenticationStatus(0, "User cancelled");
            else if (find(mvpdId, false) == null)
                delegate.setAuthenticationStatus(0, "Unknown provider " + mvpdId);
            else
                delegate.navigateToUrl(server + "/api/v1/authenticate/saml?" + session() + "&mso_id=" + enc(mvpdId)
                        + "&redirect_url=" + enc(ADOBEPASS_REDIRECT_URL));
        });
    }

    /** Fetches the token of a login done at the provider's page. */
    public void getAuthenticationToken() {
        worker.execute(() -> {
            JSONObject token = call("GET", "/api/v1/tokens/authn?" + session(), null);
            if (token == null || !token.has("token")) {
                delegate.setAuthenticationStatus(0, token == null ? "Network error" : token.optString("message"));
                return;
            }
            store.edit().putString("authn_" + requestor, token.toString()).apply();
            HashMap<String, String> data = new HashMap<>();
            data.put("mvpd", token.optString("mvpd"));
            data.put("passguid", token.optString("passguid"));
            delegate.sendTrackingData("authenticationDetection", data);
            delegate.setAuthenticationStatus(1, null);
        });
    }

    public void getSelectedProvider() {
        worker.execute(() -> {
            JSONObject token = authnToken();
            delegate.selectedProvider(token == null ? null : find(token.optString("mvpd"), true));
        });
    }

    public void getAuthorization(String resourceId) {
        // Unlike the library's getAuthorization, which also starts the login flow when the user is
        // not authenticated, this only checks authorization and reports "User not Authenticated"
        // through tokenRequestFailed.
        checkAuthorization(resourceId);
    }

    public void checkAuthorization(String resourceId) {
        worker.execute(() -> {
            JSONObject token = authnToken();
            JSONObject answer = token == null ? null : call("GET", "/api/v1/authorize?" + session()
                    + "&authn_token=" + enc(token.optString("token")) + "&resource=" + enc(resourceId), null);
            if (answer != null && answer.has("token"))
                delegate.setToken(answer.optString("token"), resourceId);
            else
                delegate.tokenRequestFailed(resourceId, token == null ? "User not Authenticated" : answer == null
                        ? "Network error" : answer.optString("error"), answer == null ? null : answer.optString("message"));
        });
    }

    public void checkPreauthorizedResources(ArrayList<String> resources) {
        worker.execute(() -> {
            ArrayList<String> authorized = new ArrayList<>();
            JSONObject token = authnToken();
            JSONObject answer = token == null ? null : call("POST", "/api/v1/preauthorize", session()
                    + "&authn_token=" + enc(token.optString("token")) + "&resources=" + enc(String.join(",", resources)));
            JSONArray list = answer == null ? null : answer.optJSONArray("resources");
            for (int i = 0; list != null && i < list.length(); i++)
                authorized.add(list.optString(i));
            delegate.preauthorizedResources(authorized);
        });
    }

    /** Key 0: the authentication expiry; key 3: the user metadata named by user_metadata_name. */
    public void getMetadata(MetadataKey key) {
        worker.execute(() -> {
            JSONObject token = authnToken();
            MetadataStatus status = null;
            // Only keys 0 and 3 are answered; for key 1 (authorization TTL) and key 2 (device id),
            // which the library answers, setMetadataStatus gets a null status here.
            if (token != null && key.getKey() == 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss 'GMT' Z", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                status = new MetadataStatus(format.format(new Date(token.optLong("expires"))), null, false);
            } else if (token != null && key.getKey() == 3) {
                JSONObject answer = call("GET", "/api/v1/tokens/usermetadata?" + session() + "&authn_token="
                        + enc(token.optString("token")) + "&name=" + enc(key.getArgument("user_metadata_name")), null);
                if (answer != null && answer.has("value"))
                    status = new MetadataStatus(null, answer.optString("value"), answer.optBoolean("encrypted"));
            }
            delegate.setMetadataStatus(key, status);
        });
    }

    /** Drops the token here and sends the browser to the provider's logout page. */
    public void logout() {
        worker.execute(() -> {
            store.edit().remove("authn_" + requestor).apply();
            delegate.navigateToUrl(server + "/api/v1/logout?" + session() + "&redirect_url=" + enc(ADOBEPASS_REDIRECT_URL));
        });
    }

    private JSONObject authnToken() {
        try {
            JSONObject token = new JSONObject(store.getString("authn_" + requestor, "{}"));
            return token.optLong("expires") > System.currentTimeMillis() ? token : null;
        } catch (JSONException e) {
            return null;
        }
    }

    private Mvpd find(String id, boolean orNew) {
        synchronized (mvpds) {
            for (Mvpd mvpd : mvpds)
                if (mvpd.getId().equals(id))
                    return mvpd;
        }
        return orNew ? new Mvpd(id, id) : null;
    }

    private String deviceId() {
        String id = store.getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            store.edit().putString("device_id", id).apply();
        }
        return id;
    }

    private String session() {
        return "requestor_id=" + enc(requestor) + "&device_id=" + enc(deviceId());
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /** One request to the Adobe Pass server: the JSON it answered (also for errors), or null. */
    private JSONObject call(String method, String path, String form) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            boolean ok = connection.getResponseCode() < 400;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = ok ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[4096];
                for (int n; in != null && (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            Log.d("AccessEnabler", "Adobe Pass server call failed: " + path + " " + e);
            return null;
        }
    }
}
