/*
 * Turns the SDK's data, internal and video events into Adobe video heartbeat tracking calls. Each
 * AnalyticsPlugin callback first passes the event to the custom and Nielsen metadata managers. It
 * then updates the nested playback, ad, chapter and QoS state and calls fireEvent, which drives
 * the VideoPlayerPlugin. configurePlugins builds the plugin chain on a VOD load or on program
 * metadata, and fireEvent drops everything until it has run. The Heartbeat library reads info back
 * through VideoPlayerDelegate, which uses the same state objects; videoLoaded gates events, and
 * COMPLETE's callback runs unloadVideo, which either unloads or replays deferred program metadata
 * as a new load.
 */
package com.jalvilix.androidsdk.data.heartbeat;

import android.content.Context;
import android.os.Bundle;

import com.adobe.mobile.Config;
import com.adobe.primetime.core.ICallback;
import com.adobe.primetime.va.Heartbeat;
import com.adobe.primetime.va.HeartbeatConfig;
import com.adobe.primetime.va.HeartbeatDelegate;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPlugin;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginConfig;
import com.adobe.primetime.va.plugins.aa.AdobeAnalyticsPluginDelegate;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPlugin;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginConfig;
import com.adobe.primetime.va.plugins.ah.AdobeHeartbeatPluginDelegate;
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenAPI;
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenPlugin;
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenPluginConfig;
import com.adobe.primetime.va.plugins.nielsen.AdobeNielsenPluginDelegate;
import com.adobe.primetime.va.plugins.videoplayer.AdBreakInfo;
import com.adobe.primetime.va.plugins.videoplayer.AdInfo;
import com.adobe.primetime.va.plugins.videoplayer.ChapterInfo;
import com.adobe.primetime.va.plugins.videoplayer.QoSInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoInfo;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPlugin;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginConfig;
import com.adobe.primetime.va.plugins.videoplayer.VideoPlayerPluginDelegate;
import com.jalvilix.androidsdk.data.JalvilixCoreSDK;
import com.jalvilix.androidsdk.data.EventHub.InternalEvent;
import com.jalvilix.androidsdk.data.adobepass.AdobePassBase.AdobePassEvent;
import com.jalvilix.androidsdk.data.analytics.AnalyticsPlugin;
import com.jalvilix.androidsdk.data.analytics.AnalyticsPlugin.DataRequestType;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onDataEvent, onInternalEvent and onVideoEvent always return false after handling an event.
 * handleAdobePassEvent returns whatever the custom metadata manager returns.
 */
public class AdobeHeartbeatManager implements AnalyticsPlugin {

    private static final String LOG_TAG = "AdobeHeartBeatManager";

    /**
     * The internal set of tracking calls that fireEvent maps onto VideoPlayerPlugin methods.
     * BITRATE_CHANGE and APPLICATION_ERROR have no case there and only reach its default log line.
     */
    static enum HeartbeatEvent {
        VIDEO_LOAD,
        VIDEO_UNLOAD,
        PLAY,
        PAUSE,
        SEEK_START,
        SEEK_COMPLETE,
        BUFFER_START,
        BUFFER_COMPLETE,
        COMPLETE,
        AD_START,
        AD_COMPLETE,
        CHAPTER_START,
        CHAPTER_COMPLETE,
        BITRATE_CHANGE,
        SESSION_START,
        APPLICATION_ERROR
    }


    /**
     * The Heartbeat library calls these getters on demand. Each one reads whatever the event
     * handlers last stored in the outer state objects, so it takes no snapshot. configurePlugins
     * creates a new instance each time it runs.
     */
    private class VideoPlayerDelegate extends VideoPlayerPluginDelegate {
        public VideoInfo getVideoInfo() {
            VideoInfo info = new VideoInfo();
            // Each text field goes through the custom metadata manager's resolveHeartbeatField
            // with the field key and a literal second argument. How that argument is used is
            // decided inside that manager.
            info.id = metadataCollector.resolveHeartbeatField(JalvilixConfig.HeartbeatFields.videoID, "videoID");
            info.name = metadataCollector.resolveHeartbeatField(JalvilixConfig.HeartbeatFields.videoName, "videoName");
            info.playhead = playbackState.playhead;
            // The literal here is the SDK name joined with the SDK version string.
            info.playerName = metadataCollector.resolveHeartbeatField(JalvilixConfig.HeartbeatFields.videoPlayerName, "StreamvaleSDK" + JalvilixCoreSDK.getSDKVersion());
            if (playbackState.isVod == false) {
                // live streams report no length
                info.length = -1.0;
            } else {
                info.length = playbackState.length;
            }
            // Passing info.streamType hands over the value VideoInfo was constructed with as the
            // second argument for this field.
            info.streamType = metadataCollector.resolveHeartbeatField(JalvilixConfig.HeartbeatFields.videoStreamType, info.streamType);
            AnvtLog.d(LOG_TAG, "HeartbeatHH FIRING: Video Info " + info.toString());
            return info;
        }

