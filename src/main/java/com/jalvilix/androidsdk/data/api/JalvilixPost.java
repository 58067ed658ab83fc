/*
 * Builds the JSON request body as a root object with "api", "user", "content", "version" and "ads"
 * members, where the first three are live JSONObject subclasses that hold their values in typed
 * arrays. The constructor seeds empty defaults and fills latitude, longitude and geo zip from the
 * device's last known location. Calling toString() refreshes everything: it pulls ad and tracking
 * params from the JalvilixConfig singleton for active plugins, builds a fresh "ads" object,
 * regenerates the token, writes the user and content maps, and then serializes. copy() relies on
 * that refresh, because the copy is parsed from the serialized string.
 */
package com.jalvilix.androidsdk.data.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.SparseArray;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixConfig.AdobeParam;
import com.jalvilix.androidsdk.integration.JalvilixConfig.ComscoreVCEParam;
import com.jalvilix.androidsdk.integration.JalvilixConfig.DFPParam;
import com.jalvilix.androidsdk.integration.JalvilixConfig.FWParam;
import com.jalvilix.androidsdk.integration.JalvilixConfig.NielsenOCRParam;
import com.jalvilix.androidsdk.integration.JalvilixConfig.OpenPixelParam;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.RandomString;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JalvilixPost builds the request JSON holding the api token, user, content and ad parameters.
 * If Freewheel or DFP is active, they will be configured with the ad parameters.
 */
public class JalvilixPost extends JSONObject {
    /**
     * Log tag passed to every AnvtLog call in this class.
     */
    private static String TAG = "JalvilixJSON";

    /**
     * Each constant's ordinal is the key in UserJSON.geoParams, and its lowercased name (for
     * example "hzip") is the key written into the user object.
     */
    public enum GeoParam {
        GLG, GLT, GST, HST, HZIP, GZIP, DEVICE, EHZIP
    }

    /**
     * Authorization Params
     */
    public enum AuthParam {
        /**
         * Lowercased names become keys of the "adobepass" object inside user; RESOURCE is read
         * back from config rather than from the stored value.
         */
        MVPD, SHORT_TOKEN, RESOURCE, MAXRATING
    }

    /**
     * Content Params; BOUNDARY separates the two groups of ids
     */
    protected enum ContentParam {
        /**
         * Names are written as keys exactly as spelled; BOUNDARY is never written and only marks
         * where the second group starts (ordinal 2).
         */
        mcp_video_id, mpx_guid, BOUNDARY, mcp_event_id, mcp_upid
    }

    /**
     * Written as user.device; it becomes "androidtab" when the context reports a tablet.
     */
    private String deviceType = "android";

    private ContentJSON content;
    private UserJSON user;
    private AuthTokenJSON api;
    private RandomString randomString;
    /**
     * Integer.MIN_VALUE means no offset; any other value is added, in seconds, to the token
     * timestamp.
     */
    private int timeOffset = Integer.MIN_VALUE;

    /**
     * Delegates to copy(), so it returns null when the copy constructor throws.
     */
    @Override
    public Object clone() {
        return this.copy();
    }

