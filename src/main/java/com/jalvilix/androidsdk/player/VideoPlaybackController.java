/*
 * Builds a video player from one UI and a fixed set of components: UI, VAST tracking, VPAID
 * loading, media player, analytics, metadata, timed metadata and cast. It then runs a list of
 * playable items through them. Events enter through the static dispatch methods, go through the
 * single static instance to the current PlaylistSession, get current-item data added to their
 * bundle, and are offered to ordered listener chains that stop at the first listener that returns
 * true. playPlaylist creates a session whose playNextItemInPlaylist resets the components,
 * advances the index and resolves the URL, and playNextBlock prepares the player. VIDEO_PREPARED
 * starts playback unless a pause is pending, and VIDEO_ENDED moves to the next item. closeSession
 * closes the components and releases the static instance, after which playPlaylist refuses to run.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.JalvilixCoreSDK;
import com.jalvilix.androidsdk.data.EventHub.InternalEvent;
import com.jalvilix.androidsdk.data.EventHub.InternalEventListener;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.JalvilixVideoEventListener;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDKException;
import com.jalvilix.androidsdk.player.captions.CaptionLoader;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The controller class for the Jalvilix Video Player.
 */
public final class VideoPlaybackController {
    /**
     * Set by the constructor and cleared by its own closeSession. The most recently built
     * controller replaces any earlier one, and static dispatch and playlist guards go through it.
     */
    private static VideoPlaybackController instance;
    private static final String LOG_TAG = "JalvilixVideoPlayer";
    /**
     * Held weakly. On dialog dismissal, handleInternalEvent checks the context for null before
     * starting a browser activity; cast disconnection reads both references to build a new native
     * player.
     */
    private WeakReference contextRef;
    private WeakReference uiRef;
    /**
     * Volatile because onVideoEvent and onInternalEvent read it without the lock. playPlaylist
     * replaces it, and stopVideo and closeSession set it to null, which makes later events log a
     * warning and drop.
     */
    private volatile PlaylistSession session;
    /**
     * Every component in this list gets onNewItem at the start of each playlist item, and onPause,
     * onResume and close from the lifecycle methods, in insertion order. switchMediaPlayer swaps
     * the player entry in place of the old one.
     */
    private ArrayList<BaseComponent> managers;
    /**
     * Ordered chain: notifyVideoEventListeners stops at the first listener returning true, so
     * position in this list decides who can consume an event.
     */
    private ArrayList<JalvilixVideoEventListener> videoEventListeners;
    private ArrayList<InternalEventListener> internalEventListeners;
    private AnalyticsManager analyticsManager;
    private  PlayerUIController uiManager;
    private VastTracker adManager;
    private VpaidAdLoader vpaidManager;
    /**
     * Starts as the native VideoPlayer. switchMediaPlayer replaces it with a CastPlayer when a
     * cast device session is established and with a fresh VideoPlayer on disconnect. closeSession
     * sets it to null.
     */
    private PlaybackController mediaPlayerManager;
    private MetadataManager metadataManager;
    private TimedMetadataProcessor timedMetadataProcessor;
    private JalvilixCastManager castManager;
    /**
     * Counts VIDEO_PLAYHEAD events so handleVideoEvent logs only one in fifty. It lives on the
     * controller, so it keeps counting across sessions.
     */
    private int eventCounter = 0;

    /**
     * Builds each component and registers it in managers in this order, so lifecycle calls reach
     * them in the same order. The UI's video view, VPAID container and cast button are read here,
     * which is why a null UI is rejected.
     */
    private VideoPlaybackController(Context context, JalvilixPlayerUI playerUI) {
        if (playerUI == null) {
            // createNew already returns null for a null UI, so this throw is reached only if the
            // constructor is given a null UI some other way.
            throw new JalvilixSDKException("JalvilixSDK NPE: JalvilixPlayerUI element cannot be null.");
        }

        contextRef = new WeakReference<>(context);
        uiRef = new WeakReference<>(playerUI);
        managers = new ArrayList<>();
        videoEventListeners = new ArrayList<>();
        internalEventListeners = new ArrayList<>();

        uiManager = new PlayerUIController(context, playerUI);
        managers.add(uiManager);

        adManager = new VastTracker(context);
        managers.add(adManager);

        vpaidManager = new VpaidAdLoader(playerUI.vpaidContainer);
        managers.add(vpaidManager);

        // The same object goes into managers and into mediaPlayerManager, which lets
        // switchMediaPlayer remove it from managers by that reference.
        VideoPlayer defaultPlayer = new VideoPlayer(
                context, playerUI.player.getVideoView());
        managers.add(defaultPlayer);
        mediaPlayerManager = defaultPlayer;

        analyticsManager = new AnalyticsManager();
        managers.add(analyticsManager);

        metadataManager = new MetadataManager();
        managers.add(metadataManager);

        timedMetadataProcessor = new TimedMetadataProcessor();
        managers.add(timedMetadataProcessor);

        castManager = new JalvilixCastManager(playerUI.controlBar.getCastButton());
        managers.add(castManager);

        // From here on, static dispatch reaches this controller and no longer reaches any earlier
        // one. An earlier controller's playPlaylist also starts failing, because instance no
        // longer equals it.
        instance = VideoPlaybackController.this;

        {
            //Listeners are asked in the order they are added here.
            addVideoEventListener(uiManager);
            addInternalEventListener(uiManager);

            addVideoEventListener(timedMetadataProcessor);
            addInternalEventListener(timedMetadataProcessor);
            // analyticsManager gets only internal events. adManager is added last, so it sees only
            // events that uiManager and timedMetadataProcessor did not consume.
            addInternalEventListener(analyticsManager);

            addVideoEventListener(adManager);
            addInternalEventListener(adManager);
        }
    }

    public static VideoPlaybackController getInstance() {
        // Null before the first createNew and after the current controller's closeSession.
        return instance;
    }

