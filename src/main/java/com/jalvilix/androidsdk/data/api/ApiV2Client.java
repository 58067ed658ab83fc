/*
 * Sends requests to the v2 video API. Each public request method fills a URL template from
 * JalvilixConfig, replacing {{ANVACK}} and any other placeholders, and posts JSON built from the
 * shared JalvilixPost object postStore. Before most requests the client checks postStore for a
 * time offset and, if none is set, calls syncTime, which stores the server-minus-local difference
 * in both timeOffset and postStore. Video responses pass through postAndParseJsonp, which strips a
 * JSONP wrapper and parses the JSON. TVE checks return a Duple, and play URLs are read from XML.
 * Instances come from create, which returns null when setup fails.
 */
package com.jalvilix.androidsdk.data.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Interface Definition to communicate with the JalvilixApi V2
 */
public class ApiV2Client {

    // Tag
    private static final String LOG_TAG = "JalvilixApiV2";

    // Members
    private JalvilixPost postStore;
    /**
     * Held through a WeakReference so this client does not keep the Context reachable; saveToken
     * and signOut quietly do nothing once it has been collected.
     */
    private WeakReference contextRef;
    /**
     * Seconds to add to local time to reach server time, as computed by syncTime. It is 1 until a
     * sync succeeds and is reset to 1 at the start of every sync.
     */
    private int timeOffset;
    // constructor
    private ApiV2Client(Context context) {
        contextRef = new WeakReference<>(context);
        try {
            // Init post object
            postStore = new JalvilixPost(context);
        } catch (Exception exc) {
            // Any failure while building JalvilixPost is rewrapped as JalvilixSDKException, which
            // create catches and turns into a null result.
            throw new JalvilixSDKException("Unable to initialize JalvilixApiV2: " + exc.getMessage());
        }
        timeOffset = 1;
    }
    /**
     * Returns null when JalvilixPost cannot be built, so callers must check the result before use.
     */
    public static ApiV2Client create(Context context) {
        ApiV2Client client = null;
        try {
            client = new ApiV2Client(context);
        }catch(JalvilixSDKException e){
            AnvtLog.e(LOG_TAG,"Error while creating 'Jalvilix Api(v2)' object");
        }
        return client;
    }

    /**
     * Posts the whole shared post object to the seckey endpoint and returns the raw response text.
     * The key is URL-encoded into {{KEYREF}}, so a key of "a b" is inserted as "a+b".
     */
    public String requestWithKey(String key) {

        if (!postStore.hasTimeOffset()) {
            // Sync time
            syncTime();
        }

        String url = JalvilixConfig.getInstance().api.getApiParam(JalvilixConfig.ApiParam.seckey);
        // Update the url with the key and the anvack value
        try {
            key = URLEncoder.encode(key, "UTF-8");
            url = url.replace("{{KEYREF}}", key);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url = url.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        return JalvilixNetwork.wpostString(url, postStore.toString(), "application/json; charset=utf-8");
    }

    public JSONObject copyPostObject() {

        JSONObject copy = null;
        if (postStore == null) {
            AnvtLog.e(LOG_TAG, "Post object is null???");
        } else {
            try {
                copy = new JSONObject(postStore.toString());
            } catch (JSONException e) {
                AnvtLog.e(LOG_TAG, "Post object could not be copied. Has failed");
            }
        }
        return copy;
    }

    /**
     * Writes videoId into custom's "content" object and, when an MVPD token is configured, into
     * user.adobepass.short_token, then posts custom. The caller's object is changed in place;
     * fetchVideoJson passes postStore itself, so these values stay in the shared post object.
     */
    public JSONObject requestVideo(String videoId, JSONObject custom) {

        // Construct the URL
        String url = JalvilixConfig.getInstance().api.getApiParam(JalvilixConfig.ApiParam.video);

        // Update the url with the Video Id and the anvack value
        url = url.replace("{{VIDEO_ID}}", videoId);
        url = url.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        url += "&rtyp=plan";

        try {
            // If custom has no "content" object, optJSONObject yields null and put throws, so the
            // request is abandoned and null is returned.
            custom.optJSONObject("content").put("mcp_video_id", videoId);
        } catch (Exception exc) {
            AnvtLog.e(LOG_TAG, "Unable to modify post user object.");
            return null;
        }

        String mvpdToken = JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdToken);
        // A missing or empty token skips this step. A body without a user or adobepass object
        // makes the put fail, which is only logged, and the request still goes out.
        if ( mvpdToken != null && !mvpdToken.equalsIgnoreCase("")){
            try {

                custom.optJSONObject("user").optJSONObject("adobepass").
                        put("short_token", mvpdToken);
            } catch (Exception exc) {
                exc.printStackTrace();
                AnvtLog.e(LOG_TAG, "Unable to update Adobe Pass short token with custom value.");
            }
        }
        return postAndParseJsonp(url, custom.toString());
    }

