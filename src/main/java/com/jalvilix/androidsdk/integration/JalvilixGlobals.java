/*
 * Holds the SDK's shared constants and callback contracts, with no state of its own: enums for
 * authorization errors, video creation types, data events and video events, two listener
 * interfaces through which those events are delivered, and an enum that maps video-load failure
 * categories to negative integer codes. Because every type is nested, callers reach it through the
 * enclosing class, as in JalvilixGlobals.DataEvent.SDK_READY.
 */
package com.jalvilix.androidsdk.integration;

import android.os.Bundle;

public class JalvilixGlobals {
    //--------------------------------------------------------------------
    // Error types
    //--------------------------------------------------------------------
    public enum AuthZError {
        AUTHZ_ADOBE_AUTHN, AUTHZ_ADOBE_AUTHZ,
        AUTHZ_BACKEND_FAILURE, AUTHZ_TVE_HOME_ZIP,
        AUTHZ_TVE_GEO_ZIP,
        AUTHZ_DEVICE_RESTRICTION, ADOBE_INIT_FAILED,
        ADOBE, AUTHZ_NETWORK
    }

    //--------------------------------------------------------------------
    // Video creation types
    //--------------------------------------------------------------------
    public enum VideoType {
        VIDEO_TYPE_MCP, VIDEO_TYPE_MCP_DIRECT
    }

    //--------------------------------------------------------------------
    // Data event types
    //--------------------------------------------------------------------
    public enum DataEvent {
        /**
         * Constants get ordinals in declaration order, so inserting a constant in the middle
         * shifts the ordinal of every later one; anything that stores ordinals instead of names
         * would then read the wrong event.
         */
        SDK_READY, NEW_PROGRAM_METADATA,

        VIDEO_LOAD_SUCCESS,
        VIDEO_LOAD_FAILURE,
        VIDEO_FAILOVER_SUCCESS,
        VIDEO_FAILOVER_FAILURE,

        ADOBEPASS_INIT_SUCCESS, ADOBEPASS_INIT_FAILED,
        ADOBEPASS_USER_AUTHENTICATED, ADOBEPASS_USER_NOT_AUTHENTICATED,
        ADOBEPASS_USER_LOGGED_OUT,
        ADOBEPASS_MVPD_PICKER_NEEDED, ADOBEPASS_LOGIN_VIEW_NEEDED,
        ADOBEPASS_AUTHN_MVPDID, ADOBEPASS_LOGIN_CANCELLED,
        AUTHZ_ERROR,

        @Deprecated ADOBEPASS_AUTHN_RESP,
        @Deprecated ADOBE_PASSGUID_READY,
        @Deprecated ADOBEPASS_AUTHZ_RESP,
        @Deprecated ADOBEPASS_METADATA_RESP,
        @Deprecated AUTHZ_SUCCESS,
        @Deprecated ERROR_AUTHN_METADATA,
        @Deprecated EVENT_NEW_AUTHN_METADATA,

        MCP_FEED_READY
    }


    /**
     * Covers playback state, ad stream information, casting sessions and view gestures such as
     * swipes and fullscreen requests, all delivered through the video listener below.
     */
    public enum VideoEvent {
        VIDEO_PREPARED,
        VIDEO_PLAYHEAD,
        VIDEO_STARTED,
        VIDEO_PAUSED,
        VIDEO_RESUMED,
        VIDEO_ENDED,
        VIDEO_BUFFERING_COMPLETED,
        VIDEO_BUFFERING_STARTED,
        VIDEO_PLAYBACK_ERROR,
        VIDEO_PLAYLIST_COMPLETED,

        /* AD related video events */
        STREAMINFO_CONTENT_STARTED,
        STREAMINFO_ADPOD_LIST,
        STREAMINFO_ADPOD_STARTED,
        STREAMINFO_AD_STARTED,

        CHROMECAST_CONNECTED,
        CHROMECAST_CUSTOM_DATA_RECEIVED,
        CHROMECAST_DEVICE_SESSION_ESTABLISHED,
        CHROMECAST_DISCONNECTED,
        CHROMECAST_ERROR,

        VIDEOVIEW_TABBED,
        VIDEOVIEW_SIZE_CHANGED,
        VIDEOVIEW_SWIPED,
        VIDEOVIEW_FULLSCREEN_ON_REQUESTED,
        VIDEOVIEW_FULLSCREEN_OFF_REQUESTED
    }

    //------------------------------------------------------------------------
    // Listener interfaces
    //------------------------------------------------------------------------
    public interface JalvilixDataEventListener {
        /**
         * Receives one DataEvent with a source string and a Bundle of extra values, and returns a
         * boolean to whoever dispatched the event.
         */
        boolean onDataEvent(DataEvent pEventName, String pSource, Bundle pBundle);
    }

    public interface JalvilixVideoEventListener {
        /**
         * Unlike the data listener, this callback gets no source string, only the event constant
         * and its Bundle.
         */
        boolean onVideoEvent(VideoEvent pEventName, Bundle pBundle);
    }
    //------------------------------------------------------------------------

    public enum VideoLoadFailureType {
        /**
         * Codes are grouped by range: -1xx Adobe Pass authentication and authorization, -2xx
         * Jalvilix restrictions, -3xx developer errors, -999 network and -1 generic.
         */
        ADOBEPASS_AUTHN_CHECK_FAILURE(-101),
        ADOBEPASS_AUTHZ_FAILURE(-102),

        JALVILIX_HOMEZIP_RESTRICTION(-201),
        JALVILIX_GEOZIP_RESTRICTION(-202),
        JALVILIX_MVPD_RESTRICTION(-203),
        JALVILIX_CHANNEL_RESTRICTION(-204),
        JALVILIX_DEVICE_RESTRICTION(-205),

        DEVELOPER(-301),
        NETWORK_FAILURE(-999),
        GENERIC(-1);

        /**
         * The constructor overwrites the initial 0 for every constant, and each one passes a
         * nonzero code, so getValue never returns 0.
         */
        private int value = 0;

        VideoLoadFailureType(int value) {
            this.value = value;
        }

        /**
         * Returns the declared code, which differs from ordinal(): JALVILIX_GEOZIP_RESTRICTION
         * gives -202 here but has ordinal 3.
         */
        public int getValue() {
            return value;
        }
    }
}
