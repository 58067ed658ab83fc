/*
 * Stand-in for the Cast companion library, which is not served: the checked exception that
 * VideoCastManager's stand-in throws where its callers catch it.
 */
package com.google.android.libraries.cast.companionlibrary.cast.exceptions;

public class NoConnectionException extends Exception {

    public NoConnectionException(String message) {
        super(message);
    }
}
