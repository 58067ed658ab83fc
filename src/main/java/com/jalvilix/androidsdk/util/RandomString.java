/*
 * Builds random strings from 62 letters and digits with SecureRandom, each of the length fixed at
 * construction. nextString refills one shared buffer, which is why it is synchronized.
 */
package com.jalvilix.androidsdk.util;

import java.security.SecureRandom;

/**
 * Random alphanumeric strings of a fixed length (request nonces).
 */
public class RandomString {

    private static final char[] SYMBOLS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    private final SecureRandom random = new SecureRandom();
    private final char[] buf;

    public RandomString(int length) {
        buf = new char[length];
    }

    public synchronized String nextString() {
        for (int i = 0; i < buf.length; i++) {
            buf[i] = SYMBOLS[random.nextInt(SYMBOLS.length)];
        }
        return new String(buf);
    }
}
