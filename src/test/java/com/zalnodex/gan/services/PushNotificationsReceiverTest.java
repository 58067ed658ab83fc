package com.zalnodex.gan.services;

import android.content.Intent;
import android.os.Looper;

import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.zalnodex.gan.Initalize;
import com.zalnodex.gan.TomoNewsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job A12 (receiver): a push fetches the rich push inbox again; opening its notification starts
 * the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsReceiverTest {

    @Test
    public void pushRefreshesTheInboxAndItsNotificationOpensTheApp() throws Exception {
        StandInServer.start();
        TomoNewsApplication app = TomoNewsApplication.getApplication();
        RichPushInbox inbox = RichPushManager.shared().getRichPushUser().getInbox();

        StandInServer.clearRequests();
        app.sendBroadcast(new Intent(PushManager.ACTION_PUSH_RECEIVED).setClass(app, PushNotificationsReceiver.class)
                .putExtra(PushManager.EXTRA_ALERT, "New message"));
        long deadline = System.currentTimeMillis() + 10000;
        while (!(StandInServer.requests().toString().contains("push-api.example GET /api/user/") && inbox.getUnreadCount() == 2)
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(StandInServer.requests().toString().contains("push-api.example GET /api/user/"));
        assertEquals(2, inbox.getUnreadCount());

        app.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED).setClass(app, PushNotificationsReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Initalize.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
