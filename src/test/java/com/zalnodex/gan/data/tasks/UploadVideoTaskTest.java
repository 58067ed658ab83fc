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
import java.util.Random;

import standin.StandInServer;
import standin.TipsServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job A13 (upload): the multipart upload with its progress notification: the file arrives whole and
 * the success notification follows; an upload the server refuses ends in the error notification.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadVideoTaskTest {

    private final TomoNewsApplication app = TomoNewsApplication.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void fileArrivesWholeThenSuccessOrRefusalIsNotified() throws Exception {
        StandInServer.start();
        byte[] bytes = new byte[300000];
        new Random(7).nextBytes(bytes);
        int uploads = TipsServer.uploads().size();

        upload("Flooded street", bytes);
        // the progress notification stays while the upload runs
        assertTrue((shadowOf(notifications).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        awaitNotification(app.getString(R.string.tomotips_notification_success));
        assertEquals(uploads + 1, TipsServer.uploads().size());
        String stored = TipsServer.uploads().get(uploads);
        assertArrayEquals(bytes, Files.readAllBytes(new File("target/standin-uploads", stored.substring(0, stored.indexOf(','))).toPath()));
        assertTrue(stored.contains("name%3AAnn")); // each tag goes URL-encoded

        notifications.cancelAll();
        upload("", bytes); // no title: refused
        awaitNotification(app.getString(R.string.error_tomotips_resourceIssue));
        assertEquals(uploads + 1, TipsServer.uploads().size());
    }

    private void upload(String title, byte[] bytes) throws Exception {
        File file = File.createTempFile("tip", ".mp4");
        Files.write(file.toPath(), bytes);
        TomoTipsVideo video = new TomoTipsVideo();
        video.setClientId(app.getString(R.string.tomotips_api_request_value_clientid));
        video.setTitle(title);
        video.setDescription("seen downtown");
        video.setUserName("Ann");
        video.setUserEmail("ann@mail.example");
        video.setFilePath(file.getPath());
        video.setFileName(file.getName());
        video.setContentType("video/mp4");
        new UploadVideoTask(app, video).execute();
    }

    private void awaitNotification(String expected) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        String text = null;
        while (!expected.equals(text) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> shown = shadowOf(notifications).getAllNotifications();
            text = shown.isEmpty() ? null : String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
            Thread.sleep(20);
        }
        assertEquals(expected, text);
    }
}
