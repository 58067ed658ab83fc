package com.jalvilix.androidsdk.player.playlist;

import android.os.Bundle;

import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A playable is a play URL. Backup play URLs used for failover are stored here as well.
 */
public class Playable {

    private static final String LOG_TAG = Playable.class.getSimpleName();

    private boolean jalvilixVod; // true if Jalvilix VOD stream
    private boolean vod; // true if content is VOD.
    private boolean ad; // true if it is an ad
    private int[] bitrates;
    private ArrayList playUrls;
    private int playUrlIndex;
    private Bundle extraInfo;
    private int adDuration; // -1 is used as undefined.
    private JalvilixPlaybackOptions playbackOptions;
    
    // used as state cache for a Playable playback session
    private JSONObject playbackSessionCache;
    private VastAd vastAd;
    private UUID id; // a globally unique ID for each Playable
    private String captionUrl = null;  //The Caption URL of the stream if available

    /**
     * Tracks one play URL and when it last failed. A failedAt of -1 means it is not marked as
     * failed.
     */
    private class PlayUrlEntry {
        private URL url;
        private final long failoverTimeoutMs = 300000; // 5 minutes
        private long failedAt = -1;

        public PlayUrlEntry(URL url) {
            this.url = url;
            this.failedAt = -1;
        }

        public boolean isFailed() {
            // A failure mark expires on its own after failoverTimeoutMs. For example, a URL failed
            // at 1,000,000 ms counts as failed only while the clock reads below 1,300,000 ms, so
            // it becomes eligible again without a reset.
            return (this.failedAt != -1 && (this.failedAt + failoverTimeoutMs) > System.currentTimeMillis()) ? true : false;
        }

        public void setFailed(boolean val) {
            if (val) {
                this.failedAt = System.currentTimeMillis();
            } else {
                this.failedAt = -1;
            }
        }
    }

    /**
     * The list always starts with the primary at index 0, so getCurrentPlayURL has a valid entry
     * until updatePlayURLIndex runs out of candidates.
     */
    protected Playable(URL playURL, boolean vod, JalvilixPlaybackOptions jalvilixPlaybackOptions) {
        this.vod = vod;
        this.bitrates = new int[0];
        adDuration = -1;
        this.extraInfo = new Bundle();
        this.playUrlIndex = 0;   // index 0 will be primary.
        this.playUrls = new ArrayList();
        this.playUrls.add(new PlayUrlEntry(playURL));
        this.id = UUID.randomUUID();
        this.playbackSessionCache = new JSONObject();
        this.captionUrl = null;
        this.playbackOptions = jalvilixPlaybackOptions;
    }

    /**
     * create a playable instance from the given String.
     *
     * @param playURL the main play URL
     * @return a Playable instance, or null if the URL is malformed
     */
    public static Playable createNew(String playURL, boolean vod, JalvilixPlaybackOptions jalvilixPlaybackOptions) {
        URL pURL;
        try {
            pURL = new URL(playURL);
        } catch (MalformedURLException e) {
            AnvtLog.e("PlayableURL", "Bad play URL!");
            return null;
        }
        return new Playable(pURL, vod, jalvilixPlaybackOptions);
    }

    /**
     * Create a Playable from JSON returned by VAST ad response.
     *
     * @param vast
     * @param vod true if the stream is vod
     */
    public static Playable createNewUsingVast(JSONObject vast, boolean vod) {
        // Returns null if the VAST JSON cannot be parsed, has no play URL, or has a malformed one.
        // The global JalvilixPlaybackOptions instance is used, not a caller-supplied one.
        Playable ret = null;
        try {
            VastAd vastAd = new VastAd(vast);
            String adPlayURL = vastAd.getPlayURL();
            if (adPlayURL == null) {
                AnvtLog.d("PlayableVastAd", "No play URL! ");
                return ret;
            }
            ret = Playable.createNew(adPlayURL, vod, JalvilixPlaybackOptions.getInstance());
            if (ret != null) {
                ret.setAdDuration(vastAd.getDuration());
                ret.setAd(vastAd);
            }
        } catch (JSONException e) {
            AnvtLog.d("PlayableVastAd", "VastAd JSON Exception: " + e.getMessage());
        }
        return ret;
    }