    public JalvilixPost(Context context) {
        super();

        api = new AuthTokenJSON();
        user = new UserJSON();
        content = new ContentJSON();

        boolean isTablet = UtilityFunctions.isTablet(context);
        if (isTablet) {
            deviceType = "androidtab";
        }

        // Nonce generator for AuthTokenJSON; copies share this same instance.
        randomString = new RandomString(30);

        // The children are put as live objects, so later fillJSON and generate calls on them show
        // up when the root serializes.
        try {
            put("api", api);
            put("user", user);
            put("content", content);
            put("version", "3.0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Get current GPS location if we can .....
        LocationManager locationMgr = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        // Returning here leaves every geo param at its "" default.
        if (locationMgr == null) {
            AnvtLog.e(TAG, "Unable to get location manager. Location service is turned off???");
            return;
        }

        Location loc = null;
        // Without the fine location permission no provider is queried, loc stays null and only the
        // "unable to determine location" log is written.
        int result = context
                .checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // getLastKnownLocation returns a cached fix, or null when the GPS provider has none,
            // which triggers the network provider fallback.
            loc = locationMgr.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
            if (loc == null) {
                AnvtLog.e(TAG, "Unable to find location using GPS. Trying to use network provider!");
                // Try to obtain location using network!
                loc = locationMgr
                        .getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
            }
        }

        if (loc == null) {
            AnvtLog.e(TAG, "Unable to determine location. GEO ZIP, GLT GLG would not be computed. !");
        } else {
            double longitude = loc.getLongitude();
            double latitude = loc.getLatitude();
            // String concatenation stores the plain double text, for example 40.7128 becomes
            // "40.7128".
            setGeoParam(GeoParam.GLT, "" + latitude);
            setGeoParam(GeoParam.GLG, "" + longitude);
            // The geocoder uses the device's default locale for the address it returns.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses;
            try {
                // Use lat/long to retrieve the current user's zip code
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
                // Only the first address is used; its postal code may be null, in which case GZIP
                // is stored as null.
                if (addresses.size() > 0) {
                    String zip = addresses.get(0).getPostalCode();
                    setGeoParam(GeoParam.GZIP, zip);
                } else {
                    AnvtLog.e(TAG, "Unable to set geo zip no addresses!");
                }
            } catch (IOException e) {
                AnvtLog.e(TAG, "Unable to set geo zip! " + e.getMessage());
            }
        }
    }

    /**
     * Parsing the original's string carries over plain root keys such as "version" and "ads"; the
     * three typed children are then rebuilt so the copy's setters and fillJSON act on its own
     * objects.
     */
    private JalvilixPost(JalvilixPost original) throws JSONException {
        super(original.toString());
        this.timeOffset = original.timeOffset;
        this.randomString = original.randomString;
        this.deviceType = original.deviceType;
        this.api = new AuthTokenJSON();
        this.user = new UserJSON();
        this.content = new ContentJSON();
        // The typed objects hold the original's values and replace the parsed ones, so the copy's
        // own toString() and setters fill what it sends.
        user.geoParams = original.user.geoParams.clone();
        // SparseArray.clone is shallow, but the stored values are immutable Strings, so later
        // edits to either post do not leak into the other.
        user.authParams = original.user.authParams.clone();
        content.values = original.content.values.clone();
        // These puts replace the parsed plain JSONObjects with the typed ones. The new api object
        // is empty until its generate() runs during the copy's own toString().
        put("api", api);
        put("user", user);
        put("content", content);
    }

    /**
     * Creates a copy of the JSON object
     */
    public JalvilixPost copy() {
        // Refreshes the JSON content before copying
        toString();
        JalvilixPost post = null;
        try {
            post = new JalvilixPost(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return post;
    }

    /**
     * Each call regenerates the token, so two calls give different anvrid values and possibly
     * different anvts values.
     */
    public JSONObject getApi() {
        api.generate();
        return api;
    }

    public boolean hasTimeOffset() {
        return timeOffset != Integer.MIN_VALUE;
    }

    /**
     * Example: an offset of -30 makes anvts 30 seconds earlier than the device clock; passing
     * Integer.MIN_VALUE clears the offset.
     */
    public void setTimeOffset(int timeOffset) {
        this.timeOffset = timeOffset;
    }

    /**
     * Applies the freewheel, dfp, openpixel, nielsenocr and comscorevce params of the active
     * plugins, fills the ads, api, user and content json objects and returns the JSON string.
     */
    @Override
    public String toString() {
        // A new AdParams on every call means "ads" is replaced each time and never keeps values
        // from an earlier call.
        AdParams adParams = new AdParams();

        // The plugin check sits inside the loop; an inactive plugin skips every iteration, which
        // matters because AdParams only allocates its arrays for active plugins.
        for (FWParam cursor : FWParam.values()) {
            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.freewheel)) {
                adParams.setFreewheelParam(cursor, JalvilixConfig.getInstance().freewheel
                        .getFWParam(cursor));
            }
        }

        for (DFPParam cursor : DFPParam.values()) {
            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp)) {
                adParams.setDfpParam(cursor, JalvilixConfig.getInstance().dfp.getDFPParam(cursor));
            }
        }