        public AdBreakInfo getAdBreakInfo() {
            AdBreakInfo info = new AdBreakInfo();
            info.name = metadataCollector.resolveHeartbeatField(JalvilixConfig.HeartbeatFields.adBreakName, "adBreakName");
            info.playerName = metadataCollector.resolveHeartbeatField(JalvilixConfig.HeartbeatFields.videoPlayerName, "playerName");
            // By the time the pod index is reported it is one-based. STREAMINFO_ADPOD_STARTED
            // stores the incoming zero-based index plus one, and program metadata resets the count
            // to 0 before the first pod.
            info.position = adState.adPodIndex; // podIndex in jalvilix
            // The break start is the current content playhead in seconds. For pods that carry
            // contentTS, STREAMINFO_ADPOD_STARTED has just set it.
            info.startTime = playbackState.playhead;
            AnvtLog.d(LOG_TAG, "HeartbeatHH FIRING: AdBreak Info " + info.toString());
            return info;
        }

        public AdInfo getAdInfo() {
            AdInfo info = new AdInfo();
            info.id = metadataCollector.resolveHeartbeatField(JalvilixConfig.HeartbeatFields.adID, "adID");
            info.name = metadataCollector.resolveHeartbeatField(JalvilixConfig.HeartbeatFields.adName, "adName");
            // adLength comes from the ad events' "dur" value. Right after an in-stream ad start it
            // is 0.0, until a VAST ad on a live stream reports the length.
            info.length = adState.adLength;
            info.position = adState.adPosition;
            AnvtLog.d(LOG_TAG, "Ad id is " + info.id + " position is " + String.valueOf(info.position) + " length is " + String.valueOf(info.length));
            AnvtLog.d(LOG_TAG, "HeartbeatHH FIRING: Ad Info" + info.toString());
            return info;
        }

        public ChapterInfo getChapterInfo() {
            ChapterInfo info = new ChapterInfo();
            info.name = metadataCollector.resolveHeartbeatField(JalvilixConfig.HeartbeatFields.chapterName, "chapterName");
            // STREAMINFO_CONTENT_STARTED sets these chapter fields. On live streams the length
            // stays 1.0 and the start time is the playhead when the block began.
            info.length = chapterState.chapterLength;
            info.position = chapterState.chapterPosition;
            info.startTime = chapterState.chapterStartTime;
            AnvtLog.d(LOG_TAG, "HeartbeatHH FIRING: Chapter Info" + info.toString());
            return info;
        }

        public QoSInfo getQoSInfo() {
            QoSInfo info = new QoSInfo();
            info.fps = qosState.fps;
            info.bitrate = qosState.bitrate;
            info.droppedFrames = qosState.droppedFrames;
            // Once VIDEO_STARTED has run, loadTime holds the milliseconds between load and start.
            // Long division truncates that to whole seconds, e.g. 2500 ms gives 2.
            info.startupTime = playbackState.loadTime / 1000;
            AnvtLog.d(LOG_TAG, "HeartbeatHH FIRING: QoS Info" + info.toString());
            return info;
        }

    }

    /**
     * Gives the Nielsen plugin the maps kept by the Nielsen metadata manager, which onDataEvent
     * feeds with every data event. This delegate is created only when Nielsen is active in
     * configuration.
     */
    private class NielsenMetadataDelegate extends AdobeNielsenPluginDelegate {
        public Map getMetadataInfo() {
            return metadataProvider.getContentMetadata();
        }

        public Map getAdMetadataInfo() {
            return metadataProvider.getAdMetadata();
        }

        public Map getChannelInfo() {
            return metadataProvider.getChannelMetadata();
        }
    }


    /**
     * Holds the ad counters read by getAdBreakInfo and getAdInfo. No constructor calls
     * resetAdState, so a new instance starts with every field at zero, including adLength, until
     * resetState runs.
     */
    class AdState {
        /**
         * Counts ad pods. Program metadata resets it to 0, and STREAMINFO_ADPOD_STARTED stores it
         * one-based.
         */
        long adPodIndex;
        /**
         * The ad's position inside its pod. It is 0 between pods and during content, then set from
         * "seq" on VOD or counted up on live.
         */
        long adPosition;
        double adLength;

        private void resetAdState() {
            adPodIndex = 0;
            adPosition = 0;
            adLength = 1;
        }
    }

    /**
     * Holds the playback position and stream kind. playhead and length are in seconds, converted
     * from milliseconds in onVideoEvent.
     */
    class PlaybackState {
        double playhead;
        double length;
        boolean isVod;
        /**
         * Stays -1 until a load. VIDEO_LOAD_SUCCESS stores the wall-clock load time in ms, and
         * VIDEO_STARTED replaces it with the elapsed ms between the two.
         */
        long loadTime;

        private PlaybackState() {
            resetPlayback();
        }

        private void resetPlayback() {
            playhead = 0;
            length = 0;
            isVod = false;
            loadTime = -1;
        }
    }

