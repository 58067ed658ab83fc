/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class AdBreakInfo {
    public String name;
    public String playerName;
    public long position;
    public double startTime;
}