        // Values go through the URL-encoding setters of UserJSON before they are stored.
        for (OpenPixelParam cursor : OpenPixelParam.values()) {
            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.openpixel)) {
                user.setOpenPixelParam(cursor, JalvilixConfig.getInstance().openPixel
                        .getOpenPixelParam(cursor));
            }
        }

        for (NielsenOCRParam cursor : NielsenOCRParam.values()) {
            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.nielsenocr)) {
                user.setNielsenOCRParam(cursor, JalvilixConfig.getInstance().nielsenOCR
                        .getNielsenOCRParam(cursor));
            }
        }

        for (ComscoreVCEParam cursor : ComscoreVCEParam.values()) {
            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.comscorevce)) {
                user.setComscoreVCEParam(cursor, JalvilixConfig.getInstance().comscoreVCE
                        .getComscoreVCEParam(cursor));
            }
        }

        // The resource id from the adobepass plugin is recorded only when mvpd authorization is
        // enabled and that plugin is active; otherwise RESOURCE keeps its last stored value.
        if (JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd)) {
            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)) {
                setAuthParam(AuthParam.RESOURCE, JalvilixConfig.getInstance().adobepass
                        .getAdobeParam(AdobeParam.resource_id));
            }
        }

        // Builds the freewheel and dfp sub-objects only for the providers whose set flag is true.
        adParams.fillJSON();

        try {
            // Overwrites any "ads" entry from a previous call or from a parsed copy.
            put("ads", adParams);
        } catch (JSONException e) {
            AnvtLog.e(TAG, "Error putting adJSON into JalvilixPost");
            e.printStackTrace();
        }

        // Gives each serialization a fresh nonce, timestamp and hash.
        api.generate();

        if (JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd)) {
            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)) {
                setAuthParam(AuthParam.RESOURCE, JalvilixConfig.getInstance().adobepass
                        .getAdobeParam(AdobeParam.resource_id));
            }
        }

        // User and content are filled last, so the setters above are reflected before
        // super.toString() serializes the root and its children.
        user.fillJSON();
        content.fillJSON();
        return super.toString();
    }

    /**
     * RESOURCE always comes from the live config, so it can differ from the value stored in user
     * until toString() runs again.
     */
    protected String getAuthParam(AuthParam key) {
        if (key == AuthParam.RESOURCE) {
            return JalvilixConfig.getInstance().adobepass.getAdobeParam(AdobeParam.resource_id);
        } else {
            return user.getAuthParam(key);
        }
    }

    protected void setAuthParam(AuthParam authParam, String value) {
        user.setAuthParam(authParam, value);
    }

    protected String getGeoParam(GeoParam key) {
        return user.getGeoParam(key);
    }

    protected void setGeoParam(GeoParam geoParam, String value) {
        user.setGeoParam(geoParam, value);
    }

    /**
     * Clears the other ids in the same group, as ContentJSON.setParam describes.
     */
    protected void setContentParam(ContentParam param, String value) {
        content.setParam(param, value);
    }

    protected String getFreewheelParam(FWParam key) {
        return JalvilixConfig.getInstance().freewheel.getFWParam(key);
    }

    protected String getDfpParam(DFPParam key) {
        return JalvilixConfig.getInstance().dfp.getDFPParam(key);
    }

    /**
     * Produces the anvrid, anvstk and anvts fields from a random nonce, the current time and two
     * config values.
     */
    private class AuthTokenJSON extends JSONObject {
        private String hash;
        private String nonce;
        private long timestamp;
        /**
         * The same MD5 instance is reused; digest() resets it after each hash, so the next update
         * starts from a clean state.
         */
        private MessageDigest digest;

        public AuthTokenJSON() {
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        /**
         * The sign argument 1 makes the bytes read as a positive number, and the width keeps
         * leading zeros: 16 MD5 bytes give "%032X", which always yields 32 hex characters.
         */
        private String toHex(byte[] bytes) {
            BigInteger bi = new BigInteger(1, bytes);
            return String.format("%0" + (bytes.length << 1) + "X", bi);
        }

        public boolean generate() {
            // A new 30-character nonce on each call, taken from the shared RandomString.
            nonce = randomString.nextString();
            // Use seconds instead of milliseconds
            timestamp = System.currentTimeMillis() / 1000;

            if (hasTimeOffset()) {
                // Applied after the conversion to seconds, so the offset is in seconds.
                timestamp += timeOffset;
            }

            // Hash input is anvack, nonce, timestamp and secKey joined by "|"; getBytes() uses the
            // platform default charset.
            String sBuffer = JalvilixConfig.getInstance().anvack + "|" + nonce + "|" + timestamp
                    + "|" + JalvilixConfig.getInstance().secKey;
            digest.update(sBuffer.getBytes());
            hash = toHex(digest.digest());

            boolean retval = true;
            try {
                put("anvrid", nonce);
                // toHex yields uppercase, so the hash is lowercased with a fixed locale to avoid
                // locale-specific case mapping.
                put("anvstk", hash.toLowerCase(Locale.US));
                put("anvts", timestamp);
            } catch (JSONException e) {
                e.printStackTrace();
                retval = false;
            }
            return retval;
        }

    }

    /**
     * UserJSON manages the user's authorization parameters, location information and the
     * openpixel, nielsen and comscore parameters
     */
    private class UserJSON extends JSONObject {
        /**
         * Each SparseArray is keyed by the ordinal of its own enum, so keys from different enums
         * never mix within one array.
         */
        private SparseArray geoParams = new SparseArray();
        private SparseArray authParams = new SparseArray();
        private SparseArray openPixelParams = new SparseArray();
        private SparseArray nielsenParams = new SparseArray();
        private SparseArray comscoreParams = new SparseArray();

        /**
         * Every key is seeded with "" so the getters return "" rather than null until a value is
         * set, and fillJSON writes a key for every param.
         */
        UserJSON() {
            openPixelParams = new SparseArray();
            for (GeoParam cursor : GeoParam.values()) {
                setGeoParam(cursor, "");
            }

            for (AuthParam cursor : AuthParam.values()) {
                setAuthParam(cursor, "");
            }

            for (OpenPixelParam cursor : OpenPixelParam.values()) {
                setOpenPixelParam(cursor, "");
            }

            for (NielsenOCRParam cursor : NielsenOCRParam.values()) {
                setNielsenOCRParam(cursor, "");
            }

            for (ComscoreVCEParam cursor : ComscoreVCEParam.values()) {
                setComscoreVCEParam(cursor, "");
            }
        }

        private String getAuthParam(AuthParam key) {
            return (String) authParams.get(key.ordinal());
        }

        private String getOpenPixelParam(OpenPixelParam key) {
            return (String) openPixelParams.get(key.ordinal());
        }

        private String getNielsenOCRParam(NielsenOCRParam key) {
            return (String) nielsenParams.get(key.ordinal());
        }

        private String getComscoreVCEParam(ComscoreVCEParam key) {
            return (String) comscoreParams.get(key.ordinal());
        }

        private String getGeoParam(GeoParam key) {
            return (String) geoParams.get(key.ordinal());
        }

        protected void setGeoParam(GeoParam key, String value) {
            geoParams.put(key.ordinal(), value);
        }

        protected void setAuthParam(AuthParam key, String value) {
            authParams.put(key.ordinal(), value);
        }

        /**
         * UTF-8 form encoding: for example "a b&c" is stored as "a+b%26c", while "" stays "".
         */
        protected void setOpenPixelParam(JalvilixConfig.OpenPixelParam key, String value) {
            String encodedValue = value;
            try {
                encodedValue = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            openPixelParams.put(key.ordinal(), encodedValue);
        }

        protected void setNielsenOCRParam(JalvilixConfig.NielsenOCRParam key, String value) {
            String encodedValue = value;
            try {
                encodedValue = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            nielsenParams.put(key.ordinal(), encodedValue);
        }

        protected void setComscoreVCEParam(JalvilixConfig.ComscoreVCEParam key, String value) {
            String encodedValue = value;
            try {
                encodedValue = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            comscoreParams.put(key.ordinal(), encodedValue);
        }

        /**
         * Fills the JSONObject's map with all the parameters collected.
         */
        private boolean fillJSON() {
            boolean retval = true;
            try {
                for (GeoParam cursor : GeoParam.values()) {
                    put(cursor.toString().toLowerCase(Locale.US), getGeoParam(cursor));
                }

                JSONObject adobepassJSON = new JSONObject();
                for (AuthParam cursor : AuthParam.values()) {
                    adobepassJSON.put(cursor.toString().toLowerCase(Locale.US), getAuthParam
                            (cursor));
                }

                // Open pixel values are already URL-encoded when set.
                JSONObject opJSON = new JSONObject();
                for (OpenPixelParam cursor : OpenPixelParam.values()) {
                    opJSON.put(cursor.toString().toLowerCase(Locale.US), getOpenPixelParam(cursor));
                }

                // Nielsen OCR values are already URL-encoded when set.
                JSONObject nielsenJSON = new JSONObject();
                for (NielsenOCRParam cursor : NielsenOCRParam.values()) {
                    nielsenJSON.put(cursor.toString().toLowerCase(Locale.US), getNielsenOCRParam
                            (cursor));
                }

                // Comscore VCE values are already URL-encoded when set.
                JSONObject comscoreJSON = new JSONObject();
                for (ComscoreVCEParam cursor : ComscoreVCEParam.values()) {
                    comscoreJSON.put(cursor.toString().toLowerCase(Locale.US), getComscoreVCEParam
                            (cursor));
                }

                // "adobepass" and "device" are written on every call, whatever plugins are active.
                put("adobepass", adobepassJSON);
                put("device", deviceType);
                if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.openpixel)) {
                    put("openpixel", opJSON);
                }
                if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.nielsenocr)) {
                    put("nielsen", nielsenJSON);
                }
                if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.comscorevce)) {
                    put("comscore", comscoreJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                retval = false;
            }
            return retval;
        }
    }

    /**
     * ContentJSON builds a JSONObject from Jalvilix Content Params
     */
    private class ContentJSON extends JSONObject {
        /**
         * Indexed by ContentParam ordinal, including the unused BOUNDARY slot, so the array length
         * equals the enum size.
         */
        private String[] values;

        public ContentJSON() {
            super();
            values = new String[ContentParam.values().length];
            for (int i = 0; i < values.length; i++) {
                values[i] = "";
            }
        }

        public void setParam(ContentParam key, String value) {
            // Setting a param clears the group on its side of BOUNDARY
            int boundaryIdx = ContentParam.BOUNDARY.ordinal();
            if (key.ordinal() < boundaryIdx) {
                for (int i = 0; i < boundaryIdx; i++) {
                    values[i] = "";
                }
            } else {
                for (int i = boundaryIdx; i < ContentParam.values().length; i++) {
                    values[i] = "";
                }
            }

            values[key.ordinal()] = value;
        }

        /**
         * adds the contentParams to the JSON object
         */
        private boolean fillJSON() {
            boolean retval = true;
            try {
                // Writes every slot except BOUNDARY, so the content object always carries four
                // keys, with "" for any id not set.
                for (int i = 0; i < ContentParam.values().length; i++) {
                    if (i != ContentParam.BOUNDARY.ordinal()) {
                        put(ContentParam.values()[i].toString(), values[i]);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                retval = false;
            }
            return retval;
        }
    }

    /**
     * AdParams handles the custom ordinal mapping for Ad providers
     */
    private class AdParams extends JSONObject {
        /**
         * The flags record whether any param was set, which fillJSON uses to decide whether to
         * emit each provider's object.
         */
        boolean freewheelSet = false;
        boolean dfpSet = false;
        SparseArray freewheelParams;
        SparseArray dfpParams;

        /**
         * The arrays exist only for active plugins; the setters write into them directly, so
         * callers must apply the same plugin checks before calling.
         */
        private AdParams() {
            freewheelSet = false;
            dfpSet = false;

            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.freewheel)) {
                freewheelParams = new SparseArray();
                for (FWParam cursor : FWParam.values()) {
                    setFreewheelParam(cursor, "");
                }
            }

            if (JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp)) {
                dfpParams = new SparseArray();
                for (DFPParam cursor : DFPParam.values()) {
                    setDfpParam(cursor, "");
                }
            }
        }


        private String getDfpParam(DFPParam key) {
            return (String) dfpParams.get(key.ordinal());
        }

        private String getFreewheelParam(FWParam key) {
            return (String) freewheelParams.get(key.ordinal());
        }

        private void setFreewheelParam(FWParam key, String value) {
            freewheelSet = true;
            freewheelParams.put(key.ordinal(), value);
        }

        private void setDfpParam(DFPParam key, String value) {
            dfpSet = true;
            dfpParams.put(key.ordinal(), value);
        }

        /**
         * A JSONException here is printed and swallowed, leaving whatever keys were already put.
         */
        private void fillJSON() {
            try {
                if (freewheelSet) {
                    JSONObject freewheelJSON = new JSONObject();
                    for (FWParam cursor : FWParam.values()) {
                        freewheelJSON.put(cursor.toString().toLowerCase(Locale.US),
                                getFreewheelParam(cursor));
                    }
                    put("freewheel", freewheelJSON);
                }

                if (dfpSet) {
                    JSONObject dfpJSON = new JSONObject();
                    for (DFPParam cursor : DFPParam.values()) {
                        dfpJSON.put(cursor.toString().toLowerCase(Locale.US),
                                getDfpParam(cursor));
                    }
                    put("dfp", dfpJSON);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
