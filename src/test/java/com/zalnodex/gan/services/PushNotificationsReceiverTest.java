/*
 * Follows one push through PushNotificationsReceiver, the rich push inbox and the activities it
 * leads to, all against the server started by StandInServer. The push broadcast must fetch the
 * user's inbox, which holds two unread messages. The opened-notification broadcast must launch
 * Initalize in a new task, and Initalize goes on to MainActivity. MainActivity shows one dialog
 * per unread message and reports each one as read. A further MainActivity then shows that read
 * messages do not come back.
 */
package com.zalnodex.gan.services;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;

import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;
import com.urbanairship.richpush.RichPushManager;
import com.zalnodex.gan.Initalize;
import com.zalnodex.gan.TomoNewsApplication;
import com.zalnodex.gan.views.MainActivity;
import com.zalnodex.gan.views.RichNotificationDialogFragment;
import com.zalnodex.gan.views.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/**
 * A push fetches the rich push inbox; opening its notification starts the app, which shows
 * each unread message in a dialog and marks it read.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsReceiverTest {

    @Test
    public void pushedMessagesShowOnceWhenTheAppOpens() throws Exception {
        StandInServer.start();
        final TomoNewsApplication app = TomoNewsApplication.getApplication();
        Screens.configure();
        final RichPushInbox inbox = RichPushManager.shared().getRichPushUser().getInbox();

        // The log is cleared so the request check below sees only what this push caused.
        StandInServer.clearRequests();
        app.sendBroadcast(new Intent(PushManager.ACTION_PUSH_RECEIVED).setClass(app, PushNotificationsReceiver.class)
                .putExtra(PushManager.EXTRA_ALERT, "New message"));
        // Waits for both the inbox request and the two unread messages it returned.
        await(() -> StandInServer.requests().toString().contains("push-api.example GET /api/user/") && inbox.getUnreadCount() == 2);

        app.sendBroadcast(new Intent(PushManager.ACTION_NOTIFICATION_OPENED).setClass(app, PushNotificationsReceiver.class));
        // Runs the receiver's main-thread work so that the launch of Initalize is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(Initalize.class.getName(), launch.getComponent().getClassName());
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The launch intent is passed as it is, so Initalize gets whatever the receiver put in it.
        final Initalize initalize = Robolectric.buildActivity(Initalize.class, launch).setup().get();
        // Initalize starts MainActivity later on, so its intent is taken only once it has been
        // recorded.
        await(() -> shadowOf(initalize).peekNextStartedActivity() != null);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(initalize).getNextStartedActivity()).setup().get();

        await(() -> inbox.getUnreadCount() == 0);
        int dialogs = 0;
        for (Fragment fragment : main.getFragmentManager().getFragments()) {
            if (fragment instanceof RichNotificationDialogFragment) dialogs++;
        }
        assertEquals(2, dialogs);
        // Splitting on the read path gives one more piece than there are matches, so 3 pieces
        // means two read reports.
        await(() -> StandInServer.requests().toString().split("/messages/read/").length == 3);

        // read messages do not show again
        final MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : again.getFragmentManager().getFragments()) assertFalse(fragment instanceof RichNotificationDialogFragment);
    }
}
