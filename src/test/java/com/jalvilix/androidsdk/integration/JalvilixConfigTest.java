/*
 * Checks JalvilixConfig.createNew against the config server run by StandInServer. A known key
 * gives the downloaded config merged with the user config. A failure throws JalvilixSDKException,
 * whose message is JSON carrying a code. The create helper always uses the application context and
 * the secret key from resources, so only the access key and the user config vary between cases.
 */
package com.jalvilix.androidsdk.integration;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zalnodex.gan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The config of the access key comes from the config server named by R.raw.basecfgs.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvilixConfigTest {

    /**
     * Robolectric's application context, used both by create and for the connectivity service
     * lookup.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private void create(String key, JSONObject userConfig) {
        JalvilixConfig.createNew(context, key, context.getString(R.string.jalvilix_anvSeckey), userConfig);
    }

    @Test
    public void createNewDownloadsTheKeysConfigAndMergesTheUserConfig() throws Exception {
        StandInServer.start();
        // The user config adds owner_id to jalvilixRT, player_url to vpaid and a heartbeat name
        // mapping. The assertions show these merged next to the downloaded values such as
        // service_url.
        create(context.getString(R.string.jalvilix_anvack), new JSONObject("{\"plugins\":{\"jalvilixRT\":{\"owner_id\":\"77\"},\"vpaid\":{\"player_url\":\"http://vpaid.example/p.js\"},"
                + "\"heartbeat\":{\"mapping\":{\"video\":{\"name\":\"headline\"}}}}}"));

        JalvilixConfig config = JalvilixConfig.getInstance();
        assertEquals("gan", config.getClient());
        assertTrue(config.api.getApiParam(JalvilixConfig.ApiParam.video).startsWith("http://api.jalvilix.example/"));
        assertTrue(config.plugin.isActive(JalvilixConfig.Plugin.jalvilixRT));
        assertEquals("77", config.jalvilixRT.getParam("owner_id"));
        assertEquals("http://rt.analytics.example/?act=", config.jalvilixRT.getParam("service_url"));
        assertEquals("http://vpaid.example/p.js", config.vpaid.getParam("player_url"));
        assertFalse(config.plugin.isActive(JalvilixConfig.Plugin.freewheel));
        assertFalse(config.auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd));
        // a user mapping stays an object, an absent key gives the default, a missing section is not written
        assertEquals("headline", JalvilixConfig.HeartbeatFields.videoName.getValue());
        // mapping/video/id is absent from the config, so the default passed in, none, comes back.
        assertEquals("none", config.heartbeat.getStringAtPathIn("mapping/video/id", "none", config.heartbeat.mDefVal));
        assertFalse(config.vpaid.setParam("player/url", "http://vpaid.example/q.js"));
    }

    @Test
    public void withoutAConfigCreateNewFailsWith102AndWithoutNetworkWith101() throws Exception {
        StandInServer.start();
        create(context.getString(R.string.jalvilix_anvack), null);
        // unknown_key has no config on the server, giving code 102.
        assertEquals("102", failureCode("unknown_key"));
        StandInServer.stop();
        try {
            // With the server stopped but a network still reported, a known key also fails with
            // 102.
            assertEquals("102", failureCode(context.getString(R.string.jalvilix_anvack)));
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Removing the active network info turns the same failure into code 101.
            shadowOf(cm).setActiveNetworkInfo(null);
            assertEquals("101", failureCode(context.getString(R.string.jalvilix_anvack)));
        } finally {
            // Restarting in finally keeps the server up for later tests, even when an assertion
            // fails.
            StandInServer.start();
        }
    }

    /**
     * Returns the code field of the exception's JSON message, and fails the test if createNew
     * returns normally. fail throws, so the final return is never reached.
     */
    private String failureCode(String key) throws Exception {
        try {
            create(key, null);
        } catch (JalvilixSDKException e) {
            return new JSONObject(e.getMessage()).getString("code");
        }
        fail("no config error for " + key);
        return null;
    }
}
