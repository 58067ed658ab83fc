/*
 * Runs UploadVideoTask against the tips hosts and checks what reaches the NotificationManager
 * through Robolectric's shadow. In the refused case, the test polls until the error text appears,
 * then expects one notification and an unchanged count of stored uploads. In the timeout case, the
 * test blocks on the task, drains the main looper, and reads the single notification. The video
 * helper builds each upload around a new 30,000-byte temp file.
 */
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
import static testing.Drive.await;

/**
 * An upload the server refuses ends its progress notification in the
 * error notification and stores nothing; an upload the server times out on says so.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadVideoTaskTest {

    private final TomoNewsApplication app = TomoNewsApplication.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void refusedUploadEndsInTheErrorNotification() throws Exception {
        StandInServer.start();
        // The count is taken before the upload. If it is equal afterwards, the refused video was
        // not stored.
        int uploads = TipsServer.uploads().size();
        new UploadVideoTask(app, video("")).execute(); // no title: refused
        // the progress notification stays while the upload runs
        assertTrue((shadowOf(notifications).getAllNotifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);

        String error = app.getString(R.string.error_tomotips_resourceIssue);
        await(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                // String.valueOf turns a missing text into "null", which never equals the message,
                // so notifications without text are passed over.
                if (error.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) return true;
            }
            return false;
        });
        // Only one notification is left, so the error took the place of the progress notification
        // instead of being added beside it.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(uploads, TipsServer.uploads().size());
    }

    @Test
    public void anUploadTheServerTimesOutOnShowsTheTimeoutMessage() throws Exception {
        StandInServer.start();
        // Every request to the tips hosts now gets a 504 answer.
        StandInServer.register(request -> request.send(504, "text/plain", "timed out"), TipsServer.HOSTS);
        try {
            UploadVideoTask task = new UploadVideoTask(app, video("Storm"));
            task.execute();
            // get waits for the background work. idle then runs what the task queued on the main
            // looper, which includes the final notification.
            task.get();
            shadowOf(Looper.getMainLooper()).idle();
            List<Notification> all = shadowOf(notifications).getAllNotifications();
            assertEquals(1, all.size());
            assertEquals(app.getString(R.string.error_tomotips_timeoutError), String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        } finally {
            // A new TipsServer is put back for the tips hosts even when an assertion fails.
            StandInServer.register(new TipsServer(), TipsServer.HOSTS);
        }
    }

    /**
     * Builds a video around a new temp file of 30,000 zero bytes. Only the title varies, and the
     * empty title is the one the server refuses in the first test.
     */
    private TomoTipsVideo video(String title) throws Exception {
        File file = File.createTempFile("tip", ".mp4");
        Files.write(file.toPath(), new byte[30000]);
        TomoTipsVideo video = new TomoTipsVideo();
        video.setClientId(app.getString(R.string.tomotips_api_request_value_clientid));
        video.setTitle(title);
        video.setDescription("seen downtown");
        video.setUserName("Ann");
        video.setUserEmail("ann@mail.example");
        video.setFilePath(file.getPath());
        video.setFileName(file.getName());
        video.setContentType("video/mp4");
        return video;
    }
}
