/*
 * Stand-in for the media engine's ID3 PRIV frame, which is not served: its owner identifier.
 */
package com.jalvilix.androidsdk.a.f;

public class e {

    /** The owner identifier. */
    public final String b;

    public e(String b) {
        this.b = b;
    }
}
