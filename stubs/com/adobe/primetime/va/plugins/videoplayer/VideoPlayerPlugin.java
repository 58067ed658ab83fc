/*
 * Stand-in for the Adobe Primetime video heartbeat library, which is not served: see Heartbeat.
 * This plugin hands each tracked event to its Heartbeat and adds the player's state, pulled from
 * its delegate, to the event's parameters.
 */
package com.adobe.primetime.va.plugins.videoplayer;

import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.va.Heartbeat;

import java.util.Map;
import java.util.function.BiConsumer;

public class VideoPlayerPlugin implements BiConsumer<String, Map<String, String>> {
    /** Set by the Heartbeat this plugin is given to. */
    public Heartbeat heartbeat;
    private final VideoPlayerPluginDelegate delegate;

    public VideoPlayerPlugin(VideoPlayerPluginDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The config, including debugLogging, is ignored in this stub; the library's plugin applies
     * it.
     */
    public void configure(VideoPlayerPluginConfig config) {
    }

    public void trackVideoLoad() {
        track("load");
    }

    public void trackVideoUnload() {
        track("unload");
    }

    public void trackSessionStart() {
        track("sessionStart");
    }

    public void trackPlay() {
        track("play");
    }

    public void trackPause() {
        track("pause");
    }

    public void trackSeekStart() {
        track("seekStart");
    }

    public void trackSeekComplete() {
        track("seekComplete");
    }

    public void trackBufferStart() {
        track("bufferStart");
    }

    public void trackBufferComplete() {
        track("bufferComplete");
    }

    public void trackAdStart() {
        track("adStart");
    }

    public void trackAdComplete() {
        track("adComplete");
    }

    public void trackChapterStart() {
        track("chapterStart");
    }

    public void trackChapterComplete() {
        track("chapterComplete");
    }

    /** Calls the callback once the complete is tracked. */
    public void trackComplete(ICallback callback) {
        track("complete");
        if (callback != null) {
            callback.call(null);
        }
    }

    private void track(String event) {
        if (heartbeat != null) {
            heartbeat.track(event);
        }
    }

    @Override
    public void accept(String event, Map<String, String> params) {
        params.put("event", event);
        VideoInfo video = delegate.getVideoInfo();
        params.put("video.id", video.id);
        params.put("video.name", video.name);
        params.put("video.playerName", video.playerName);
        params.put("video.streamType", video.streamType);
        params.put("video.length", String.valueOf(video.length));
        params.put("video.playhead", String.valueOf(video.playhead));
        QoSInfo qos = delegate.getQoSInfo();
        params.put("qos.bitrate", String.valueOf(qos.bitrate));
        params.put("qos.fps", String.valueOf(qos.fps));
        params.put("qos.droppedFrames", String.valueOf(qos.droppedFrames));
        params.put("qos.startupTime", String.valueOf(qos.startupTime));
        if (event.startsWith("ad")) {
            AdBreakInfo adBreak = delegate.getAdBreakInfo();
            params.put("adBreak.name", adBreak.name);
            params.put("adBreak.position", String.valueOf(adBreak.position));
            params.put("adBreak.startTime", String.valueOf(adBreak.startTime));
            AdInfo ad = delegate.getAdInfo();
            params.put("ad.id", ad.id);
            params.put("ad.name", ad.name);
            params.put("ad.length", String.valueOf(ad.length));
            params.put("ad.position", String.valueOf(ad.position));
        } else if (event.startsWith("chapter")) {
            ChapterInfo chapter = delegate.getChapterInfo();
            params.put("chapter.name", chapter.name);
            params.put("chapter.length", String.valueOf(chapter.length));
            params.put("chapter.position", String.valueOf(chapter.position));
            params.put("chapter.startTime", String.valueOf(chapter.startTime));
        }
    }
}
