/*
 * Drives playback of a single Playable through the player object held in mediaPlayer, keeping the
 * inherited state machine (PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE,
 * ERROR) in step with that player's callbacks and turning them into video and internal events.
 * prepare resets per-stream state, loads HLS playlists into an HlsPlayer for Jalvilix VOD, and
 * starts loading on a new thread; the player's ready callback then runs onPrepared, after which
 * start, pause, resume, seekTo and stop act only in the states each one allows. pollPlayback is
 * called repeatedly to read the playhead, detect buffering and long stalls, promote PREPARED to
 * STARTED, and feed time to HlsPlayer. Ad handling has two sources that both end in handleAdCue:
 * timed metadata maps with "PRIV" and "GEOB" entries for non-VOD streams, and HlsPlayer's
 * onVastAdStarted for VOD. Ad cues share vastInfo, vastUrl and adMetadata, so the order in which
 * cues arrive decides which events are sent.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jalvilix.androidsdk.a.g.d;
import com.jalvilix.androidsdk.a.j_2;
import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.player.hls.HlsPlayer;
import com.jalvilix.androidsdk.player.hls.HlsPlayerListener;
import com.jalvilix.androidsdk.player.hls.MasterPlaylistParser;
import com.jalvilix.androidsdk.player.hls.MediaPlaylistParser;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;
import com.jalvilix.androidsdk.util.VastAd;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with mediaPlayer under four listener interfaces, and also listens for surface
 * changes, HlsPlayer events and paused/started notifications. Fields such as state,
 * eventDispatcher, volume, paused, buffering, pauseRequested and lastPlayerPosition are not
 * declared here and come from PlaybackController.
 */
