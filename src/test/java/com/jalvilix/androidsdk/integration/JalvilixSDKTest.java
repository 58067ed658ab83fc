/*
 * Loads videos through JalvilixSDK.video against the servers StandInServer starts, and reads each
 * outcome from Drive.Events with next(). next() gives a Bundle for the next event of the named
 * type. Each successful load is followed by stop before the next load. The second test checks that
 * a copied JalvilixPost serializes the device and a new anvrid on every toString, and that
 * getPlayUrl answers null for a captions URL.
 */
package com.jalvilix.androidsdk.integration;

import android.app.Activity;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.api.ApiV2Client;
import com.jalvilix.androidsdk.data.api.JalvilixPost;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.zalnodex.gan.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * video.load by id and by JSON description, and getMCPFeed, against the stand-in video API;
 * a copy of the post object and a play-URL answer without a video.
 */
@RunWith(RobolectricTestRunner.class)
public class JalvilixSDKTest {

    private final Drive.Events events = new Drive.Events();

    @Test
    public void loadAndFeedAnswerWhatTheVideoApiComputed() throws Exception {
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack), activity.getString(R.string.jalvilix_anvSeckey), null);
        // Here events goes in the second argument and a lambda returning false in the third, the
        // reverse of the order the analytics and ads tests use.
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, events, (event, extra) -> false);
        assertTrue(sdk.video.initPlayer(activity, new JalvilixPlayerUI(activity)));

        assertTrue(sdk.video.load("1005", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        // The play URL comes from the video API's answer: an mp4 for 1005 and an HLS master
        // playlist for 1095.
        assertEquals("http://media.jalvilix.example/video/1005.mp4", events.next(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS).getString("playURL"));
        sdk.video.stop();

        assertTrue(sdk.video.load("1095", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        assertEquals("http://media.jalvilix.example/hls/1095/master.m3u8", events.next(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS).getString("playURL"));
        sdk.video.stop();

        // a live channel whose stream is down fails over to its failover channel
        assertTrue(sdk.video.load("5000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        // Id 5000 first gives a failover event naming channel 1000, then a load success with
        // channel 1000's URL.
        assertEquals("1000", events.next(JalvilixGlobals.DataEvent.VIDEO_FAILOVER_SUCCESS).getString("failoverchannel"));
        assertEquals("http://media.jalvilix.example/video/1000.mp4", events.next(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS).getString("playURL"));
        sdk.video.stop();

        // The return value of this load is not checked. The failure bundle carries the API's
        // message and error code 404.
        sdk.video.load("2000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP);
        Bundle failure = events.next(JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE);
        assertEquals("The video 2000 is not available.", failure.getString("message"));
        assertEquals(404, failure.getInt("errorCode"));

        String described = "{\"url\":\"http://media.jalvilix.example/video/1010.mp4\",\"video_format\":\"mp4\",\"isVod\":true}";
        // A JSON description loaded as MCP_DIRECT plays its url as given and reports mcpid as
        // xurl.
        sdk.video.load(described, JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT);
        Bundle direct = events.next(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS);
        assertEquals("http://media.jalvilix.example/video/1010.mp4", direct.getString("playURL"));
        assertEquals("xurl", direct.getString("mcpid"));
        sdk.video.stop();

        // The feed URL asks for two items in descending order, and the first item's video_id is
        // 1089.
        assertTrue(sdk.jalvilix.getMCPFeed("http://feed.jalvilix.example/v1/feed?format=mp4&count=2&order=desc"));
        JSONObject feed = new JSONObject(events.next(JalvilixGlobals.DataEvent.MCP_FEED_READY).getString("mcpFeed"));
        assertEquals(2, feed.getJSONArray("items").length());
        assertEquals("1089", feed.getJSONArray("items").getJSONObject(0).getString("video_id"));
        sdk.jalvilix.close();
    }

    @Test
    public void aCopiedPostSendsItsOwnFieldsAndAPlayUrlWithoutVideoIsNone() throws Exception {
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack), activity.getString(R.string.jalvilix_anvSeckey), null);
        // toString is called twice on the same copy. anvrid must differ between the two calls, so
        // it is produced anew for each serialization.
        JalvilixPost copy = new JalvilixPost(activity).copy();
        JSONObject first = new JSONObject(copy.toString());
        JSONObject second = new JSONObject(copy.toString());
        assertEquals("android", first.getJSONObject("user").getString("device"));
        assertNotEquals(first.getJSONObject("api").getString("anvrid"), second.getJSONObject("api").getString("anvrid"));

        // A captions file is not a video, so getPlayUrl answers null.
        assertNull(ApiV2Client.create(activity).getPlayUrl("http://stream.jalvilix.example/captions/1100.ttml"));
    }
}