    /**
     * Forwards a video event to the current controller, if there is one.
     */
    public static void dispatchVideoEvent(VideoEvent eventName, Bundle extra) {
        // The static field is copied to a local once, so a closeSession on another thread that
        // clears instance between the check and the call cannot cause a null dereference here.
        VideoPlaybackController controller = instance;
        if (null != controller) {
            controller.onVideoEvent(eventName, extra);
        }
    }

    public static void dispatchInternalEvent(InternalEvent eventName, Bundle extra) {
        // Same single read of instance as dispatchVideoEvent, for internal events.
        VideoPlaybackController controller = instance;
        if (null != controller) {
            controller.onInternalEvent(eventName, extra);
        }
    }


    /**
     * Creates a new controller.
     * @param context Android context
     * @param playerUI Reference to Jalvilix player UI
     * @return The new controller, or null if an argument is null.
     */
    public static VideoPlaybackController createNew(Context context, JalvilixPlayerUI playerUI) {
        // Reports bad arguments by logging and returning null rather than throwing, so callers
        // must check the result.
        if (context == null || playerUI == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo.createNew() has null arguments. ");
            return null;
        }

        return new VideoPlaybackController(context, playerUI);
    }

    /**
     * buildVideoStatus writes the constant name through toString as the "playerType" value.
     */
    public enum PlayerType {
        nativePlayer,
        chromecast
    };

    /**
     * The names vod and live become the "videoType" string in the status JSON.
     */
    public enum StreamType {
        vod, live
    }

    /**
     * Returns true as soon as one listener consumes the event; listeners after it are not asked.
     * handleVideoEvent ignores this result and always runs its own handling afterwards.
     */
    private boolean notifyVideoEventListeners(VideoEvent eventName, Bundle extra) {
        for (JalvilixVideoEventListener listener: videoEventListeners) {
            if (listener.onVideoEvent(eventName, extra)) {
                AnvtLog.d(LOG_TAG, listener.getClass() + " handled event: " + eventName);
                return true;
            }
        }

        return false;
    }

    /**
     * The result matters to the session: handleInternalEvent runs its fallback handling only when
     * this returns false. The ad tap path shows its own dialog only when no listener consumed
     * SHOW_CLICKTHROUGH_DIALOG.
     */
    private boolean notifyInternalEventListeners(InternalEvent eventName, Bundle extra) {
        for (InternalEventListener listener: internalEventListeners) {
            if (listener.onInternalEvent(eventName, extra)) {
                AnvtLog.d(LOG_TAG, listener.getClass() + " handled event: " + eventName);
                return true;
            }
        }

        return false;
    }

    /**
     * Called at the start of every playlist item, including each re-entry for a skipped null
     * entry, the end-of-playlist pass and the replay after a player switch.
     */
    private void initializeManagers() {
        for (BaseComponent manager: managers) {
            manager.onNewItem();
        }
    }

    //----------------------------------------------------------------------------------
    //---------------- API for android applications ------------------------------------
    //----------------------------------------------------------------------------------

    /**
     * Adds a listener for internal events.
     * @param eventListener
     * @return True if the listener was added, false if it has already been added.
     */
    public synchronized boolean addInternalEventListener(InternalEventListener eventListener) {
        // Duplicates are rejected so one listener is never asked twice for the same event.
        // contains compares with equals.
        if (internalEventListeners.contains(eventListener)) {
            return false;
        }

        internalEventListeners.add(eventListener);
        return true;
    }

    /**
     * Adds an event listener.
     * @param eventListener
     * @return True if the listener was added, false if it has already been added.
     * When an event is dispatched, it is pushed through the listener list from front to back
     * until a listener handles it.
     */
    public synchronized boolean addVideoEventListener(JalvilixVideoEventListener eventListener) {
        if (videoEventListeners.contains(eventListener)) {
            return false;
        }

        videoEventListeners.add(eventListener);
        return true;
    }

    /**
     * Returns false when the listener was never registered. Otherwise removes it, and it stops
     * receiving internal events from the next dispatch on.
     */
    public synchronized boolean removeInternalEventListener(InternalEventListener eventListener) {
        if (!internalEventListeners.contains(eventListener)) {
            return false;
        }

        internalEventListeners.remove(eventListener);
        return true;
    }

    /**
     * Removes an event listener
     * @param eventListener
     * @return True if the event listener was found and removed successfully.
     */
    public synchronized boolean removeVideoEventListener(JalvilixVideoEventListener eventListener) {
        if (!videoEventListeners.contains(eventListener)) {
            return false;
        }

        videoEventListeners.remove(eventListener);
        return true;
    }

    /**
     * Returns the URL of the current video being played. Returns null if there is no session
     * or no current item.
     */
    public synchronized URL getCurrentPlayURL(){
        // Reads the item through getCurrentPlayable, which indexes the playlist directly. It then
        // asks for play URL index 0 rather than the item's current URL, so the result can differ
        // from what the player is using after failover or a descriptor swap.
        if (session == null) {
            AnvtLog.d(LOG_TAG, "JalvilixVideo::getCurrentPlayURL has failed. Session not created");
            return null;
        }
        Playable playable =  session.getCurrentPlayable();
        if (playable != null) {
            return playable.getPlayURL(0);
        } else {
            return null;
        }
    }

    public synchronized boolean mute() {
        // Delegates to whichever player is active, native or cast. After closeSession the player
        // is null and this returns false.
        if (mediaPlayerManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::mute has failed. mediaPlayerManager not created");
            return false;
        } else {
            return mediaPlayerManager.mute();
        }


    }

    /**
     * Forwards a video event to the current playlist session.
     * @param ev
     * @param extra
     */
    public void onVideoEvent(VideoEvent ev, Bundle extra) {
        // Not synchronized: it relies on the volatile session and on the session's own handling.
        // Events that arrive before playPlaylist or after stopVideo are only logged.
        if (this.session == null) {
            AnvtLog.w(LOG_TAG, "onVideoEvent " + ev + " session not available.");
        } else {
            this.session.handleVideoEvent(ev, extra);
        }
    }

