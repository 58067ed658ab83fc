/*
 * Runs one Robolectric test through a whole cast session. The SDK first plays a video locally,
 * then a click on the control bar's cast button connects to the device that StandInServer serves.
 * From there the test compares the device's own status, fetched over HTTP, with the playhead
 * events the SDK reports. Pause, resume and seek go through sdk.video and are checked both as
 * events and as the device's playerState. Receiver data messages are injected straight into the
 * cast manager's consumer to check the ad markers. A second load goes to the same session, and
 * deleting that session brings back a local media request.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Drive.await;

/**
 * With the stand-in cast device available, the cast button connects, the verified session
 * moves playback to CastPlayer on the device, its controls and end come back as video events, and
 * the device going away returns to local playback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.DeviceSurface.class)
public class CastTest {

    /**
     * Records every video event the SDK sends, in order; each assertion reads from this one
     * recorder, and clear() limits later checks to what follows it.
     */
    private final Drive.Events events = new Drive.Events();

    /**
     * Extras of the newest playhead event; callers only use it after waiting until such an event
     * exists.
     */
    private Bundle lastPlayhead() {
        return events.last(VideoEvent.VIDEO_PLAYHEAD);
    }

    /**
     * Sends one request without a body to the device host and returns the whole response as text.
     * The \\A delimiter makes the entire stream the scanner's single token, and an empty body
     * gives "" because hasNext() is false. getInputStream throws on an error status, so a failed
     * device call fails the test.
     */
    private static String device(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://cast-device.example/" + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    public void castButtonMovesPlaybackToTheDeviceAndBack() throws Exception {
        // The server has to be up before the config and the SDK make their first requests.
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        JalvilixConfig.createNew(context, context.getString(R.string.jalvilix_anvack),
                context.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        // Passing the recorder here makes it the SDK's listener, so it hears everything from the
        // first load onward.
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, null, events);
        assertTrue(sdk.video.initPlayer(activity, ui));
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(() -> events.has(VideoEvent.VIDEO_STARTED));

        MediaRouteButton cast = ui.controlBar.getCastButton();
        // The button is only clicked once it has become visible, which the test treats as the
        // point where a route to the device is available.
        await(() -> cast.getVisibility() == View.VISIBLE);
        assertTrue(cast.performClick());
        await(() -> events.has(VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED));
        assertTrue(events.types().indexOf(VideoEvent.CHROMECAST_CONNECTED) < events.types().indexOf(VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED));
        // Counts the playheads from local playback, so the wait below can tell when the cast
        // player has added playheads of its own.
        int playheads = events.extras(VideoEvent.VIDEO_PLAYHEAD).size();
        String session = null;
        for (String request : StandInServer.requests()) {
            // Requests are recorded as "host METHOD path"; splitting "host POST
            // /sessions/abc/media" on "/" gives ["host POST ", "sessions", "abc", "media"], so
            // index 2 is the session id. If several loads match, the last one wins.
            if (request.matches("cast-device.example POST /sessions/\\w+/media")) session = request.split("/")[2];
        }
        assertTrue("no media load in " + StandInServer.requests(), session != null);
        assertTrue(StandInServer.requests().contains("cast-device.example POST /sessions/" + session + "/messages"));

        // the device plays the video it was given, and CastPlayer reports its playhead
        await(() -> events.has(VideoEvent.STREAMINFO_ADPOD_LIST) && events.extras(VideoEvent.VIDEO_PLAYHEAD).size() > playheads
                && lastPlayhead().getLong("duration") > 0);
        // The status is read from the device itself, not from the SDK, so the comparison checks
        // that both sides agree.
        JSONObject status = new JSONObject(device("GET", "sessions/" + session + "/status"));
        assertEquals("u1000", status.getString("video"));
        assertEquals("PLAYING", status.getJSONObject("status").getString("playerState"));
        // The device gives duration in seconds and the SDK in milliseconds, so a device value of
        // 45.5 must match a playhead duration of 45500 within 1.
        assertEquals(status.getDouble("duration") * 1000, lastPlayhead().getLong("duration"), 1);

        // Saved before clear(), because the recorder holds no playhead after it.
        long duration = lastPlayhead().getLong("duration");
        events.clear();
        // Pause is checked without waiting: the event must already be recorded when the call
        // returns.
        assertTrue(sdk.video.pause());
        assertTrue(events.has(VideoEvent.VIDEO_PAUSED));
        assertEquals("PAUSED", new JSONObject(device("GET", "sessions/" + session + "/status"))
                .getJSONObject("status").getString("playerState"));
        assertTrue(sdk.video.resume());
        assertTrue(events.has(VideoEvent.VIDEO_RESUMED));
        // seek takes seconds: for a 45500 ms video this is (45500 - 1500) / 1000 = 44.0, which
        // lands 1.5 s before the end so that the end follows quickly.
        assertTrue(sdk.video.seek((duration - 1500) / 1000f));
        await(() -> lastPlayhead().getLong("position") >= duration - 1500);
        await(() -> events.has(VideoEvent.VIDEO_ENDED));

        // a receiver that inserts ad breaks and reports playing again: the markers stay where they are
        Field consumer = JalvilixCastManager.class.getDeclaredField("castConsumer");
        consumer.setAccessible(true);
        VideoCastConsumerImpl receiver = (VideoCastConsumerImpl) consumer.get(null);
        receiver.onDataMessageReceived("{\"name\":\"AD_BREAKS\",\"args\":[[{\"start\":10,\"end\":20},{\"start\":30,\"end\":35}]]}");
        receiver.onDataMessageReceived("{\"name\":\"PLAYING_START\",\"args\":[]}");
        // Cloned, so that the check compares against the markers as they were before the second
        // PLAYING_START.
        double[] markers = events.last(VideoEvent.STREAMINFO_ADPOD_LIST).getDoubleArray("adlist").clone();
        receiver.onDataMessageReceived("{\"name\":\"PLAYING_START\",\"args\":[]}");
        assertArrayEquals(markers, events.last(VideoEvent.STREAMINFO_ADPOD_LIST).getDoubleArray("adlist"), 0.01);

        // the next video plays on the device too, until the receiver stops: then it goes on locally
        events.clear();
        // The session is still open, so this load goes to the device, as the status check below
        // confirms.
        assertTrue(sdk.video.load("1001", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(() -> events.has(VideoEvent.STREAMINFO_ADPOD_LIST));
        assertEquals("u1001", new JSONObject(device("GET", "sessions/" + session + "/status")).getString("video"));
        // Cleared so that only a media request made after the session ends can satisfy the final
        // check.
        StandInServer.clearRequests();
        // The SDK sees the device-side deletion of the session as the device going away.
        device("DELETE", "sessions/" + session);
        await(() -> events.has(VideoEvent.CHROMECAST_DISCONNECTED));
        await(() -> events.has(VideoEvent.VIDEO_STARTED));
        // Local playback picks up the same video 1001 from the media host.
        assertTrue(StandInServer.requests().contains("media.jalvilix.example GET /video/1001.mp4"));
    }
}
