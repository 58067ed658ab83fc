package com.jalvilix.androidsdk.data.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PlaybackTest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.AnalyticsServer;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job S7: with the analytics plugins switched on in the stand-in config, a video's load, start,
 * pause, progress and end reach every plugin's collector; the Nielsen opt-out URL is read and set.
 * RealTimeAnalytics keeps a report that did not go through and sends it first when it can.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DeviceSurface.class)
public class AnalyticsPluginsTest {

    private final List<VideoEvent> events = Collections.synchronizedList(new ArrayList<VideoEvent>());

    private void await(VideoEvent event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Waits until the host recorded beacons holding the texts, in this order. */
    private void awaitBeacons(String host, String... texts) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            List<String> beacons = new ArrayList<>();
            for (String beacon : AnalyticsServer.beacons()) {
                if (beacon.startsWith(host + " ")) beacons.add(beacon);
            }
            int found = 0;
            for (String beacon : beacons) {
                while (found < texts.length && beacon.contains(texts[found])) found++;
            }
            if (found == texts.length) return;
            assertTrue(host + " got no " + texts[found] + " in " + beacons, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void videoPlaybackReachesEveryPluginsCollector() throws Exception {
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack), activity.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, null, (event, extra) -> events.add(event));
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        assertTrue(sdk.video.initPlayer(activity, ui));
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(VideoEvent.VIDEO_STARTED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        Thread.sleep(6000);
        assertTrue(sdk.video.pause());
        assertTrue(sdk.video.resume());
        await(VideoEvent.VIDEO_ENDED);

        awaitBeacons("qos.akamai.example", "\"e\":\"load\"", "\"e\":\"start\"", "\"e\":\"progress\"", "\"e\":\"pause\"", "\"e\":\"resume\"", "\"e\":\"end\"");
        awaitBeacons("pings.conviva.example", "\"t\":\"session_start\"", "\"st\":\"playing\"", "\"t\":\"heartbeat\"", "\"st\":\"paused\"", "\"t\":\"session_end\"");
        awaitBeacons("mobiletest.jalvilix.example", "VIDEO_LOAD_SUCCESS", "VIDEO_STARTED", "VIDEO_PLAYHEAD", "VIDEO_PAUSED", "VIDEO_ENDED");
        awaitBeacons("beacon.scorecard.example", "\"ns_st_ev\":\"play\"", "\"ns_st_ui\":\"progress\"", "\"ns_st_ev\":\"pause\"", "\"ns_st_ev\":\"end\"");
        awaitBeacons("hb.heartbeat.example", "\"event\":\"load\"", "\"event\":\"sessionStart\"", "\"event\":\"play\"", "\"event\":\"progress\"", "\"event\":\"pause\"", "\"event\":\"complete\"");
        awaitBeacons("dcr.nielsen.example", "\"ev\":\"play\"", "\"ev\":\"stop\"");
        awaitBeacons("rt.analytics.example", "start-trycontent", "start-ok");

        assertEquals("http://dcr.nielsen.example/optout?appid=PGAN-TVR-1&optout=0", sdk.analytics.getNielsenUserOptOutUrl());
        assertTrue(sdk.analytics.setNielsenUserOptOutUrl("nielsenappsdk://1"));
        assertEquals("http://dcr.nielsen.example/optout?appid=PGAN-TVR-1&optout=1", sdk.analytics.getNielsenUserOptOutUrl());
        sdk.jalvilix.close();
    }

    @Test
    public void realTimeReportsAFailedStartAndResendsAReportThatDidNotGoThrough() throws Exception {
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack), activity.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        RealTimeAnalytics analytics = new RealTimeAnalytics(activity);
        Bundle load = new Bundle();
        load.putString("videoJson", "{\"mcp_id\":\"7\",\"owner_id\":\"21\",\"upload_id\":\"u7\"}");
        analytics.onDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "", load);
        analytics.onInternalEvent(EventHub.InternalEvent.PLAY_NEXT_ITEM, new Bundle());
        analytics.onVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, new Bundle());
        StandInServer.stop();
        analytics.sendCycle();
        StandInServer.start();
        analytics.onVideoEvent(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
        analytics.sendCycle();
        awaitBeacons("rt.analytics.example", "start-trycontent\",\"start-fail\":\"\",\"dma\":\"1\",\"dev\":\"mobile\",\"aid\":\"7~21~u7\"",
                "\"act\":\"rebuffer\",\"dma\":\"1\",\"dev\":\"mobile\",\"aid\":\"7~21~u7\"");
    }
}