    /**
     * Get related state cache for a playback session.
     *
     * @param key   the key of the cache unit
     * @return the cached playback state(unit), or null if not set
     */
    public Object getObjectPlaybackSessionCache(String key) {
        return this.playbackSessionCache.opt(key);
    }

    /**
     * Set related state cache for a playback session.
     *
     * @param key   the key of the cache unit
     * @param value the playback state(unit).
     * @return true if the cache is set successfully
     */
    public boolean setObjectPlaybackSessionCache(String key, Object value) {
        // Returns false and leaves the cache as it was when the JSON object rejects the key or
        // value.
        boolean ret = false;

        try {
            this.playbackSessionCache.put(key, value);
            ret = true;
        } catch (JSONException e) {
            // value is not allowed.
        }

        return ret;
    }

    /**
     * get the unique ID of the Playable instance.
     *
     * @return ID
     */
    public UUID getID() {
        return this.id;
    }

    /**
     * Add a backup play URL. Order of adding URL is important.
     * It will be used in a failover case.
     *
     * @param backupPlayURL
     */
    public void addBackupPlayURL(URL backupPlayURL) {
        // Failover picks the lowest-numbered URL that has not failed, so the order of adding sets
        // the backup priority.
        this.playUrls.add(new PlayUrlEntry(backupPlayURL));
    }

    /**
     * Overload of add backup play URL
     *
     * @param backupPlayURL
     * @return true if backup URL is acceptable, or false
     */
    public boolean addBackupPlayURL(String backupPlayURL) {
        // A malformed string leaves the list unchanged.
        boolean ret = false;
        try {
            URL bPlayUrl = new URL(backupPlayURL);
            this.playUrls.add(new PlayUrlEntry(bPlayUrl));
            ret = true;
        } catch (MalformedURLException e) {
            AnvtLog.e("Playable.", "Backup URL is malformed.");
        }

        return ret;
    }

    /**
     * get the number of play URLs, the main play URL will be counted.
     *
     * @return the number of play URLs
     */
    public int getNumPlayURLs() {
        return this.playUrls.size();
    }

    /**
     * get current active play URL.
     * It will return null if this Playable instance is not ready to play.
     *
     * @return current active URL to play
     */
    public URL getCurrentPlayURL() {
        // Integer.MAX_VALUE marks that every URL is currently failed, which is set by
        // updatePlayURLIndex.
        if (this.playUrlIndex == Integer.MAX_VALUE) {
            return null;
        } else {
            return ((PlayUrlEntry) this.playUrls.get(this.playUrlIndex)).url;
        }
    }

    /**
     * Get if Jalvilix VOD stream
     * @return true, if Jalvilix VOD stream
     */
    public boolean isJalvilixVOD() {
        return jalvilixVod;
    }

    /**
     * Set if Jalvilix VOD stream
     * @param jalvilixVod true, if Jalvilix VOD stream
     */
    public void setJalvilixVOD(boolean jalvilixVod) {
        this.jalvilixVod = jalvilixVod;
    }

    /**
     * Set current active play URL.
     * No exception thrown. You must check validity of the URL before this call.
     *
     * @param playURL
     */
    public void setCurrentPlayUrl(URL playURL) {
        ((PlayUrlEntry) this.playUrls.get(this.playUrlIndex)).url = playURL;
    }

    /**
     * update current active play url
     *
     */
    public void updatePlayURLIndex() {
        // Keeps the current URL while it is in range and not failed. Otherwise it rescans from
        // index 0, so an expired failure on the primary makes it preferred again over a working
        // backup. If every URL is failed, the index becomes Integer.MAX_VALUE.
        int index = Integer.MAX_VALUE;

        int numURLs = this.playUrls.size();

        if (this.playUrlIndex < numURLs && !isPlayURLFailed(this.playUrlIndex)) {
            // keep playing the current one if it is not already known to have failed.
            return;
        }

        for (int i = 0; i < numURLs; ++i) {
            if (isPlayURLFailed(i)) {
                continue;
            }
            if (i != 0) {
                // Shown 1-based: i = 1 of 3 URLs logs "2 / 3".
                AnvtLog.d(LOG_TAG, "Stream failover: playing backup stream " + (i + 1) + " / " + numURLs);
            }
            index = i;
            break;
        }

        if (index == Integer.MAX_VALUE) {
            AnvtLog.d(LOG_TAG, "No failover: Playing primary. ");
        }
        this.playUrlIndex = index;
    }

