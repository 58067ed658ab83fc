/*
 * Stand-in for the media engine's track format, which is not served: the bitrate the player reads.
 */
package com.jalvilix.androidsdk.a.b;

public class f {

    /** Bitrate in bits per second. */
    public final int c;

    public f(int c) {
        this.c = c;
    }
}
