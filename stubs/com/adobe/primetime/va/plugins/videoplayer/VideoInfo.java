/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class VideoInfo {
    public String id;
    public String name;
    public String playerName;
    public String streamType = "vod";
    public double length;
    public double playhead;
}
