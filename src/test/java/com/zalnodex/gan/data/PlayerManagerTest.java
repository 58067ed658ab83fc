/*
 * Drives the news app through Robolectric from the main screen to its analytics.
 * Screens.startConfigured opens the main screen, then the test taps the second news item and waits
 * for its pager page. A tap on that page's header image starts the video, and the SDK's events are
 * followed through its end into the next news item. Log, beacon and request counts are taken
 * before the start, and each later check only looks at records past those marks. A second test
 * gives PlayerManager a news item with an empty id and expects a failure dialog.
 */
package com.zalnodex.gan.data;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.VideoPlaybackController;
import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.views.MainActivity;
import com.zalnodex.gan.views.NewsPortraitFragment;
import com.zalnodex.gan.views.Screens;
import com.zalnodex.gan.views.adapters.ViewPagerNewsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.AnalyticsServer;
import standin.LoggingServer;
import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testing.Drive.await;

/**
 * A tapped news image plays its video in the page through PlayerManager and the
 * SDK, the next news item plays when it ends, and the app's analytics (NGS logging, comScore,
 * Google Analytics, BugSense) follow the screens and the playback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.DeviceSurface.class)
public class PlayerManagerTest {

    /**
     * Attached to the controller only once the main screen exists, since the app creates the SDK
     * there.
     */
    private final Drive.Events events = new Drive.Events();
    private final TomoNewsApplication app = TomoNewsApplication.getApplication();

    @Test
    public void tappedNewsImagePlaysInThePageTheNextNewsFollowsAndAnalyticsRecordIt() throws Exception {
        StandInServer.start();
        // Counts taken before the app starts, so earlier tests' records are skipped.
        int logged = LoggingServer.events().size();
        int beacons = AnalyticsServer.beacons().size();
        int requests = StandInServer.requests().size();
        final MainActivity main = Screens.startConfigured();
        VideoPlaybackController.getInstance().addVideoEventListener(events);
        // await retries the lambda until it returns something other than null and hands that value
        // back; more than two items are required so that position 1 exists.
        final ListView list = await(() -> Screens.newsList(main) != null && Screens.newsList(main).getCount() > 2 ? Screens.newsList(main) : null);
        // Position 1 is the second item in the list.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        View image = await(() -> {
            ViewPager pager = Drive.find(main.getWindow().getDecorView(), ViewPager.class);
            // The pager's current page comes from the adapter, which keeps the fragment for each
            // position.
            Fragment page = ((ViewPagerNewsAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
            if (!(page instanceof NewsPortraitFragment) || page.getView() == null) return null;
            // the header image of the page's list, which a tap plays
            for (View v : Drive.views(page.getView(), View.class)) {
                // Takes the first view with the image id that has a click listener and is shown.
                if (v.getId() == R.id.news_image_imageview && v.hasOnClickListeners() && v.isShown()) return v;
            }
            return null;
        });
        image.performClick();
        await(10, () -> events.has(VideoEvent.VIDEO_PLAYHEAD));

        PlayerManager playerManager = app.getPlayerManager();
        News first = playerManager.getPlayingNews();
        // The playing news must be the one the pager shows.
        assertEquals(first.getTitle(), app.getDataManager().getCurrentVisibleNews().getTitle());
        assertTrue(StandInServer.requests().subList(requests, StandInServer.requests().size())
                .contains("media.jalvilix.example GET /video/" + first.getNewsID() + ".mp4"));
        JalvilixPlayerUI player = Drive.find(main.getWindow().getDecorView(), JalvilixPlayerUI.class);
        // The player is placed inside the page's video container.
        assertEquals(R.id.news_video_container, ((View) player.getParent()).getId());
        assertFalse(app.getDataManager().isWatchedVideo(first));

        // Not marked watched until the video ends, then marked watched.
        await(500, () -> events.has(VideoEvent.VIDEO_ENDED));
        assertTrue(app.getDataManager().isWatchedVideo(first));
        // A second VIDEO_STARTED means the next news item began.
        await(50, () -> events.extras(VideoEvent.VIDEO_STARTED).size() >= 2);
        News next = playerManager.getPlayingNews();
        assertNotEquals(first.getNewsID(), next.getNewsID());
        assertFalse(events.has(VideoEvent.VIDEO_PLAYBACK_ERROR));

        // NGS logging: the resumed app, the Latest page, the video's progress on the Latest playlist,
        // the next article the pager turned to; BugSense's session
        String latest = "\"menu\":\"" + app.getString(R.string.menu_option_LatestNews) + "\"";
        // The cast applies only to getDuration(), then integer math follows: a duration of 45.5
        // gives 45 * 75 / 100 = 33.
        String seconds = "\"view_through_sec\":" + (int) first.getDuration() * 75 / 100;
        // Waits until every expected log record has arrived past the mark, since logging is sent
        // asynchronously.
        await(() -> logged(logged, "app_resume ") && logged(logged, "page_view ", latest)
                && logged(logged, "video_view ", latest, "\"article_id\":\"" + first.getNewsID() + "\"", seconds)
                && logged(logged, "page_view ", latest, "\"article_id\":\"" + next.getNewsID() + "\"") && logged(logged, "crash ping "));
        // comScore: the article's view, and the app's own stream events with the played news as the clip
        String comScore = "beacon.scorecard.example ";
        // Stream beacons carry the played news id as their clip.
        String clip = "\"ns_st_ci\":\"" + first.getNewsID() + "\"";
        // The same beacon must hold every listed part; the count that follows requires exactly one
        // 75% video_view record for the first video.
        await(() -> has(AnalyticsServer.beacons(), beacons, comScore, "\"ns_type\":\"view\"", "\"name\":\"" + app.getString(R.string.menu_option_LatestNews) + "." + first.getTitle() + "\"")
                && has(AnalyticsServer.beacons(), beacons, comScore, clip, "\"ns_st_ui\":\"play\"")
                && has(AnalyticsServer.beacons(), beacons, comScore, clip, "\"ns_st_ui\":\"75%\""));
        // each view-through mark once per video
        assertEquals(1, LoggingServer.events().subList(logged, LoggingServer.events().size()).stream()
                .filter(event -> event.startsWith("video_view ") && event.contains("\"article_id\":\"" + first.getNewsID() + "\"") && event.contains(seconds)).count());
        // Google Analytics: the news list's screen view went to the tracker
        assertEquals(app.getString(R.string.ga_screen_category_list_portrait), app.getDefaultTracker().get("&cd"));
    }

    @Test
    public void aLoadTheSdkRefusesShowsThatPlayingFailed() throws Exception {
        Screens.startConfigured();
        News news = new News();
        // An empty id is a load the SDK refuses.
        news.setNewsID("");
        app.getPlayerManager().playMedia(news, null);
        // The failure is shown in an alert dialog, which appears asynchronously.
        AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Play video has failed.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /**
     * Searches LoggingServer's events from the given mark on.
     */
    private static boolean logged(int from, String... parts) {
        return has(LoggingServer.events(), from, parts);
    }

    /** Whether one of the records added after the first from holds every part. */
    private static boolean has(List<String> records, int from, String... parts) {
        for (String record : records.subList(from, records.size())) {
            boolean all = true;
            // &= keeps checking the remaining parts, and all becomes false once any part is
            // missing.
            for (String part : parts) all &= record.contains(part);
            if (all) return true;
        }
        return false;
    }
}
