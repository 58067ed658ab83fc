/*
 * Runs the download tasks, JsonParser, ImageManager and ServiceProvider against the server that
 * StandInServer.start() brings up, and checks their results. Each task goes through run, which
 * puts a listener on the task that stores its result and waits with await until that result is
 * non-null. Every assertion therefore reads finished data. The retry test swaps the server's
 * handler and puts a new NewsAppServer back in a finally block, so later requests get the usual
 * answers again.
 */
package com.zalnodex.gan.data.tasks;

import android.graphics.Bitmap;

import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.data.ImageManager;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;
import com.zalnodex.gan.net.JsonParser;
import com.zalnodex.gan.net.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import standin.NewsAppServer;
import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Drive.await;

/**
 * The rules of the download tasks behind the news pages that the screens'
 * tests do not reach: order and paging, the theme filter, the thumbnail cache, the related list,
 * repeated image requests, incomplete feed items and a retried request.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedsTest {

    private final TomoNewsApplication app = TomoNewsApplication.getApplication();

    @Test
    public void feedsComeNewestFirstPagedFilteredByThemeWithCachedThumbnailsAndRelatedNews() throws Exception {
        StandInServer.start();
        // This runs before the theme page below, which takes the third entry of the data manager's
        // theme list.
        run(new DownloadCategoriesListTask(app, null));

        // Latest: 34 US news, 20 a page, newest first, then an empty page
        ArrayList<News> latest = run(new DownloadLatestNewsTask(app, null, 0));
        // The 34 news split into pages of 20 and 14. Page index 2 is past the end and comes back
        // as an empty list.
        assertEquals(20, latest.size());
        // Each date is at least the next one's, so the list is newest first; equal dates pass.
        for (int i = 1; i < latest.size(); i++) assertTrue(latest.get(i - 1).getDate() >= latest.get(i).getDate());
        final News first = latest.get(0);
        assertEquals("1000", first.getNewsID());
        assertEquals(1714564800000L, first.getDate());
        assertEquals(14, run(new DownloadLatestNewsTask(app, null, 1)).size());
        assertEquals(0, run(new DownloadLatestNewsTask(app, null, 2)).size());

        // a theme's page gets only the news of that theme
        ArrayList<News> viral = run(new DownloadNewsTask(app, null, app.getDataManager().getThemes().get(2), 0));
        // get(2) is the third theme. Its page holds 7 items, each tagged Viral.
        assertEquals(7, viral.size());
        for (News news : viral) assertEquals("Viral", news.getTheme());

        // the list's thumbnails load lazily through the image manager and stay cached by news id
        final AtomicReference<Bitmap> thumbnail = new AtomicReference<>();
        // The client only stores the bitmap. await below polls until updateImage has set it.
        app.getImageManager().addRequest(new ImageLazyLoaderTask.ImageLazyLoaderClient() {
            public void updateImage(String imageUrl, Bitmap image) { thumbnail.set(image); }
            public void displayMessage(String message) { }
            public String getImageUrl() { return first.getDefaultImageURL(); }
            public String getImageId() { return first.getNewsID(); }
        });
        assertEquals(348, await(thumbnail::get).getWidth());
        // The cache is keyed by the client's getImageId, the news id 1000, not by the URL.
        assertEquals(thumbnail.get(), app.getImageManager().getBitmapFromMemoryCache("1000"));

        // the news page's related list leaves out the news itself
        ArrayList<News> related = run(new DownloadRelatedNewsTask(app, null, first, 0));
        // The list has 19 entries rather than a page of 20 because the first news is left out of
        // its own related list. That is why the list starts at 1001.
        assertEquals(19, related.size());
        assertEquals("1001", related.get(0).getNewsID());
    }

    @Test
    public void anImageAskedAgainWhileItsSecondDownloadRunsJoinsThatDownload() throws Exception {
        StandInServer.start();
        final String url = "http://images.news-app.example/thumbs/again_348x195.png";
        final List<Bitmap> images = new ArrayList<>();
        ImageLazyLoaderTask.ImageLazyLoaderClient client = new ImageLazyLoaderTask.ImageLazyLoaderClient() {
            public void updateImage(String imageUrl, Bitmap image) { images.add(image); }
            public void displayMessage(String message) { }
            public String getImageUrl() { return url; }
            public String getImageId() { return "again"; }
        };
        ImageManager manager = app.getImageManager();
        // The first request always downloads. The wait below makes sure that download has finished
        // before the next pair is sent.
        manager.addRequest(client);
        await(() -> images.size() == 1);
        // the first download has finished: the next request downloads again, the one after joins it
        manager.addRequest(client);
        manager.addRequest(client);
        await(() -> images.size() == 3);
        // The overload that takes the URL and a number behaves the same way: one new download,
        // shared by both requests.
        manager.addRequest(client, url, 0);
        manager.addRequest(client, url, 0);
        await(() -> images.size() == 5);
        // Three downloads in all: the first request, then one for each pair. The logged request
        // has a space before the path, so the match includes it.
        assertEquals(3, StandInServer.requests().stream().filter(request -> request.endsWith(" /thumbs/again_348x195.png")).count());
    }

    @Test
    public void aThemeWithoutPriorityAndANewsItemWithoutThumbnailsKeepTheirLists() throws Exception {
        StandInServer.start();
        run(new DownloadCategoriesListTask(app, null));
        // The JSON is written with single quotes and swapped to double quotes before parsing.
        // Breaking has only a color tag and no priority tag, yet it still stays in the list.
        List<Category> themes = new JsonParser(app, ("{'list':[{'playlist':["
                + "{'id':'1','title':'Breaking','tags':{'tag':[{'ns':'color','predicate':'hexcode','value':'ffffff'}]}},"
                + "{'id':'2','title':'Viral','tags':{'tag':[{'ns':'order','predicate':'priority','value':'14'}]}}]}]}").replace('\'', '"')).getThemes();
        assertEquals(2, themes.size());
        // Priority is read from the tag whose ns is order and whose predicate is priority.
        assertEquals(14, themes.get(1).getPriority());
        List<News> news = new JsonParser(app, ("{'docs':[{'id':'1','title':'No image','category':['4476']},"
                + "{'id':'2','title':'Image','category':['4476'],'thumbnails':[{'role':'poster','url':'http://images.news-app.example/2.png'}]}]}").replace('\'', '"')).getNewsListPage(null);
        assertEquals(2, news.size());
        // The item without a thumbnails array keeps its place with an empty default image URL. The
        // other item takes the url of its poster thumbnail.
        assertEquals("", news.get(0).getDefaultImageURL());
        assertEquals("http://images.news-app.example/2.png", news.get(1).getDefaultImageURL());
    }

    @Test
    public void aServerBusyAtFirstAnswersTheRetry() throws Exception {
        StandInServer.start();
        // Holds the hosts that have been refused once. add returns true only the first time a host
        // is seen.
        final Set<String> refused = ConcurrentHashMap.newKeySet();
        final NewsAppServer server = new NewsAppServer();
        StandInServer.register(request -> {
            // Each host's first request gets 503 and each later one goes to the regular server.
            // Both calls below can succeed only if ServiceProvider tries again after the 503.
            if (refused.add(request.host)) request.send(503, "text/plain", "busy");
            else server.handle(request);
        }, NewsAppServer.HOSTS);
        try {
            ServiceProvider service = new ServiceProvider(app);
            assertTrue(service.submitDataRequest("http://news-app.example/themes.json", ServiceProvider.ConnectionMethod.GET, null).contains("Breaking"));
            // This uses the image host, a different host from the data request above, so it gets
            // its own 503 first.
            assertEquals(348, service.submitImageRequest("http://images.news-app.example/thumbs/1000_348x195.png", ServiceProvider.ConnectionMethod.GET, null).getWidth());
        } finally {
            // The usual handler for NewsAppServer's hosts is restored even when an assertion above
            // fails.
            StandInServer.register(server, NewsAppServer.HOSTS);
        }
    }

    /**
     * Runs a download task and returns its result once the listener has stored a non-null value,
     * polling through await.
     */
    public static <T> T run(DownloadTask<T> task) throws Exception {
        final AtomicReference<T> result = new AtomicReference<>();
        // The tasks here are built with a null listener argument, so their result arrives through
        // this field.
        task.downloadListener = result::set;
        task.execute();
        return await(result::get);
    }
}
