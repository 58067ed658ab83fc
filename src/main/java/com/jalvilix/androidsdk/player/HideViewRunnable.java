package com.jalvilix.androidsdk.player;

import android.view.View;

class HideViewRunnable implements Runnable {

    /**
     * A runnable to hide the video SurfaceView of the player.
     */
    final VideoPlayer owner;
    
    HideViewRunnable(VideoPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // INVISIBLE keeps the surface's layout space, unlike GONE. This must run on the UI thread.
        owner.surfaceView.invalidate();
        owner.surfaceView.setVisibility(View.INVISIBLE);
    }
}
