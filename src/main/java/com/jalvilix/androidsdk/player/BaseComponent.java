package com.jalvilix.androidsdk.player;

/**
 * A part of the player that VideoPlaybackController keeps in its managers list: it is told of
 * every new playlist item, of the host's pause and resume, and closed with the session.
 */
public abstract class BaseComponent {

    /**
     * Events go out through the controller's static dispatch, which reaches the current
     * controller, so no instance is kept here.
     */
    protected VideoPlaybackController eventDispatcher;

    private volatile boolean closed;

    /**
     * Called at the start of every playlist item.
     */
    protected void onNewItem() {
        reset();
        resetAdState();
    }

    /**
     * Clears the state kept for the current item.
     */
    protected void reset() {
    }

    /**
     * Clears the ad state kept for the current item.
     */
    protected void resetAdState() {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    /**
     * Opens the component again, e.g. a player that takes over from another one.
     */
    protected void activate() {
        closed = false;
    }

    protected void close() {
        closed = true;
    }

    protected boolean isClosed() {
        return closed;
    }
}
