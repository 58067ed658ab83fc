/*
 * Stand-in for the comScore streaming library, which is not served: the called members only.
 */
package com.comscore.streaming;

public enum StreamSenseEventType {
    PLAY, PAUSE, END, BUFFER, CUSTOM
}
