/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 */
package com.urbanairship.richpush;

/**
 * Read state lives only in this object; an inbox refresh replaces it with the server's.
 */
public class RichPushMessage {

    private final RichPushInbox inbox;
    private final String messageId;
    private final String messageBodyUrl;
    private volatile boolean unread;

    RichPushMessage(RichPushInbox inbox, String messageId, String messageBodyUrl, boolean unread) {
        this.inbox = inbox;
        this.messageId = messageId;
        this.messageBodyUrl = messageBodyUrl;
        this.unread = unread;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageBodyUrl() {
        return messageBodyUrl;
    }

    public boolean isRead() {
        return !unread;
    }

    public void markRead() {
        if (!unread) return;
        unread = false;
        inbox.update(this, "read", false);
    }

    public void delete() {
        inbox.update(this, "delete", true);
    }
}
