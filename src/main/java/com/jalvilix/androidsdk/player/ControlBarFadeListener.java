/*
 * Animation callback for the control bar fade-out; only the end callback acts, hiding the bar
 * through the handler's owner once the fade finishes.
 */
package com.jalvilix.androidsdk.player;

import android.view.View;
import android.view.animation.Animation;

class ControlBarFadeListener implements Animation.AnimationListener {

    final PlayerMessageHandler handler;

    ControlBarFadeListener(PlayerMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // INVISIBLE keeps the bar's layout space.
        handler.owner.controlBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
