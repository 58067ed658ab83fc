/*
 * Adapts the generic PlaybackController operations to a Cast session by forwarding them to
 * castManager and mirroring its results in the controller state. prepare() builds the receiver's
 * custom payload, picks a buffered or live stream type from the playable and loads the media. The
 * payload is plain when no encryption key is set, or is wrapped under "encrypted" when one is, so
 * setEncryptionKey must be called before prepare() to take effect. While the state is STARTED,
 * pollPlayback() sends a timestamp event on every poll and a public playhead event at most once
 * per second. Events coming back from castManager through onEvent() update the state and raise
 * VIDEO_ENDED on completion.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixCoreSDK;
import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.google.android.gms.cast.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class CastPlayer
        extends PlaybackController
        implements JalvilixCastManager.JalvilixCastEventListener {

    private static final String TAG = CastPlayer.class.getSimpleName();

    private final JalvilixCastManager castManager;
    private Playable currentPlayable;
    /**
     * Null makes prepare() send the core SDK payload object as is; non-null makes it send an
     * encrypted string under the "encrypted" key.
     */
    private String encryptionKey;   // To store encryptionKey

    public CastPlayer(JalvilixCastManager castManager) {
        this.encryptionKey = null;
        this.castManager = castManager;
        // Runs after castManager is set, so initState() can rely on it.
        initState();
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    @Override
    public long getDuration() {
        return castManager.getContentDuration();
    }

    @Override
    public void reset() {
        super.reset();
        // Going back to -1 lets the first STARTED poll after a reset send a playhead event at once
        // instead of waiting out the one-second gap.
        lastPlayheadTime = -1;
    }

    @Override
    public boolean mute() {
        return castManager.mute();
    }

    @Override
    public boolean pause() {
        // The state and both events are updated before the receiver is asked, and whatever
        // pausePlayback() returns.
        setState(PlaybackEventType.PAUSED, "pauseVideo()");
        VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PAUSED, null);
        VideoPlaybackController.dispatchInternalEvent(EventHub.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
        return castManager.pausePlayback();
    }

    /**
     * Wall-clock time of the last public playhead event, or -1 if none has been sent since
     * construction or reset.
     */
    private long lastPlayheadTime = -1;
    @Override
    public boolean prepare(Playable playable) {
        setState(PlaybackEventType.PREPARING, "prepareVideo()");
        currentPlayable = playable;

        // Build the custom payload for the receiver
        JSONObject customData = new JSONObject();
        if(encryptionKey == null){
			// The current playhead is cast to int before it goes into the payload.
			customData = JalvilixCoreSDK.getChromecastCustomPayload(JalvilixConfig.getInstance().anvack,
				playable.getExtraInfo().getString("upload_id"), (int)getPlayheadPosition());
        }
        else{
            String jsonStringEnc = JalvilixCoreSDK.getChromecastCustomPayload(JalvilixConfig.getInstance().anvack, encryptionKey,
                    playable.getExtraInfo().getString("upload_id"), (int)getPlayheadPosition());
            try {
				// If put() fails, the stack trace is printed and an empty customData is sent.
				customData.put("encrypted", jsonStringEnc);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Load media
        MediaInfo.Builder mediaInfoBuilder = new MediaInfo.Builder("http://127.0.0.1.html");
        if (playable.isVod()) {
            mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        } else {
            mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_LIVE);
        }
        mediaInfoBuilder.setContentType("application/x-mpegurl");
        mediaInfoBuilder.setCustomData(customData);

        // IDLE on failure keeps the controller from being left in PREPARING.
        if (castManager.loadMedia(mediaInfoBuilder.build()) == true) {
            setState(PlaybackEventType.PREPARED, "prepareVideo()");
            return true;
        } else {
            setState(PlaybackEventType.IDLE, "prepareVideo()");
            return false;
        }
    }

    @Override
    public boolean resume() {
        setState(PlaybackEventType.STARTED, "resumeVideo()");
        VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_RESUMED, null);
        VideoPlaybackController.dispatchInternalEvent(EventHub.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
        return castManager.startPlayback();
    }

    @Override
    public boolean seekTo(long milliseconds) {
        return castManager.seekTo(milliseconds);
    }

    @Override
    public boolean setVolume(float volume) {
        return castManager.setVolume(volume);
    }

    @Override
    public boolean start() {
        return castManager.playSilently();
    }

    @Override
    public boolean stop() {
        return castManager.stopPlayback();
    }

    @Override
    public boolean unmute() {
        return castManager.unmute();
    }

    @Override
    protected long getPlayheadPosition(){
        return castManager.fetchCurrentPosition();
    }

    @Override
    protected void pollPlayback() {
        if (state == PlaybackEventType.STARTED) {
            Bundle bundle = new Bundle();
            bundle.putLong("ts", getPlayheadPosition());
            // "position" holds the same value as "ts", so a listener may read either key.
            bundle.putLong("position", bundle.getLong("ts"));
            bundle.putLong("duration", getDuration());
            // This internal event is not throttled; if polling ran every 250 ms, about four of
            // these would go out for each public playhead event.
            VideoPlaybackController.dispatchInternalEvent(EventHub.InternalEvent.EVENT_MEDIA_PLAYER_TS, bundle);
            // The public playhead event is sent at most once per second
            if (lastPlayheadTime == -1 || ((System.currentTimeMillis() - lastPlayheadTime) >= 1000)) {
                VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD, bundle);
                lastPlayheadTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onEvent(PlaybackEventType eventType, String extraInfo) {
        // The state is set before the completion check, so VIDEO_ENDED listeners already see the
        // new state.
        setState( eventType, extraInfo );

        if (eventType == PlaybackEventType.ERROR) {
        }
        if (eventType == PlaybackEventType.PLAYBACK_COMPLETE) {
            VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
        }

    }
}
