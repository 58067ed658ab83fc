/*
 * Copies the debug text view's current contents of the video UI to the clipboard on a long press
 * and shows a short "Copied to clipboard" toast.
 */
package com.jalvilix.androidsdk.player;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

class CopyDebugMessageListener implements View.OnLongClickListener {
    
    /**
     * Handler to use clipboard for copying debug messages
     * 
     */
    final JalvilixVideoUI videoUi;
    final Context context;
    
    CopyDebugMessageListener(JalvilixVideoUI videoUi, Context context) {
        this.videoUi = videoUi;
        this.context = context;
    }

    @Override
    public boolean onLongClick(View v) {
        // The clipboard service is looked up on each press through the stored context instead of
        // being cached.
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService
                (Context.CLIPBOARD_SERVICE);

        ClipData clip = ClipData.newPlainText
                ("Jalvilix Debug Message",
                 videoUi.debugTextView.getText());

        clipboard.setPrimaryClip(clip);
        Toast.makeText
                (context,
                 "Copied to clipboard",
                 Toast.LENGTH_SHORT).show();
        
        // False leaves the long press unconsumed, so the view's own click handling can still
        // follow.
        return false;
    }
}
