package com.zalnodex.gan.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushManager;
import com.zalnodex.gan.Initalize;

/**
 * Receives the push library's intents. A push fetches the rich push inbox again, so its message is
 * shown on the next resume; opening a notification starts the app.
 */
public class PushNotificationsReceiver extends BroadcastReceiver {

	private static final String logtag = "PushNotificationsReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			Log.i(logtag, "Push received: " + intent.getStringExtra(PushManager.EXTRA_ALERT));
			RichPushManager.shared().getRichPushUser().getInbox().refresh();
		} else if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			Intent launch = new Intent(context, Initalize.class);
			launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(launch);
		} else if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
			Log.i(logtag, "Push registration finished: " + intent.getStringExtra(PushManager.EXTRA_APID));
		}
	}
}
