/*
 * Holds two untyped values, fixed once the constructor sets them.
 */
package com.jalvilix.androidsdk.util;

/**
 * A pair of values.
 */
public class Duple {

    public final Object f1;
    public final Object f2;

    public Duple(Object f1, Object f2) {
        this.f1 = f1;
        this.f2 = f2;
    }
}
