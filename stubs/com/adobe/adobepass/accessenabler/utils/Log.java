/*
 * Stand-in for the Adobe Pass AccessEnabler library, which is not served: its log, handing on to
 * android.util.Log.
 */
package com.adobe.adobepass.accessenabler.utils;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }
}
