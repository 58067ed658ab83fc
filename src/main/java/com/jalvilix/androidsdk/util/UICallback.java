/*
 * Declares the kinds of action the player UI reports and the single callback that receives each
 * one together with a Bundle of extra data.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

/**
 * Receives the user's actions on the player UI.
 */
public interface UICallback {

    enum UIEvent {
        PLAY_BUTTON_CLICK,
        VIDEO_VIEW_CLICK,
        OVERLAY_BUTTON_CLICK,
        CC_BUTTON_CLICK,
        CC_SETTINGS_OPEN,
        SEEK_REQUEST,
        FULLSCREEN_BUTTON_CLICK,
        GO_LIVE_REQUEST,
        DIALOG_DISMISSED,
        SET_BITRATE_REQUEST,
        SWIPE
    }

    void onUIEvent(UIEvent event, Bundle data);
}
