/*
 * Shows an AlertDialog with the given message and Yes and No buttons, which share one
 * YesNoClickListener that writes the answer into extras. Building and showing the dialog need a
 * Looper thread, normally the UI thread.
 */
package com.jalvilix.androidsdk.player;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.AnvtLog;

class YesNoDialogRunnable implements Runnable {
    
    final JalvilixVideoUI videoUi;
    final Bundle extras;
    final String message;
    
    YesNoDialogRunnable(JalvilixVideoUI videoUi, Bundle extras, String message) {
        this.videoUi = videoUi;
        this.extras = extras;
        this.message = message;
    }

    @Override
    public void run() {
        Context context = videoUi.contextRef.get();

        // The context is held weakly, so once it has been collected no dialog is shown.
        if ( context == null) {
            AnvtLog.e(JalvilixVideoUI.TAG, "showMessageDialog() fails as context is freed");
            return;
        }

        // The listener writes the answer into this bundle, so without one the dialog is not shown.
        if ( extras == null) {
            AnvtLog.e(JalvilixVideoUI.TAG, "Bundle is null for YesNoDialog dialog");
            return;
        }

        // The "id" tag lets the DIALOG_DISMISSED receiver tell this dialog's bundle from others.
        extras.putString("id", "YesNo");
        YesNoClickListener listener = new YesNoClickListener(this);

        new AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton("Yes",listener)
            .setNegativeButton("No",listener)
            .show();
    }
}
