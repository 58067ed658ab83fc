package com.zalnodex.gan.data;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PlaybackTest;
import com.jalvilix.androidsdk.player.VideoPlaybackController;
import com.zalnodex.gan.Initalize;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.MainActivity;
import com.zalnodex.gan.views.NewsPortraitFragment;
import com.zalnodex.gan.views.adapters.ViewPagerNewsAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job A6: a tapped news image plays its video in the page through PlayerManager and the SDK, and
 * the next news item plays when it ends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DeviceSurface.class)
public class PlayerManagerTest {

    private final List<VideoEvent> events = Collections.synchronizedList(new ArrayList<VideoEvent>());
    private final TomoNewsApplication app = TomoNewsApplication.getApplication();
    private MainActivity main;

    /** A configured user's start, up to the news list of MainActivity. */
    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        app.getPreferences().edit()
                .putBoolean(app.getString(R.string.preferences_key_settings), true)
                .putStringSet(app.getString(R.string.preferences_key_settings_selectedCategories), new HashSet<>(Arrays.asList("U.S.", "Sports")))
                .commit();
        final Initalize initalize = Robolectric.buildActivity(Initalize.class).setup().get();
        Intent next = await(() -> shadowOf(initalize).getNextStartedActivity(), 50);
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        VideoPlaybackController.getInstance().addVideoEventListener((event, extra) -> {
            events.add(event);
            return false;
        });
    }

    /** Runs the main looper, step ms of clock at a time, until the value is there. */
    private static <T> T await(Callable<T> value, long step) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private boolean count(VideoEvent event, int n) {
        return Collections.frequency(new ArrayList<>(events), event) >= n;
    }

    private static <T extends View> List<T> shown(View view, Class<T> type, List<T> out) {
        if (!view.isShown()) return out;
        if (type.isInstance(view)) out.add(type.cast(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    @Test
    public void tappedNewsImagePlaysInThePageAndTheNextNewsFollows() throws Exception {
        final ListView list = await(() -> {
            List<ListView> lists = shown(main.getWindow().getDecorView(), ListView.class, new ArrayList<>());
            return lists.isEmpty() || lists.get(0).getCount() < 3 ? null : lists.get(0);
        }, 50);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        View image = await(() -> {
            ViewPager pager = shown(main.getWindow().getDecorView(), ViewPager.class, new ArrayList<>()).get(0);
            Fragment page = ((ViewPagerNewsAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
            if (!(page instanceof NewsPortraitFragment) || page.getView() == null) return null;
            // the header image of the page's list, which a tap plays
            for (View v : shown(page.getView(), View.class, new ArrayList<>())) {
                if (v.getId() == R.id.news_image_imageview && v.hasOnClickListeners()) return v;
            }
            return null;
        }, 50);
        image.performClick();
        await(() -> events.contains(VideoEvent.VIDEO_PLAYHEAD), 10);

        PlayerManager playerManager = app.getPlayerManager();
        News first = playerManager.getPlayingNews();
        JalvilixPlayerUI player = shown(main.getWindow().getDecorView(), JalvilixPlayerUI.class, new ArrayList<>()).get(0);
        assertEquals(R.id.news_video_container, ((View) player.getParent()).getId());

        ImageButton playButton = shown(player.controlBar, ImageButton.class, new ArrayList<>()).get(0);
        playButton.performClick();
        await(() -> events.contains(VideoEvent.VIDEO_PAUSED), 10);
        playButton.performClick();
        await(() -> events.contains(VideoEvent.VIDEO_RESUMED), 10);

        await(() -> events.contains(VideoEvent.VIDEO_ENDED), 500);
        assertTrue(app.getDataManager().isWatchedVideo(first));
        await(() -> count(VideoEvent.VIDEO_STARTED, 2), 50);
        assertNotEquals(first.getNewsID(), playerManager.getPlayingNews().getNewsID());
        assertFalse(events.contains(VideoEvent.VIDEO_PLAYBACK_ERROR));
    }

    @Test
    public void aLoadTheSdkRefusesShowsThatPlayingFailed() throws Exception {
        News news = new News();
        news.setNewsID("");
        app.getPlayerManager().playMedia(news, null);
        AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog(), 10);
        assertEquals("Play video has failed.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
