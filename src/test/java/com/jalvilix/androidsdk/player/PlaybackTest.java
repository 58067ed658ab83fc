/*
 * Tests local playback in Robolectric. configured() starts StandInServer, builds an activity and
 * writes the SDK config; player() shows a JalvilixPlayerUI and initialises the SDK's player in it,
 * with the events recorder as the listener. Time advances only when the main looper is idled for a
 * set number of milliseconds, and positions are read from playhead events. Further checks cover an
 * old SDK instance's close() leaving a newer player working through a live-stream restart, a
 * released surface keeping the controller from reporting prepared, and SafeMediaPlayer returning
 * false on a released player.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.os.Looper;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.EventHub.InternalEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/**
 * A video loaded through the SDK plays in JalvilixPlayerUI on the media
 * engine stand-in against the stand-in server; a seek and the end reach the listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.DeviceSurface.class)
public class PlaybackTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty recorder.
     */
    private final Drive.Events events = new Drive.Events();

    /**
     * Position in milliseconds of the latest playhead, as the 20f seek and the 20000 check below
     * show.
     */
    private long position() {
        return events.last(VideoEvent.VIDEO_PLAYHEAD).getLong("position");
    }

    /** An activity with the SDK's config, the stand-in server running. */
    private Activity configured() throws Exception {
        // Started before the config is created, since the config's setup may reach the server.
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack),
                activity.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        return activity;
    }

    /** The SDK with its player in ui, which the activity shows. */
    private JalvilixSDK player(JalvilixPlayerUI ui) {
        // The UI must have been built with an Activity, because its context is cast back to one
        // here.
        Activity activity = (Activity) ui.getContext();
        activity.setContentView(ui);
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, null, events);
        assertTrue(sdk.video.initPlayer(activity, ui));
        return sdk;
    }

    @Test
    public void loadedVideoPlaysSeeksAndEnds() throws Exception {
        JalvilixPlayerUI ui = new JalvilixPlayerUI(configured());
        JalvilixSDK sdk = player(ui);
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(10, () -> events.has(VideoEvent.VIDEO_STARTED));

        // idleFor moves Robolectric's clock forward 3000 ms and runs every task that comes due;
        // the check allows 500 ms for the time before playhead ticks began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue("playhead at " + position(), position() >= 2500);
        // 45500 ms is the duration the player reports for video 1000 in this setup.
        assertEquals(45500, events.last(VideoEvent.VIDEO_PLAYHEAD).getLong("duration"));

        // seek takes seconds: 20f must put the playhead between 20000 and 21999 ms once one more
        // second has run.
        assertTrue(sdk.video.seek(20f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue("playhead at " + position(), position() >= 20000 && position() < 22000);

        // Playing the remaining 25 s or so brings VIDEO_ENDED and then, because the playlist holds
        // only this video, the playlist-completed event.
        await(500, () -> events.has(VideoEvent.VIDEO_ENDED));
        await(100, () -> events.has(VideoEvent.VIDEO_PLAYLIST_COMPLETED));
        // the app counts a video as watched through when the last playhead reaches its whole seconds (45)
        assertTrue("last playhead " + position(), position() >= 45000);
        assertFalse(events.has(VideoEvent.VIDEO_PLAYBACK_ERROR));
    }

    @Test
    public void aNewPlayerOutlivesTheOldOnesCloseAndALiveStreamRestarts() throws Exception {
        Activity activity = configured();
        // The old instance makes its player first and gets the same recorder, so both players
        // report into it.
        JalvilixSDK old = JalvilixSDK.getInstance(activity, null, events);
        assertTrue(old.video.initPlayer(activity, new JalvilixPlayerUI(activity)));
        JalvilixSDK sdk = player(new JalvilixPlayerUI(activity));
        // as when the activity is recreated: the old player is closed after the new one was made
        assertTrue(old.jalvilix.close());
        // The direct type takes a JSON description instead of an id; "isVod":false marks the
        // stream as live.
        assertTrue(sdk.video.load("{\"url\":\"http://stream.jalvilix.example/hls/1100/media.m3u8\",\"video_format\":\"m3u8\",\"isVod\":false}",
                JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT));
        await(10, () -> events.has(VideoEvent.VIDEO_STARTED));

        // a missing segment restarts the live stream
        events.clear();
        // Sends the restart event straight through the controller, as the player would on a
        // missing segment.
        VideoPlaybackController.dispatchInternalEvent(InternalEvent.EVENT_RESTART_STREAM, null);
        await(10, () -> events.has(VideoEvent.VIDEO_STARTED));
    }

    @Test
    public void aPlayerReadyWithoutASurfaceIsNotReportedPrepared() throws Exception {
        JalvilixPlayerUI ui = new JalvilixPlayerUI(configured());
        JalvilixSDK sdk = player(ui);
        // The surface is released before the load, so the engine can become ready with nothing to
        // draw on.
        ui.player.getVideoView().getHolder().getSurface().release();
        // Cleared so the wait below can only be met by this load's media request.
        StandInServer.clearRequests();
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(() -> StandInServer.requests().contains("media.jalvilix.example GET /video/1000.mp4"));
        VideoPlaybackController controller = VideoPlaybackController.getInstance();
        // Waits until the state leaves PREPARING, then requires that it went back to IDLE rather
        // than on to a prepared state.
        await(() -> !"PREPARING".equals(controller.getVideoStatus().getString("state")));
        assertEquals("IDLE", controller.getVideoStatus().getString("state"));
        assertFalse(events.has(VideoEvent.VIDEO_PREPARED));
        assertFalse(events.has(VideoEvent.VIDEO_STARTED));
    }

    @Test
    public void safePlayerReportsAStartPauseOrStopThatFails() {
        // Robolectric shadows MediaPlayer, so shadowOf can set how this player behaves.
        SafeMediaPlayer player = new SafeMediaPlayer();
        // as a device does: a call on a released player throws IllegalStateException
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        List<String> heard = new ArrayList<>();
        player.setPlaybackListener(new SafeMediaPlayer.PlaybackListener() {
            @Override
            public void onStarted() {
                heard.add("started");
            }

            @Override
            public void onPaused() {
                heard.add("paused");
            }
        });
        // After release each call fails inside the player; the assertions require every wrapper to
        // return false and the listener to hear nothing.
        player.release();
        assertFalse(player.playWithCallback());
        assertFalse(player.pauseWithCallback());
        assertFalse(player.stopSafe());
        assertTrue(heard.toString(), heard.isEmpty());
    }
}