    /**
     * Reads the heartbeat configuration once, when the manager is constructed, and
     * configurePlugins reuses these values every time it runs. Any value that is null or empty is
     * replaced by a fixed default and logged.
     */
    class HeartbeatSettings {
        private String trackingServer;
        private String publisher;
        private String sdkVersion;
        private String ovp;
        private String channel;

        private HeartbeatSettings() {
            String versionVal = JalvilixConfig.getInstance().heartbeat.getParam(JalvilixConfig.HeartBeatParams.sdk.toString());
            if (null == versionVal || versionVal.length() == 0) {
                AnvtLog.d(LOG_TAG, "Invalid SDK version. Using Streamvale SDK Version: " + JalvilixCoreSDK.getSDKVersion());
                versionVal = JalvilixCoreSDK.getSDKVersion();
            }

            String ovpVal = JalvilixConfig.getInstance().heartbeat.getParam(JalvilixConfig.HeartBeatParams.ovp.toString());
            if (null == ovpVal || ovpVal.length() == 0) {
                AnvtLog.d(LOG_TAG, "Invalid OVP value. Using 'Streamvale' as OVP");
                ovpVal = "Streamvale";
            }

            String trackURL = JalvilixConfig.getInstance().heartbeat.getParam(JalvilixConfig.HeartBeatParams.tracking_server.toString());
            if (null == trackURL || trackURL.length() == 0) {
                AnvtLog.d(LOG_TAG, "Invalid trackingURL. Using test value.");
                trackURL = "test.heartbeat.com";
            }

            String publisherVal = JalvilixConfig.getInstance().heartbeat.getParam(JalvilixConfig.HeartBeatParams.publisher.toString());
            if (null == publisherVal || publisherVal.length() == 0) {
                AnvtLog.d(LOG_TAG, "Invalid publisher. Using 'Streamvale' as publisher.");
                publisherVal = "Streamvale";
            }

            String channelVal = JalvilixConfig.getInstance().heartbeat.getParam(JalvilixConfig.HeartBeatParams.channel.toString());
            if (null == channelVal || channelVal.length() == 0) {
                AnvtLog.d(LOG_TAG, "Invalid channel. Using 'Streamvale' as channel.");
                channelVal = "Streamvale";
            }

            this.trackingServer = trackURL;
            this.publisher = publisherVal;
            this.sdkVersion = versionVal;
            this.ovp = ovpVal;
            this.channel = channelVal;
        }
    }

    /**
     * Holds the quality values returned by getQoSInfo. bitrate is overwritten by BIT_RATE_CHANGE
     * events.
     */
    class QoSState {
        private double fps;
        private long bitrate;
        private long droppedFrames;

        private QoSState() {
            resetQoS();
        }

        private void resetQoS() {
            droppedFrames = 0;
            fps = 30;
            // The bitrate defaults to 1024 * 1024 = 1048576 until the first bitrate change
            // arrives.
            bitrate = 1024 * 1024;
        }

    }

    /**
     * Holds the chapter length, one-based position and start time in seconds for getChapterInfo.
     */
    class ChapterState {
        private Double chapterLength;
        private Long chapterPosition;
        private double chapterStartTime;

        private ChapterState() {
            resetChapterState();
        }

        private void resetChapterState() {
            this.chapterLength = 1.0;
            // When program metadata arrives, resetCounters sets the position to 1 instead.
            this.chapterPosition = 0l;
            this.chapterStartTime = 0;
        }
    }

    /**
     * These objects are written by the event handlers and read by VideoPlayerDelegate whenever the
     * Heartbeat library asks for info.
     */
    private PlaybackState playbackState;
    private AdState adState;
    private QoSState qosState;
    private ChapterState chapterState;
    private HeartbeatSettings settings;

    /**
     * This manager receives every data and video event, and every internal event except the
     * filtered frequent ones. It supplies the video, ad and chapter metadata maps and the
     * heartbeat field values.
     */
    private final DefaultAdobeHeartCustomMetadataManager metadataCollector;
    private HeartbeatNielsenMetadataManager metadataProvider;

    /**
     * The "heartbeat" object from the user data event. Its keys are merged into the video metadata
     * at the next video load.
     */
    private JSONObject userMetadata;
    /**
     * True from a tracked VIDEO_LOAD until COMPLETE or resetState. While it is false, fireEvent
     * drops every event except VIDEO_LOAD and VIDEO_UNLOAD.
     */
    private boolean videoLoaded;
    /**
     * adActive and chapterActive record whether an AD_START or CHAPTER_START is still open, so
     * finishCurrentEvent knows what to complete.
     */
    private boolean adActive;
    private boolean chapterActive;
    /**
     * Program metadata that arrived while a video was loaded, kept until unloadVideo replays it.
     */
    private JSONObject pendingMetadata;
    /**
     * Both plugins are replaced on every configurePlugins call and are null before the first one.
     * fireEvent checks videoPlayerPlugin for that case.
     */
    private AdobeAnalyticsPlugin adobeAnalyticsPlugin;
    private VideoPlayerPlugin videoPlayerPlugin;

