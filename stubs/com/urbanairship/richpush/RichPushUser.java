/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 * The user's id is made once and kept in the library's preferences.
 */
package com.urbanairship.richpush;

import com.urbanairship.UAirship;

import java.util.UUID;

public class RichPushUser {

    private final RichPushInbox inbox = new RichPushInbox(this);

    public RichPushInbox getInbox() {
        return inbox;
    }

    synchronized String getId() {
        String id = UAirship.shared().getPreferences().getString("user_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            UAirship.shared().getPreferences().edit().putString("user_id", id).apply();
        }
        return id;
    }
}
