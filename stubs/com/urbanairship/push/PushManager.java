/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 * Enabling or disabling push is stored and sent to the push server, which answers the device's
 * channel id; the intent receiver then gets ACTION_REGISTRATION_FINISHED.
 */
package com.urbanairship.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;

import org.json.JSONObject;

public class PushManager {

    public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
    public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
    public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
    public static final String EXTRA_APID = "com.urbanairship.push.APID";

    private static final PushManager instance = new PushManager();

    private volatile Class<? extends BroadcastReceiver> intentReceiver;

    public static PushManager shared() {
        return instance;
    }

    public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
        intentReceiver = receiver;
    }

    public static void enablePush() {
        register(true);
    }

    public static void disablePush() {
        register(false);
    }

    /**
     * In this stub, enabling or disabling push only posts the opt-in flag and the stored channel
     * id to the push server from a new thread. It gets no GCM registration token first, which the
     * Urban Airship library obtains before it registers a channel.
     */
    private static void register(final boolean enabled) {
        final UAirship airship = UAirship.shared();
        airship.getPreferences().edit().putBoolean("push_enabled", enabled).apply();
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject()
                        .put("opt_in", enabled)
                        .put("channel_id", airship.getPreferences().getString("channel_id", null));
                String channelId = new JSONObject(airship.request("POST", "api/channels/", request.toString())).getString("channel_id");
                airship.getPreferences().edit().putString("channel_id", channelId).apply();
                Class<? extends BroadcastReceiver> receiver = instance.intentReceiver;
                if (receiver != null) {
                    Context context = airship.getApplicationContext();
                    context.sendBroadcast(new Intent(ACTION_REGISTRATION_FINISHED)
                            .setClass(context, receiver).putExtra(EXTRA_APID, channelId));
                }
            } catch (Exception e) {
                Logger.info("Channel registration failed: " + e);
            }
        }, "UA channel registration").start();
    }
}
