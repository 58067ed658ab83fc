/*
 * Stand-in for the media engine's decoder renderer, which is not served: only the type of its
 * decoder initialization error, which the player's error listener takes.
 */
package com.jalvilix.androidsdk.a;

public final class j_2 {

    /** The decoder could not be set up. */
    public static class a extends Exception {
    }
}
