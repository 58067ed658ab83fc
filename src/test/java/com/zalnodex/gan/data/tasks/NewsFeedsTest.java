package com.zalnodex.gan.data.tasks;

import android.graphics.Bitmap;
import android.os.Looper;

import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.Category;
import com.zalnodex.gan.models.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs A3, A4, A5 (data side): the download tasks behind each news list page, against the feeds.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedsTest {

    private final TomoNewsApplication app = TomoNewsApplication.getApplication();

    @Test
    public void eachPageGetsItsOwnNewsNewestFirstAndPaged() throws Exception {
        StandInServer.start();
        assertEquals(7, run(new DownloadCategoriesListTask(app, null)).size());

        // Latest: 34 US news, 20 a page, newest first
        ArrayList<News> latest = run(new DownloadLatestNewsTask(app, null, 0));
        assertEquals(20, latest.size());
        for (int i = 1; i < latest.size(); i++) assertTrue(latest.get(i - 1).getDate() >= latest.get(i).getDate());
        final News first = latest.get(0);
        assertEquals("1000", first.getNewsID());
        assertEquals("U.S.", first.getCategory());
        assertEquals(1714564800000L, first.getDate());
        assertEquals("http://images.news-app.example/thumbs/1000_348x195.png", first.getDefaultImageURL());
        assertEquals(14, run(new DownloadLatestNewsTask(app, null, 1)).size());
        assertEquals(0, run(new DownloadLatestNewsTask(app, null, 2)).size());

        // a category, a theme and MyTOMO (the saved categories) each get only their own news
        for (News news : run(new DownloadNewsTask(app, null, app.getDataManager().getCategoryByTitle("Tech"), 0))) {
            assertEquals("Tech", news.getCategory());
        }
        ArrayList<News> viral = run(new DownloadNewsTask(app, null, app.getDataManager().getThemes().get(2), 0));
        assertEquals(7, viral.size());
        for (News news : viral) assertEquals("Viral", news.getTheme());
        ArrayList<Category> saved = new ArrayList<>();
        for (String title : new String[] {"U.S.", "Sports"}) {
            Category category = new Category();
            category.setTitle(title);
            saved.add(category);
        }
        app.getSettingsManager().setSelectedCategories(saved);
        ArrayList<News> myTomo = run(new DownloadMyTOMONewsTask(app, null, 0));
        assertEquals(11, myTomo.size());
        for (News news : myTomo) assertTrue(news.getCategory().equals("U.S.") || news.getCategory().equals("Sports"));

        // search: only matching news, or none
        ArrayList<News> found = run(new DownloadSearchNewsTask(app, null, "storm", 0));
        assertEquals(2, found.size());
        for (News news : found) assertTrue(news.getTitle().toLowerCase().contains("storm"));
        assertEquals(0, run(new DownloadSearchNewsTask(app, null, "xyzzy", 0)).size());

        // the list's thumbnails load lazily through the image manager and stay cached by news id
        final AtomicReference<Bitmap> thumbnail = new AtomicReference<>();
        app.getImageManager().addRequest(new ImageLazyLoaderTask.ImageLazyLoaderClient() {
            public void updateImage(String imageUrl, Bitmap image) { thumbnail.set(image); }
            public void displayMessage(String message) { }
            public String getImageUrl() { return first.getDefaultImageURL(); }
            public String getImageId() { return first.getNewsID(); }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (thumbnail.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(348, thumbnail.get().getWidth());
        assertEquals(thumbnail.get(), app.getImageManager().getBitmapFromMemoryCache("1000"));

        // the news page's related list leaves out the news itself
        ArrayList<News> related = run(new DownloadRelatedNewsTask(app, null, first, 0));
        assertEquals(19, related.size());
        assertEquals("1001", related.get(0).getNewsID());
    }

    public static <T> T run(DownloadTask<T> task) throws Exception {
        final AtomicReference<T> result = new AtomicReference<>();
        task.downloadListener = result::set;
        task.execute();
        long deadline = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }
}
