/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 */
package com.adobe.primetime.va.plugins.videoplayer;

/**
 * The video player plugin pulls the player's state from here for each event it tracks.
 */
public abstract class VideoPlayerPluginDelegate {
    public abstract VideoInfo getVideoInfo();

    public abstract AdBreakInfo getAdBreakInfo();

    public abstract AdInfo getAdInfo();

    public abstract ChapterInfo getChapterInfo();

    public abstract QoSInfo getQoSInfo();
}
