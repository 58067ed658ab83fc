package com.jalvilix.androidsdk.player;

import android.view.View;

/**
 * Shows the cast button while a cast device is available and hides it otherwise. Posted to the
 * main thread by JalvilixCastManager.
 */
class CastAvailabilityRunnable implements Runnable {

    private final JalvilixCastManager castManager;
    private final boolean castAvailable;

    CastAvailabilityRunnable(JalvilixCastManager castManager, boolean castAvailable) {
        this.castManager = castManager;
        this.castAvailable = castAvailable;
    }

    @Override
    public void run() {
        if (castManager.isClosed()) return;
        castManager.mediaRouteButton.setVisibility(castAvailable ? View.VISIBLE : View.GONE);
    }
}
