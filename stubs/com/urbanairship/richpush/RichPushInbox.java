/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 * The inbox holds the user's messages as the push server last listed them.
 */
package com.urbanairship.richpush;

import com.urbanairship.Logger;
import com.urbanairship.UAirship;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the messages only in memory, replaced whole by each successful refresh and lost when the
 * process ends, where the Urban Airship library keeps the inbox in a local database; a failed
 * refresh only logs and leaves the old list.
 */
public class RichPushInbox {

    private final RichPushUser user;
    private final List<RichPushMessage> messages = new ArrayList<>();

    RichPushInbox(RichPushUser user) {
        this.user = user;
    }

    /** Fetches the message list in the background. */
    public void refresh() {
        new Thread(() -> {
            try {
                JSONArray list = new JSONObject(UAirship.shared().request("GET", messagesPath(), null)).getJSONArray("messages");
                List<RichPushMessage> fetched = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject message = list.getJSONObject(i);
                    fetched.add(new RichPushMessage(this, message.getString("message_id"), message.getString("message_body_url"), message.optBoolean("unread", true)));
                }
                synchronized (messages) {
                    messages.clear();
                    messages.addAll(fetched);
                }
            } catch (Exception e) {
                Logger.info("Inbox refresh failed: " + e);
            }
        }, "UA inbox refresh").start();
    }

    public int getUnreadCount() {
        return getUnreadMessages().size();
    }

    public List<RichPushMessage> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public List<RichPushMessage> getUnreadMessages() {
        List<RichPushMessage> unread = new ArrayList<>();
        for (RichPushMessage message : getMessages()) {
            if (!message.isRead()) unread.add(message);
        }
        return unread;
    }

    public RichPushMessage getMessage(String messageId) {
        for (RichPushMessage message : getMessages()) {
            if (message.getMessageId().equals(messageId)) return message;
        }
        return null;
    }

    String messagesPath() {
        return "api/user/" + user.getId() + "/messages/";
    }

    /** Removes the message here and tells the server, in the background, to mark or delete it. */
    void update(final RichPushMessage message, final String action, boolean remove) {
        if (remove) {
            synchronized (messages) {
                messages.remove(message);
            }
        }
        new Thread(() -> {
            try {
                UAirship.shared().request("POST", messagesPath() + action + "/",
                        new JSONObject().put("messages", new JSONArray().put(message.getMessageId())).toString());
            } catch (Exception e) {
                Logger.info("Inbox update failed: " + e);
            }
        }, "UA inbox update").start();
    }
}
