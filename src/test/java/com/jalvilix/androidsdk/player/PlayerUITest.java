/*
 * Tests JalvilixPlayerUI as the SDK and simulated user input drive it. setUp starts the server,
 * shows the UI and initialises the SDK's player with the events recorder before each test, so
 * every test begins with an idle player. Views are found by their type through Drive, actions are
 * clicks, long clicks and seek-bar callbacks, and time passes only through play(). Two tests hand
 * VideoPlaybackController a one-item playlist directly to reach the error overlay; the last checks
 * that logged errors reach the debug text and the clipboard.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI.OverlayButtonTypes;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/**
 * The player UI follows a video loaded through the SDK, and the user's taps on
 * it drive the playback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.DeviceSurface.class)
public class PlayerUITest {

    /**
     * Receives the events of the SDK created in setUp.
     */
    private final Drive.Events events = new Drive.Events();
    /**
     * Built fresh in setUp for every test, together with ui and sdk.
     */
    private Activity activity;
    private JalvilixPlayerUI ui;
    private JalvilixSDK sdk;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        Context context = RuntimeEnvironment.getApplication();
        JalvilixConfig.createNew(context, context.getString(R.string.jalvilix_anvack),
                context.getString(R.string.jalvilix_anvSeckey), new JSONObject());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
        sdk = JalvilixSDK.getInstance(activity, null, events);
        assertTrue(sdk.video.initPlayer(activity, ui));
    }

    /**
     * Moves the main looper's clock forward by ms and runs the tasks that come due; play(0) runs
     * only the tasks already due.
     */
    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playerShowsPlaybackAndTapsPauseResumeAndSeek() throws Exception {
        // The loading spinner, the seek bar and the play/pause button are found by their type
        // within the player and the control bar.
        ProgressBar spinner = Drive.find(ui.player, ProgressBar.class);
        JalvilixSeekBarUI seekBar = Drive.find(ui.controlBar, JalvilixSeekBarUI.class);
        ImageButton playButton = Drive.find(ui.controlBar, ImageButton.class);
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(10, () -> events.has(VideoEvent.VIDEO_STARTED));
        play(3000);
        assertEquals(View.GONE, spinner.getVisibility());
        // Three seconds of playing must have moved the seek bar off zero.
        assertTrue("progress " + seekBar.getProgress(), seekBar.getProgress() > 0);

        // a tap on the video hides the control bar, the next shows it until the hide timeout
        ui.player.getVideoView().performClick();
        play(1000);
        // A hidden bar is expected to be INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, ui.controlBar.getVisibility());
        ui.player.getVideoView().performClick();
        play(1000);
        assertEquals(View.VISIBLE, ui.controlBar.getVisibility());
        // The bar is still visible 1 s after the second tap and hidden 4 s after it, so the hide
        // timeout falls in that range.
        play(3000);
        assertEquals(View.INVISIBLE, ui.controlBar.getVisibility());

        playButton.performClick();
        await(10, () -> events.has(VideoEvent.VIDEO_PAUSED));
        // Taken while paused; two more seconds must leave the bar where it is.
        int progress = seekBar.getProgress();
        play(2000);
        assertEquals(progress, seekBar.getProgress());
        playButton.performClick();
        await(10, () -> events.has(VideoEvent.VIDEO_RESUMED));

        // the user drags the seek bar to the middle
        seekBar.onStartTrackingTouch(seekBar);
        // Per the comment above, 50 is the middle of the bar.
        seekBar.setProgress(50);
        seekBar.onStopTrackingTouch(seekBar);
        play(1000);
        // One second of playing after the seek may move the bar by at most 5 more units.
        assertTrue("progress " + seekBar.getProgress(), seekBar.getProgress() >= 50 && seekBar.getProgress() < 56);

        // the last ImageButton of the bar is the full-screen button
        List<ImageButton> buttons = Drive.views(ui.controlBar, ImageButton.class);
        // The button is picked by its position as the last ImageButton, not by its id.
        buttons.get(buttons.size() - 1).performClick();
        play(100);
        assertTrue(events.has(VideoEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED));
        // Both flags must be set, and only these.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, ui.player.getSystemUiVisibility());
        assertFalse(events.has(VideoEvent.VIDEO_PLAYBACK_ERROR));
    }

    @Test
    public void mediaThatFailsShowsTheErrorStateAndTheNextVideoPlays() throws Exception {
        ProgressBar spinner = Drive.find(ui.player, ProgressBar.class);
        VideoPlaybackController controller = VideoPlaybackController.getInstance();
        // Marks where this test's requests begin, so only those are searched below.
        int requests = StandInServer.requests().size();
        controller.playPlaylist(new ArrayList<>(Collections.singletonList(Playable.createNew(
                "http://media.jalvilix.example/video/999.mp4", true, JalvilixPlaybackOptions.getInstance()))));
        await(10, () -> events.has(VideoEvent.VIDEO_PLAYBACK_ERROR));
        play(100);
        assertEquals(View.GONE, spinner.getVisibility());
        // The error state is shown as the ERROR overlay button, after the spinner has gone.
        assertTrue(ui.player.isOverlayButton(OverlayButtonTypes.ERROR));
        assertFalse(events.has(VideoEvent.VIDEO_STARTED));
        assertTrue(StandInServer.requests().subList(requests, StandInServer.requests().size())
                .contains("media.jalvilix.example GET /video/999.mp4"));

        // The same controller plays a working file right after the failure, so the error does not
        // block the next item.
        controller.playPlaylist(new ArrayList<>(Collections.singletonList(Playable.createNew(
                "http://media.jalvilix.example/video/1001.mp4", true, JalvilixPlaybackOptions.getInstance()))));
        await(10, () -> events.has(VideoEvent.VIDEO_STARTED));
    }

    @Test
    public void aStreamOfAFormatThePlayerCannotPlayShowsTheErrorState() throws Exception {
        // The player's error path, not a network failure, is expected for this webm URL.
        VideoPlaybackController.getInstance().playPlaylist(new ArrayList<>(Collections.singletonList(Playable.createNew(
                "http://media.jalvilix.example/live/1000.webm", false, JalvilixPlaybackOptions.getInstance()))));
        await(10, () -> events.has(VideoEvent.VIDEO_PLAYBACK_ERROR));
        play(100);
        assertTrue(ui.player.isOverlayButton(OverlayButtonTypes.ERROR));
    }

    @Test
    public void loggedErrorsShowInTheDebugTextThatALongPressCopies() {
        AnvtLog.e("PlayerUITest", "stream stalled");
        // Runs the UI updates that logging posted to the main looper.
        play(0);
        String debug = ui.player.debugTextView.getText().toString();
        // Each logged line shows as "tag: message" ending in a newline.
        assertTrue(debug, debug.contains("PlayerUITest: stream stalled\n"));
        ui.player.debugTextView.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long press copies the whole debug text, exactly as displayed.
        assertEquals(debug, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
