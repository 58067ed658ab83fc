package com.zalnodex.gan.views;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.PlaybackTest;
import com.jalvilix.androidsdk.player.VideoPlaybackController;
import com.zalnodex.gan.Initalize;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job A6: tapping the image of a news page plays its video in the page (PlayerManager and the SDK
 * against the stand-in server); the video is marked watched and at its end the next news plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DeviceSurface.class)
public class PlayVideoTest {

    private final List<VideoEvent> events = Collections.synchronizedList(new ArrayList<VideoEvent>());

    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    private void await(VideoEvent event) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60000;
        while (!events.contains(event)) {
            assertTrue("no " + event + " in " + events, System.currentTimeMillis() < deadline);
            idle(100);
        }
    }

    private static <T extends View> List<T> shown(View view, Class<T> type, int id, List<T> found) {
        if (type.isInstance(view) && (id == 0 || view.getId() == id) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), type, id, found);
        }
        return found;
    }

    private static List<String> media() {
        List<String> media = new ArrayList<>();
        for (String request : StandInServer.requests()) {
            if (request.startsWith("media.jalvilix.example GET /video/")) media.add(request);
        }
        return media;
    }

    @Test
    public void tappedNewsImagePlaysItsVideoInThePageAndThenTheNextNews() throws Exception {
        StandInServer.start();
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        app.getPreferences().edit()
                .putBoolean(app.getString(R.string.preferences_key_settings), true)
                .putStringSet(app.getString(R.string.preferences_key_settings_selectedCategories), new HashSet<>(Arrays.asList("U.S.", "Sports")))
                .commit();
        Initalize initalize = Robolectric.buildActivity(Initalize.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            idle(100);
            next = shadowOf(initalize).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(4000);
        VideoPlaybackController.getInstance().addVideoEventListener((event, extra) -> {
            events.add(event);
            return false;
        });
        View screen = main.getWindow().getDecorView();
        ListView list = shown(screen, ListView.class, 0, new ArrayList<ListView>()).get(0);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        idle(2000);

        shown(screen, View.class, R.id.news_image_imageview, new ArrayList<View>()).get(0).performClick();
        await(VideoEvent.VIDEO_STARTED);
        assertEquals(1, shown(screen.findViewById(R.id.news_video_container), JalvilixPlayerUI.class, 0,
                new ArrayList<JalvilixPlayerUI>()).size());
        String first = media().get(0);
        News news = app.getDataManager().getCurrentVisibleNews();
        assertTrue(first, first.contains("/video/" + news.getNewsID() + ".mp4"));
        assertFalse(app.getDataManager().isWatchedVideo(news));
        idle((long) (news.getDuration() * 600));
        assertTrue(app.getDataManager().isWatchedVideo(news));

        await(VideoEvent.VIDEO_PLAYLIST_COMPLETED);
        events.clear();
        await(VideoEvent.VIDEO_STARTED);
        List<String> media = media();
        assertTrue(media.toString(), media.size() >= 2 && !media.get(media.size() - 1).equals(first));
    }
}
