/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 */
package com.adobe.primetime.va.plugins.videoplayer;

public class ChapterInfo {
    public String name;
    public double length;
    public long position;
    public double startTime;
}
