/*
 * Stand-in for the media engine's audio track, which is not served: only the types of its errors,
 * which the player's error listener takes (the stand-in plays no audio).
 */
package com.jalvilix.androidsdk.a.a;

public final class b {

    /** The audio track could not be set up. */
    public static class c extends Exception {
    }

    /** Writing to the audio track failed. */
    public static class d extends Exception {
    }
}
