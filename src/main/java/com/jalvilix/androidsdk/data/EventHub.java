/*
 * Declares the SDK's internal event set and the listener contract through which components pass
 * one such event, with a Bundle of extras, to one another.
 */
package com.jalvilix.androidsdk.data;

import android.os.Bundle;

/**
 * Events passed between the SDK's internal components (player, UI, trackers, analytics).
 */
public class EventHub {

    public enum InternalEvent {
        BIT_RATE_CHANGE,
        EVENT_AD_FREE_POD,
        EVENT_DIALOG_DISMISSED,
        EVENT_INCOMING_VAST_AD,
        EVENT_IN_STREAM_AD_START,
        EVENT_MEDIA_PLAYER_TS,
        EVENT_NEW_BROADCAST_AD,
        EVENT_NEW_EVENT,
        EVENT_NEW_METADATA,
        EVENT_NEW_METADATA_608,
        EVENT_NEW_METADATA_TTML,
        EVENT_NEW_TIMED_METADATA,
        EVENT_PING_REQUEST,
        EVENT_RESTART_STREAM,
        EVENT_SEEK_STARTED,
        EVENT_SMART_XML,
        EVENT_STREAM_BEACON,
        EVENT_VAST_CLICKED,
        JALVILIX_INTERNAL_EVENT_USER_DATA,
        LAST_SEG,
        NEED_ADPOD_KEY_LOOKUP,
        PLAY_NEXT_ITEM,
        REQUEST_CC_CLEAR_FROM_TEXTBOX,
        REQUEST_CC_PRINT_TO_TEXTBOX,
        REQUEST_GO_LIVE,
        REQUEST_SEEK,
        REQUEST_TOGGLE_PP,
        SET_BITRATE,
        SHOW_BLACK_SCREEN,
        SHOW_CLICKTHROUGH_DIALOG,
        UPDATE_PLAY_PAUSE_ICON
    }

    /**
     * Each listener answers whether it consumed the event; BaseEventHandler answers false for
     * every event, so analytics plugins leave each event unconsumed unless they override this.
     */
    public interface InternalEventListener {
        boolean onInternalEvent(InternalEvent event, Bundle extra);
    }
}
