/*
 * MediaPlayer subclass whose start, pause, stop, isPlaying, reset, release and setDisplay
 * overrides catch IllegalStateException, print and log it, and carry on instead of throwing;
 * isPlaying then reports false. playWithCallback, pauseWithCallback and stopSafe call the
 * superclass methods directly so they can return false on that exception. The first two also tell
 * the PlaybackListener, but only after the call succeeded. The plain overrides never notify the
 * listener.
 */
package com.jalvilix.androidsdk.player;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import com.jalvilix.androidsdk.util.AnvtLog;

public class SafeMediaPlayer extends MediaPlayer {

    private static final String TAG = SafeMediaPlayer.class.getSimpleName();

    /**
     * Notified only by playWithCallback and pauseWithCallback after a successful call, on the
     * caller's thread.
     */
    interface PlaybackListener {
        void onStarted();

        void onPaused();
    }

    /**
     * Null until setPlaybackListener is called, and then no notifications are sent.
     */
    private PlaybackListener listener;

    public boolean playWithCallback() {
        // The player's own start(), as the override below would drop the IllegalStateException.
        try {
            super.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        // Reached only when super.start() did not throw, so onStarted never follows a failed
        // start.
        if (listener != null) {
            listener.onStarted();
        }

        return true;
    }

    @Override
    public void start() {
        try {
            super.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "IllegalStateException while trying to start()");
        }
    }

    public boolean pauseWithCallback() {
        // The player's own pause(), as the override below would drop the IllegalStateException.
        try {
            super.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
        // As with start, onPaused fires only after super.pause() returned normally.
        if (listener != null) {
            listener.onPaused();
        }

        return true;
    }

    @Override
    public void pause() {
        try {
            super.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "IllegalStateException while trying to pause()");
        }
    }

    /**
     * Reports failure as false but notifies no listener.
     */
    public boolean stopSafe() {
        // The player's own stop(), as the override below would drop the IllegalStateException.
        try {
            super.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public void stop() {
        try {
            super.stop();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "IllegalStateException while trying to stopPlayback()");
        }
    }

    public boolean isPlayingSafe() {
        boolean isPlaying;
        try {
            // This goes through the isPlaying override below, which already turns
            // IllegalStateException into false.
            isPlaying = this.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            isPlaying = false;
        }

        return isPlaying;
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying;
        try {
            isPlaying = super.isPlaying();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "IllegalStateException while trying to isPlaying()");
            isPlaying = false;
        }

        return isPlaying;
    }

    @Override
    public void reset() {
        try {
            super.reset();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "IllegalStateException while trying to reset()");
        }
    }

    @Override
    public void release() {
        try {
            super.release();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "IllegalStateException while trying to release()");
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        try {
            super.setDisplay(holder);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            AnvtLog.e(TAG, "IllegalStateException while trying to setDisplay()");
        }
    }

    /**
     * Passing null stops the callback notifications.
     */
    public void setPlaybackListener(PlaybackListener listener) {
        this.listener = listener;
    }
}