    public JSONObject postVideoInfo(JSONObject videoInfo) {

        if (!postStore.hasTimeOffset()) {
            // Sync time
            syncTime();
        }

        String videoUrl = videoInfo.optString("url", null);
        if (videoUrl == null) {
            AnvtLog.e(LOG_TAG, "'url' in video info cannot be null.");
            return null;
        }
        // Removed here so that the copy loop below does not add the field again under its own
        // name; the same applies to the other removals.
        videoInfo.remove("url");

        try {
            // Only validates the URL
            new URL(videoUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "Invalid URL");
            return null;
        }

        String videoFormat = videoInfo.optString("video_format", null);
        if (videoFormat == null) {
            AnvtLog.e(LOG_TAG, "'video_format' in video info cannot be null.");
            return null;
        }
        videoInfo.remove("video_format");

        boolean isVod = videoInfo.optBoolean("isVod", false);
        String videoType = isVod ? "0" : "2";
        videoInfo.remove("isVod");

        // A copy is used so that these per-call fields never reach the shared postStore that later
        // requests post.
        JSONObject post = copyPostObject();
        if (post == null) {
            AnvtLog.e(LOG_TAG, "Internal error while creating post data.");
            return null;
        }
        try {
            // getJSONObject throws JSONException instead of returning null when "content" is
            // missing, so that case ends in the catch below.
            JSONObject postContent = post.getJSONObject("content");
            if (postContent == null) {
                AnvtLog.e(LOG_TAG, "Internal error while creating post data.");
                return null;
            }
            postContent.put("xurl", videoUrl);
            postContent.put("video_format", videoFormat);
            postContent.put("video_type", videoType);
            Iterator<String> iter = videoInfo.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Extra keys are copied as they are and replace any field of the same name,
                // including xurl or video_type if videoInfo carries them.
                postContent.put(key, videoInfo.get(key));
            }
            // The literal "xurl" is put in place of {{VIDEO_ID}}; the actual address travels in
            // the body.
            return postAndParseJsonp(JalvilixConfig.getInstance().api.getApiParam(JalvilixConfig.ApiParam.video).replace("{{VIDEO_ID}}", "xurl").replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack), post.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            AnvtLog.e(LOG_TAG, "Internal error while creating post data.");
            return null;
        }
    }

    /**
     * Syncs the time when postStore has no offset yet, then calls requestVideo with postStore
     * itself as the body. As a result, mcp_video_id and short_token remain set in the shared post
     * object for later requests.
     */
    public JSONObject fetchVideoJson(String videoId) {
        // check if time is synced

        if (!postStore.hasTimeOffset()) {
            // Sync time
            syncTime();
        }
        // request the video with the stored post object
        return requestVideo(videoId, postStore);

    }

    /**
     * Returns null when the network call gives no body, or when the body, after unwrapping, is not
     * a JSON object.
     */
    private JSONObject postAndParseJsonp(String url, String payload) {

        JSONObject retVal;
        String jdata = JalvilixNetwork.wpostString(url, payload, "application/json; charset=utf-8");
        if (jdata != null) {
            final String FILTER = "jalvilixVideoJSONLoaded(";
            // Strips the JSONP wrapper, e.g. jalvilixVideoJSONLoaded({"a":1}) becomes {"a":1}. It
            // cuts from the first '(' to the last ')'. A body without the prefix or without a ')'
            // is parsed as plain JSON.
            if (jdata.startsWith(FILTER) && jdata.lastIndexOf(')') != -1) {
                jdata = jdata.substring(jdata.indexOf('(') + 1, jdata.lastIndexOf(')'));
            }
            try {
                retVal = new JSONObject(jdata);
            } catch (JSONException e) {
                retVal = null;
            }
        } else {
            retVal = null;
        }
        return retVal;
    }

    /**
     * Adds postStore's "api" value to the caller's tpi object, changing it, and posts tpi. The raw
     * response is returned, or null when the put fails.
     */
    public String postTpi(JSONObject tpi) {

        String response = null;
        try {
            // Check if time is not synced
            if (!postStore.hasTimeOffset()) {
                // Sync time
                syncTime();
            }
            String url = JalvilixConfig.getInstance().api.getApiParam(JalvilixConfig.ApiParam.tpi);
            url = url.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
            tpi.put("api", postStore.getApi());
            response = JalvilixNetwork.wpostString(url, tpi.toString(), "application/json; charset=utf-8");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Puts the token both in the content of postStore, as mcp_event_id or mcp_upid, and in the
     * matching URL placeholder, then posts the whole post object. For example, true with "123"
     * sets mcp_event_id to "123" and replaces {{MCP_EVENT_ID}} with 123. The content value stays
     * in postStore afterwards.
     */
    public String fetchEventMetadata(boolean tokenIsEventId, String token) {

        if (!postStore.hasTimeOffset()) {
            syncTime();
        }
        String url;
        if (tokenIsEventId) {
            postStore.setContentParam(JalvilixPost.ContentParam.mcp_event_id, "" + token);
            url = JalvilixConfig.getInstance().api.getApiParam(JalvilixConfig.ApiParam.event_metadata_by_mcpeventid).replace("{{MCP_EVENT_ID}}", "" + token);
        } else {
            postStore.setContentParam(JalvilixPost.ContentParam.mcp_upid, "" + token);
            url = JalvilixConfig.getInstance().api.getApiParam(JalvilixConfig.ApiParam.event_metadata_by_upid).replace("{{UPID}}", "" + token);
        }
        url = url.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);
        return JalvilixNetwork.wpostString(url, postStore.toString(), "application/json; charset=utf-8");
    }

    /**
     * The Duple holds the authorization flag and then the response text. No response gives (false,
     * null); a body that does not parse gives (false, "Unable to parse response: ..."); parsed
     * JSON without a boolean user.tve-authorized gives (false, body).
     */
    public Duple checkTveAuthorized() {
        Duple result = null;

        if (!postStore.hasTimeOffset()) {
            // Sync time
            syncTime();
        }

        String url = JalvilixConfig.getInstance().api.getApiParam(JalvilixConfig.ApiParam.tve);
        url = url.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack);

        String mvpd = postStore.getAuthParam(JalvilixPost.AuthParam.MVPD);
        String serviceZip = postStore.getGeoParam(JalvilixPost.GeoParam.HZIP);

        // The MVPD and home ZIP, which come from setMvpd and setServiceZip, are added as query
        // parameters only when they are non-empty.
        if (mvpd.length() > 0) {
            url += "&mvpd=" + mvpd;
        }

        if (serviceZip.length() > 0) {
            url += "&serviceZip=" + serviceZip;
        }

        String data = JalvilixNetwork.wpostString(url, postStore.toString(), "application/json; charset=utf-8");

        if (data == null) {
            result = new Duple(false, null);
        } else {
            try {
                JSONObject json = new JSONObject(data);
                boolean isAuthorized = false;
                try {
                    isAuthorized = json.getJSONObject("user").getBoolean("tve-authorized");
                } catch (Exception e) {
                    // the user object does not have the expected boolean or type
                }
                result = new Duple(isAuthorized, json.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                result = new Duple(false, "Unable to parse response: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Changes postStore, so the value affects later checkTveAuthorized queries and every body that
     * is later posted from postStore.
     */
    public void setServiceZip(JalvilixPost.GeoParam type, String val) {
        postStore.setGeoParam(type, val);
    }

    public void setMvpd(JalvilixPost.AuthParam type, String val) {
        postStore.setAuthParam(type, val);
    }

    /**
     * Example: server_time "1000" with a local clock of 990 seconds gives an offset of 10. When
     * the URL is missing or no response arrives, postStore's offset is left unchanged. A response
     * that does not parse still stores the default of 1 in postStore.
     */
    private void syncTime() {

        timeOffset = 1;
        String url = JalvilixConfig.getInstance().api.getApiParam(JalvilixConfig.ApiParam.time);
        if (url == null) {
            AnvtLog.e(LOG_TAG, "Unable to synchronized time with the sync-api, sync server url is not set!");
            return;
        }

        // Get API info
        String response = JalvilixNetwork.wgetText(url.replace("{{ANVACK}}", JalvilixConfig.getInstance().anvack), 3);
        if (response != null) {
            try {
                JSONObject json = new JSONObject(response);
                // Epoch seconds are narrowed to int to match the integer server_time.
                int localSeconds = (int) (System.currentTimeMillis() / 1000);
                timeOffset = Integer.parseInt(json.getString("server_time")) - localSeconds;
            } catch (JSONException e) {
                AnvtLog.e(LOG_TAG, "Unable to synchronized time with the sync-api, unable parse response.");
            }
            postStore.setTimeOffset(timeOffset);
        } else {
            AnvtLog.e(LOG_TAG, "Unable to synchronized time with the sync-api, unable to connect.");
        }
    }



    /**
     * Returns the last offset computed by syncTime, which is 1 before any sync.
     */
    public int getTimeOffset() {
        return timeOffset;
    }

    // this is for the feed, which is using the wget method and not post mentod
    public String getFeed(String url) {
        AnvtLog.d(LOG_TAG, "Getting feed: " + url);

        // Request data
        String jdata = JalvilixNetwork.wgetText(url, 2, 10000, 10000);
        if (jdata == null) {
            AnvtLog.d(LOG_TAG, "Get feed failed: ");
        } else {
            // Logs no more than the first 100 characters, so long feeds do not flood the log.
            AnvtLog.d(LOG_TAG, "Get feed success: " + jdata.substring(0, Math.min(jdata.length(), 100)));
        }
        return jdata;
    }

    /**
     * Fetches the platform URL and extracts the play address with parsePlayUrl. The result is null
     * when there is no response, when the XML does not parse, or when the XML contains a ref
     * element.
     */
    public String getPlayUrl(String platformUrl) {
        AnvtLog.d(LOG_TAG, "Get Play URL: " + platformUrl);
        String result = null;

        String xmlString = JalvilixNetwork.wgetText(platformUrl, 3, 10000, 10000);
        AnvtLog.d(LOG_TAG, "Result: " + xmlString);

        if (xmlString == null) {
            AnvtLog.e(LOG_TAG, "play URL response is null");
        } else {
            result = parsePlayUrl(xmlString);
        }
        return result;
    }

    /**
     * commit writes the preference to storage synchronously before returning.
     */
    private void saveToken(String token) {
        // store the new token for signOut
        Context context;
        if ((context = (Context) contextRef.get()) != null) {
            AnvtLog.d(LOG_TAG, "Saving token!");
            // The "uo_token" key is the one signOut reads back.
            SharedPreferences pref = context.getSharedPreferences("anv_sdk", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("uo_token", token);
            editor.commit();
        }
    }

    /**
     * Reads the saved uo_token and sends it to the sign-out service as a query parameter. The call
     * counts as successful only when the JSON reply has a "signOutResponse" key. The outcome is
     * only logged, and the stored token is left in place.
     */
    private void signOut(String platformUrl) {

        Context context = (Context) contextRef.get();
        if (context != null) {

            SharedPreferences pref = context.getSharedPreferences("anv_sdk", Context.MODE_PRIVATE);
            String token = pref.getString("uo_token", null);
            if (token != null) {
                AnvtLog.d(LOG_TAG, "Logging out the user object for the stored token");
                String jdata = JalvilixNetwork.wgetText("https://euid.theplatform.com/idm/web/Authentication/signOut?schema=1.0&form=json&_token=" + token, 3);
                boolean failed = true;
                if (jdata != null) {
                    try {
                        JSONObject json = new JSONObject(jdata);
                        failed = !json.has("signOutResponse");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (failed) {
                    AnvtLog.e(LOG_TAG, "Unable to sign out: " + (jdata == null ? "No response" : jdata));
                } else {
                    AnvtLog.d(LOG_TAG, "Signed out! " + jdata);
                }
            } else {
                AnvtLog.e(LOG_TAG, "No token, fresh install???");
            }
        }
    }

    private String parsePlayUrl(String xml) {

        AnvtLog.d(LOG_TAG, "getPlayURLFromResult " + xml);
        String playURL;

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities where the parser supports it
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));

            // Malformed XML makes parse throw SAXException, which is handled below by returning
            // null.
            Document resultXml = builder.parse(is);
            NodeList refTag = resultXml.getElementsByTagName("ref");

            // Any ref element means no play URL is returned, even if a video element is also
            // present.
            if (refTag != null && refTag.getLength() > 0) {
                AnvtLog.e(LOG_TAG, "getPlayURLFromResult: ref tag is found in result xml");
                return null;
            }

            NodeList ccNodeList = resultXml.getElementsByTagName("textstream");
            if (ccNodeList != null) {
                if (ccNodeList.getLength() > 0) {
                    Element ccElement = (Element) ccNodeList.item(0);
                    playURL = ccElement.getAttribute("src");
                }
            }

            NodeList pdNodeList = resultXml.getElementsByTagName("video");
            Element pdElement = (Element) pdNodeList.item(0);
            // The result is the "src" of the first "video" element; DOM returns an empty string
            // when that attribute is absent, and there is no URL without a "video" element.
            playURL = pdElement == null ? null : pdElement.getAttribute("src");
        } catch (ParserConfigurationException e) {
            AnvtLog.e(LOG_TAG, "getPlayURLFromResult: " + e.toString());
            return null;
        } catch (SAXException e) {
            AnvtLog.e(LOG_TAG, "getPlayURLFromResult: " + e.toString());
            return null;
        } catch (IOException e) {
            AnvtLog.e(LOG_TAG, "getPlayURLFromResult: " + e.toString());
            return null;
        }
        return playURL;
    }

}
