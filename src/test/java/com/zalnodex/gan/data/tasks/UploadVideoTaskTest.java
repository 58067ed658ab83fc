package com.zalnodex.gan.data.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.zalnodex.gan.R;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.models.TomoTipsVideo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import standin.StandInServer;
import standin.TipsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job A13 (upload): the multipart upload with its notification; a refused upload ends in the
 * server-error notification.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadVideoTaskTest {

    @Test
    public void uploadTheServerRefusesEndsInTheErrorNotification() throws Exception {
        StandInServer.start();
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        File file = File.createTempFile("tip", ".mp4");
        Files.write(file.toPath(), new byte[200000]);
        TomoTipsVideo video = new TomoTipsVideo();
        video.setClientId(app.getString(R.string.tomotips_api_request_value_clientid));
        video.setTitle("");
        video.setDescription("no title given");
        video.setFilePath(file.getPath());
        video.setFileName(file.getName());
        video.setContentType("video/mp4");
        int uploads = TipsServer.uploads().size();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        new UploadVideoTask(app, video).execute();
        // the progress notification stays while the upload runs
        assertTrue((shadowOf(notifications).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        String expected = app.getString(R.string.error_tomotips_resourceIssue);
        long deadline = System.currentTimeMillis() + 20000;
        String text = null;
        while (!expected.equals(text) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> shown = shadowOf(notifications).getAllNotifications();
            text = shown.isEmpty() ? null : String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
            Thread.sleep(20);
        }
        assertEquals(expected, text);
        assertEquals(uploads, TipsServer.uploads().size());
        assertTrue(StandInServer.requests().toString().contains("tips.news-app.example POST /upload"));
    }
}
