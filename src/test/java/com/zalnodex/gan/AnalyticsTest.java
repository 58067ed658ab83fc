package com.zalnodex.gan;

import com.comscore.streaming.StreamSenseEventType;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import standin.AnalyticsServer;
import standin.LoggingServer;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job A14 (NGS and comScore): the application's tracking members reach the logging server and
 * the comScore beacon host.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void pagesArticlesAndVideoProgressAreLoggedAndMeasured() throws Exception {
        StandInServer.start();
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        Category tech = new Category();
        tech.setCategoryID("4480");
        tech.setTitle("Tech");
        News news = new News();
        news.setNewsID("1004");
        news.setTitle("Phone maker shows a folding screen");
        news.setCategory("Tech");
        news.setDuration(95);

        app.trackNGSOnActivityResume();
        app.trackNGSOnPageSelected(tech);
        app.trackNGSOnNewsSelected(tech, news);
        app.trackNGSVideoProgress(tech, news, 95, 75); // the current playlist is Latest
        await(() -> has(LoggingServer.events(), "app_resume ")
                && has(LoggingServer.events(), "page_view {\"menu_id\":\"4480\",\"menu\":\"Tech\"")
                && has(LoggingServer.events(), "\"article_id\":\"1004\"")
                && has(LoggingServer.events(), "video_view {") && has(LoggingServer.events(), "\"menu\":\"" + app.getString(R.string.menu_option_LatestNews) + "\"")
                && has(LoggingServer.events(), "\"view_through_sec\":71"));

        app.trackComScoreView(R.string.menu_option_LatestNews, news.getTitle(), R.string.comScore_analytics_label_content_video);
        app.trackComScoreStreamSenseSetClip(news);
        TomoNewsApplication._streamSense.notify(StreamSenseEventType.PLAY, new HashMap<String, String>(), 1500);
        await(() -> has(AnalyticsServer.beacons(), "\"name\":\"" + app.getString(R.string.menu_option_LatestNews) + ".Phone maker")
                && has(AnalyticsServer.beacons(), "\"ns_st_ci\":\"1004\""));
    }

    private static boolean has(List<String> recorded, String part) {
        for (String line : recorded) if (line.contains(part)) return true;
        return false;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("not recorded: " + LoggingServer.events() + " " + AnalyticsServer.beacons());
            }
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
