package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job S9: with the stand-in cast device available, the cast button connects, the verified session
 * moves playback to CastPlayer on the device, its controls and end come back as video events, and
 * the device going away returns to local playback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DeviceSurface.class)
public class CastTest {

    private final List<VideoEvent> events = Collections.synchronizedList(new ArrayList<VideoEvent>());
    private final List<Bundle> playheads = Collections.synchronizedList(new ArrayList<Bundle>());

    private void await(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("no " + what + " in " + events, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private Bundle lastPlayhead() {
        return playheads.get(playheads.size() - 1);
    }

    private static String device(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://cast-device.example/" + path).openConnection();
        c.setRequestMethod(method);
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    @Test
    public void castButtonMovesPlaybackToTheDeviceAndBack() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        JalvilixConfig.createNew(context, context.getString(R.string.jalvilix_anvack),
                context.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, null, (event, extra) -> {
            events.add(event);
            if (event == VideoEvent.VIDEO_PLAYHEAD) playheads.add(extra);
            return false;
        });
        assertTrue(sdk.video.initPlayer(activity, ui));
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await("local start", () -> events.contains(VideoEvent.VIDEO_STARTED));

        MediaRouteButton cast = ui.controlBar.getCastButton();
        await("cast button", () -> cast.getVisibility() == View.VISIBLE);
        assertTrue(cast.performClick());
        await("verified session", () -> events.contains(VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED));
        assertTrue(events.indexOf(VideoEvent.CHROMECAST_CONNECTED) < events.indexOf(VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED));
        playheads.clear();
        String session = null;
        for (String request : StandInServer.requests()) {
            if (request.matches("cast-device.example POST /sessions/\\w+/media")) session = request.split("/")[2];
        }
        assertTrue("no media load in " + StandInServer.requests(), session != null);
        assertTrue(StandInServer.requests().contains("cast-device.example POST /sessions/" + session + "/messages"));

        // the device plays the video it was given, and CastPlayer reports its playhead
        await("cast playhead", () -> events.contains(VideoEvent.STREAMINFO_ADPOD_LIST) && !playheads.isEmpty()
                && lastPlayhead().getLong("duration") > 0);
        JSONObject status = new JSONObject(device("GET", "sessions/" + session + "/status"));
        assertEquals("u1000", status.getString("video"));
        assertEquals("PLAYING", status.getJSONObject("status").getString("playerState"));
        assertEquals(status.getDouble("duration") * 1000, lastPlayhead().getLong("duration"), 1);

        events.clear();
        assertTrue(sdk.video.pause());
        assertTrue(events.contains(VideoEvent.VIDEO_PAUSED));
        assertEquals("PAUSED", new JSONObject(device("GET", "sessions/" + session + "/status"))
                .getJSONObject("status").getString("playerState"));
        assertTrue(sdk.video.resume());
        assertTrue(events.contains(VideoEvent.VIDEO_RESUMED));
        long duration = lastPlayhead().getLong("duration");
        assertTrue(sdk.video.seek((duration - 1500) / 1000f));
        await("playhead after the seek", () -> lastPlayhead().getLong("position") >= duration - 1500);
        await("end", () -> events.contains(VideoEvent.VIDEO_ENDED));

        // the next video plays on the device too, until the receiver stops: then it goes on locally
        events.clear();
        assertTrue(sdk.video.load("1001", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await("next video on the device", () -> events.contains(VideoEvent.STREAMINFO_ADPOD_LIST));
        assertEquals("u1001", new JSONObject(device("GET", "sessions/" + session + "/status")).getString("video"));
        StandInServer.clearRequests();
        device("DELETE", "sessions/" + session);
        await("disconnect", () -> events.contains(VideoEvent.CHROMECAST_DISCONNECTED));
        await("local start", () -> events.contains(VideoEvent.VIDEO_STARTED));
        assertTrue(StandInServer.requests().contains("media.jalvilix.example GET /video/1001.mp4"));
    }
}
