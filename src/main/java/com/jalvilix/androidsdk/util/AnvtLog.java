package com.jalvilix.androidsdk.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalvilix.androidsdk.player.VideoPlaybackController;

/**
 * SDK log. Errors and warnings also go to the debug view of the player set by {@link #setPlayer},
 * on the main thread, so a logging thread never waits for the player's lock.
 */
public class AnvtLog {

    private static volatile VideoPlaybackController player;
    private static final ThreadLocal<Boolean> inDebug = new ThreadLocal<>();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void setPlayer(VideoPlaybackController videoPlayer) {
        player = videoPlayer;
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        debug(tag, msg);
    }

    private static void debug(String tag, final String msg) {
        final VideoPlaybackController current = player;
        // printDebug itself logs an error when it has no UI: that one is not sent back
        if (current == null || inDebug.get() != null) return;
        final String line = tag + ": " + msg;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                inDebug.set(Boolean.TRUE);
                try {
                    current.printDebug(line);
                } finally {
                    inDebug.remove();
                }
            }
        });
    }
}