    public AdobeHeartbeatManager() {
        // The Adobe Mobile Config receives the application context, taken from the SDK
        // configuration, before any plugin is created.
        Config.setContext((Context) JalvilixConfig.getInstance().context.get());
        metadataCollector = new DefaultAdobeHeartCustomMetadataManager();
        metadataProvider = new HeartbeatNielsenMetadataManager();
        // The settings read the heartbeat configuration here, so that configuration has to be in
        // place before this manager is constructed.
        settings = new HeartbeatSettings();
        playbackState = new PlaybackState();
        adState = new AdState();
        qosState = new QoSState();
        chapterState = new ChapterState();
    }

    /**
     * Clear chapter related state.
     * Called when the user seeks, with true when the seek leaves the current block.
     */
    private synchronized void clearEventStates(boolean hasContentSeeked) {
        // Only chapterActive is dropped and no CHAPTER_COMPLETE is tracked, so a later
        // finishCurrentEvent won't close that chapter. An open ad stays active, and a seek inside
        // the same block changes nothing.
        AnvtLog.d(LOG_TAG, "Heart beat clear event states: " + hasContentSeeked);
        if (hasContentSeeked) {
            this.chapterActive = false;
        }
    }

    private void finishCurrentEvent() {
        if (!videoLoaded) {
            AnvtLog.e(LOG_TAG, "finishCurrentEvent before video load");
            return;
        }

        // Closes whatever is open, the chapter first and then the ad. fireEvent clears the
        // matching flag after tracking each completion.
        AnvtLog.d(LOG_TAG, "Heart beat: IsChapter: " + chapterActive + "\tisAd: " + adActive);
        if (chapterActive) {
            this.fireEvent(HeartbeatEvent.CHAPTER_COMPLETE);
        }

        if (adActive) {
            this.fireEvent(HeartbeatEvent.AD_COMPLETE);
        }
    }

    /**
     * Fire AD START event with the metadata.
     */
    private void fireAdStart() {
        if (!videoLoaded) {
            AnvtLog.e(LOG_TAG, "fireAdStart before video load");
            return;
        }

        // The ad metadata is handed to the analytics plugin before AD_START, so it is in place
        // when the start is tracked.
        HashMap<String, String> adMetadata = metadataCollector.getAdMetadata();
        adobeAnalyticsPlugin.setAdMetadata(adMetadata);
        this.fireEvent(HeartbeatEvent.AD_START);
    }

    /**
     * Fire CHAPTER START event with the metadata.
     */
    private void fireChapterStart() {
        if (!videoLoaded) {
            AnvtLog.e(LOG_TAG, "fireChapterStart before video load");
            return;
        }

        // As with ads, the chapter metadata is set on the analytics plugin before CHAPTER_START is
        // tracked.
        HashMap<String, String> dataMap = metadataCollector.getChapterMetadata();
        adobeAnalyticsPlugin.setChapterMetadata(dataMap);
        this.fireEvent(HeartbeatEvent.CHAPTER_START);
    }

    /**
     * Fires the video load event.
     * The collected video metadata, together with the user metadata, is sent as part of the
     * video load event.
     */
    private void fireVideoLoad() {
        // Refuses a second load without a COMPLETE in between, so SESSION_START and PLAY are not
        // tracked twice for one video.
        if (videoLoaded) {
            AnvtLog.e(LOG_TAG, "fireVideoLoad() called event though video is already loaded!");
            return;
        }

        HashMap<String, String> dataMap = metadataCollector.getVideoMetadata();
        if (userMetadata != null) {
            //get all the keys in JSON User Metadata
            Iterator<?> keys = userMetadata.keys();
            while (keys.hasNext()) {
                // User keys overwrite collected ones, e.g. if both maps hold "show" the user value
                // wins. optString turns non-string JSON values into strings.
                String key = (String) keys.next();
                dataMap.put(key, userMetadata.optString(key));
            }
        }

        adobeAnalyticsPlugin.setVideoMetadata(dataMap);
        // SESSION_START and PLAY pass fireEvent's gate only because VIDEO_LOAD set videoLoaded. If
        // videoPlayerPlugin is still null, all three events are dropped.
        this.fireEvent(HeartbeatEvent.VIDEO_LOAD);
        this.fireEvent(HeartbeatEvent.SESSION_START);
        this.fireEvent(HeartbeatEvent.PLAY);
    }

    /**
     * Complete the current event and notify Heartbeat that video is complete by firing COMPLETE
     * event.
     */
    private void completeVideo() {
        if (!videoLoaded) {
            return;
        }

        // An open chapter or ad is closed before COMPLETE, so children are completed before the
        // video.
        this.finishCurrentEvent();
        this.fireEvent(HeartbeatEvent.COMPLETE);
    }

