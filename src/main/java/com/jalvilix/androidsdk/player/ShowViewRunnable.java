/*
 * Runnable that sets the given surface view to VISIBLE; as a View change, it must run on the UI
 * thread.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;

class ShowViewRunnable implements Runnable {

    /**
     * A runnable to show the video SurfaceView.
     */
    final VideoPlayer owner;
    final JalvilixSurfaceView view;
    
    ShowViewRunnable(VideoPlayer owner, JalvilixSurfaceView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void run() {
        view.setVisibility(View.VISIBLE);
    }
}