    /**
     * get play URL given by the index.
     *
     * @param index the index
     * @return the play URL at the index
     */
    public URL getPlayURL(int index) {
        // The index must be in 0 to getNumPlayURLs() - 1, or ArrayList.get throws
        // IndexOutOfBoundsException.
        return ((PlayUrlEntry) this.playUrls.get(index)).url;
    }

    /**
     * set failed play URL given by the current index.
     *
     * @param val true of false
     */
    public void setPlayURLFailed(boolean val) {
        // Guards against the Integer.MAX_VALUE index left by updatePlayURLIndex when every URL has
        // failed.
        if (this.playUrlIndex < this.playUrls.size()) {
            ((PlayUrlEntry) this.playUrls.get(this.playUrlIndex)).setFailed(val);
        } else {
            AnvtLog.e(LOG_TAG, "Current play url index is not available in playURLs. "
                    + this.playUrlIndex + "/" + this.playUrls.size());
        }
    }

    /**
     * query if play URL given by the index is failed.
     *
     * @param index the index
     * @return return true if failed.
     */
    public boolean isPlayURLFailed(int index) {
        // Same index range as getPlayURL. Expired failures read as not failed.
        return ((PlayUrlEntry) this.playUrls.get(index)).isFailed();
    }

    /**
     * clear all play URL errors.
     */
    public void resetErrorRecord() {
        if (this.playUrls == null)
            return;

        // Only clears the failure marks. The current index stays as it is until updatePlayURLIndex
        // runs.
        for (Object playUrl : this.playUrls) {
            PlayUrlEntry entry = (PlayUrlEntry) playUrl;
            entry.setFailed(false);
        }
    }

    public void setAd(VastAd ad) {
        this.vastAd = ad;
        this.ad = true;
    }

    public boolean isAd() {
        // Stays true while a VastAd is set, even after setAd(false).
        return (this.vastAd != null || this.ad); // return true if it is an ad.
    }
    public void setAd(boolean isAD) {
        this.ad = isAD;
    }

    public int getAdDuration() {
        return adDuration;
    }

    public void setAdDuration(int adDuration) {
        // Zero and negative values are ignored, so -1 (undefined) or the earlier positive value
        // remains.
        if (adDuration > 0) {
            this.adDuration = adDuration;
        }
    }

    /**
     * get extra information for the playable stream.
     *
     * @return the extra information
     */
    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public JalvilixPlaybackOptions getJalvilixPlaybackOptions() {
        return playbackOptions;
    }

    public void setJalvilixPlaybackOptions(JalvilixPlaybackOptions options) {
        playbackOptions = options;
    }
    
    public boolean isVod() {
        return this.vod;
    }

    public void setBitrates(int[] bitrates) {
        // Copies the array so later changes by the caller do not reach this Playable. A null array
        // throws NullPointerException.
        this.bitrates = new int[bitrates.length];
        System.arraycopy(bitrates, 0, this.bitrates, 0, bitrates.length);
    }

    @Override
    public String toString() {
        return "CP: isVod:" + this.vod + " isAd:" + this.ad;
    }

    public boolean isVastAd() {
        return (this.vastAd != null) ? true : false;
    }

    public VastAd getVast() {
        return this.vastAd;
    }

    public boolean isVpaidAd () {
        return (isVastAd() && this.vastAd.isVpaidAd());
    }

    public String getCaptionUrl() {
        return captionUrl;
    }

    public void setCaptionUrl(String captionUrl) {
        this.captionUrl = captionUrl;
    }
}
