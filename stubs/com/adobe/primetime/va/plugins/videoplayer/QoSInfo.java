/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class QoSInfo {
    public long bitrate;
    public double fps;
    public long droppedFrames;
    public double startupTime;
}
