package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job S3 (UI side): the player UI follows a video loaded through the SDK, and the user's taps on
 * it drive the playback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DeviceSurface.class)
public class PlayerUITest {

    private final List<VideoEvent> events = Collections.synchronizedList(new ArrayList<VideoEvent>());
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
        sdk = JalvilixSDK.getInstance(activity, null, (event, extra) -> {
            events.add(event);
            return false;
        });
        assertTrue(sdk.video.initPlayer(activity, ui));
    }

    private void await(VideoEvent event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < deadline);
            play(10);
            Thread.sleep(10);
        }
        play(0);
    }

    private void play(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The view and its descendants, depth first. */
    private static List<View> all(View view) {
        List<View> views = new ArrayList<>(Collections.singletonList(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        for (View v : all(view)) if (type.isInstance(v)) return type.cast(v);
        return null;
    }

    @Test
    public void playerShowsPlaybackAndTapsPauseResumeAndSeek() throws Exception {
        ProgressBar spinner = find(ui.player, ProgressBar.class);
        JalvilixSeekBarUI seekBar = find(ui.controlBar, JalvilixSeekBarUI.class);
        ImageButton playButton = find(ui.controlBar, ImageButton.class);
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(VideoEvent.VIDEO_STARTED);
        play(3000);
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue("progress " + seekBar.getProgress(), seekBar.getProgress() > 0);

        // a tap on the video hides the control bar, the next shows it until the hide timeout
        ui.player.getVideoView().performClick();
        play(1000);
        assertEquals(View.INVISIBLE, ui.controlBar.getVisibility());
        ui.player.getVideoView().performClick();
        play(1000);
        assertEquals(View.VISIBLE, ui.controlBar.getVisibility());
        play(3000);
        assertEquals(View.INVISIBLE, ui.controlBar.getVisibility());

        playButton.performClick();
        await(VideoEvent.VIDEO_PAUSED);
        int progress = seekBar.getProgress();
        play(2000);
        assertEquals(progress, seekBar.getProgress());
        playButton.performClick();
        await(VideoEvent.VIDEO_RESUMED);

        // the user drags the seek bar to the middle
        seekBar.onStartTrackingTouch(seekBar);
        seekBar.setProgress(50);
        seekBar.onStopTrackingTouch(seekBar);
        play(1000);
        assertTrue("progress " + seekBar.getProgress(), seekBar.getProgress() >= 50 && seekBar.getProgress() < 56);

        // the last ImageButton of the bar is the full-screen button
        List<ImageButton> buttons = new ArrayList<>();
        for (View v : all(ui.controlBar)) if (v instanceof ImageButton) buttons.add((ImageButton) v);
        buttons.get(buttons.size() - 1).performClick();
        play(100);
        assertTrue(events.contains(VideoEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED));
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, ui.player.getSystemUiVisibility());
        assertFalse(events.contains(VideoEvent.VIDEO_PLAYBACK_ERROR));
    }

    @Test
    public void mediaThatFailsShowsTheErrorState() throws Exception {
        ProgressBar spinner = find(ui.player, ProgressBar.class);
        VideoPlaybackController controller = VideoPlaybackController.getInstance();
        controller.playPlaylist(new ArrayList<>(Collections.singletonList(Playable.createNew(
                "http://media.jalvilix.example/video/999.mp4", true, JalvilixPlaybackOptions.getInstance()))));
        await(VideoEvent.VIDEO_PLAYBACK_ERROR);
        play(100);
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(ui.player.isOverlayButton(OverlayButtonTypes.ERROR));
    }

    @Test
    public void loggedErrorsShowInTheDebugTextThatALongPressCopies() {
        AnvtLog.e("PlayerUITest", "stream stalled");
        play(0);
        String debug = ui.player.debugTextView.getText().toString();
        assertTrue(debug, debug.contains("PlayerUITest: stream stalled\n"));
        ui.player.debugTextView.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(debug, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
