package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UICallback;

/**
 * Manages the interactive components of the video player. UI state changes are posted to a
 * main-thread handler, and user interactions are dispatched as playback events.
 */
public class PlayerUIController extends BaseComponent implements EventHub.InternalEventListener, JalvilixGlobals.JalvilixVideoEventListener, UICallback {
    private static final String LOG_TAG = "PlayerUI Manager";
    // Misc variables
    Handler handler;
    // Stuff to display
    private long lastTs;
    /**
     * Makes onCCAvailable fire only once until reset clears it.
     */
    private boolean ccPrinted = false;
    /**
     * These hold the last playback timestamps seen, so the spinner is hidden only when the
     * timestamp moves; 0 after a reset means the first nonzero value counts as movement.
     */
    private long lastOts = 0;
    Context context;
    // UI
    JalvilixVideoUI overlay;
    JalvilixControlBarUI controlBar;
    JalvilixCCUI captions;
    private Runnable hideRunnable;

    public PlayerUIController(Context context, JalvilixPlayerUI playerUI) {
        this.context = context;
        this.overlay = playerUI.player;
        this.controlBar = playerUI.controlBar;
        this.captions = playerUI.ccUI;
        // Registers this controller so user interactions on the player UI reach onUIEvent.
        playerUI.setListener(this);
        initHandler();
        // Assign the HideTimerTask as the actual task for the runnable
        hideRunnable = new HideTimerTask(this);
    }

    ////////////////////////////////////
    ////////////////////////////////////
    // Show and Hide sections
    ////////////////////////////////////
    ////////////////////////////////////

    // Handler messages
    protected enum MessageType {
        HideSpinningWheel,
        ShowSpinningWheel,
        ClearCCText,
        HideAdFullScreenButton,
        HideBlackScreen,
        HideControlBar,
        NewCC,
        OnCCAvailable,
        SetAdMarkers,
        SetDelayedLive,
        SetIsPaused,
        SetMode,
        SetSeekProgress,
        SetStartPlaying,
        SetTitle,
        SetVODTimes,
        ShowAdFullScreenButton,
        ShowBlackScreen,
        ShowDialog,
        ShowYesNoDialog,
        UpdatePlayIcon,
        ResetComponent,
        UpdateUI,
        AddDebugMessage,
        SetIsOnError,
        CC_BUTTON_CLICK,
        FULLSCREEN_BUTTON_CLICK,
        ShowControlBar, SetVideoSize;

        public boolean matches(int ordinal) {
            return this.ordinal() == ordinal;
        }
    }

    private void initHandler() {
        // The main looper is used so handler work always runs on the UI thread, whichever thread
        // posted it.
        handler = new PlayerMessageHandler(this, Looper.getMainLooper());
    }

    // Convenience getters for visibilities
    final boolean isControlBarVisible() {
        // This reads the view directly on the calling thread, not through the handler, so it
        // reflects what has already been applied, not changes still queued.
        return (controlBar.getVisibility() == View.VISIBLE);
    }

    // Queue a message to the handler to show the control bar
    void sendShowControlBar() {
        handler.obtainMessage(MessageType.ShowControlBar.ordinal()).sendToTarget();
    }

    // This will stop hideRunnable if it is queued, then start it again for the control bar's hide timeout
    final void restartHideTimer() {
        // Cancelling first keeps at most one hide pending, so each call pushes the deadline back
        // by the full timeout instead of stacking hides.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, controlBar.getHideTimeoutDur());
    }

    ////////////////////////////////////
    ////////////////////////////////////
    // Action methods exposed here for
    // use by the data manager
    ////////////////////////////////////
    ////////////////////////////////////

    // Note: these messages must be sent with sendToTarget() instead of one of the handler's
    // send... functions, to guarantee that these messages will be delivered in FIFO order

