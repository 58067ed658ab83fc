/*
 * Drives one video through the SDK with the analytics plugins on and checks that each collector
 * host got its own event names in order. It then drives RealTimeAnalytics directly, and finally
 * the heartbeat metadata manager. Each test starts StandInServer and stores in from how many
 * beacons AnalyticsServer already held, so beacons() looks only at what arrived afterwards. from
 * must be set before any assertion calls beacons(). realTimeWithLoaded builds a config and feeds
 * RealTimeAnalytics a load event. The tests then push video and internal events and call sendCycle
 * to send reports, stopping the server in between so one send cannot be delivered.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.data.metadata.heart.NbcAdobeHeartMetadataManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import standin.AnalyticsServer;
import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/**
 * With the analytics plugins switched on in the stand-in config, a video's load, start,
 * pause, progress and end reach every plugin's collector; the Nielsen opt-out URL is read and set.
 * RealTimeAnalytics keeps a report that did not go through and sends it first when it can, and
 * reports a playback failure after the start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.DeviceSurface.class)
public class AnalyticsPluginsTest {

    /**
     * Collector passed to JalvilixSDK.getInstance; the tests poll it with has() to wait for player
     * events.
     */
    private final Drive.Events events = new Drive.Events();
    /**
     * Index into AnalyticsServer.beacons() where the current test's beacons begin, so that beacons
     * already recorded before the test are ignored.
     */
    private int from;

    /** Whether the host got beacons holding the texts, in this order, since the test began. */
    private boolean beacons(String host, String... texts) {
        List<String> all = AnalyticsServer.beacons();
        int found = 0;
        // Matches the texts as an ordered subsequence. Each beacon that starts with the host and a
        // space moves found past every next text it contains, so one beacon can satisfy several
        // texts in a row, and beacons in between are allowed. For texts a, b and beacons "h a", "h
        // x", "h b", found goes 1, 1, 2 and the call returns true.
        for (String beacon : all.subList(from, all.size())) {
            while (beacon.startsWith(host + " ") && found < texts.length && beacon.contains(texts[found])) found++;
        }
        // With no texts, found stays 0 and the result is true.
        return found == texts.length;
    }

    @Test
    public void videoPlaybackReachesEveryPluginsCollector() throws Exception {
        // The servers must be up before createNew, which reads the access key's config from the
        // config server.
        StandInServer.start();
        from = AnalyticsServer.beacons().size();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack), activity.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, null, events);
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        assertTrue(sdk.video.initPlayer(activity, ui));
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        // Waits for the start before moving the main looper clock, so the timed reports run while
        // the video plays.
        await(100, () -> events.has(VideoEvent.VIDEO_STARTED));
        // Advancing 12 s covers at least two heartbeat progress intervals and one real-time report
        // interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // while the video plays, the heartbeat's progress goes out every 5 s of real time, RealTime's reports every 10 s
        await(0, () -> beacons("hb.heartbeat.example", "\"event\":\"play\"", "\"event\":\"progress\"")
                && beacons("rt.analytics.example", "start-trycontent", "start-ok"));
        // Pause and resume while playing, so each collector sees both before the end.
        assertTrue(sdk.video.pause());
        assertTrue(sdk.video.resume());
        await(100, () -> events.has(VideoEvent.VIDEO_ENDED));

        // Each await names one collector host and that host's own spelling of the same player
        // events: load, start, progress, pause, resume and end.
        await(() -> beacons("qos.akamai.example", "\"e\":\"load\"", "\"e\":\"start\"", "\"e\":\"progress\"", "\"e\":\"pause\"", "\"e\":\"resume\"", "\"e\":\"end\""));
        await(() -> beacons("pings.conviva.example", "\"t\":\"session_start\"", "\"st\":\"playing\"", "\"t\":\"heartbeat\"", "\"st\":\"paused\"", "\"t\":\"session_end\""));
        await(() -> beacons("mobiletest.jalvilix.example", "VIDEO_LOAD_SUCCESS", "VIDEO_STARTED", "VIDEO_PLAYHEAD", "VIDEO_PAUSED", "VIDEO_ENDED"));
        await(() -> beacons("beacon.scorecard.example", "\"ns_st_ev\":\"play\"", "\"ns_st_ui\":\"progress\"", "\"ns_st_ev\":\"pause\"", "\"ns_st_ev\":\"end\""));
        await(() -> beacons("hb.heartbeat.example", "\"event\":\"load\"", "\"event\":\"sessionStart\"", "\"event\":\"play\"", "\"event\":\"progress\"", "\"event\":\"pause\"", "\"event\":\"complete\"", "\"event\":\"unload\""));
        await(() -> beacons("dcr.nielsen.example", "\"ev\":\"play\"", "\"ev\":\"stop\""));

        // The opt-out URL getter ends in optout=0 until the setter is given the app-side URL
        // ending in 1; afterwards it ends in optout=1.
        assertEquals("http://dcr.nielsen.example/optout?appid=PGAN-TVR-1&optout=0", sdk.analytics.getNielsenUserOptOutUrl());
        assertTrue(sdk.analytics.setNielsenUserOptOutUrl("nielsenappsdk://1"));
        assertEquals("http://dcr.nielsen.example/optout?appid=PGAN-TVR-1&optout=1", sdk.analytics.getNielsenUserOptOutUrl());
        sdk.jalvilix.close();
    }

    /** Real-time analytics of a loaded video (mcp 7, owner 21) of the given upload. */
    private RealTimeAnalytics realTimeWithLoaded(String upload) throws Exception {
        StandInServer.start();
        from = AnalyticsServer.beacons().size();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack), activity.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        RealTimeAnalytics analytics = new RealTimeAnalytics(activity);
        Bundle load = new Bundle();
        // The reports' aid joins mcp_id, owner_id and upload_id with ~, so upload u7 gives 7~21~u7
        // in the expected beacons.
        load.putString("videoJson", "{\"mcp_id\":\"7\",\"owner_id\":\"21\",\"upload_id\":\"" + upload + "\"}");
        // RealTimeAnalytics takes the video ids from this load event and reports later events
        // against them.
        analytics.onDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "", load);
        return analytics;
    }

    @Test
    public void realTimeReportsAFailedStartAndResendsAReportThatDidNotGoThrough() throws Exception {
        RealTimeAnalytics analytics = realTimeWithLoaded("u7");
        // PLAY_NEXT_ITEM comes before the error, so the error is reported as start-fail after
        // start-trycontent.
        analytics.onInternalEvent(EventHub.InternalEvent.PLAY_NEXT_ITEM, new Bundle());
        analytics.onVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, new Bundle());
        // With the server stopped, this cycle cannot deliver the start-fail report. The next cycle
        // must still send it, ahead of the rebuffer report caused by BUFFERING_STARTED.
        StandInServer.stop();
        analytics.sendCycle();
        StandInServer.start();
        analytics.onVideoEvent(VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
        analytics.sendCycle();
        // Both strings must appear in this order, which proves the kept report went out before the
        // new one.
        await(() -> beacons("rt.analytics.example", "start-trycontent\",\"start-fail\":\"\",\"dma\":\"1\",\"dev\":\"mobile\",\"aid\":\"7~21~u7\"",
                "\"act\":\"rebuffer\",\"dma\":\"1\",\"dev\":\"mobile\",\"aid\":\"7~21~u7\""));
    }

    @Test
    public void realTimeReportsAPlaybackFailureAfterTheStartAndKeepsNoThreadPerItem() throws Exception {
        RealTimeAnalytics analytics = realTimeWithLoaded("u8");
        // Snapshot of live threads, so that only threads started by PLAY_NEXT_ITEM are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        analytics.onInternalEvent(EventHub.InternalEvent.PLAY_NEXT_ITEM, new Bundle());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer- by default. Each new such thread must end
            // within 2 s, so no timer thread stays alive for the item.
            if (!before.contains(t) && t.getName().startsWith("Timer-")) {
                t.join(2000);
                assertFalse(t.getName() + " left running", t.isAlive());
            }
        }
        // The error now follows VIDEO_STARTED, so it is reported as play-fail rather than
        // start-fail.
        analytics.onVideoEvent(VideoEvent.VIDEO_STARTED, new Bundle());
        analytics.onVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, new Bundle());
        analytics.sendCycle();
        await(() -> beacons("rt.analytics.example", "event:play-fail", "\"aid\":\"7~21~u8\""));
    }

    @Test
    public void heartbeatMetadataTakesAVideoWithAnEmptyAirDate() throws Exception {
        NbcAdobeHeartMetadataManager metadata = new NbcAdobeHeartMetadataManager();
        Bundle load = new Bundle();
        // ts_airdate is an empty string. The load must still fill videoguid from upload_id and
        // videoprogram from program_name.
        load.putString("videoJson", "{\"upload_id\":\"u9\",\"ts_airdate\":\"\",\"program_name\":\"News\"}");
        metadata.handleDataEvent(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "", load);
        assertEquals("u9", metadata.getMetadataMap().get("videoguid"));
        assertEquals("News", metadata.getMetadataMap().get("videoprogram"));
    }
}
