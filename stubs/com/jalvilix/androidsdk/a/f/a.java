/*
 * Stand-in for the media engine's ID3 GEOB frame, which is not served: its object data.
 */
package com.jalvilix.androidsdk.a.f;

public class a {

    /** The encapsulated object. */
    public final byte[] e;

    public a(byte[] e) {
        this.e = e;
    }
}
