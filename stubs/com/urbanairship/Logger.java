/*
 * Stand-in for the Urban Airship push library, which is not served: the called members only.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {

    public static void info(String message) {
        Log.i("UALib", message);
    }
}