    /**
     * Call this when a new text CC event occurs.
     *
     * @param text The text of a CC event.
     */
    protected void onTextEvent(String text) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
    }

    /**
     * Clear the text CC display.
     */
    protected void clearCCText() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.ClearCCText.ordinal()).sendToTarget();
    }

    /**
     * Hide the ad full screen button.
     */
    protected void hideAdFullScreenButton() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.HideAdFullScreenButton.ordinal()).sendToTarget();
    }

    /**
     * Hides the black screen that covers the viewing area.
     */
    protected void hideBlackScreen() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.HideBlackScreen.ordinal()).sendToTarget();
    }

    /**
     * Hides the playback controls.
     */
    protected void hideControlBar() {
        // A normal hide request is not a test.
        hideControlBar(false);
    }

    private void hideControlBar(boolean isTest) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        // guarantee FIFO ordering
        if (isControlBarVisible()) {
            Bundle b = new Bundle();
            b.putBoolean("isTest", isTest);
            handler.obtainMessage(MessageType.HideControlBar.ordinal(), b).sendToTarget();
        }
    }

    /**
     * Hide the spinning wheel that notifies users that the video is buffering.
     */
    protected void hideSpinningWheel() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.HideSpinningWheel.ordinal()).sendToTarget();
    }

    /**
     * Check if captions (CC) are enabled.
     *
     * @return true if the CC display is enabled; false otherwise or if this component is released.
     */
    protected boolean isCCEnabled() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return false;
        }
        return captions.isEnabled();
    }

    /**
     * Add text to the CC display.
     *
     * @param text Text to add to the CC display.
     */
    protected void appendCCText(String text) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        b.putString("text", text);
        handler.obtainMessage(MessageType.NewCC.ordinal(), b).sendToTarget();
    }

    /**
     * Display text from a 608 caption packet.
     *
     * @param text Text from a 608 caption packet.
     */
    protected void sendCC608Data(byte[] text) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        // Caption 608 data bypasses the handler and is handed to captions on the caller's thread; it
        // is dropped when captions are disabled.
        if (captions != null && captions.isEnabled()) {
            captions.process608Data(text);
        }
    }

    /**
     * Call this when captions first become available.
     */
    protected void onCCAvailable() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.OnCCAvailable.ordinal()).sendToTarget();
    }

    /**
     * Toggles the control bar, but only if AUTO_HIDE is true for controlBar: hides it when it is
     * visible, shows it otherwise.
     */
    protected void autoHideControlBarDefault() {
        autoHideControlBar(false);
    }

    protected void autoHideControlBar(boolean isTest) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        // Without auto-hide, taps never toggle the bar.
        if (controlBar.getAutoHide()) {
            if (isControlBarVisible()) {
                hideControlBar(isTest);
            } else {
                sendShowControlBar();
            }
        }
    }

    /**
     * Set the positions of the stream where ad breaks occur.
     *
     * @param markers The positions of the stream where ad breaks occur.
     */
    protected void setAdMarkers(double[] markers) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        b.putDoubleArray("markers", markers);
        handler.obtainMessage(MessageType.SetAdMarkers.ordinal(), b).sendToTarget();
    }

    /**
     * Set whether the live stream is delayed.
     *
     * @param liveDelayed True if the live stream is delayed.
     */
    protected void setDelayedLive(boolean liveDelayed) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        b.putBoolean("liveDelayed", liveDelayed);
        handler.obtainMessage(MessageType.SetDelayedLive.ordinal(), b).sendToTarget();
    }

    /**
     * Set the error state.
     *
     * @param onError True if the player is in an error state.
     */
    protected void setIsOnError(boolean onError) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        b.putBoolean("onError", onError);
        handler.obtainMessage(MessageType.SetIsOnError.ordinal(), b).sendToTarget();
    }

    /**
     * Set the paused state.
     *
     * @param paused True means the video is paused. False means the video is playing.
     */
    protected void showPaused(boolean paused) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        b.putBoolean("isPaused", paused);
        handler.obtainMessage(MessageType.SetIsPaused.ordinal(), b).sendToTarget();
    }

    /**
     * Set the mode to VOD (On Demand) or live streaming.
     *
     * @param mode The control bar mode.
     */
    protected void setMode(JalvilixControlBarUI.Mode mode) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        // Only the ordinal is sent, so the receiver must map it back using the same Mode order.
        b.putInt("mode", mode.ordinal());
        handler.obtainMessage(MessageType.SetMode.ordinal(), b).sendToTarget();
    }

    /**
     * Sets the seek bar to a percentage of completion.
     *
     * @param value Percentage between 0 and 100; other values are ignored.
     */
    protected void setSeekProgress(int value) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        // Out-of-range values are dropped without a message, so the seek bar keeps its last
        // position.
        if (value >= 0 && value <= 100) {
            Bundle b = new Bundle();
            b.putInt("progress", value);
            handler.obtainMessage(MessageType.SetSeekProgress.ordinal(), b).sendToTarget();
        }
    }

    protected void onPlaybackStarting() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        // Ensure the player isn't in an error state when starting a video.
        setIsOnError(false);
        handler.obtainMessage(MessageType.SetStartPlaying.ordinal()).sendToTarget();
    }

    /**
     * Set the title shown on the player.
     *
     * @param title The title to show.
     */
    protected void setTitle(String title) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        b.putString("title", title);
        handler.obtainMessage(MessageType.SetTitle.ordinal(), b).sendToTarget();
    }

    /**
     * Set the length of the video and the current playback time in milliseconds.
     *
     * @param currentMS The current playback time in milliseconds.
     * @param totalMS   The length of the video in milliseconds.
     */
    protected void setVODTimes(long currentMS, long totalMS) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        b.putLong("current", currentMS);
        b.putLong("duration", totalMS);
        handler.obtainMessage(MessageType.SetVODTimes.ordinal(), b).sendToTarget();
    }

    /**
     * Display the ad full screen button.
     */
    protected void showAdFullScreenButton() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.ShowAdFullScreenButton.ordinal()).sendToTarget();
    }

    /**
     * Displays the black screen that covers the viewing area.
     */
    protected void showBlackScreen() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.ShowBlackScreen.ordinal()).sendToTarget();
    }

    /**
     * Display a dialog with a message and a single button.
     *
     * @param msg    Message to display on the dialog.
     * @param action Text of the dialog button.
     * @param extras Bundle of parameters
     */
    protected void showDialog(String msg, String action, Bundle extras) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle messageBundle = new Bundle();
        messageBundle.putString("message", msg);
        messageBundle.putString("buttonText", action);
        messageBundle.putBundle("bundle", extras);
        handler.obtainMessage(MessageType.ShowDialog.ordinal(), messageBundle).sendToTarget();
    }

    /**
     * Display the spinning wheel icon that indicates when the stream is buffering.
     */
    protected void showSpinningWheel() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        handler.obtainMessage(MessageType.ShowSpinningWheel.ordinal()).sendToTarget();
    }

    /**
     * Display a dialog that allows users to make a 'yes' or 'no' choice.
     *
     * @param msg Message to display on the dialog.
     * @param extras Bundle of parameters
     */
    protected void showYesNoDialog(String msg, Bundle extras) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle messageBundle = new Bundle();
        messageBundle.putString("message", msg);
        messageBundle.putBundle("bundle", extras);
        handler.obtainMessage(MessageType.ShowYesNoDialog.ordinal(), messageBundle).sendToTarget();
    }

    /**
     * Update the on-screen play icon when the player state changes.
     *
     * @param isPlaying True if the video is playing.
     */
    protected void updatePlayPauseIcon(boolean isPlaying) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        b.putBoolean("isPlaying", isPlaying);
        handler.obtainMessage(MessageType.UpdatePlayIcon.ordinal(), b).sendToTarget();
    }

    protected void updateUI(boolean playing, boolean ad, boolean vod) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        Bundle b = new Bundle();
        b.putBoolean("isStarting", playing);
        b.putBoolean("isAd", ad);
        b.putBoolean("isVOD", vod);
        handler.obtainMessage(MessageType.UpdateUI.ordinal(), b).sendToTarget();
    }

    /**
     * Add a line to the player's debug text.
     *
     * @param msg The line to add.
     */
    protected void printDebug(String msg) {
        // No error is logged once closed: logging an error comes back here.
        if (this.isClosed()) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("msg", msg);
        handler.obtainMessage(MessageType.AddDebugMessage.ordinal(), b).sendToTarget();
    }

    ////////////////////////////////////
    /// UICallback Implementation
    ////////////////////////////////////

    /**
     * Called when the video is tapped
     */
    protected void onVideoViewTapped() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        autoHideControlBarDefault();
    }

    @Override
    public void close() {
        // This must come before super.close(): reset returns early once the component
        // is closed, so the counters and the ResetComponent message would be skipped.
        reset();
        super.close();
        // post a cleanup task to the handler. Give it some
        // time to ensure that all messages that happen
        // between "now" and "the time when the handler message
        // is dispatched" are processed completely.
        handler.postDelayed(new HandlerCleanupTask(this), 100L);
        // Cleared only after the cleanup task is posted; queued handler work must not rely on
        // context.
        context = null;
    }

    @Override
    public void reset() {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        // Clearing these makes the next caption trigger onCCAvailable again and the next timestamp
        // hide the spinner.
        ccPrinted = false;
        lastTs = 0;
        lastOts = 0;
        handler.obtainMessage(MessageType.ResetComponent.ordinal()).sendToTarget();
    }

    @Override
    public void onUIEvent(UICallback.UIEvent userEvent, Bundle data) {
        if (this.isClosed()) {
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            return;
        }
        if (userEvent == UICallback.UIEvent.PLAY_BUTTON_CLICK) {
            eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.REQUEST_TOGGLE_PP, null);
        } else if (userEvent == UICallback.UIEvent.VIDEO_VIEW_CLICK) {
            eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_TABBED, null);
        } else if (userEvent == UICallback.UIEvent.OVERLAY_BUTTON_CLICK) {
            if (overlay.isOverlayButton(JalvilixPlayerUI.OverlayButtonTypes.PLAY)) {
                eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.REQUEST_TOGGLE_PP, null);
            }
        } else if (userEvent == UICallback.UIEvent.CC_BUTTON_CLICK) {
            Bundle messageBundle = new Bundle();
            // The caller's data is nested under "bundle" and not sent as the message object
            // itself.
            messageBundle.putBundle("bundle", data);
            handler.obtainMessage(MessageType.CC_BUTTON_CLICK.ordinal(), messageBundle).sendToTarget();
        } else if (userEvent == UICallback.UIEvent.CC_SETTINGS_OPEN) {
            // Settings are opened directly on the calling thread, not through the handler.
            captions.showSettings();
        } else if (userEvent == UICallback.UIEvent.SEEK_REQUEST) {
            eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.REQUEST_SEEK, data);
        } else if (userEvent == UICallback.UIEvent.FULLSCREEN_BUTTON_CLICK) {
            handler.obtainMessage(MessageType.FULLSCREEN_BUTTON_CLICK.ordinal(), null).sendToTarget();
        } else if (userEvent == UICallback.UIEvent.GO_LIVE_REQUEST) {
            eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.REQUEST_GO_LIVE, data);
        } else if (userEvent == UICallback.UIEvent.DIALOG_DISMISSED) {
            eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.EVENT_DIALOG_DISMISSED, data);
        } else if (userEvent == UICallback.UIEvent.SET_BITRATE_REQUEST) {
            AnvtLog.d(LOG_TAG, "Bitrate set to " + data.getInt("bitrate"));
            eventDispatcher.dispatchInternalEvent(EventHub.InternalEvent.SET_BITRATE, data);
        } else if (userEvent == UICallback.UIEvent.SWIPE) {
            eventDispatcher.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_SWIPED, data);
        }
        // Any UI event, including ones not matched above, keeps the control bar up for another
        // full timeout; events arriving after release return before this.
        restartHideTimer();
    }

    ////////////////////////////////////
    // JalvilixVideoEventListener Callback
    ////////////////////////////////////

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent ve, Bundle b) {
        if (this.isClosed()) {
            // After release this only logs and falls through to return false.
            AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
        }
        // else handle the event.
        else if (ve == JalvilixGlobals.VideoEvent.VIDEO_PREPARED) {
            setDelayedLive(false);
            clearCCText();
        } else if (ve == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
            setDelayedLive(true);
            showPaused(true);
        } else if (ve == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            // Bundle.getBoolean returns false for a missing key, so an event without these flags
            // is treated as non-ad live content.
            updateUI(true, b.getBoolean("curIsAd"), b.getBoolean("curIsVod"));
            showPaused(false);
            // Check if asset is vod
            JalvilixControlBarUI.Mode mode = b.getBoolean("curIsVod") ? JalvilixControlBarUI.Mode.VOD : JalvilixControlBarUI.Mode.LIVE;
            setMode(mode);
        } else if (ve == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
            showPaused(false);
        } else if (ve == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            // These are queued in this order on one handler, so the blank title, the black screen
            // and the hidden bar are applied in sequence.
            setTitle("");
            showBlackScreen();
            // This only hides the bar if it is visible right now; a ShowControlBar still queued is
            // not cancelled.
            hideControlBar();
            hideSpinningWheel();
            updatePlayPauseIcon(false);
            clearCCText();
            if (b.getBoolean("curIsAd")) {
                hideAdFullScreenButton();
            }
        } else if (ve == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // A missing "canRetry" reads as false, so the error state is set.
            boolean canRetry = b.getBoolean("canRetry");
            if (!canRetry) {
                setIsOnError(true);
            }
        } else if (ve == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED) {
            showSpinningWheel();
        } else if (ve == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_COMPLETED) {
            updateUI(true, b.getBoolean("curIsAd"), b.getBoolean("curIsVod"));
        } else if (ve == JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST) {
            setAdMarkers(b.getDoubleArray("adlist"));
        } else if (ve == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
            updateUI(true, true, b.getBoolean("curIsVod"));
        } else if (ve == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) {
            updateUI(true, false, b.getBoolean("curIsVod"));
        } else if (ve == JalvilixGlobals.VideoEvent.VIDEO_PLAYHEAD) {
            long mediaTimeMS = b.getLong("position");
            long lengthMS = b.getLong("duration");
            // Skipping a zero duration avoids division by zero. Example: position 30000 of
            // duration 120000 gives 3000000 / 120000 = 25. A position past the duration gives more
            // than 100, which setSeekProgress drops.
            if (mediaTimeMS > 0 && lengthMS > 0) {
                int percent = (int) (mediaTimeMS * 100 / lengthMS);
                setSeekProgress(percent);
            }
            // Set the timings as well.
            setVODTimes(mediaTimeMS, lengthMS);
        } else if (ve == JalvilixGlobals.VideoEvent.VIDEOVIEW_SIZE_CHANGED) {
            // The size is copied into a new bundle holding only width and height; missing keys
            // read as 0.
            Bundle sizeBundle = new Bundle();
            sizeBundle.putInt("width", b.getInt("width"));
            sizeBundle.putInt("height", b.getInt("height"));
            handler.obtainMessage(MessageType.SetVideoSize.ordinal(), sizeBundle).sendToTarget();
        }
        // Always returns false, whichever event arrived.
        return false;
    }

    ////////////////////////////////////
    /// InternalEventListener Callback
    ////////////////////////////////////

    @Override
    public boolean onInternalEvent(EventHub.InternalEvent ie, Bundle b) {
        // There is no release check at this level; the helpers called below each make their own
        // check. SHOW_BLACK_SCREEN makes its own, and the timestamp branch only changes the stored
        // counters before calling hideSpinningWheel.
        if (ie == EventHub.InternalEvent.REQUEST_CC_PRINT_TO_TEXTBOX) {
            // if we received a caption
            if (!ccPrinted) onCCAvailable();
            ccPrinted = true;
            // A missing "is608" reads as false, so the caption is treated as text.
            if (b.getBoolean("is608")) {
                sendCC608Data(b.getByteArray("caption"));
            } else {
                appendCCText(b.getString("caption"));
            }
        } else if (ie == EventHub.InternalEvent.SHOW_BLACK_SCREEN) {
            if (this.isClosed()) {
                AnvtLog.e(LOG_TAG, getClass() + " is called after being closed.");
            }
            // else handle the event.
            else {
                // The black screen is shown directly on the calling thread here, unlike
                // showBlackScreen(), which queues a message.
                if (overlay != null) {
                    overlay.showBlackScreen();
                }
            }
        } else if (ie == EventHub.InternalEvent.REQUEST_CC_CLEAR_FROM_TEXTBOX) {
            clearCCText();
        } else if (ie == EventHub.InternalEvent.EVENT_STREAM_BEACON) {
            setTitle(b.getString("title"));
        } else if (ie == EventHub.InternalEvent.EVENT_MEDIA_PLAYER_TS) {
            // When both keys are present, "ots" takes precedence and "ts" is neither compared nor
            // stored.
            if (b.containsKey("ots")) {
                if (b.getLong("ots") != lastOts) hideSpinningWheel();
                lastOts = b.getLong("ots");
            } else if (b.containsKey("ts")) {
                if (b.getLong("ts") != lastTs) hideSpinningWheel();
                lastTs = b.getLong("ts");
            }
        } else if (ie == EventHub.InternalEvent.REQUEST_GO_LIVE) {
            // Going live clears the delayed-live flag that pausing sets.
            setDelayedLive(false);
        } else if (ie == EventHub.InternalEvent.REQUEST_SEEK) {
            showSpinningWheel();
        }
        // Always returns false, whichever event arrived.
        return false;
    }
}
