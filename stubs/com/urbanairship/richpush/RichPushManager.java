/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 */
package com.urbanairship.richpush;

public class RichPushManager {

    private static final RichPushManager instance = new RichPushManager();

    private final RichPushUser user = new RichPushUser();

    public static RichPushManager shared() {
        return instance;
    }

    public RichPushUser getRichPushUser() {
        return user;
    }
}