    /**
     * Handles internal events within the playlist session.
     * @param ev
     * @param extra
     */
    public void onInternalEvent(InternalEvent ev, Bundle extra){
        if (this.session == null) {
            // EVENT_NEW_METADATA_608 events that arrive without a session are dropped without a
            // warning. Every other event type is logged.
            if (ev != InternalEvent.EVENT_NEW_METADATA_608) {
                AnvtLog.w(LOG_TAG, "onInternalEvent " + ev + " session not available.");
            }
        } else {
            this.session.handleInternalEvent(ev, extra);
        }

    }

    /**
     * Sets the session's start-paused flag before pausing the player. If the item has not reached
     * VIDEO_PREPARED yet, it will then not auto-start, and a VIDEO_STARTED that still arrives
     * triggers another pause.
     */
    public synchronized boolean pause() {
        if (session == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::pause has failed. Session not created");
            return false;
        }
        session.pauseOnStart();
        if (mediaPlayerManager != null) {
            return mediaPlayerManager.pause();
        } else {
            return false;
        }

    }

    /**
     * Lifecycle hook: pauses playback and then tells every component. Without a session it returns
     * before the components are told anything.
     */
    public synchronized void onPause() {
        if (session == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::onPause has failed. Session not created");
            return;
        }
        pause();

        for (BaseComponent manager: managers) {
            manager.onPause();
        }
    }

    /**
     * Lifecycle hook mirroring onPause: resumeVideo clears the start-paused flag and resumes the
     * player, then every component gets onResume.
     */
    public synchronized void onResume() {
        if (this.session == null) {
            AnvtLog.d(LOG_TAG, "JalvilixVideo::onResume has failed. Session not created");
            return;
        }
        resumeVideo();

        for (BaseComponent manager: managers) {
            manager.onResume();
        }
    }

    /**
     * Plays a playlist of stream/videos.
     *
     * @param playlist A list of Playable objects.
     * @return Returns true if the first playable item was started. Returns false if the
     * controller has been closed or no item could be played.
     */
    public synchronized boolean playPlaylist(final ArrayList<Playable> playlist) {
        //Closing a session removes all the managers which makes this instance useless
        if (instance != this) {
            // After closeSession the components are closed and the lists cleared, so this
            // controller cannot play again.
            AnvtLog.e(LOG_TAG, "playPlaylist() fails. Session closed. ThreadID: " + Thread.currentThread().getId());
            return false;
        }

        // Replaces any running session without stopping it. The new session must be assigned
        // before playNextItemInPlaylist, because that method refuses to run while the controller's
        // session is null. reset sets the index to -1, so the first advance lands on item 0.
        session = new PlaylistSession();
        session.playlist = playlist;
        return session.playNextItemInPlaylist();
    }


    public synchronized void printDebug(String msg) {
        if (uiManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::printDebug has failed. playerUIManager not created");
            return;
        }
        uiManager.printDebug(msg);
    }

    public synchronized boolean resumeVideo() {
        if (session == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::resumeVideo has failed. Session not created");
            return false;
        }
        // Clears start-paused first, so an item still loading will auto-start at VIDEO_PREPARED.
        session.clearPauseOnStart();
        if (mediaPlayerManager != null) {
            return mediaPlayerManager.resume();
        } else {
            return false;
        }
    }

    /**
     * Converts a percentage to a position in milliseconds. Example: a duration of 120000 with
     * percent 25 gives 0.25 × 120000 = 30000. percent is not clamped: 150 gives a position past
     * the end, which REQUEST_SEEK turns into a move to the next item, and a negative value is
     * ignored there.
     */
    public synchronized boolean seekVideoPercent(final int percent) {
        if (session == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::seekVideoPercent has failed. Session not created");
            return false;
        }
        if (session.currentPlayable == null || !session.currentPlayable.isVod()) {
            AnvtLog.e(LOG_TAG, "Invalid playable for seek operation.");
            return false;
        } else {
            Bundle extra = new Bundle();
            long duration = mediaPlayerManager.getDuration();
            float fPos = percent / 100.0f;
            long seekPos = (long)(fPos * duration);
            extra.putLong("seekPosition", seekPos);
            // Goes through static dispatch, so any internal listener that consumes REQUEST_SEEK
            // stops the session's own seek handling.
            dispatchInternalEvent(InternalEvent.REQUEST_SEEK, extra);
            return true;
        }
    }

    public synchronized boolean seekVideo(final long milliseconds) {
        if (session == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::seekVideo has failed. Session not created");
            return false;
        }
        if (session.currentPlayable == null || !session.currentPlayable.isVod()) {
            AnvtLog.e(LOG_TAG, "Invalid playable for seek operation.");
            return false;
        } else {
            Bundle extra = new Bundle();
            // The position is passed unchanged; range checks against the duration happen later in
            // the REQUEST_SEEK handling.
            extra.putLong("seekPosition", milliseconds);
            dispatchInternalEvent(InternalEvent.REQUEST_SEEK, extra);
            return true;
        }
    }

    public synchronized boolean setVolume(final float newVolume) {
        if (this.mediaPlayerManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::setVolume has failed. mediaPlayerManager not created");
            return false;
        } else {
            return mediaPlayerManager.setVolume(newVolume);
        }
    }

    /**
     * Without a player it still clears the session and returns true. If the player's stop returns
     * false, the session is kept and this returns false. Also called from the session's
     * unrecoverable-error path.
     */
    public boolean stopVideo() {
        if (this.session == null) {
            AnvtLog.d(LOG_TAG, "JalvilixVideo::stopVideo has failed. Session not created");
            return false;
        }
        // Attempt to stop the video player
        if (mediaPlayerManager != null && !mediaPlayerManager.stop()) {
            AnvtLog.e(LOG_TAG, "Stop video has failed");
            return false;
        } else {
            synchronized (this) {
                this.session = null;
            }
        }

        return true;
    }

