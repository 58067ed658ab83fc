package com.zalnodex.gan.data.tasks;

import android.graphics.Bitmap;

import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.News;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Drive.await;

/**
 * Jobs A3, A5 (data side): the rules of the download tasks behind the news pages that the screens'
 * tests do not reach: order and paging, the theme filter, the thumbnail cache, the related list.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedsTest {

    private final TomoNewsApplication app = TomoNewsApplication.getApplication();

    @Test
    public void feedsComeNewestFirstPagedFilteredByThemeWithCachedThumbnailsAndRelatedNews() throws Exception {
        StandInServer.start();
        run(new DownloadCategoriesListTask(app, null));

        // Latest: 34 US news, 20 a page, newest first, then an empty page
        ArrayList<News> latest = run(new DownloadLatestNewsTask(app, null, 0));
        assertEquals(20, latest.size());
        for (int i = 1; i < latest.size(); i++) assertTrue(latest.get(i - 1).getDate() >= latest.get(i).getDate());
        final News first = latest.get(0);
        assertEquals("1000", first.getNewsID());
        assertEquals(1714564800000L, first.getDate());
        assertEquals(14, run(new DownloadLatestNewsTask(app, null, 1)).size());
        assertEquals(0, run(new DownloadLatestNewsTask(app, null, 2)).size());

        // a theme's page gets only the news of that theme
        ArrayList<News> viral = run(new DownloadNewsTask(app, null, app.getDataManager().getThemes().get(2), 0));
        assertEquals(7, viral.size());
        for (News news : viral) assertEquals("Viral", news.getTheme());

        // the list's thumbnails load lazily through the image manager and stay cached by news id
        final AtomicReference<Bitmap> thumbnail = new AtomicReference<>();
        app.getImageManager().addRequest(new ImageLazyLoaderTask.ImageLazyLoaderClient() {
            public void updateImage(String imageUrl, Bitmap image) { thumbnail.set(image); }
            public void displayMessage(String message) { }
            public String getImageUrl() { return first.getDefaultImageURL(); }
            public String getImageId() { return first.getNewsID(); }
        });
        assertEquals(348, await(thumbnail::get).getWidth());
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
        return await(result::get);
    }
}
