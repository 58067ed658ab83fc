package com.jalvilix.androidsdk.player;

import android.os.Handler;
import android.os.Looper;

import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.AnvtLog;

/**
 * A player the controller drives (the device's VideoPlayer or the CastPlayer): its state, volume
 * and position, and a poll tick on the main looper that runs pollPlayback until it is closed.
 */
public abstract class PlaybackController extends BaseComponent {

    private static final String LOG_TAG = "PlaybackController";
    private static final long POLL_INTERVAL_MS = 250;

    public enum PlaybackEventType {
        IDLE, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, ERROR
    }

    protected volatile PlaybackEventType state = PlaybackEventType.IDLE;
    protected float volume = 1.0f;
    protected volatile boolean paused;
    protected volatile boolean buffering;
    protected volatile boolean pauseRequested;
    protected long lastPlayerPosition;

    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private final Runnable pollTick = new Runnable() {
        @Override
        public void run() {
            if (!isClosed()) {
                pollPlayback();
                pollHandler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    /**
     * Sets the first state and starts the poll tick.
     */
    protected void initState() {
        state = PlaybackEventType.IDLE;
        resetState();
        pollHandler.removeCallbacks(pollTick);
        pollHandler.post(pollTick);
    }

    protected void setState(PlaybackEventType newState, String reason) {
        AnvtLog.d(LOG_TAG, getClass().getSimpleName() + " state " + state + " -> " + newState + " by " + reason);
        state = newState;
    }

    public PlaybackEventType getState() {
        return state;
    }

    /**
     * Clears the counters the poll tick keeps for the current stream.
     */
    protected void resetState() {
        paused = false;
        buffering = false;
        pauseRequested = false;
        lastPlayerPosition = 0;
    }

    /**
     * Stops the poll tick.
     */
    protected void releasePlayer() {
        pollHandler.removeCallbacks(pollTick);
    }

    @Override
    protected void close() {
        releasePlayer();
        super.close();
    }

    public boolean isPlaying() {
        return state == PlaybackEventType.STARTED;
    }

    public boolean isCompleted() {
        return state == PlaybackEventType.PLAYBACK_COMPLETE;
    }

    /**
     * A live stream can be reloaded at its live edge once it plays or is paused.
     */
    public boolean canGoLive() {
        return state == PlaybackEventType.STARTED || state == PlaybackEventType.PAUSED;
    }

    public abstract long getDuration();

    protected abstract long getPlayheadPosition();

    /**
     * Runs once per poll tick.
     */
    protected abstract void pollPlayback();

    public abstract boolean prepare(Playable playable);

    public abstract boolean start();

    public abstract boolean pause();

    public abstract boolean resume();

    public abstract boolean stop();

    public abstract boolean seekTo(long position);

    public abstract boolean setVolume(float volume);

    public abstract boolean mute();

    public abstract boolean unmute();
}
