/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 */
package com.adobe.primetime.core;

public interface ICallback {
    Object call(Object param);
}