    /**
     * Managers are closed before their references are cleared. Once closed, playPlaylist returns
     * false, so a new controller is needed via createNew.
     */
    public void closeSession() {
        AnvtLog.d(LOG_TAG, "Starting to close session. ThreadID: " + Thread.currentThread().getId());
        if (managers != null) {
            for (BaseComponent manager: managers) {
                manager.close();
            }
        }

        synchronized (this) {
            this.session = null;
            this.uiManager = null;
            this.mediaPlayerManager = null;
        }

        // The lists are emptied only after every component has been closed through them.
        videoEventListeners.clear();
        managers.clear();
        // A newer controller may have replaced this one already; it stays.
        if (instance == this) {
            instance = null;
        }

        adManager = null;
        analyticsManager = null;
        metadataManager = null;
        timedMetadataProcessor = null;
    }

    public synchronized boolean unmute() {
        if (mediaPlayerManager == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::unmute has failed. mediaPlayerManager not created");
            return false;
        } else {
            return mediaPlayerManager.unmute();
        }
    }

    public boolean sendCustomMessage(String message) {
           AnvtLog.e(LOG_TAG, "JalvilixVideo::sendCustomMessage has failed. CastManager not created");
           return false;
       }


    /**
     * Null without a session or when building the JSON throws.
     */
    public synchronized JSONObject getVideoStatus() {
        if (session == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::getVideoStatus has failed. Session not created");
            return null;
        }
        return session.buildVideoStatus();
    }


    /**
     * Handles the go live operation for live streams.
     */
    public synchronized boolean goLive() {
        // Only non-VOD items can go live. The empty bundle is filled with current-item keys by
        // handleInternalEvent before listeners see it.
        if (session == null) {
            AnvtLog.e(LOG_TAG, "JalvilixVideo::goLive has failed. Session not created");
            return false;
        }

        if (session.currentPlayable == null || session.currentPlayable.isVod()) {
            AnvtLog.e(LOG_TAG, "Invalid playable for goLive operation.");
            return false;
        } else {
            Bundle extra = new Bundle();
            dispatchInternalEvent(InternalEvent.REQUEST_GO_LIVE, extra);
            return true;
        }
    }


    //Private Class represents a session
    private class PlaylistSession {
        private ArrayList<Playable> playlist;
        /**
         * -1 before the first item. It is incremented before each item is read and decremented by
         * player switches and ad removal.
         */
        private int playlistIndex;
        private Playable currentPlayable;
        /**
         * Set just before prepare so that VIDEO_PREPARED can report loadingDelay as the elapsed
         * milliseconds.
         */
        long startTime = -1;
        /**
         * Set by an unconsumed LAST_SEG. The next VIDEO_BUFFERING_STARTED then produces
         * VIDEO_ENDED instead of a plain buffering state.
         */
        boolean lastSegmentReceived = false;
        /**
         * These three are filled from STREAMINFO_AD_STARTED and reported under adInfo by
         * buildVideoStatus.
         */
        int numAds;
        int adIndex;
        long adPodDuration ;
        /**
         * Set by the controller's pause and cleared by resumeVideo. It is checked at
         * VIDEO_PREPARED, to hold playback, and at VIDEO_STARTED, to pause again.
         */
        private boolean startPaused;

        public PlaylistSession(){
            reset();
        }

        /**
         * Advances to the next item in the playlist and starts it.
         * @return False when the playlist is finished or the item cannot be played.
         */
        private boolean playNextItemInPlaylist() {
            // Checks the controller's session field, not this object. After stopVideo or
            // closeSession the advance stops even when it is reached from a late event.
            if (session == null || instance == null) {
                AnvtLog.e(LOG_TAG, "playNextItemInPlaylist() fails. Session closed. ThreadID: " + Thread.currentThread().getId());
                return false;
            }

            AnvtLog.d(LOG_TAG, "playNextItemInPlaylist()");
            // Components are reset before the end-of-playlist check, so they are reset even on the
            // pass that only reports completion.
            initializeManagers();

            //Next item in playlist
            playlistIndex++;

            // Example: with three items and index 2, the increment makes it 3, and 3 ≥ 3 reports
            // VIDEO_PLAYLIST_COMPLETED and returns false.
            if (playlistIndex >= playlist.size()) {
                Bundle dataBundle = new Bundle();
                dataBundle.putString("message","Playlist is completed.");

                handleVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED, dataBundle);
                AnvtLog.e(LOG_TAG, "Play list finished.");
                return false;
            }

            //Get current playable
            synchronized (playlist) {
                // Locks the list object itself while reading the entry.
                currentPlayable = playlist.get(playlistIndex);
            }

            if (currentPlayable == null) {
                //Skip empty entries
                return playNextItemInPlaylist();
            }

            //Let modules know, at the beginning of every item
            Bundle extra_data = new Bundle();
            extra_data.putBoolean("isad", currentPlayable.isVastAd());
            // Static dispatch routes this to the controller's current session, which is this one
            // while the playlist is running.
            VideoPlaybackController.dispatchInternalEvent(InternalEvent.PLAY_NEXT_ITEM, extra_data);

            // With only one URL, the primary is duplicated as its own backup, so failover gets a
            // second attempt at the same address. Example: a single URL becomes two identical
            // entries.
            if (currentPlayable.getNumPlayURLs() == 1) {
                currentPlayable.addBackupPlayURL(currentPlayable.getCurrentPlayURL());
                AnvtLog.d(LOG_TAG, "No backup URL. Adding primary URL as backup.");
            }

            URL currentPlayURL = currentPlayable.getCurrentPlayURL();

            //Playback Failure scenario
            if (currentPlayURL == null) {
                Bundle dataBundle = new Bundle();
                dataBundle.putString("message","Failover: All backup URLs has failed.");
                dataBundle.getBoolean("canRetry", false);
                handleVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, dataBundle);
                return false;
            }