    /**
     * Unload video in heartbeat.
     */
    private ICallback unloadVideo() {
        // if there is pending program metadata, do not fire video unload instead fire pending metadata event.
        if (pendingMetadata != null) {
            // pendingMetadata is cleared before the replay, so a later unload really unloads
            // instead of loading the same program again. handleMetadataJson then sees videoLoaded
            // false and starts a new load with fresh plugins.
            String jsonStr = pendingMetadata.toString();
            pendingMetadata = null;
            handleMetadataJson(jsonStr);
        } else {
            AnvtLog.d(LOG_TAG, "HeartbeatHH unloading video.");
            this.fireEvent(HeartbeatEvent.VIDEO_UNLOAD);
        }
        // The callback's return value is always null.
        return null;
    }

    /**
     * Reset all the internal state which will be intialized by the initial video play.
     */
    public void resetState() {
        // A loaded video is closed the same way completeVideo does it, including the COMPLETE
        // whose callback leads to unloadVideo. Only then are the flags and state wiped.
        if (videoLoaded) {
            finishCurrentEvent();
            fireEvent(HeartbeatEvent.COMPLETE);
        }
        videoLoaded = false;
        adActive = false;
        chapterActive = false;
        playbackState.resetPlayback();
        adState.resetAdState();
        qosState.resetQoS();
        chapterState.resetChapterState();
        // The analytics plugin is null when configurePlugins has not run yet. Otherwise its
        // metadata maps are cleared so the next video doesn't inherit them.
        if (adobeAnalyticsPlugin != null) {
            adobeAnalyticsPlugin.setVideoMetadata(null);
            adobeAnalyticsPlugin.setAdMetadata(null);
            adobeAnalyticsPlugin.setChapterMetadata(null);
        }
    }

    /**
     * Reset counters. This is called when new program metadata is loaded.
     */
    private void resetCounters() {
        // Runs only when program metadata starts a new load. The pod count restarts at 0 and
        // chapter numbering at 1, the position the following fireChapterStart reports.
        this.adState.adPodIndex = 0;
        this.chapterState.chapterPosition = 1L;
    }

    /**
     * The metadata managers are updated first, so the values read while handling this event
     * already reflect it.
     */
    @Override
    public boolean onDataEvent(JalvilixGlobals.DataEvent event, String data, Bundle extra) {
        this.metadataCollector.onDataEvent(event, data, extra);
        this.metadataProvider.onDataEvent(event, data, extra);

        if (event == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
            // Any previous video is completed and all state is reset before the new video is
            // described.
            this.resetState();
            // note down the load time
            playbackState.loadTime = new Date().getTime();
            // video_type "2" marks a live stream, which gets no plugins here; program metadata
            // starts it later. Any other value, including a missing one (optString gives ""),
            // counts as VOD: plugins are built and length comes from "duration" until playhead
            // events overwrite it.
            JSONObject programJson;
            try {
                programJson = new JSONObject(extra.getString("videoJson"));
                playbackState.length = 0;
                if (programJson.optString("video_type").equalsIgnoreCase("2")) {
                    playbackState.isVod = false;
                } else {
                    this.configurePlugins(true);
                    playbackState.isVod = true;
                    playbackState.length = programJson.optInt("duration");
                }
            } catch (JSONException e) {
                // A malformed video JSON leaves isVod false and length 0, as resetState set them.
                e.printStackTrace();
            }

        } else if (event == JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA) {
            this.handleMetadataJson(extra.getString("metaDataString"));
            // The pod index is reset here too, which covers the path where the metadata was only
            // deferred because a video was loaded.
            this.adState.adPodIndex = 0;
        }

        return false;
    }