public class VideoPlayer extends PlaybackController
        implements
            d.a,
            d.b,
            d.c,
            d.e,
            JalvilixSurfaceView.SurfaceChangeListener,
            HlsPlayerListener,
            SafeMediaPlayer.PlaybackListener
{
    /**
     * Holds the Context weakly, so this object does not by itself keep the Context from being
     * garbage-collected.
     */
    WeakReference contextRef;
    /**
     * Created in the constructor and set to null by releasePlayer, which is why most controls
     * check it for null before use and return their failure value when it is gone.
     */
    d mediaPlayer;
    JalvilixSurfaceView surfaceView;
    private static final String LOG_TAG = "AnvatoV4Player";
    /**
     * Stays null until the first prepare; getDuration and the metadata handler a(Map) return early
     * while it is null.
     */
    private Playable playable;
    /**
     * Holds the last ad cue that handleAdCue got past its sequence check; classifyAdType reads it
     * to decide whether the next cue starts a new pod. clearVastState resets it to
     * {"prestart":true} and onChapterStarted to an empty object.
     */
    private JSONObject adMetadata;
    /**
     * Set only by a successful loadPlaylist and cleared by resetState; while it is set, seekTo
     * goes through HlsPlayer and pollPlayback feeds it the playhead in seconds.
     */
    private HlsPlayer hlsPlayer;

    /**
     * Last stream type seen in a GEOB stream-info payload; resetState sets it to "unknown" so the
     * first reported "master" or "ad" counts as a change and sends its event.
     */
    private String lastStreamType;
    /**
     * Incremented before each use, so starting from -1 after resetState the first synthesized ad
     * pod gets index 0.
     */
    private int adPodIndex;
    /**
     * Playlist duration in milliseconds for Jalvilix VOD, with -1 meaning not yet known.
     */
    private long durationMs;

    /**
     * Order matters here: the player must exist before the listener registrations, and the surface
     * listener is attached last, once mediaPlayer can receive a surface.
     */
    protected VideoPlayer(Context context, JalvilixSurfaceView surfaceView) {
        // Installs a new process-wide CookieManager on each construction, replacing whatever
        // default handler was set before, so cookies gathered by an earlier instance are not
        // carried over.
        CookieHandler.setDefault(new CookieManager());
        contextRef = new WeakReference(context);
        this.surfaceView = surfaceView;
        adMetadata = new JSONObject();
        initState();
        mediaPlayer = new d();
        // The casts select the overload of a(...) for each listener interface this class
        // implements, registering the same object four times under different roles.
        mediaPlayer.a((d.e) this);
        mediaPlayer.a((d.a) this);
        mediaPlayer.a((d.b) this);
        mediaPlayer.a((d.c) this);
        // Posting to a Handler on the main Looper runs the runnable on the UI thread, where the
        // view can be shown, even when the constructor runs on another thread.
        new Handler(Looper.getMainLooper()).post(new ShowViewRunnable(this, surfaceView));
        this.surfaceView.setSurfaceChangeListener(this);
    }

    /**
     * Returns 0 whenever there is nothing to ask: closed, no player, or no playable yet. For
     * streams that are not Jalvilix VOD it asks the player only in states where a duration exists
     * and maps an IllegalStateException to 0.
     */
    @Override
    public long getDuration() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return 0;
        }

        if (mediaPlayer == null) {
            return 0;
        } else if (playable == null) {
            return 0;
        } else if (playable.isJalvilixVOD()) {
            // For Jalvilix VOD this returns durationMs, which is 1000 times the HLS playlist
            // duration in seconds (95.5 s gives 95500). It is -1 after resetState until
            // loadPlaylist or onDurationUpdated sets it.
            return durationMs;
        } else {
            try {
                // IDLE, PREPARING and ERROR are left out, so during preparation or after a failure
                // the duration reads 0 instead of querying the player.
                if (EnumSet.of(PlaybackEventType.PREPARED,
                        PlaybackEventType.STARTED,
                        PlaybackEventType.PAUSED,
                        PlaybackEventType.STOPPED,
                        PlaybackEventType.PLAYBACK_COMPLETE).contains( state)) {
                    return mediaPlayer.j();
                } else {
                    return 0;
                }
            } catch (IllegalStateException ise) {
                return 0;
            }
        }
    }

    /**
     * Tears down in a fixed order after the superclass: p(), then d(), then the surface is
     * detached by passing null, then listeners are cleared and g() is called last. The view is
     * hidden on the UI thread through a posted runnable.
     */
    @Override
    protected void releasePlayer() {
        super.releasePlayer();
        if (mediaPlayer != null) {
            mediaPlayer.p();
            mediaPlayer.d();
            mediaPlayer.b((Surface) null);
            mediaPlayer.b(this);
            // The null arguments clear the three listener slots that the constructor filled
            // through the same overloads.
            mediaPlayer.a((d.a) null);
            mediaPlayer.a((d.b) null);
            mediaPlayer.a((d.c) null);
            mediaPlayer.g();
            new Handler(Looper.getMainLooper()).post(new HideViewRunnable(this));
        }
        // After this, every method that checks mediaPlayer for null returns its failure value
        // instead of touching a released player.
        mediaPlayer = null;
    }


    /**
     * Called by prepare before each new stream, so values from a previous stream do not leak into
     * the next one.
     */
    @Override
    protected void resetState() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        stallCount = 0;
        // vastInfo is left null here; prepare relies on clearVastState running right after this to
        // put an empty array back before any ad cue reads vastInfo.length().
        vastInfo = null;
        durationMs = -1;
        adPodIndex = -1;
        lastStreamType = "unknown";
        // Dropping hlsPlayer makes seekTo and pollPlayback use the direct player path unless the
        // next prepare loads new playlists.
        hlsPlayer = null;
        super.resetState();
    }

    /**
     * Sets both channels to 0 on the player but leaves the volume field alone, so unmute can
     * restore the earlier level.
     */
    @Override
    public boolean mute() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        try {
            if (mediaPlayer != null) {
                mediaPlayer.a(0.0F, 0.0F);
                return true;
            }
        } catch (IllegalStateException ise) {
            AnvtLog.e(LOG_TAG, "mute has failed: " + ise);
        }
        return false;
    }

    /**
     * Accepts STARTED and PAUSED, so calling it again while paused repeats the state change and
     * both events. The player is asked to stop only when mediaPlayer.b().isPlaying() is true; the
     * state, flag and events are set either way.
     */
    @Override
    public synchronized boolean pause() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (mediaPlayer != null) {
            if (EnumSet.of(PlaybackEventType.STARTED, PlaybackEventType.PAUSED).contains(state)) {
                if (mediaPlayer.b().isPlaying()) {
                    mediaPlayer.b(false);
                }
                // start clears this flag again.
                pauseRequested = true;
                setState(PlaybackEventType.PAUSED, "pauseVideo()");
                eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PAUSED, null);
                eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
                return true;
            } else {
                AnvtLog.e(LOG_TAG, "Pause video has failed for the current state: " + state);
            }
        }
        return false;
    }

    /**
     * Returns the result of startPreparing, which is true once the loading thread has been
     * started, not when the stream is ready. When loadPlaylist fails for a VOD, hlsPlayer stays
     * null and durationMs stays -1, and preparation still goes on.
     */
    @Override
    public synchronized boolean prepare(Playable playable) {

        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        // resetState must run before clearVastState, because resetState sets vastInfo to null and
        // clearVastState replaces it with an empty array.
        resetState();
        clearVastState();
        URL url = playable.getCurrentPlayURL();
        if (url.toString() == null) {
            AnvtLog.e(LOG_TAG, "Invalid Play URL");
            return false;
        }
        // For Jalvilix VOD this fetches the master and media playlists synchronously, passing 6000
        // as the timeout to each fetch.
        if (playable.isJalvilixVOD()) {
            loadPlaylist(url.toString());
        }
        // Assigned before startPreparing because that method reads this.playable for the URL.
        this.playable = playable;
        return startPreparing();
    }

    /**
     * Only PAUSED is accepted; from any other state it logs and returns false without touching the
     * player.
     */
    @Override
    public synchronized boolean resume() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (mediaPlayer != null) {
            if (state == PlaybackEventType.PAUSED) {
                mediaPlayer.b(true);
                setState(PlaybackEventType.STARTED, "resumeVideo()");
                eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_RESUMED, null);
                eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
                return true;
            } else {
                AnvtLog.e(LOG_TAG, "Resume video has failed for the current state: " + state);
            }
        }
        return false;
    }

    /**
     * Takes a position in milliseconds and returns true only when the seek was issued in PREPARED,
     * STARTED or PAUSED.
     */
    @Override
    public boolean seekTo(long position) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (mediaPlayer != null) {
            // The position is recorded first so it stays pending if seeking is not allowed yet or
            // fails. start and onPrepared apply it later, and -1 means none is pending.
            seekPosition = position;
            try {
                if (EnumSet.of(PlaybackEventType.PREPARED,
                        PlaybackEventType.STARTED,
                        PlaybackEventType.PAUSED).contains(state)) {
                    if (hlsPlayer != null) {
                        // HlsPlayer takes seconds, so a position of 90500 becomes 90.5, and a
                        // configured grace period of 2.5 becomes 2500.
                        hlsPlayer.seek(position / (double) 1000, (long) (JalvilixConfig.getInstance().video.gracePeriod * 1000.0));
                    } else {
                        mediaPlayer.a(position);
                    }
                    seekPosition = -1;
                    return true;
                }
            } catch (IllegalStateException ignored) {
                return false;
            }
            // Reached for states outside the three accepted ones; seekPosition keeps the requested
            // position.
            AnvtLog.e(LOG_TAG, "Seek video has failed. state: " + state);
        }
        return false;
    }

    /**
     * The value is stored even when no player exists, so unmute and later calls use it.
     */
    @Override
    public boolean setVolume(float newVolume) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        // unmute restores this value, and mute does not overwrite it.
        volume = newVolume;
        if (mediaPlayer != null) {
            mediaPlayer.a(newVolume, newVolume);
            return true;
        }
        return false;
    }

    /**
     * Does not change the state itself; a PREPARED stream is moved to STARTED later by
     * pollPlayback once the playhead advances. Any other state than PREPARED, STARTED or PAUSED is
     * rejected.
     */
    @Override
    public synchronized boolean start() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (mediaPlayer != null) {
            if (EnumSet.of(PlaybackEventType.PREPARED,
                    PlaybackEventType.STARTED,
                    PlaybackEventType.PAUSED).contains(state)) {
                mediaPlayer.b(true);
                // A pending seek is applied straight on the player, not through HlsPlayer, after a
                // black-screen event is sent. seekPosition is not cleared here, so pollPlayback
                // keeps waiting before it promotes PREPARED to STARTED.
                if (seekPosition != -1) {
                    eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.SHOW_BLACK_SCREEN, new Bundle());
                    mediaPlayer.a(seekPosition);
                }
                pauseRequested = false;
                return true;
            } else {
                AnvtLog.e(LOG_TAG, "Start video has failed for the current state: " + state);
            }
        }
        return false;
    }

    /**
     * Accepts every active state including ERROR, so a failed stream can be stopped. Calling it
     * again once STOPPED, or from IDLE or PLAYBACK_COMPLETE, only logs and returns false.
     */
    @Override
    public synchronized boolean stop() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        if (mediaPlayer != null) {
            if (EnumSet.of(PlaybackEventType.PREPARING,
                    PlaybackEventType.PREPARED,
                    PlaybackEventType.STARTED,
                    PlaybackEventType.PAUSED,
                    PlaybackEventType.ERROR).contains(state)) {
                mediaPlayer.p();
                setState(PlaybackEventType.STOPPED, "stopVideo()");
                eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
                eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
                // Clearing VAST state here means the next ad cue is classified as PRE_START and
                // its VAST metadata is fetched again.
                clearVastState();
                return true;
            } else {
                AnvtLog.d(LOG_TAG, "Stop is ignored. Current state: " + state);
            }
        }
        return false;
    }

    /**
     * Reapplies the stored volume field to both channels, so the level set by setVolume comes back
     * after mute.
     */
    @Override
    public boolean unmute() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        try {
            if (mediaPlayer != null) {
                mediaPlayer.a(volume, volume);
                return true;
            }
        } catch (IllegalStateException ise) {
            AnvtLog.e(LOG_TAG, "unmute has failed: " + ise);
        }
        return false;
    }



    /**
     * Returns 0 when there is no player and -1 when the player throws IllegalStateException;
     * pollPlayback treats -1 as an unreadable tick and skips all its work for that tick.
     */
    @Override
    protected long getPlayheadPosition() {
        if (mediaPlayer == null) {
            return 0;
        } else {
            long pos = -1;
            try {
                pos = mediaPlayer.i();
            } catch (IllegalStateException ise) {
            }
            return pos;
        }
    }
    /**
     * Number of unchanged polls tolerated before error -4 is sent; because the check is "greater
     * than", the 201st unchanged poll in a row triggers it.
     */
    private static final int STALL_THRESHOLD = 200;

    /**
     * Counts polls with an unchanged playhead while playing; reset by resetState and whenever the
     * playhead moves.
     */
    private int stallCount;
    /**
     * Counts consecutive unchanged polls toward the start of buffering; reaching 5 sets buffering
     * and resets it.
     */
    private int unchangedTicks = 0;
    /**
     * Each call compares the playhead with lastPlayerPosition. A baseline of 0 is treated as no
     * baseline, so while the playhead sits at 0 each tick only re-seeds it and neither buffering
     * nor stall counting starts until it moves.
     */
    @Override
    protected void pollPlayback() {
        try {
            long currentPosition = getPlayheadPosition();

            if (currentPosition != -1) {
                if (lastPlayerPosition == 0) {
                    lastPlayerPosition = currentPosition;
                    unchangedTicks = 0;
                } else {
                    // If paused, we should not enter the buffering detection logic.
                    if (!paused
                            && lastPlayerPosition == currentPosition
                            && !this.buffering
                            && (state == PlaybackEventType.STARTED || state == PlaybackEventType.PREPARED)
                    ) {
                        // Example: with the playhead stuck at 5000 during STARTED, five polls in a
                        // row that read 5000 against a stored 5000 raise unchangedTicks to 5 and
                        // send VIDEO_BUFFERING_STARTED.
                        unchangedTicks++;
                        if (unchangedTicks >= 5) {
                            this.buffering = true;
                            unchangedTicks = 0;
                            eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED, new Bundle());
                        }
                    } else if ((this.buffering && lastPlayerPosition != currentPosition)
                            || (this.buffering && paused)
                    ) {
                        unchangedTicks = 0;
                        this.buffering = false;
                        eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED, new Bundle());
                    } else {
                        // Any other tick resets the count, so the five unchanged readings must be
                        // consecutive.
                        unchangedTicks = 0;
                    }

                    // Stall counting runs separately from buffering and keeps counting while
                    // buffering is true, so a long buffering period also ends in an error.
                    if (!paused
                            && (state == PlaybackEventType.STARTED || state == PlaybackEventType.PREPARED)
                            && lastPlayerPosition == currentPosition) {
                        stallCount++;
                        if (stallCount > STALL_THRESHOLD) {
                            // The early return skips updating lastPlayerPosition; once the state
                            // is ERROR the stall condition no longer holds, so the error is sent
                            // only once.
                            dispatchError("Stalled too long", -4);
                            return;
                        }
                    } else if (lastPlayerPosition != currentPosition && stallCount > 0) {
                        AnvtLog.e(LOG_TAG, "Err count reset");
                        stallCount = 0;
                    }
                    lastPlayerPosition = currentPosition;
                }

                if (hlsPlayer != null) {
                    // HlsPlayer takes seconds, so 12345 ms is passed as 12.345.
                    hlsPlayer.updatePlaybackTime(currentPosition / (double) 1000);
                }

                // The playhead is read a second time for the promotion check; it can differ from
                // currentPosition when the player moved between the reads.
                long latestPosition = getPlayheadPosition();

                // A PREPARED stream whose position has advanced at least 40 ms is promoted to
                // STARTED. The promotion is skipped while a seek is pending, because start leaves
                // seekPosition set.
                if (state == PlaybackEventType.PREPARED && latestPosition >= 40) {
                    // Do not start manually if an automatic start is still pending.
                    if (seekPosition < 0) {
                        setState(PlaybackEventType.STARTED, "startVideo()");
                        Bundle bundle = new Bundle();
                        bundle.putLong("ts", latestPosition);
                        eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
                    }

                } else if (state == PlaybackEventType.STARTED && !this.buffering && !playable.isJalvilixVOD()) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("ts", currentPosition);
                    bundle.putLong("duration", this.mediaPlayer.j());
                    eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.EVENT_MEDIA_PLAYER_TS, bundle);
                }
            }
        } catch (IllegalStateException ise) {
            // IllegalStateException from the player is only logged, so a tick that races with stop
            // or release does nothing.
            AnvtLog.e(LOG_TAG, "Video playing is in illegal state. Update just after stop??? (This is not critical): "
                            + ise.getMessage());
        }
    }

    /**
     * Accepts only URLs whose path ends in ".m3u8" or ".mp4". Uri.getPath leaves out the query, so
     * a path ending "index.m3u8" followed by "?token=x" is accepted.
     */
    synchronized private boolean startPreparing() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }

        String rawUrl = playable.getCurrentPlayURL().toString();
        String path = Uri.parse(rawUrl).getPath();
            if (!path.endsWith(".m3u8") && !path.endsWith(".mp4")) {
                AnvtLog.e(LOG_TAG, "Unsupported video format at " + rawUrl);
                return false;
            }

            // PREPARING is set before the thread starts so onPrepared accepts the ready callback.
            setState(PlaybackEventType.PREPARING, "startPrep");
            // The caller gets true as soon as the thread starts; onPrepared later moves PREPARING
            // to PREPARED.
            new Thread(new PlayUrlRunnable(this, rawUrl)).start();
            return true;


    }

    /**
     * Result of classifyAdType; handleAdCue only tests for VAST_AD, so PRE_START, IN_STREAM_AD and
     * CONTENT all lead to an ad-pod-started event.
     */
    static private enum AdType {
        VAST_AD, IN_STREAM_AD, CONTENT, PRE_START;
    }

    /**
     * Sets adMetadata to {"prestart":true} so the next cue is classified as PRE_START and opens a
     * pod. vastUrl and vastInfo are emptied so a cue with a new vast_meta_url fetches fresh VAST
     * metadata.
     */
    protected void clearVastState() {
        adMetadata = new JSONObject();
        try {
            adMetadata.put("prestart", true);
        } catch (JSONException e) { e.printStackTrace(); }
        vastUrl = "";
        vastInfo = new JSONArray();
    }

    /**
     * Returns true only when both playlists were fetched and the master lists a first variant; on
     * any failure hlsPlayer and durationMs keep their earlier values.
     */
    private boolean loadPlaylist(String masterUrl)  {
            boolean loaded = false;
            String m3u8content = JalvilixAsyncUtil.asyncWget(masterUrl, 6000);
            if (m3u8content == null) {
                AnvtLog.e(LOG_TAG, "Unable to get master m3u8: " + masterUrl);
            } else {
                MasterPlaylistParser masterParser = new MasterPlaylistParser();
                masterParser.parse(m3u8content);
                // Only the first variant is used; no choice is made by bandwidth or resolution.
                String activePlaylistURL = masterParser.getPlaylistUrl(0);
                if (activePlaylistURL == null) {
                    loaded = false;
                } else {
                    // A variant URI may be relative to the master playlist.
                    String playlistContent = JalvilixAsyncUtil.asyncWget(URI.create(masterUrl).resolve(activePlaylistURL).toString(), 6000);
                    if (playlistContent == null) {
                        loaded = false;
                    } else {
                        MediaPlaylistParser playlistParser = new MediaPlaylistParser();
                        // This object is passed as the HlsPlayer listener, which is how
                        // onDurationUpdated, the ad callbacks and onSeekRequested reach it.
                        hlsPlayer = new HlsPlayer(playlistParser.parse(playlistContent), this);
                        // The cast drops any fraction of a millisecond: 12.3456 s gives 12345.
                        this.durationMs = (long) (1000 * hlsPlayer.getDuration());
                        loaded = true;
                    }
                }
            }
            return loaded;
    }

    /**
     * Sets the paused flag that pollPlayback reads: while paused, buffering and stall detection
     * are skipped and an active buffering period is ended.
     */
    @Override
    public void onPaused() {
        paused = true;
    }

    @Override
    public void onStarted() {
        paused = false;
    }

    /**
     * A null holder tells the player to let go of the surface; otherwise the surface is taken from
     * surfaceView's own holder, not from the argument.
     */
    @Override
    public void onSurfaceHolderChanged(SurfaceHolder holder) {

        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        if (holder == null) {
            // The surface holder was destroyed, so release everything related to the surface.
            mediaPlayer.d();
        } else {
            mediaPlayer.b(this.surfaceView.getHolder().getSurface());
        }
    }


    /**
     * Only playback states 4 and 5 are acted on, routed to onPrepared and onCompletion. The
     * other values are ignored.
     */
    @Override
    public void a(boolean playWhenReady, int playbackState) {
        switch (playbackState) {
            case 4:
                onPrepared();
                break;
            // Case 5 has no break and runs into case 1, which only breaks, so any code added under
            // case 1 would also run after onCompletion.
            case 5:
                onCompletion();
            case 1:
                break;
            case 2:
                break;
            case 3:
                break;
        }
    }

    /**
     * Errors arriving through this callback are dropped and send no event.
     */
    @Override
    public void c(Exception e) {

    }

    /**
     * Forwards the new video size as VIDEOVIEW_SIZE_CHANGED; the rotation value is not passed on.
     */
    @Override
    public void a(int width, int height, float unappliedRotationDegrees) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        AnvtLog.d(LOG_TAG, "VideoSizeTest:: VIDEOVIEW_SIZE_CHANGED: " + width + " | " + height);
        eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_SIZE_CHANGED, bundle);
    }

    /**
     * Runs only from PREPARING, so a repeated ready callback is ignored. The pending seek is
     * applied before the surface is checked.
     */
    private void onPrepared() {
            if (isClosed()) {
                AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
                return;
            }

            if (state != PlaybackEventType.PREPARING) {
                AnvtLog.w(LOG_TAG, "MediaPlayerAbstraction::onPrepared() but state is not "
                                + "MediaPlayerState.PREPARING! It was " + state);
                return;
            }

            setState(PlaybackEventType.PREPARED, "onPrepared()");
            // A pending position of 0 is not applied here, but start's test for "not -1" would
            // still seek to it.
            if (seekPosition > 0) {
                seekTo(seekPosition);
                seekPosition = -1;
            }

            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            // Without a valid surface the state drops back to IDLE and no VIDEO_PREPARED is sent,
            // so a later start is rejected until prepare runs again.
            if (surfaceHolder == null || surfaceHolder.getSurface() == null
                    || !surfaceHolder.getSurface().isValid()) {
                setState(PlaybackEventType.IDLE, "onPrepared()");
                AnvtLog.e(LOG_TAG,
                        "MediaPlayerAbstraction::onPrepared() failed due to invalid SurfaceHolder");
                return;
            }
            mediaPlayer.b(this.surfaceView.getHolder().getSurface());


            eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PREPARED, null);
    }

    /**
     * Completion counts only from STARTED; ERROR is logged separately, and completion while PAUSED
     * or PREPARED is ignored with a warning.
     */
    private void onCompletion() {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        if (state == PlaybackEventType.ERROR) {
            AnvtLog.e(LOG_TAG, "On completion is ignored since we are in ERROR state.");
            return;
        }
        if (state != PlaybackEventType.STARTED) {
            AnvtLog.w(LOG_TAG, "VideoManager::onCompletion() but state is not MediaPlayerState.STARTED! It was "
                            + state);
            return;
        }
        setState(PlaybackEventType.PLAYBACK_COMPLETE, "onCompletion()");
        AnvtLog.i(LOG_TAG, "Stream ended: ");
        eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
        eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.UPDATE_PLAY_PAUSE_ICON, null);
    }


    /**
     * Handles timed metadata for non-VOD playables only. A "PRIV" entry is forwarded as raw
     * metadata with the playhead; a "GEOB" entry is read as JSON for stream-type changes and ad
     * cues, and forwarded raw when it is not valid JSON.
     */
    @Override
    public void a(Map map) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        if (playable == null) {
            return;
        } else if (playable.isVod()) {
            return;
        }

        com.jalvilix.androidsdk.a.f.e privFrame = (com.jalvilix.androidsdk.a.f.e) map.get("PRIV");
        if (privFrame != null) {
            if (mediaPlayer != null) {
                Bundle evInfo = new Bundle();
                evInfo.putByteArray("metadata", privFrame.b.getBytes());
                evInfo.putLong("timestamp", mediaPlayer.i());
                eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.EVENT_NEW_METADATA, evInfo);
            }
        }

        com.jalvilix.androidsdk.a.f.a geobFrame = (com.jalvilix.androidsdk.a.f.a) map.get("GEOB");
        if (geobFrame != null) {
            try {
                JSONObject json = new JSONObject(new String(geobFrame.e));
                AnvtLog.d(LOG_TAG, "Segment Info: " + json);
                // The ad flag on the playable is set on every frame carrying stream info, not only
                // when the type changes.
                if (json.has("jalvilixStreamInfo")) {
                    String streamType = json.getJSONObject("jalvilixStreamInfo").optString("type",
                            "master");
                    playable.setAd(streamType.equalsIgnoreCase("ad"));
                    // Events are sent only on a change of type, so a run of frames of the same
                    // type produces one event.
                    if (!lastStreamType.equalsIgnoreCase(streamType)) {
                        if (streamType.equalsIgnoreCase("master")) {
                            AnvtLog.d(LOG_TAG, "Content started.");
                            eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, new Bundle());
                        } else if (streamType.equalsIgnoreCase("ad")) {
                            // An ad frame without a cue gets a synthesized pod and ad with
                            // placeholder values (-1 durations, one ad), because no cue data
                            // exists to describe it; with a cue, handleAdCue sends the fuller
                            // events instead.
                            if (!json.has("jalvilixStreamCue")) {
                                adPodIndex++;
                                Bundle adPodStartedBundle = new Bundle();
                                adPodStartedBundle.putString("type", "");
                                adPodStartedBundle.putInt("totalDur", -1);
                                adPodStartedBundle.putInt("numOfAds", 1);
                                adPodStartedBundle.putInt("adPodIndex", adPodIndex);
                                adPodStartedBundle.putBoolean("clientside", false);
                                ArrayList<Integer> durations = new ArrayList<Integer>();
                                durations.add(-1);
                                eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED,
                                        adPodStartedBundle);

                                Bundle adBundle = new Bundle();
                                adBundle.putInt("dur", -1);
                                adBundle.putInt("podDuration", adPodIndex);
                                adBundle.putInt("numAds", 1);
                                adBundle.putString("companions", "");
                                adBundle.putBoolean("clientside", false);
                                adBundle.putString("type", "");
                                adBundle.putString("adid", "");
                                eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, adBundle);
                                AnvtLog.d(LOG_TAG, "Instream ad started. ");
                                AnvtLog.d(LOG_TAG, "Ad pod bundle" + adPodStartedBundle);
                                AnvtLog.d(LOG_TAG, "Ad bundle" + adBundle);
                            }

                        }
                    }
                    // Updated after the comparison so the next frame is compared with this one.
                    lastStreamType = streamType;
                }

                if (json.has("jalvilixStreamCue")) {
                    JSONObject jalvilixStreamCueJSON = json.getJSONObject("jalvilixStreamCue");
                    String jalvilixJSONBase64 = jalvilixStreamCueJSON.optString("json");
                    if (jalvilixJSONBase64 == null) {
                        AnvtLog.e(LOG_TAG, "Avnato JSON cannot be obtained.");
                        return;
                    }
                    byte[] jalvilixJSONb = Base64.decode(jalvilixJSONBase64.getBytes(),
                            Base64.DEFAULT);
                    if (jalvilixJSONb == null) {
                        AnvtLog.e(LOG_TAG, "Avnato JSON cannot be decoded.");
                        return;
                    }
                    // The decoded cue replaces the outer JSON, and handleAdCue gets only the cue's
                    // own fields.
                    json = new JSONObject(new String(jalvilixJSONb));
                    handleAdCue(json);
                }
            } catch (JSONException ex) {
                // A JSONException in either parse lands here and forwards the raw payload, even
                // when stream-info events were already sent for this frame.
                if (mediaPlayer != null) {
                    Bundle evInfo = new Bundle();
                    evInfo.putByteArray("metadata", geobFrame.e);
                    evInfo.putLong("timestamp", mediaPlayer.i());
                    eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.EVENT_NEW_METADATA,
                            evInfo);
                }
            }
        }
    }


    /**
     * Sends a content-started event for a chapter; the caller passes duration and start time
     * already truncated to whole seconds.
     */
    private void sendContentStarted(int index, int dur, int startTime) {
        Bundle bundle = new Bundle();
        bundle.putInt("blockdur", dur);
        bundle.putInt("block", index);
        bundle.putInt("blockStartTime", startTime);
        eventDispatcher.dispatchVideoEvent(
                JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED,
                bundle);
    }

    /**
     * This function classifies the ad
     * cue json into one of the AdType
     * values.
     */
    private AdType classifyAdType(JSONObject json) {
        // The prestart flag takes priority over any type, so the object set by clearVastState
        // always gives PRE_START.
        if (json.optBoolean("prestart", false)) {
            return AdType.PRE_START;
        }
        String type = json.optString("type", "content");
        AnvtLog.d(LOG_TAG, "state check: type:" + type + " vastJSON: " +  json);
        // Example: {"type":"midroll","sequence":2} gives VAST_AD, {"type":"preroll"} gives
        // IN_STREAM_AD, and an object without "type" is read as "content" and gives CONTENT.
        if (type.equalsIgnoreCase("midroll")
                || type.equalsIgnoreCase("postroll")
                || type.equalsIgnoreCase("preroll")) {
            if (json.has("sequence")) {
                return AdType.VAST_AD; // it can be "sequence = 0", too.
            } else {
                return AdType.IN_STREAM_AD;
            }
        }
        return AdType.CONTENT;
    }

    /**
     * This function handles the ad
     * cue and dispatches the events.
     */
    private void handleAdCue(JSONObject json) {

        String vastMetaUrl = json.optString("vast_meta_url");
        // fetchVastInfo returns true only when it reuses data for the same URL, so tracking
        // entries are sent once per new VAST fetch. A cue whose vast_meta_url is blank while
        // vastInfo already has entries also returns false and sends the tracking entries again.
        if (!fetchVastInfo(vastMetaUrl)) {
            if (vastInfo != null) {
                // Tracking part of smartXML
                try {
                    // Tracking is read from the last element; an empty array makes
                    // getJSONObject(-1) throw, which is caught and only logged.
                    JSONArray trackingArray = vastInfo.getJSONObject(vastInfo.length() - 1)
                            .optJSONArray("tracking");
                    if (trackingArray != null) {
                        for (int i = 0; i < trackingArray.length(); i++) {
                            JSONObject current = trackingArray.getJSONObject(i);
                            // Entries without a "type" are skipped; of the rest, only "videoView"
                            // and "breakStart" send events.
                            if (current != null && current.optString("type", null) != null) {
                                String type = current.optString("type");
                                if (type.equalsIgnoreCase("videoView")) {
                                    Bundle trackingInfo = new Bundle();
                                    trackingInfo.putString("type", current.getString("type"));
                                    trackingInfo.putString("url", current.getString("url"));
                                    eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.EVENT_SMART_XML, trackingInfo);
                                } else if (type.equalsIgnoreCase("breakStart")) {
                                    Bundle trackingInfo = new Bundle();
                                    trackingInfo.putString("url", current.getString("url"));
                                    trackingInfo.putString("reason", "AdBreak-slot impression");
                                    eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.EVENT_PING_REQUEST, trackingInfo);
                                }
                            }
                        }
                    }
                } catch (JSONException ex) {
                    AnvtLog.e(LOG_TAG, "SmartXML parsing has failed. Reason");
                }

            }
        }

        // A missing sequence reads as 0 and returns early, so such a cue sends no pod or ad event
        // and does not replace adMetadata.
        int sequence = json.optInt("sequence");
        JSONObject vastJSON = new JSONObject();
        if (sequence == 0) {
            return;
        } else {
            try {
                // Sequence is used as a 1-based index into vastInfo: sequence 2 reads element 1.
                // When the element is missing, vastJSON stays an empty object and the ad is still
                // reported.
                vastJSON = vastInfo.getJSONObject(sequence - 1);
            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.d(LOG_TAG, "Unable to obtain vast info for ad, sequence " + json.optInt("sequence"));
            }

            try {
                // The cue's duration overrides any duration in the VAST entry.
                vastJSON.put("duration", json.optInt("duration"));
            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.d(LOG_TAG, "Unable to obtain duration info for ad, sequence " + json
                        .optInt("sequence"));
            }

            Bundle vastData = new Bundle();

            // The internal event carries an MD5 hash of ad_id, while STREAMINFO_AD_STARTED below
            // carries the raw ad_id.
            vastData.putString("adid", UtilityFunctions.md5hash(vastJSON.optString("ad_id")));
            vastData.putString("adTitle", vastJSON.optString("ad_title"));
            vastData.putString("vast", vastJSON.toString());
            eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.EVENT_INCOMING_VAST_AD, vastData);
        }

        // Classifies the previous cue, not this one, because adMetadata is replaced only
        // afterwards. Example: cues midroll with sequence 1 then sequence 2 after clearVastState:
        // the first sees PRE_START and opens a pod, the second sees the first cue as VAST_AD and
        // does not.
        AdType type = classifyAdType(adMetadata);

        if ( type != AdType.VAST_AD) {
            Bundle adPodStartedBundle = new Bundle();
            adPodStartedBundle.putString("type", json.optString("type"));
            adPodStartedBundle.putInt("totalDur", json.optInt("pod_duration"));
            adPodStartedBundle
                    .putInt("numOfAds", json.optInt("realNumAds", json.optInt("ad_count")));
            if (json.has("adPodIndex")) {
                adPodStartedBundle.putInt("adPodIndex", json.optInt("adPodIndex"));
            }
            if (json.has("contentTS")) {
                adPodStartedBundle.putDouble("contentTS", json.optDouble("contentTS"));
            }
            adPodStartedBundle.putBoolean("clientside", false);
            ArrayList<Integer> durations = new ArrayList<Integer>();

            JSONArray durationsJSON = json.optJSONArray("durations");
            // realDurations wins over durations when both exist; without either, no durations list
            // is put in the bundle.
            if (json.has("realDurations")) {
                durationsJSON = json.optJSONArray("realDurations");
            }
            if (durationsJSON != null) {
                for (int i = 0; i < durationsJSON.length(); i++) {
                    durations.add(durationsJSON.optInt(i));
                }
                adPodStartedBundle.putIntegerArrayList("durations", durations);
            }
            eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_STARTED,
                    adPodStartedBundle);
        }

        adMetadata = json;
        Bundle adBundle = new Bundle();
        try {
            // A click-through URL is added only when the VAST entry has a "clickthrough" tracker,
            // using its first URL.
            VastAd vast = new VastAd(vastJSON);
            if (vast.getTrackers().get("clickthrough") != null) {
                adBundle.putString("clickThroughURL",
                        vast.getTrackers().get("clickthrough").get(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // realAdIndex gets 1 added while sequence is used as it is, so realAdIndex 0 gives seq 1
        // and sequence 3 gives seq 3.
        int realSeq = json.optInt("realAdIndex", json.optInt("sequence"));
        adBundle.putInt("seq", realSeq + (json.has("realAdIndex") ? 1 : 0));
        // optInt truncates a double duration, so 15.7 seconds is sent as 15.
        adBundle.putInt("dur", json.optInt("duration"));
        adBundle.putInt("podDuration", json.optInt("pod_duration"));
        adBundle.putInt("numAds", json.optInt("realNumAds", json.optInt("ad_count")));
        adBundle.putString("companions", vastJSON.optString("companions"));
        adBundle.putBoolean("clientside", false);
        adBundle.putString("type", json.optString("type"));
        adBundle.putString("adid", vastJSON.optString("ad_id"));

        eventDispatcher
                .dispatchVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED, adBundle);
    }

    /**
     * Per-ad VAST entries fetched from vast_meta_url, indexed by sequence minus 1; it is null only
     * between resetState and clearVastState.
     */
    private JSONArray vastInfo = new JSONArray();
    /**
     * URL of the most recent VAST fetch, compared with each cue's vast_meta_url to decide whether
     * to reuse vastInfo.
     */
    private String vastUrl = "";

    /**
     * This function fetches a vast
     * and returns whether the vast URL
     * is the old one or not.
     */
    private boolean fetchVastInfo(String vastMetaUrl) {
        boolean useOld = false;
        // A fetch or reuse is considered when the cue names a URL or nothing is loaded yet.
        if (!vastMetaUrl.equalsIgnoreCase("") || vastInfo.length() == 0) {
            if (vastUrl.equalsIgnoreCase(vastMetaUrl) && vastInfo != null) {
                // Use old, vast line did not change
                useOld = true;
                AnvtLog.d(LOG_TAG, "Using old vast info");
            } else {
                vastUrl = vastMetaUrl;
                // Fetched with a 5000 timeout, shorter than the 6000 used for playlists; a failed
                // fetch or unparsable content leaves an empty array, so later lookups by sequence
                // find nothing.
                String content = JalvilixAsyncUtil.asyncWget(vastMetaUrl, 5000);
                if (content != null) {
                    try {
                        vastInfo = new JSONArray(content);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        vastInfo = new JSONArray();
                    }
                } else {
                    // Could not fetch vast info
                    vastInfo = new JSONArray();
                }
            }
        }
        return useOld;
    }

    /**
     * Each player error callback passes a PlayerError ordinal as the error type, so err_what
     * values depend on the enum's order.
     */
    @Override
    public void a(Exception e) {
        reportError(e, PlayerError.RENDERER_INIT_ERROR.ordinal());
    }

    @Override
    public void a(com.jalvilix.androidsdk.a.a.b.c error) {
        reportError(error, PlayerError.AUDIO_TRACK_INIT_ERROR.ordinal());
    }

    @Override
    public void a(com.jalvilix.androidsdk.a.a.b.d error) {
        reportError(error, PlayerError.AUDIO_TRACK_WRITE_ERROR.ordinal());
    }

    @Override
    public void a(j_2.a error) {
        reportError(error, PlayerError.DECODER_INIT_ERROR.ordinal());
    }

    @Override
    public void a(MediaCodec.CryptoException e) {
        reportError(e, PlayerError.CRYPTO_ERROR.ordinal());
    }

    /**
     * Load errors reach reportError, which drops them unless the state is PREPARING.
     */
    @Override
    public void a(int sourceId, IOException e) {
        reportError(e, PlayerError.LOAD_ERROR.ordinal());
    }

    @Override
    public void b(Exception e) {
        reportError(e, PlayerError.DRM_SESSION_ERROR.ordinal());
    }

    /**
     * This function should be called whenever
     * an error has occurred so that respective
     * handler can be called for respective error type
     */
    protected void reportError(Exception e, int errorType) {
        if (isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }

        // Ignore load errors unless we are preparing.
        if (errorType != PlayerError.LOAD_ERROR.ordinal() || state == PlaybackEventType.PREPARING) {
            dispatchError(e.getMessage(), errorType);
        }
    }

    /**
     * The first error wins: once in ERROR, later errors are dropped until the state changes.
     * Example: a decoder failure sends err_what 0, a load failure during preparation sends 3, and
     * a stall sends -4, which matches no ordinal.
     */
    private void dispatchError(String message, int errorType) {
        if (state == PlaybackEventType.ERROR) {
            AnvtLog.e(LOG_TAG, "Ignoring error as we are already in error state!");
            return;
        }

        setState(PlaybackEventType.ERROR, "onError() ");

        Bundle errorBundle = new Bundle();
        errorBundle.putInt("err_what", errorType);
        errorBundle.putInt("err_extra", -1);
        errorBundle.putString("message", message);
        errorBundle.putBoolean("canRetry", true);

        eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR, errorBundle);
    }

    /**
     * Discontinuities are ignored.
     */
    @Override
    public void a(com.jalvilix.androidsdk.a.e.o discontinuity) {

    }

    /**
     * Sends the format's c value as the new bitrate whenever a non-null format arrives.
     */
    @Override
    public void a(com.jalvilix.androidsdk.a.b.f format, int trackType, int trackSelectionReason) {
        if (format != null) {
            AnvtLog.d("malv", "Bitrate is " + format.c + " from onVideoFormbatEnabled");
            Bundle bitBundle = new Bundle();
            bitBundle.putInt("bitrate", format.c);
            eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.BIT_RATE_CHANGE, bitBundle);
        }
    }

    /**
     * This format callback and the load callbacks below that have empty bodies send no events.
     */
    @Override
    public void b(com.jalvilix.androidsdk.a.b.f format, int trackType, int trackSelectionReason) {

    }

    @Override
    public void a(int elapsedMs, long bytes) {

    }

    @Override
    public void a(int sourceId, long bytesLoaded, long elapsedMs) {

    }

    /**
     * Like the shorter overload below, this sends the track format's c value as the bitrate when a
     * load has a format.
     */
    @Override
    public void a(int sourceId, long mediaStartTimeMs, int trackType, int trackSelectionReason, com.jalvilix.androidsdk.a.b.f trackFormat, int dataType, int bufferSize) {
        if (trackFormat != null) {
            Bundle bitBundle = new Bundle();
            bitBundle.putInt("bitrate", trackFormat.c);
            eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.BIT_RATE_CHANGE, bitBundle);
        }
    }

    @Override
    public void a(int sourceId, long mediaStartTimeMs, int trackType, int trackSelectionReason, com.jalvilix.androidsdk.a.b.f trackFormat, int dataType, int bufferSize, long loadStartWallTime, long loadDurationMs) {
        if (trackFormat != null) {
            Bundle bitBundle = new Bundle();
            bitBundle.putInt("bitrate", trackFormat.c);
            eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.BIT_RATE_CHANGE, bitBundle);
        }
    }

    @Override
    public void a(String segmentUrl, long loadDuration, long currentTimecode) {

    }

    /**
     * HlsPlayer calls this when its known duration changes, which keeps getDuration current for
     * VOD; 95.5 s becomes 95500 ms.
     */
    @Override
    public void onDurationUpdated(double lastKnownDuration) {
        durationMs = (long) (1000 * lastKnownDuration);
    }

    /**
     * Decodes the base64 "json" entry of the VAST map, adds the pod and ad values from HlsPlayer,
     * and passes the result to handleAdCue, which prefers these added fields over the cue's own.
     */
    @Override
    public void onVastAdStarted(Map vastInfo, int podIndex, int numAds, double contentTs, double podDuration, String vastType, double[] allAdDurations, int adIndex, double adDuration) {

        AnvtLog.d("ANVHLS", "Vast ad started. " + "podInx:" + podIndex + " numAds:" + numAds + " "
                + "contentTs:" + contentTs + " totDur: " + podDuration + " type:" + vastType
                + " adIndex:" +
                adIndex + " adDur:" + adDuration);
        Set<String> keys = vastInfo.keySet();
        for (String k : keys) {
            AnvtLog.d("ANVHLS", "\t" + k + "-> " + (String) vastInfo.get(k));
        }

        // Without a "json" entry nothing is sent for this ad.
        if (!keys.contains("json")) {
            return;
        }
        byte[] jalvilixJSONb = Base64.decode(((String) vastInfo.get("json")).getBytes(),
                Base64.DEFAULT);
        if (jalvilixJSONb == null) {
            AnvtLog.e(LOG_TAG, "Vast json cannot be decoded.");
            return;
        }

        String json = new String(jalvilixJSONb);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
            jsonObject.put("contentTS", contentTs);
            jsonObject.put("adPodIndex", podIndex);
            jsonObject.put("type", vastType);
            jsonObject.put("realNumAds", numAds);
            jsonObject.put("pod_duration", podDuration);
            JSONArray durations = new JSONArray();
            for (double duration : allAdDurations) {
                durations.put(duration);
            }
            jsonObject.put("realDurations", durations);
            // handleAdCue adds 1 to realAdIndex, so adIndex 0 is reported as seq 1.
            jsonObject.put("realAdIndex", adIndex);
            jsonObject.put("duration", adDuration);
            jsonObject.put("pod_duration", podDuration);

        } catch (JSONException ex) {
            AnvtLog.e(LOG_TAG, "Unable to cast vast str to json");
            return;
        }
        handleAdCue(jsonObject);
    }

    /**
     * Only logs; the pod-started event for VOD comes from handleAdCue through onVastAdStarted.
     * Durations 15.0 and 30.5 are logged as "[15.00 | 30.50 ]".
     */
    @Override
    public void onAdPodStarted(int adPodIndex, int numAds, double adPodDuration, double[] allAdDurations, String type) {
        String durations = "[";
        for (int i = 0; i < allAdDurations.length; i++) {
            durations += String.format("%.2f ", allAdDurations[i]);
            if (i < allAdDurations.length - 1) {
                durations += "| ";
            }
        }
        durations += "]";
        AnvtLog.d("ANVHLS", "AdPodStarted: " + "AdPodIndex:" + adPodIndex + " numAds:" + numAds
                + "type: " + type + " adPodDuration: " + adPodDuration + " durations:" + durations);
    }

    /**
     * Marks the playable as playing an ad; onAdEnded and onChapterStarted clear the mark.
     */
    @Override
    public void onAdStarted(int adIndex, double adDuration, JSONObject vastJSON) {
        playable.setAd(true);

        AnvtLog.d("ANVHLS", "AdStarted: " + adIndex + "  dur:" + adDuration + " adInfo: " + vastJSON);
    }

    @Override
    public void onAdEnded(int adIndex) {
        AnvtLog.d("ANVHLS", "Ad ended. " + adIndex);
        playable.setAd(false);
    }

    @Override
    public void onAdPodEnded() {
        AnvtLog.d("ANVHLS", "AdPod ended");
    }

    /**
     * Resets adMetadata to an empty object, which classifyAdType reads as CONTENT, so the next cue
     * opens a new pod. Clearing vastUrl makes the next cue with a URL fetch again.
     */
    @Override
    public void onChapterStarted(int blockIndex, double duration, double startTime) {
        playable.setAd(false);
        AnvtLog.d("ANVHLS", "Chapter started: index:" + blockIndex + " dur:" + duration);
        sendContentStarted(blockIndex, (int) duration, (int) startTime);
        adMetadata = new JSONObject();
        vastUrl = "";

    }

    @Override
    public void onChapterEnded(int blockIndex, boolean isGraceful) {
        AnvtLog.d("ANVHLS", "Chapter ended: block " + blockIndex + " isGraceful: " + isGraceful);
    }

    /**
     * Called by HlsPlayer when playback must jump; seconds become milliseconds (12.5 gives 12500)
     * and go straight to the player, bypassing seekTo's state checks and seekPosition.
     */
    @Override
    public void onSeekRequested(double seconds, int fromBlock, int toBlock) {
        AnvtLog.d("ANVHLS", "Player needs to seek to " + seconds + " from: " + fromBlock + " to "
                + toBlock);

        Bundle bundle = new Bundle();
        bundle.putInt("fromBlockIndex", fromBlock);
        bundle.putInt("toBlockIndex", toBlock);
        eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.EVENT_SEEK_STARTED, bundle);
        mediaPlayer.a((long) (1000 * seconds));
    }

    /**
     * Only offsets are forwarded; durations must have at least as many entries as offsets because
     * both arrays are read by the same index.
     */
    @Override
    public void onAdListReceived(double[] durations, double[] offsets) {
        System.out.println("Ad List: ");
        for (int i = 0; i < offsets.length; i++) {
            System.out.println("\t " + offsets[i] + "\t " + durations[i]);
        }

        Bundle bundle = new Bundle();
        bundle.putDoubleArray("adlist", offsets);
        eventDispatcher
                .dispatchVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST, bundle);
    }

    /**
     * VOD time updates: seconds become milliseconds, so ts 61.25 is sent as 61250. currentAd and
     * numOfAds are not forwarded.
     */
    @Override
    public void onMediaTimeUpdate(double ts, double fullDur, double originalTs, int currentAd, int numOfAds) {
        Bundle bundle = new Bundle();
        bundle.putLong("ts", (long) (1000 * ts));
        bundle.putLong("dur", (long) (1000 * fullDur));
        bundle.putLong("ots", (long) (1000 * originalTs));
        eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.EVENT_MEDIA_PLAYER_TS,
                bundle);
    }


    /**
     * Pending seek in milliseconds, -1 when none; set by seekTo, cleared by seekTo on success and
     * by onPrepared, and left in place by start.
     */
    private long seekPosition = -1L;

    /**
     * reportError sends these ordinals as err_what, so inserting or reordering constants changes
     * the codes that receivers see.
     */
    public static enum PlayerError {
        DECODER_INIT_ERROR, RENDERER_INIT_ERROR, CRYPTO_ERROR, LOAD_ERROR, DRM_SESSION_ERROR, AUDIO_TRACK_INIT_ERROR, AUDIO_TRACK_WRITE_ERROR
    }

}