            // VOD that is not an mp4: fetch the descriptor and play its master m3u8
            if (currentPlayable.isVod() && !currentPlayURL.getPath().endsWith("mp4")) {
                // Blocks until the fetch finishes, with 6000 as its time limit. A null result ends
                // the item with false and sends no error event.
                String data = JalvilixAsyncUtil.asyncWget(currentPlayURL.toString(), 6000);
                if (data == null)
                    return false;

                // If the body is not JSON, has no master_m3u8 key or holds a malformed URL, the
                // original URL is kept and playback continues with it.
                try {
                    JSONObject descriptor = new JSONObject(data);
                    if (descriptor.optString("master_m3u8", null) != null) {
                        String masterUrl = descriptor.optString("master_m3u8");
                        try {
                            URL url = new URL(masterUrl);
                            currentPlayable.setCurrentPlayUrl(url);
                            currentPlayable.setJalvilixVOD(true);
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }catch (JSONException j) {
                }

            }

            uiManager.showSpinningWheel();

            //Enable load external caption if it's an on-demand item which is not an ad
            if (currentPlayable.isVod() && !currentPlayable.isAd() && JalvilixConfig.getInstance().ui.isExternalCCActive) {
                CaptionLoader.load(currentPlayable.getCaptionUrl());
            }

            // Picks one of three starts. A VPAID ad goes to the VPAID loader and skips
            // playNextBlock. A VOD item with a positive "seekTo" extra tries the player's seekTo
            // first and falls back to playNextBlock only if that returns false. Anything else
            // plays directly; for example, a missing "seekTo" reads as 0 and takes the last
            // branch.
            if (currentPlayable.isVpaidAd()) {
                vpaidManager.loadAd(currentPlayable.getVast());
            } else if (currentPlayable.isVod() && currentPlayable.getExtraInfo().getLong("seekTo",0)>0){
                uiManager.showSpinningWheel();
                if ((!mediaPlayerManager.seekTo(currentPlayable.getExtraInfo().getLong("seekTo",0)))){
                    playNextBlock();
                }
            } else {
                playNextBlock();
            }
            // True means the item was started, even if playNextBlock then failed and reported it
            // through VIDEO_PLAYBACK_ERROR.
            return true;
        }

        private boolean pauseOnStart(){
            startPaused = true;
            return true;
        }

        private boolean clearPauseOnStart(){
            startPaused = false;
            return true;
        }

        /**
         * Plays exactly one segment/sub item of a playable object.
         */
        private boolean playNextBlock() {

            AnvtLog.d(LOG_TAG, "playNextBlock()");

            // Also used as the failover retry, so it must tolerate a session or controller closed
            // while the caller was waiting.
            if (currentPlayable == null ||session == null || instance == null) {
                AnvtLog.d(LOG_TAG, "playNextBlock fails, session closed. Cannot play next segment." +
                        (currentPlayable == null) + " "
                        + (session == null) + " " + (instance == null) + " Thread ID "
                        + Thread.currentThread().getId());
                return false;
            }

            AnvtLog.d(LOG_TAG, "playNextBlock: Is Ad: " + currentPlayable.isAd() + " isVOD: " + currentPlayable.isVod());

            // The item updates its URL index before the URL is read. The live failover path marks
            // the current URL failed just before calling here.
            currentPlayable.updatePlayURLIndex();
            URL playURL = currentPlayable.getCurrentPlayURL();

            // A null URL is reported with canRetry false, so handleVideoEvent stops the video
            // instead of retrying.
            if (playURL == null) {
                Bundle dataBundle = new Bundle();
                dataBundle.putString("message","Failover: All backup URLs has failed.");
                dataBundle.putBoolean("canRetry", false);
                handleVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, dataBundle);
                return false;
            }

            //startTime is used to calculate the loading delay.
            startTime = System.currentTimeMillis();

            uiManager.onPlaybackStarting();
            AnvtLog.d(LOG_TAG,"Playing next video: " + playURL + " ");
            // A prepare failure is reported with canRetry false and ends in stopVideo. The control
            // bar mode is set only after a successful prepare.
            if (!mediaPlayerManager.prepare(currentPlayable)) {
                Bundle dataBundle = new Bundle();
                dataBundle.putString("message","The video cannot be prepared.");
                dataBundle.putBoolean("canRetry", false);
                handleVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, dataBundle);
                return false;
            }
            JalvilixControlBarUI.Mode mode;
            if (currentPlayable.isVod()) {
                mode = JalvilixControlBarUI.Mode.VOD;
            } else {
                mode = JalvilixControlBarUI.Mode.LIVE;
            }
            uiManager.setMode(mode);
            return true;
        }

        /**
         * Indexes the playlist rather than returning currentPlayable, so the two can differ after
         * EVENT_AD_FREE_POD shifts entries.
         */
        private Playable getCurrentPlayable(){
            //Check if we have the play list
            if (playlist == null || playlistIndex >= playlist.size() || playlistIndex < 0) {
                AnvtLog.d(LOG_TAG, "getCurrentPlayable() has no elements.");
                return null;
            }

            //Return the current playable
            return playlist.get(playlistIndex);
        }

        /**
         * The old player is paused and closed before it is removed from managers, and the new
         * player is activated before replaying.
         */
        private void switchMediaPlayer(PlaybackController newPlayer) {
            mediaPlayerManager.pause();
            mediaPlayerManager.close();
            managers.remove(mediaPlayerManager);

            mediaPlayerManager = newPlayer;
            managers.add(mediaPlayerManager);
            mediaPlayerManager.activate();

            //Going back in playlist index, to replay same item using new player
            playlistIndex--;
            playNextItemInPlaylist();
        }

        /**
         * Always has playerType, playerName and state. videoType and isAd are added when there is
         * a current item, playheadTime and duration only for VOD, and adInfo only for ads.
         */
        private JSONObject buildVideoStatus() {
            JSONObject config = null;
            try {
                config = new JSONObject();
                config.put("playerType", PlayerType.nativePlayer.toString());
                config.put("playerName", JalvilixCoreSDK.getSDKVersionLong());

                config.put("state", mediaPlayerManager.getState());
                if (currentPlayable != null) {
                    config.put("videoType", currentPlayable.isVod()? VideoPlaybackController.StreamType.vod.toString():
                            VideoPlaybackController.StreamType.live.toString());
                    config.put("isAd", currentPlayable.isAd());
                    if (currentPlayable.isVod()) {
                        config.put("playheadTime", mediaPlayerManager.getPlayheadPosition());
                        config.put("duration", mediaPlayerManager.getDuration());
                    }

                    if (currentPlayable.isAd()) {
                        JSONObject adInfo = new JSONObject();
                        adInfo.put("numAds", numAds);
                        adInfo.put("adIndex", adIndex);
                        adInfo.put("adPodDur", adPodDuration);
                        config.put("adInfo", adInfo);
                    }
                }
            } catch (JSONException e) {
                AnvtLog.e(LOG_TAG, "getVideoStatus() has failed due to " + e.getMessage());
                config = null;
            }

            return  config;
        }

        private void handleVideoEvent(VideoEvent ev, Bundle extra) {
            // Uses the old counter value, so with a counter of 0 it logs, 1 to 49 stay silent, and
            // 50 logs again.
            if (ev != VideoEvent.VIDEO_PLAYHEAD) {
                AnvtLog.d("Video Event", "Video Event: " + ev + " " + extra);
            } else if (eventCounter++ % 50 == 0) {
                AnvtLog.d("Video Event", "Video Event: " + ev + " " + extra + " SUPPRESSED 1/50");
            }

            // A missing bundle is replaced so current-item keys can be added. A bundle that is
            // passed in is modified in place.
            if (extra == null) {
                extra = new Bundle();
            }

            //Populate extra with additional data
            if (currentPlayable != null) {
                extra.putBoolean("curIsAd", currentPlayable.isAd());
                extra.putBoolean("curIsVod", currentPlayable.isVod());
                extra.putBundle("extra", currentPlayable.getExtraInfo());
                extra.putSerializable("uuid", currentPlayable.getID());
                if ( currentPlayable.getVast() != null) {
                    extra.putString("adID", currentPlayable.getVast().getAdID());
                }

            }

            // Listeners see the event before the session reacts. For VIDEO_PREPARED, duration and
            // loadingDelay are added afterwards, so they reach VIDEO_STARTED listeners through the
            // same bundle but not the VIDEO_PREPARED listeners.
            notifyVideoEventListeners(ev, extra);
            if (ev == VideoEvent.VIDEO_BUFFERING_STARTED) {

                if (lastSegmentReceived) {
                    //All segments completed, so we send VIDEO_ENDED
                    dispatchVideoEvent(VideoEvent.VIDEO_ENDED, new Bundle());
                }

            } else if (ev == VideoEvent.VIDEO_PREPARED) {
                // Ad pod and ad events are sent before VIDEO_STARTED, so listeners learn about the
                // ad first.
                sendAdStreamInfo();
                //Set the duration
                extra.putLong("duration", mediaPlayerManager.getDuration());
                long startDelay = (System.currentTimeMillis() - startTime);
                extra.putLong("loadingDelay", startDelay);

                if (currentPlayable.getJalvilixPlaybackOptions().videoInfo.isMute) {
                    mediaPlayerManager.mute();
                }

                // VIDEO_STARTED is dispatched before the player's start. That dispatch re-enters
                // this method and clears the URL-failed mark. When paused, the player is not
                // started and the UI shows the paused state.
                if (!startPaused) {
                    dispatchVideoEvent(VideoEvent.VIDEO_STARTED, extra);
                    mediaPlayerManager.start();
                } else {
                    AnvtLog.e(LOG_TAG, "Don't start video onPause.");
                    uiManager.showPaused(true);
                }

            } else if (ev == VideoEvent.VIDEO_PAUSED) {
                AnvtLog.d(LOG_TAG, "Video paused");
            } else if (ev == VideoEvent.VIDEO_STARTED) {

                if (startPaused) {
                    // Calls the controller's pause, which sets start-paused again and pauses the
                    // player.
                    VideoPlaybackController.this.pause();
                } else {
                    currentPlayable.setPlayURLFailed(false);
                    AnvtLog.d(LOG_TAG, "Video started");
                }
            } else if (ev == VideoEvent.VIDEO_RESUMED) {
                AnvtLog.d(LOG_TAG, "Video resumed");
            } else if (ev == VideoEvent.VIDEO_PLAYBACK_ERROR) {
                // Prints the current stack trace to standard error.
                Thread.dumpStack();

                if (currentPlayable == null) {
                    return;
                }

                //Handle media player error event from the ANV Player
                String message = extra.getString("message");
                AnvtLog.e(LOG_TAG, "Media player error has occurred: " + message);
                AnvtLog.i(LOG_TAG, "Media player error has occurred: " + message);

                //Live streams that may retry fail over to the next play URL
                if (!currentPlayable.isVod() &&
                        extra.getBoolean("canRetry")) {
                    currentPlayable.setPlayURLFailed(true);

                    //Wait before retrying.
                    UtilityFunctions.sleep(750);
                    AnvtLog.d(LOG_TAG, "Invoking failover scenario!!!");
                    playNextBlock();
                    return;
                }
                uiManager.setIsOnError(true);
                stopVideo();
                return;
            } else if (ev == VideoEvent.CHROMECAST_CONNECTED) {
                // Builds the verification payload from the configured anvack and secKey values and
                // sends it to the receiver through the cast manager.
                String verificationToken = JalvilixCoreSDK.getChromecastVerificationPayload(
                        JalvilixConfig.getInstance().anvack, JalvilixConfig.getInstance().secKey);
                castManager.sendCustomMessage(verificationToken);
            } else if (ev == VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED) {
                // The "token" from the event becomes the cast player's encryption key. The cast
                // player is also registered to receive cast events before the switch replays the
                // current item on it.
                CastPlayer chromePlayer = new CastPlayer(castManager);
                chromePlayer.setEncryptionKey(extra.getString("token"));
                castManager.setJalvilixCastEventListener(chromePlayer);
                switchMediaPlayer(chromePlayer);
            } else if (ev == VideoEvent.CHROMECAST_DISCONNECTED) {
                //Remove the cast listener on cast disconnection
                castManager.setJalvilixCastEventListener(null);

                // A new native player is built from the weakly held context and UI, then replays
                // the current item.
                VideoPlayer videoPlayer = new VideoPlayer((Context)contextRef.get(),
                        ((JalvilixPlayerUI)uiRef.get()).player.getVideoView());
                switchMediaPlayer(videoPlayer);
            } else if (ev == VideoEvent.STREAMINFO_ADPOD_STARTED) {
                AnvtLog.d(LOG_TAG, "Ad Pod started.");
            } else if (ev == VideoEvent.STREAMINFO_AD_STARTED) {
                numAds = extra.getInt("numAds");
                adIndex = extra.getInt("seq");
                // podDuration is read as an int and widened to the long field.
                adPodDuration = extra.getInt("podDuration");
            }

            // Runs after the first chain, so an event can get both kinds of handling: VIDEO_ENDED
            // advances the playlist, and taps are routed here.
            if (ev == VideoEvent.VIDEO_ENDED) {
                playNextItemInPlaylist();
            } else if (ev == VideoEvent.VIDEOVIEW_TABBED) {
                // A tap that is not on an ad, or that comes with no tracker, goes to the UI.
                if (currentPlayable == null || !currentPlayable.isAd() || adManager == null) {
                    uiManager.onVideoViewTapped();
                    return;
                }

                String clickThruURL = adManager.getClickThroughUrl();
                if (clickThruURL == null) {
                    AnvtLog.e(LOG_TAG, "Vast click through URL is null");
                } else {
                    Bundle bdl = new Bundle();
                    bdl.putString("type","AdClick");
                    bdl.putString("url", clickThruURL);
                    //Show the dialog only if no listener handled the click-through request.
                    if (!notifyInternalEventListeners(InternalEvent.SHOW_CLICKTHROUGH_DIALOG, bdl)) {
                        uiManager.showYesNoDialog("Would you like to get more information?", bdl);
                    }
                }
            } else if (ev == VideoEvent.STREAMINFO_CONTENT_STARTED) {
                // Marks the current item as content, so later tap, toggle and seek checks treat it
                // as content.
                currentPlayable.setAd(false);
            }
        }

        /**
         * The first chain reacts to some events before listeners see them; a stream beacon while
         * not playing returns before any listener is asked. The second chain runs only for events
         * no listener consumed.
         */
        private void handleInternalEvent(InternalEvent ev, Bundle extra){
            if (extra == null) {
                extra = new Bundle();
            }

            //Populate extra with additional data
            if (currentPlayable != null) {
                extra.putBoolean("curIsAd", currentPlayable.isAd());
                extra.putBoolean("curIsVod", currentPlayable.isVod());
                extra.putBundle("extra", currentPlayable.getExtraInfo());
                extra.putSerializable("uuid", currentPlayable.getID());
                if (null != currentPlayable && null != currentPlayable.getVast()) {
                    extra.putString("adID", currentPlayable.getVast().getAdID());
                    extra.putString("adTitle", currentPlayable.getVast().getAdTitle());
                }
            }

            if (ev == InternalEvent.EVENT_STREAM_BEACON) {
               if (!mediaPlayerManager.isPlaying()) {
                   return;
               }
            }  else if (ev == InternalEvent.EVENT_AD_FREE_POD) {
                //Remove the ads at the head of the playlist
                Iterator<Playable> iterator = playlist.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().isAd()) {
                        iterator.remove();
                        // The rest move up by one, and so does the index, down to -1
                        if (playlistIndex >= 0) {
                            playlistIndex--;
                        }
                    } else {
                        break;
                    }
                }
            }   else if (ev == InternalEvent.EVENT_DIALOG_DISMISSED) {
                // Acts only on a positive YesNo dialog of type AdClick with a url.
                // EVENT_VAST_CLICKED is dispatched before the context is checked.
                // FLAG_ACTIVITY_NEW_TASK lets the browser start from a context that is not an
                // Activity.
                String id = extra.getString("id");
                if (id == null || !id.equalsIgnoreCase("YesNo")) {
                    //Only YesNo dialogs are handled here.
                } else {
                    String type = extra.getString("type");
                    if (type != null && type.equalsIgnoreCase("AdClick")) {
                        if (extra.getBoolean("isPositive")) {
                            String url = extra.getString("url");
                            if (url == null) {
                                return;
                            }

                            dispatchInternalEvent(InternalEvent.EVENT_VAST_CLICKED, extra);
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            browserIntent.setData(Uri.parse(url));
                            Context context = (Context)contextRef.get();
                            if (context == null) {
                                AnvtLog.e(LOG_TAG, "EVENT_DIALOG_DISMISSED ignored. Context is released.");
                                return;
                            } else {
                                context.startActivity(browserIntent);
                            }


                        }
                    }
                }
            } else if (ev == InternalEvent.UPDATE_PLAY_PAUSE_ICON) {
                // Asks the active player whether it is playing and passes that to the UI's
                // play/pause icon.
                uiManager.updatePlayPauseIcon(mediaPlayerManager.isPlaying());
            } else if (ev == InternalEvent.EVENT_RESTART_STREAM) {
                    //Restart the stream; the session stays for the retry below
                    mediaPlayerManager.stop();
                    extra.putString("message","Detected missing segment.");
                    extra.putBoolean("canRetry", true);
                    handleVideoEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, extra);
            } else if (ev == InternalEvent.REQUEST_TOGGLE_PP) {
                // Ignored when there is no item or the item is an ad. A completed item is replayed
                // through a new one-item playlist that replaces this session. Otherwise the player
                // is paused or resumed directly, which leaves start-paused unchanged.
                if (currentPlayable == null || currentPlayable.isAd()) {
                    return;
                }
                if (mediaPlayerManager.isCompleted()) {
                    //Replaying content
                    ArrayList<Playable> singlePlay = new ArrayList<>();
                    currentPlayable.resetErrorRecord();
                    singlePlay.add(currentPlayable);
                    playPlaylist(singlePlay);
                } else if (mediaPlayerManager.isPlaying()) {
                    mediaPlayerManager.pause();
                } else {
                    mediaPlayerManager.resume();
                }
            }

            // Fallback handling, reached only when no listener returned true.
            if (!notifyInternalEventListeners(ev, extra))  {
                if (ev == InternalEvent.LAST_SEG) {
                    lastSegmentReceived = true;
                } else if (ev == InternalEvent.EVENT_NEW_METADATA) {
                    //Process metadata information
                    VideoPlaybackController.this.metadataManager.processMetadata(ev, extra);
                } else if (ev == InternalEvent.EVENT_MEDIA_PLAYER_TS) {
                    // Forward the media player timestamp as a playhead event
                    long timestamp = extra.getLong("ts");
                    Bundle bundle = new Bundle();
                    // The timestamp is copied to both ts and position. Duration is added only for
                    // VOD items.
                    bundle.putLong("ts", timestamp);
                    bundle.putLong("position", timestamp);
                    if (currentPlayable.isVod()) {
                        bundle.putLong("duration", mediaPlayerManager.getDuration());
                    }
                    dispatchVideoEvent(VideoEvent.VIDEO_PLAYHEAD, bundle);
                } else if (ev == InternalEvent.REQUEST_SEEK) {
                    // Ignored when there is no item, the item is an ad, the duration is under 1 or
                    // the position is negative. Example: with a duration of 60000, a position of
                    // 59999 seeks and 60000 moves to the next item.
                    long seekPosition = extra.getLong("seekPosition");

                    long duration = mediaPlayerManager.getDuration();
                    if (currentPlayable == null || duration < 1 || currentPlayable.isAd() || duration <= 0L || seekPosition < 0) {
                        return;
                    }

                    if (seekPosition < duration) {
                        mediaPlayerManager.seekTo(seekPosition);
                    } else {
                        //Make Playlist session move to the next item in the playlist
                        playNextItemInPlaylist();
                    }
                } else if (ev == InternalEvent.REQUEST_GO_LIVE) {
                    if (currentPlayable == null || currentPlayable.isVod()) {
                        return;
                    }

                    // Replays the next block of the live item only when the active player reports
                    // it can go live.
                    if (mediaPlayerManager.canGoLive()) {
                        playNextBlock();
                    }
                }
            }
        }

        /**
         * Runs at VIDEO_PREPARED for VAST ads. The first ad of a pod announces the whole pod and
         * stamps each ad's sequence into its extra info; every ad then announces itself with that
         * sequence.
         */
        private void sendAdStreamInfo() {
            //Only VAST ads carry ad stream info
            if (!currentPlayable.isVastAd()) {
                return;
            }

            //For a non-VPAID ad, hand the VAST ad to the tracker.
            if (!currentPlayable.isVpaidAd()) {
                adManager.setVastAd(currentPlayable.getVast());
            }
            String adID = currentPlayable.getVast().getAdID();
            JSONArray companionAds = currentPlayable.getVast().getCompanionAds();
            String strComp = "[]";
            if (companionAds != null) {
                strComp = companionAds.toString();
            }
            Bundle data = new Bundle();
            if (adID != null) {
                data.putString("adid", adID);
            }

            // A pod starts at index 0 or after an item that is not an ad. Example: in [content, ad
            // 15, ad 30, content] at index 1, the loop stamps adseq 1 and 2, stops at the content,
            // and sends numOfAds 2, totalDur 45 and durations [15, 30].
            if (playlistIndex == 0 ||
                    !playlist.get(playlistIndex - 1).isAd()) {

                //Send in the ad pod information as well.
                Bundle adpodExtra = new Bundle();
                // Index 0 is labelled preroll and any other pod start is labelled postroll.
                if (playlistIndex == 0) {
                    adpodExtra.putString("type", "preroll");
                } else {
                    adpodExtra.putString("type", "postroll");
                }

                int totalPodDuration = 0;
                //Figure out ads in the adpod
                ArrayList<Integer> durations = new ArrayList<>();
                for (int i = playlistIndex; i < playlist.size(); i++) {
                    if (!playlist.get(i).isAd()) {
                        break;
                    }
                    durations.add(playlist.get(i).getAdDuration());
                    playlist.get(i).getExtraInfo().putInt("adseq", i - playlistIndex + 1);
                    totalPodDuration += playlist.get(i).getAdDuration();
                }

                adpodExtra.putInt("numOfAds", durations.size());
                adpodExtra.putInt("totalDur", totalPodDuration);
                adpodExtra.putBoolean("clientside", true);
                adpodExtra.putIntegerArrayList("durations", durations);
                AnvtLog.d("pod", "Pod extra is " + adpodExtra);
                dispatchVideoEvent(VideoEvent.STREAMINFO_ADPOD_STARTED, adpodExtra);
            }
            data.putString("companions", strComp);
            data.putBoolean("clientside", true);
            // Reads the sequence stamped when the pod began. For the second ad in the example
            // above, the previous item is an ad, so no pod event is sent and seq is 2.
            data.putInt("seq", currentPlayable.getExtraInfo().getInt("adseq"));
            data.putInt("dur", currentPlayable.getAdDuration());
            ArrayList<String> clickThrough = currentPlayable.getVast().getTrackers().get("clickthrough");
            // Sends the first click-through tracker, or null when there is none.
            data.putString("clickThroughURL", clickThrough == null || clickThrough.isEmpty() ? null : clickThrough.get(0));
            dispatchVideoEvent(VideoEvent.STREAMINFO_AD_STARTED, data);
        }

        /**
         * Called only by the constructor. playPlaylist then sets the playlist, and the index of -1
         * makes the first advance land on 0.
         */
        private void reset(){
            lastSegmentReceived = false;
            currentPlayable = null;
            startTime = -1;
            playlistIndex = -1;
            playlist = null;
        }
    }



}
