/*
 * Delayed task that hides the control bar only if auto-hide is on and the bar is still visible.
 */
package com.jalvilix.androidsdk.player;

class HideTimerTask implements Runnable {
    final PlayerUIController playerUI;

    HideTimerTask(PlayerUIController ui) {
        playerUI = ui;
    }

    @Override
    public void run() {
        // Checked when the task runs, since state may change during the delay.
        if (playerUI.controlBar.getAutoHide() && playerUI.isControlBarVisible()) {
            playerUI.hideControlBar();
        }
    }
}
