package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.os.Looper;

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
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/**
 * Job S3 (playback side): a video loaded through the SDK plays in JalvilixPlayerUI on the media
 * engine stand-in against the stand-in server; a seek and the end reach the listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.DeviceSurface.class)
public class PlaybackTest {

    private final Drive.Events events = new Drive.Events();

    private long position() {
        return events.last(VideoEvent.VIDEO_PLAYHEAD).getLong("position");
    }

    @Test
    public void loadedVideoPlaysSeeksAndEnds() throws Exception {
        StandInServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack),
                activity.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        JalvilixPlayerUI ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        JalvilixSDK sdk = JalvilixSDK.getInstance(activity, null, events);
        assertTrue(sdk.video.initPlayer(activity, ui));
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(10, () -> events.has(VideoEvent.VIDEO_STARTED));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue("playhead at " + position(), position() >= 2500);
        assertEquals(45500, events.last(VideoEvent.VIDEO_PLAYHEAD).getLong("duration"));

        assertTrue(sdk.video.seek(20f));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue("playhead at " + position(), position() >= 20000 && position() < 22000);

        await(500, () -> events.has(VideoEvent.VIDEO_ENDED));
        await(100, () -> events.has(VideoEvent.VIDEO_PLAYLIST_COMPLETED));
        // the app counts a video as watched through when the last playhead reaches its whole seconds (45)
        assertTrue("last playhead " + position(), position() >= 45000);
        assertFalse(events.has(VideoEvent.VIDEO_PLAYBACK_ERROR));
    }
}