    @Override
    public boolean onInternalEvent(InternalEvent event, Bundle extra) {

        // These high-frequency events return before the metadata manager ever sees them.
        if (event == InternalEvent.EVENT_MEDIA_PLAYER_TS ||
                event == InternalEvent.EVENT_NEW_METADATA_608 ||
                event == InternalEvent.EVENT_STREAM_BEACON ||
                event == InternalEvent.EVENT_PING_REQUEST ||
                event == InternalEvent.EVENT_NEW_METADATA ||
                event == InternalEvent.REQUEST_CC_PRINT_TO_TEXTBOX) {
            // ignore this frequent events
            return false;
        }
        this.metadataCollector.onInternalEvent(event, extra);

        if (event == InternalEvent.BIT_RATE_CHANGE) {
            // Bundle.getInt gives 0 when "bitrate" is missing.
            this.qosState.bitrate = extra.getInt("bitrate");
        } else if (event == InternalEvent.EVENT_INCOMING_VAST_AD) {
            // in case of VOD, adLength is reported by the STREAMINFO_AD_STARTED event.
            if (!playbackState.isVod){
                this.adState.adLength = extra.getInt("dur");
            }
        } else if (event == InternalEvent.EVENT_IN_STREAM_AD_START) {
            // An in-stream ad start closes the open chapter or ad and moves to the next pod. Its
            // first ad is at position 1, with length 0.0 until it is known.
            finishCurrentEvent();
            this.adState.adPodIndex++;
            this.adState.adPosition = 1;
            this.adState.adLength = 0.0;
            if (adActive) {
                fireEvent(HeartbeatEvent.AD_COMPLETE);
            } else if (chapterActive) {
                fireEvent(HeartbeatEvent.CHAPTER_COMPLETE);
            }
            fireAdStart();
        } else if (event == InternalEvent.EVENT_SEEK_STARTED) {
            int fromBlockIndex = extra.getInt("fromBlockIndex");
            int toBlockIndex = extra.getInt("toBlockIndex");
            // Bundle.getInt returns 0 for missing keys, so a seek event without block indices
            // counts as staying in the same block.
            boolean hasContentSeeked = fromBlockIndex != toBlockIndex;
            this.clearEventStates(hasContentSeeked);
        } else if (event == InternalEvent.JALVILIX_INTERNAL_EVENT_USER_DATA) {
            String userMetadataString = extra.getString("userData");
            if (userMetadataString != null) {
                try {
                    JSONObject usermetadata = new JSONObject(userMetadataString);
                    // optJSONObject returns null when "heartbeat" is absent, which also clears
                    // user metadata set by an earlier event.
                    userMetadata = usermetadata.optJSONObject("heartbeat");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

        }
        return false;
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {

        this.metadataCollector.onVideoEvent(event, extra);

        if (event == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            // Turns the stored load timestamp into elapsed ms, e.g. a load at 10000 and a start at
            // 12500 give 2500. Live videos are loaded by program metadata instead of here.
            playbackState.loadTime = new Date().getTime() - playbackState.loadTime;
            if (playbackState.isVod) {
                this.fireVideoLoad();
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
            this.fireEvent(HeartbeatEvent.PAUSE);
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            this.fireEvent(HeartbeatEvent.PLAY);
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            if (!playbackState.isVod) {
                // Live streams report "ts" in milliseconds, e.g. 90500 becomes a playhead of 90.5
                // s. VOD reads duration and position, both in ms.
                playbackState.playhead = extra.getLong("ts") / 1000.0;
            } else {
                playbackState.length = extra.getLong("duration") / 1000.0;
                playbackState.playhead = extra.getLong("position") / 1000.0;
            }
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            // The open chapter or ad is closed before the new ad starts, so consecutive ads each
            // get their own completion.
            finishCurrentEvent();
            if (playbackState.isVod) {
                // VOD ads carry their sequence number. Live ads are counted up from the 0 set by
                // the pod or content start, so the first one is 1.
                this.adState.adPosition = extra.getInt("seq");
            } else {
                this.adState.adPosition += 1;
            }
            this.adState.adLength = extra.getInt("dur");
            this.fireAdStart();
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            this.adState.adPosition = 0;
            finishCurrentEvent();
            if (playbackState.isVod) {
                // VOD blocks are zero-based, so block 0 becomes chapter 1, with length and start
                // time read as integers. Live chapters count up from the 1 set by resetCounters,
                // so the first content start after metadata reports chapter 2.
                chapterState.chapterLength = (double) extra.getInt("blockdur");
                chapterState.chapterPosition = (long) (extra.getInt("block") + 1);
                chapterState.chapterStartTime = (double) extra.getInt("blockStartTime");
            } else {
                chapterState.chapterLength = 1.0;
                chapterState.chapterPosition++;
                chapterState.chapterStartTime = playbackState.playhead;
            }

            // the chapter is only started once the video is loaded
            if (videoLoaded) {
                fireChapterStart();
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            // Both the end of playback and a playback error complete the video, which then leads
            // to unload.
            this.completeVideo();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            this.completeVideo();
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED) {
            fireEvent(HeartbeatEvent.BUFFER_START);
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED) {
            fireEvent(HeartbeatEvent.BUFFER_COMPLETE);
        } else if (event == JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED) {
            if (extra.containsKey("contentTS")) {
                this.playbackState.playhead = extra.getDouble("contentTS");
            }

            this.adState.adPosition = 0;
            if (extra.containsKey("adPodIndex")) {
                // The incoming pod index is zero-based, e.g. adPodIndex 2 is reported as pod 3.
                // Without that key the count simply advances by one.
                this.adState.adPodIndex = extra.getInt("adPodIndex") + 1;
            } else {
                this.adState.adPodIndex += 1;
            }
        }

        return false;
    }

    @Override
    public boolean handleAdobePassEvent(AdobePassEvent event, Bundle extra) {
        // Adobe Pass events only reach the custom metadata manager, whose answer is returned as
        // is.
        return this.metadataCollector.handleAdobePassEvent(event, extra);
    }

    @Override
    public void onMediaEnd() {
        // completeVideo checks videoLoaded again, so this check only spares the call.
        if (videoLoaded) {
            this.completeVideo();
        }
    }

    @Override
    public void onPrepare() {

    }

    @Override
    public void onRelease() {

    }

    @Override
    public JSONObject getExtraData(DataRequestType dataRequestType, JSONObject jsonObject) {
        return null;
    }

    /**
     * Called for NEW_PROGRAM_METADATA, and again from unloadVideo for metadata that was deferred.
     */
    private void handleMetadataJson(String metadataStr) {
        try {
            JSONObject jsonObject = new JSONObject(metadataStr); // program JSON

            if (this.videoLoaded) {
                // The current video is still loaded: keep the metadata and complete the video,
                // the pending metadata is handled again when the video is unloaded.
                this.pendingMetadata = jsonObject;
                // completeVideo's COMPLETE hands control to unloadVideo, which replays
                // pendingMetadata once the video is done.
                this.completeVideo();
            } else {
                // Plugins and counters are rebuilt even when the event object turns out to be
                // missing, in which case no load is tracked.
                this.configurePlugins(true);
                this.resetCounters();
                // the program JSON must carry an event object
                JSONObject eventObj = jsonObject.optJSONObject("event");
                if (null != eventObj) {
                    this.fireVideoLoad();
                    // The chapter start comes after the load, so fireEvent's videoLoaded gate lets
                    // it through.
                    this.fireChapterStart();
                } else {
                    AnvtLog.e(LOG_TAG, "Heartbeat is unable to parse event metadata ");
                }
            }
        } catch (JSONException ex) {
            // Invalid JSON is only printed: nothing is tracked and nothing is deferred.
            ex.printStackTrace();
        }
    }

    /**
     * Create and configure the Heartbeat plugins and the Heartbeat instance.
     */
    private void configurePlugins(boolean isDebug) {
        // Create the VideoPlayerPlugin with the VideoPlayerPluginDelegate instance
        videoPlayerPlugin = new VideoPlayerPlugin(new VideoPlayerDelegate());
        // Now configure the plugin
        VideoPlayerPluginConfig videoPlayerPluginConfig = new VideoPlayerPluginConfig();
        // Both callers pass true, so debug logging is on for every plugin and for the Heartbeat
        // instance.
        videoPlayerPluginConfig.debugLogging = isDebug;
        videoPlayerPlugin.configure(videoPlayerPluginConfig);

        // Create the AdobeAnalyticsPlugin with the AdobeAnalyticsPluginDelegate instance
        adobeAnalyticsPlugin = new AdobeAnalyticsPlugin(new AdobeAnalyticsPluginDelegate());

        // Now configure the plugin
        AdobeAnalyticsPluginConfig adobeAnalyticsPluginConfig = new AdobeAnalyticsPluginConfig();
        // The analytics channel and the tracking server, publisher, OVP and SDK values come from
        // HeartbeatSettings, which already applied its defaults.
        adobeAnalyticsPluginConfig.channel = settings.channel;
        adobeAnalyticsPluginConfig.debugLogging = isDebug;
        adobeAnalyticsPlugin.configure(adobeAnalyticsPluginConfig);

        // Create the AdobeHeartbeatPlugin with the AdobeHeartbeatPluginDelegate instance
        AdobeHeartbeatPlugin heartbeatPlugin = new AdobeHeartbeatPlugin(new AdobeHeartbeatPluginDelegate());

        // Now configure the plugin
        AdobeHeartbeatPluginConfig heartbeatPluginConfig =
                new AdobeHeartbeatPluginConfig(settings.trackingServer, settings.publisher);
        heartbeatPluginConfig.ovp = settings.ovp;
        heartbeatPluginConfig.sdk = settings.sdkVersion;
        heartbeatPluginConfig.debugLogging = isDebug;
        heartbeatPlugin.configure(heartbeatPluginConfig);

        // these plugins can receive the events from the Heartbeat library
        List listeners = new ArrayList<>();
        // The player, analytics and heartbeat plugins are always registered; the Nielsen plugin is
        // added below only when it is active.
        listeners.add(videoPlayerPlugin);
        listeners.add(adobeAnalyticsPlugin);
        listeners.add(heartbeatPlugin);

        // support Nielsen if it is active
        if (JalvilixConfig.getInstance().heartbeat.heartbeatNielsen.isActive()) {
            // setup additional parameters necessary for Nielsen.
            Map<String, String> nielsenData = new HashMap<>();
            // The Nielsen values are passed as read, without the null or empty defaults that
            // HeartbeatSettings applies.
            String appId = JalvilixConfig.getInstance().heartbeat.heartbeatNielsen.getParam(JalvilixConfig.HeartbeatNielsenParams.appID.toString());
            nielsenData.put("appId", appId);
            String appVer = JalvilixConfig.getInstance().heartbeat.heartbeatNielsen.getParam(JalvilixConfig.HeartbeatNielsenParams.appVersion.toString());
            nielsenData.put("appVersion", appVer);
            String appName = JalvilixConfig.getInstance().heartbeat.heartbeatNielsen.getParam(JalvilixConfig.HeartbeatNielsenParams.appName.toString());
            nielsenData.put("appName", appName);
            String sfCode = JalvilixConfig.getInstance().heartbeat.heartbeatNielsen.getParam(JalvilixConfig.HeartbeatNielsenParams.sfCode.toString());
            nielsenData.put("sfcode", sfCode);
            // The Nielsen API is configured with the application context before the Nielsen plugin
            // is created.
            AdobeNielsenAPI.configure((Context) JalvilixConfig.getInstance().context.get(), nielsenData);

            // add the config parameter for Nielsen video plugin as well.
            AdobeNielsenPluginConfig nielsenConfig = new AdobeNielsenPluginConfig();
            nielsenConfig.debugLogging = isDebug;
            String configKey = JalvilixConfig.getInstance().heartbeat.heartbeatNielsen.getParam(JalvilixConfig.HeartbeatNielsenParams.configKey.toString());
            nielsenConfig.configKey = configKey;

            AdobeNielsenPlugin nielsenPlugin = new AdobeNielsenPlugin(new NielsenMetadataDelegate());
            nielsenPlugin.configure(nielsenConfig);
            listeners.add(nielsenPlugin);
        }

        // initialize Heartbeat
        Heartbeat heartbeatInstance = new Heartbeat(new HeartbeatDelegate(), listeners);
        // The Heartbeat instance lives only in this local. The rest of the class works through the
        // plugin fields set above.
        HeartbeatConfig heartbeatConfig = new HeartbeatConfig();
        heartbeatConfig.debugLogging = isDebug;
        heartbeatInstance.configure(heartbeatConfig);
    }

    /**
     * Fire the Heartbeat event through the video player plugin.
     */
    private synchronized void fireEvent(HeartbeatEvent hbEvent) {

        // Ignore every event but the load event while the video is not loaded yet, and the
        // unload event, which follows the COMPLETE that cleared videoLoaded
        if (hbEvent != HeartbeatEvent.VIDEO_LOAD && hbEvent != HeartbeatEvent.VIDEO_UNLOAD && !videoLoaded) {
            AnvtLog.d(LOG_TAG, "Ignoring event " + hbEvent + " video is not loaded yet.");
            return;
        }

        // Before the first configurePlugins even VIDEO_LOAD is dropped, so videoLoaded stays
        // false.
        if (videoPlayerPlugin == null) {
            AnvtLog.d(LOG_TAG, "Heart beat event: " + hbEvent.toString() + " is not fired because vplugin is not initialized yet");
            return;
        }

        AnvtLog.d(LOG_TAG, "HeartbeatHH FIRING " + hbEvent + "!");
        switch (hbEvent) {
            case VIDEO_LOAD:
                videoPlayerPlugin.trackVideoLoad();
                // videoLoaded is set only here, after trackVideoLoad has been called.
                videoLoaded = true;
                break;
            case VIDEO_UNLOAD:
                videoPlayerPlugin.trackVideoUnload();
                break;
            case SESSION_START:
                videoPlayerPlugin.trackSessionStart();
                break;
            case PLAY:
                videoPlayerPlugin.trackPlay();
                break;
            case PAUSE:
                videoPlayerPlugin.trackPause();
                break;
            case SEEK_START:
                videoPlayerPlugin.trackSeekStart();
                break;
            case SEEK_COMPLETE:
                videoPlayerPlugin.trackSeekComplete();
                break;
            case BUFFER_START:
                videoPlayerPlugin.trackBufferStart();
                break;
            case BUFFER_COMPLETE:
                videoPlayerPlugin.trackBufferComplete();
                break;
            case AD_START:
                videoPlayerPlugin.trackAdStart();
                adActive = true;
                break;
            case AD_COMPLETE:
                videoPlayerPlugin.trackAdComplete();
                adActive = false;
                break;
            case CHAPTER_START:
                // With chapter tracking disabled, CHAPTER_START tracks nothing and chapterActive
                // stays false.
                if (JalvilixConfig.getInstance().heartbeat.mIsChapterTrackingEnabled) {
                    chapterActive = true;
                    videoPlayerPlugin.trackChapterStart();
                }
                break;
            case CHAPTER_COMPLETE:
                if (JalvilixConfig.getInstance().heartbeat.mIsChapterTrackingEnabled) {
                    chapterActive = false;
                    videoPlayerPlugin.trackChapterComplete();
                    break;
                }
                // falls through to COMPLETE when chapter tracking is disabled
            case COMPLETE:
                // videoLoaded is cleared before trackComplete calls back into unloadVideo(). So
                // when unloadVideo hands pending metadata to handleMetadataJson, that metadata is
                // treated as a fresh load (new plugins, VIDEO_LOAD) instead of being deferred again.
                videoLoaded = false;
                // The callback lets the Heartbeat library run unloadVideo after completion. That
                // method decides between unloading and replaying deferred metadata.
                videoPlayerPlugin.trackComplete(new ICallback() {
                    @Override
                    public Object call(Object param) {
                        return unloadVideo();
                    }
                });
                break;
            default:
                // BITRATE_CHANGE and APPLICATION_ERROR end up here and are only logged.
                AnvtLog.d(LOG_TAG, "Unhandled player event: " + hbEvent.toString());
                break;
        }
        AnvtLog.d(LOG_TAG, "Heart beat event: " + hbEvent.toString() + " fired.");
    }


}
