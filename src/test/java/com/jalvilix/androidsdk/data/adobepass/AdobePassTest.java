/*
 * Drives the SDK through its sign-in flows inside a Robolectric activity and checks the events it
 * raises. Each test starts StandInServer, builds a config from JSON restrictions, gets the SDK
 * with the shared event recorder and ends with close(). The first test walks login through the
 * picker and login activities, loads the same video under different options, then logs out and
 * pauses. Helpers open the activities the SDK launches and make raw HTTP calls that play the
 * browser's part on the login page.
 */
package com.jalvilix.androidsdk.data.adobepass;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ListView;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.zalnodex.gan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adobe Pass login through the MVPD picker and login page, per-video authorization with
 * the TVE check, logout, and live-event metadata, against the stand-in Adobe Pass and TVE servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AdobePassTest {

    /**
     * Collects the SDK's events; next(type) is read for the values sent with the next event of
     * that kind, and extras(type) for the list of them.
     */
    private final Drive.Events events = new Drive.Events();
    /**
     * Set by each test; started() reads the launches recorded on it.
     */
    private Activity activity;

    @Test
    public void loginAuthorizesVideosUntilLogout() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The restrictions turn on both mvpd and tve authorization; the two key strings come from
        // app resources.
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack), activity.getString(R.string.jalvilix_anvSeckey),
                new JSONObject("{\"restrictions\":{\"authorizations\":{\"mvpd\":\"yes\",\"tve\":\"yes\"}}}"));
        // The listener lambda answers false to every event it is given.
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, events, (event, extra) -> false);
        assertTrue(sdk.video.initPlayer(activity, new JalvilixPlayerUI(activity)));
        events.next(JalvilixGlobals.DataEvent.ADOBEPASS_INIT_SUCCESS);

        // Before any login, the check reports the user as not authenticated.
        sdk.adobepass.checkAuthN();
        events.next(JalvilixGlobals.DataEvent.ADOBEPASS_USER_NOT_AUTHENTICATED);

        // login: the picker lists the requestor's MVPDs; cancel ends the login, a pick opens the provider's page
        assertTrue(sdk.adobepass.login());
        started(MvpdPickerActivity.class).onBackPressed();
        events.next(JalvilixGlobals.DataEvent.ADOBEPASS_LOGIN_CANCELLED);
        assertTrue(sdk.adobepass.login());
        MvpdPickerActivity picker = (MvpdPickerActivity) started(MvpdPickerActivity.class);
        ListView list = Drive.find(picker.getWindow().getDecorView(), ListView.class);
        // The picker offers three providers, and the first row's item is a plain title string.
        assertEquals(3, list.getCount());
        assertEquals("Test Cable", list.getItemAtPosition(0));
        // Clicking position 0 with a null view is enough to pick the first provider.
        list.performItemClick(null, 0, 0);
        MvpdLoginActivity login = (MvpdLoginActivity) started(MvpdLoginActivity.class);
        WebView page = Drive.find(login.getWindow().getDecorView(), WebView.class);
        // A GET of the URL the login page last loaded returns the provider's HTML form, as the
        // WebView would receive it.
        String form = http(shadowOf(page).getLastLoadedUrl(), null).body;
        StringBuilder post = new StringBuilder("username=alice&password=alice-pw");
        // Matches name="word" value="..." pairs; inputs whose value attribute comes before name
        // are not matched.
        Matcher hidden = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
        // &amp; is turned back into & before URL-encoding, so a value a&amp;b is sent as a%26b.
        while (hidden.find())
            post.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), "UTF-8"));
        // Redirects are not followed, so the reply keeps the Location the login answer points to.
        Reply reply = http("http://sp.adobepass.example/api/v1/authenticate/login", post.toString());
        // That location is handed to the page's WebViewClient as a navigation; true means the
        // client took it over instead of the WebView.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, reply.location));
        assertEquals("testcable", events.next(JalvilixGlobals.DataEvent.ADOBEPASS_AUTHN_MVPDID).getString("mvpd_id"));

        // a protected video: Adobe Pass token, home zip from the encrypted user metadata, TVE check
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();
        options.entitlementInfo.enforcedAdobePassAuth = true;
        options.entitlementInfo.enforcedTVEAuth = true;
        sdk.video.load("1005", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, options);
        // Both checks pass, so AUTHZ_SUCCESS and then VIDEO_LOAD_SUCCESS are taken from the
        // recorder.
        events.next(JalvilixGlobals.DataEvent.AUTHZ_SUCCESS);
        events.next(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS);
        // After the load, the config's user info holds home zip 10001 and a non-empty token.
        assertEquals("10001", JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.homezip));
        assertTrue(JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdToken).length() > 0);
        sdk.video.stop();

        // a home zip outside the provider's area is refused with the TVE server's code
        options = JalvilixPlaybackOptions.getInstance();
        options.entitlementInfo.enforcedTVEAuth = true;
        // Options are fetched again; this time only TVE is enforced, and the caller sets the home
        // zip.
        options.userInfo.homeZip = "90210";
        sdk.video.load("1005", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, options);
        // The failure carries 341 and the authz error carries the ordinal of AUTHZ_TVE_HOME_ZIP;
        // ordinals are compared, so reordering that enum changes the expected value.
        assertEquals(341, events.next(JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE).getInt("errorCode"));
        assertEquals(JalvilixGlobals.AuthZError.AUTHZ_TVE_HOME_ZIP.ordinal(), events.next(JalvilixGlobals.DataEvent.AUTHZ_ERROR).getInt("authzErrorID"));

        // a new live event brings its metadata
        Bundle event = new Bundle();
        event.putString("id", "4001");
        // The bundle with id 4001 is passed straight to onInternalEvent under EVENT_NEW_EVENT.
        sdk.onInternalEvent(EventHub.InternalEvent.EVENT_NEW_EVENT, event);
        assertTrue(events.next(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA).getString("metaDataString").contains("Evening News"));
        // the refused video was not played
        assertEquals(1, events.extras(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS).size());

        // after logout the protected video is refused
        assertTrue(sdk.adobepass.logout());
        options = JalvilixPlaybackOptions.getInstance();
        options.entitlementInfo.enforcedAdobePassAuth = true;
        sdk.video.load("1005", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, options);
        // With adobepass enforced after logout, the refusal is AUTHZ_ADOBE_AUTHN.
        assertEquals(JalvilixGlobals.AuthZError.AUTHZ_ADOBE_AUTHN.ordinal(), events.next(JalvilixGlobals.DataEvent.AUTHZ_ERROR).getInt("authzErrorID"));

        // while paused Adobe Pass gives no answer: a network authorization error
        sdk.onPause();
        sdk.video.load("1005", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, options);
        assertEquals(JalvilixGlobals.AuthZError.AUTHZ_NETWORK.ordinal(), events.next(JalvilixGlobals.DataEvent.AUTHZ_ERROR).getInt("authzErrorID"));
        sdk.onResume();
        sdk.jalvilix.close();
    }

    /**
     * Only tve is authorized, and no login or user info is given; the load fails with code 308,
     * unlike the 341 of the home-zip case.
     */
    @Test
    public void tveCheckWithoutAdobePassGoesToTheTveServer() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack), activity.getString(R.string.jalvilix_anvSeckey),
                new JSONObject("{\"restrictions\":{\"authorizations\":{\"tve\":\"yes\"}}}"));
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, events, (event, extra) -> false);
        assertTrue(sdk.video.initPlayer(activity, new JalvilixPlayerUI(activity)));
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();
        options.entitlementInfo.enforcedTVEAuth = true;
        sdk.video.load("1005", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP, options);
        assertEquals(308, events.next(JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE).getInt("errorCode"));
        sdk.jalvilix.close();
    }

    /**
     * The config overrides adobepass_password with "wrong"; ADOBEPASS_INIT_FAILED is expected with
     * no call after getInstance, not even initPlayer.
     */
    @Test
    public void credentialThatDoesNotOpenFailsInit() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack), activity.getString(R.string.jalvilix_anvSeckey),
                new JSONObject("{\"restrictions\":{\"authorizations\":{\"mvpd\":\"yes\"}},\"plugins\":{\"adobepass\":{\"adobepass_password\":\"wrong\"}}}"));
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, events, (event, extra) -> false);
        events.next(JalvilixGlobals.DataEvent.ADOBEPASS_INIT_FAILED);
        sdk.jalvilix.close();
    }

    /** The next activity started, which must be of this class, created. */
    private Activity started(Class<? extends Activity> type) throws Exception {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call looks at the next launch; Drive.await is given it as a supplier.
        Intent intent = Drive.await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds and sets up the real activity from that intent so its views can be searched.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Status, Location header and decoded body of one HTTP answer.
     */
    private static class Reply {
        int status;
        String location;
        String body;
    }

    /** What a browser gets for a GET (form null) or a form POST, without following redirects. */
    private static Reply http(String url, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Left off so a redirect's Location header can be read instead of being followed.
        connection.setInstanceFollowRedirects(false);
        if (form != null) {
            // Turning on output makes HttpURLConnection send a POST; with form null the request
            // stays a GET.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        Reply reply = new Reply();
        reply.status = connection.getResponseCode();
        reply.location = connection.getHeaderField("Location");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Codes of 400 and above have their body in the error stream, which may be null;
        // getInputStream would throw for them.
        try (InputStream in = reply.status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        // Decoded as UTF-8, whatever charset the server declares.
        reply.body = body.toString("UTF-8");
        return reply;
    }
}
