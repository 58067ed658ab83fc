package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job S3 (playback side): a video loaded through the SDK plays in JalvilixPlayerUI on the media
 * engine stand-in against the stand-in server; pause, resume, seek and the end reach the listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DeviceSurface.class)
public class PlaybackTest {

    /** The device's display surface, which Robolectric's SurfaceView does not have. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private final List<VideoEvent> events = Collections.synchronizedList(new ArrayList<VideoEvent>());
    private final List<Bundle> playheads = Collections.synchronizedList(new ArrayList<Bundle>());
    private Activity activity;
    private JalvilixPlayerUI ui;

    private final JalvilixGlobals.JalvilixVideoEventListener listener = new JalvilixGlobals.JalvilixVideoEventListener() {
        @Override
        public boolean onVideoEvent(VideoEvent event, Bundle extra) {
            events.add(event);
            if (event == VideoEvent.VIDEO_PLAYHEAD) playheads.add(extra);
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        JalvilixConfig.createNew(context, context.getString(R.string.jalvilix_anvack),
                context.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
    }

    /** Runs the main looper, the clock going on by step ms at a time, until the event came. */
    private void await(VideoEvent event, long step) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(10);
        }
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private long position() {
        return playheads.get(playheads.size() - 1).getLong("position");
    }

    @Test
    public void loadedVideoPlaysPausesResumesSeeksAndEnds() throws Exception {
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, null, listener);
        assertTrue(sdk.video.initPlayer(activity, ui));
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(VideoEvent.VIDEO_STARTED, 10);

        play(3000);
        assertTrue("playhead at " + position(), position() >= 2500);
        assertEquals(45500, playheads.get(playheads.size() - 1).getLong("duration"));

        assertTrue(sdk.video.pause());
        assertTrue(events.contains(VideoEvent.VIDEO_PAUSED));
        int ticks = playheads.size();
        play(2000);
        assertEquals(ticks, playheads.size());

        assertTrue(sdk.video.resume());
        assertTrue(events.contains(VideoEvent.VIDEO_RESUMED));
        assertTrue(sdk.video.seek(20f));
        play(1000);
        assertTrue("playhead at " + position(), position() >= 20000 && position() < 22000);

        await(VideoEvent.VIDEO_ENDED, 500);
        await(VideoEvent.VIDEO_PLAYLIST_COMPLETED, 100);
        // the app counts a video as watched through when the last playhead reaches its whole seconds (45)
        assertTrue("last playhead " + position(), position() >= 45000);
        assertFalse(events.contains(VideoEvent.VIDEO_PLAYBACK_ERROR));
    }

    @Test
    public void mediaThatFailsEndsInTheErrorStateAndTheNextVideoPlays() throws Exception {
        VideoPlaybackController controller = VideoPlaybackController.createNew(activity, ui);
        controller.addVideoEventListener(listener);
        JalvilixPlaybackOptions options = JalvilixPlaybackOptions.getInstance();
        controller.playPlaylist(new ArrayList<>(Arrays.asList(
                Playable.createNew("http://media.jalvilix.example/video/999.mp4", true, options))));
        await(VideoEvent.VIDEO_PLAYBACK_ERROR, 10);
        assertFalse(events.contains(VideoEvent.VIDEO_STARTED));
        assertTrue(StandInServer.requests().contains("media.jalvilix.example GET /video/999.mp4"));

        controller.playPlaylist(new ArrayList<>(Arrays.asList(
                Playable.createNew("http://media.jalvilix.example/video/1001.mp4", true, options))));
        await(VideoEvent.VIDEO_STARTED, 10);
    }
}
