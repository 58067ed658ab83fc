package com.jalvilix.androidsdk.player.hls;

import java.util.Map;

import org.json.JSONObject;

/**
 * Callbacks of HlsPlayer. Times and durations are in seconds; content times leave the ad pods
 * out, stream times count them.
 */
public interface HlsPlayerListener {

    void onDurationUpdated(double lastKnownDuration);

    /**
     * @param vastInfo    the attributes of the ad's tag (lowercase names; "json" is the base64 cue)
     * @param podIndex    index of the pod
     * @param podDuration duration of the pod
     * @param adIndex     index of the ad in the pod
     * @param adDuration  duration of the ad
     */
    void onVastAdStarted(Map vastInfo, int podIndex, int numAds, double contentTs, double podDuration, String vastType, double[] allAdDurations, int adIndex, double adDuration);

    void onAdPodStarted(int adPodIndex, int numAds, double adPodDuration, double[] allAdDurations, String type);

    void onAdStarted(int adIndex, double adDuration, JSONObject vastJSON);

    void onAdEnded(int adIndex);

    void onAdPodEnded();

    void onChapterStarted(int blockIndex, double duration, double startTime);

    /** @param isGraceful true when the chapter was played to its end, false when left by a seek */
    void onChapterEnded(int blockIndex, boolean isGraceful);

    /** The player must seek to this stream time. */
    void onSeekRequested(double seconds, int fromBlock, int toBlock);

    /** @param offsets pod positions in percent of the content duration */
    void onAdListReceived(double[] durations, double[] offsets);

    void onMediaTimeUpdate(double ts, double fullDur, double originalTs, int currentAd, int numOfAds);
}
