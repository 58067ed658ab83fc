/*
 * Dialog button handler for YesNoDialogRunnable: it records "isPositive" as true for Yes or false
 * for No in the runnable's extras, then reports DIALOG_DISMISSED with that bundle to the video
 * UI's callback.
 */
package com.jalvilix.androidsdk.player;

import android.content.DialogInterface;

import com.jalvilix.androidsdk.util.UICallback;

class YesNoClickListener implements DialogInterface.OnClickListener {

    final YesNoDialogRunnable dialogRunnable;

    YesNoClickListener(YesNoDialogRunnable dialogRunnable) {
        this.dialogRunnable = dialogRunnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dialogRunnable.extras.putBoolean("isPositive", true);
            break;
            case DialogInterface.BUTTON_NEGATIVE:
                dialogRunnable.extras.putBoolean("isPositive", false);
            break;
            // Any other button code leaves "isPositive" as it was, absent if never set, but the
            // dismissal is still reported.
            default:
            break;
        }
        if (null != dialogRunnable.videoUi.uiCallback) {
            dialogRunnable.videoUi.uiCallback.onUIEvent
                (UICallback.UIEvent.DIALOG_DISMISSED,
                 dialogRunnable.extras);
        }
    }
}
