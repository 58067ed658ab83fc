/*
 * Click handler that reports OVERLAY_BUTTON_CLICK, with no extras, to the video UI's callback;
 * when no callback is set, the click is ignored.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;

import com.jalvilix.androidsdk.util.UICallback;

class OverlayClickListener implements View.OnClickListener {

    /**
     * Forwards overlay button clicks to the UI callback
     * 
     */
    final JalvilixVideoUI videoUi;
    
    OverlayClickListener(JalvilixVideoUI videoUi) {
        this.videoUi = videoUi;
    }

    @Override
    public void onClick(View v) {
        if (null != videoUi.uiCallback) {
            videoUi.uiCallback.onUIEvent
                    (UICallback.UIEvent.OVERLAY_BUTTON_CLICK,
                     null);
        }
    }
}
