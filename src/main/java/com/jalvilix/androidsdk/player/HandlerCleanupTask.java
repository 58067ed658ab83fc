package com.jalvilix.androidsdk.player;

// Removes all pending callbacks and messages from the player's handler.
class HandlerCleanupTask implements Runnable {

    final PlayerUIController player;

    HandlerCleanupTask(PlayerUIController player) {
        this.player = player;
    }

    @Override
    public void run() {
        // A null token removes every pending message and callback, whatever token it was posted
        // with.
        player.handler.removeCallbacksAndMessages(null);
    }
}
