/*
 * Dialog button handler that dismisses the dialog and then reports DIALOG_DISMISSED, carrying the
 * extras given at construction, to the video UI's callback.
 */
package com.jalvilix.androidsdk.player;

import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.UICallback;

class DialogDismissListener implements DialogInterface.OnClickListener {

    /**
     * simple handler for the dialog messages
     * 
     */
    final JalvilixVideoUI videoUi;
    final Bundle extras;
    
    DialogDismissListener(JalvilixVideoUI videoUi, Bundle extras) {
        this.videoUi = videoUi;
        this.extras = extras;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // With no callback set, the dialog still closes but the dismissal goes unreported.
        if (null != videoUi.uiCallback) {
            videoUi.uiCallback.onUIEvent
                    (UICallback.UIEvent.DIALOG_DISMISSED,
                     extras);
        }       
    }
}
