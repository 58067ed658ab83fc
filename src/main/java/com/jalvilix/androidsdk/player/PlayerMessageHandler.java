/*
 * Turns UI messages into view updates on the owner's overlay, control bar and captions, running on
 * whichever Looper it was built with. Each message's what code is matched against
 * PlayerUIController.MessageType in a fixed order, with parameters in a Bundle held in msg.obj;
 * codes that match nothing go to the base Handler. Control bar fades last 450 ms: the fade-out
 * leaves hiding to ControlBarFadeListener at animation end, while the fade-in makes the bar
 * visible at once and restarts the owner's hide timer. Fullscreen clicks flip the overlay and
 * button state and dispatch a video event.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;

/**
 * Handler to process UI-specific messages sent to this component
 */
class PlayerMessageHandler extends Handler {

    /**
     * Controller whose overlay, controlBar, captions and context this handler updates;
     * ControlBarFadeListener also reaches the control bar through this field.
     */
    final PlayerUIController owner;

    PlayerMessageHandler(PlayerUIController owner, Looper looper) {
        // The looper decides which thread runs handleMessage; since views are changed here, it has
        // to be the thread that owns those views.
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        // b stays null when the sender attached no object, so the branches that read parameters
        // rely on the sender supplying a Bundle for those codes.
        Bundle b = null;
        int what = msg.what;

        // Any non-null obj is cast to Bundle; another type would throw ClassCastException before
        // any branch runs.
        if (msg.obj != null)
            b = (Bundle) msg.obj;

        // Codes are tried top to bottom and only the first match is handled; each view may be
        // null, so most branches check it before use.
        if (PlayerUIController.MessageType.ShowSpinningWheel.matches(what)) {
            if (owner.overlay != null)
                owner.overlay.showSpinningWheel();
        } else if (PlayerUIController.MessageType.HideSpinningWheel.matches(what)) {
            if (owner.overlay != null)
                owner.overlay.hideSpinningWheel();
        } else if (PlayerUIController.MessageType.ClearCCText.matches(what)) {
            if (owner.captions != null)
                owner.captions.clearCaptions();
        } else if (PlayerUIController.MessageType.HideAdFullScreenButton.matches(what)) {
            if (owner.overlay != null)
                owner.overlay.setAdFullScreenButtonVisibility(View.GONE);
        } else if (PlayerUIController.MessageType.HideBlackScreen.matches(what)) {
            if (owner.overlay != null)
                owner.overlay.hideBlackScreen();
        } else if (PlayerUIController.MessageType.HideControlBar.matches(what)) {
            // The context is needed to load the platform fade-out animation, so without either the
            // message does nothing and the bar stays as it is.
            if (owner.controlBar != null && owner.context != null) {
                // Load the platform fade-out animation
                Animation fadeOutAnim = AnimationUtils.loadAnimation(owner.context, android.R.anim.fade_out);

                // Set the duration of the animation
                fadeOutAnim.setDuration(450);
                // Hide the control bar once the animation ends
                fadeOutAnim.setAnimationListener(new ControlBarFadeListener(this));

                // With isTest set the bar is made invisible immediately rather than at animation
                // end; the fade still starts afterwards.
                if (b.getBoolean("isTest", false)) {
                    owner.controlBar.setVisibility(View.INVISIBLE);
                }

                // Start the animation
                owner.controlBar.startAnimation(fadeOutAnim);
            }

        } else if (PlayerUIController.MessageType.NewCC.matches(what)) {
            // A missing text key yields null, which is passed on unchanged to showCaption.
            String text = b.getString("text");
            if (owner.captions != null)
                owner.captions.showCaption(text);
        } else if (PlayerUIController.MessageType.OnCCAvailable.matches(what)) {
            if (owner.controlBar != null)
                owner.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.CC, View.VISIBLE);
        } else if (PlayerUIController.MessageType.SetAdMarkers.matches(what)) {
            double[] markers= b.getDoubleArray("markers");
            if (owner.controlBar != null)
                owner.controlBar.setAdMarkers(markers);
        } else if (PlayerUIController.MessageType.SetDelayedLive.matches(what)) {
            boolean liveDelayed = b.getBoolean("liveDelayed");
            if (owner.controlBar != null)
                owner.controlBar.setDelayedLive(liveDelayed);
        } else if (PlayerUIController.MessageType.SetIsOnError.matches(what)) {
            // true shows the error overlay button; false or a missing key makes it INVISIBLE.
            boolean onError = b.getBoolean("onError");
            if (owner.overlay != null) {
                if (onError)
                    owner.overlay.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.ERROR, View.VISIBLE);
                else
                    owner.overlay.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.ERROR, View.INVISIBLE);
            }
        } else if (PlayerUIController.MessageType.SetIsPaused.matches(what)) {
            // Paused shows the play button; playing, or a missing key read as false, hides it.
            boolean paused = b.getBoolean("isPaused");

            if (owner.overlay != null) {
                if (!paused)
                    owner.overlay.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.PLAY, View.INVISIBLE);
                else
                    owner.overlay.setOverlayButtonVisibility(JalvilixPlayerUI.OverlayButtonTypes.PLAY, View.VISIBLE);
            }
        } else if (PlayerUIController.MessageType.SetMode.matches(what)) {
            // update the control bar mode
            JalvilixControlBarUI.Mode mode = JalvilixControlBarUI.Mode.getMode(b.getInt("mode"));

            // The mode is converted from the bundle's int even when there is no control bar to
            // receive it.
            if (owner.controlBar != null)
                owner.controlBar.setPlaybackMode(mode);
        } else if (PlayerUIController.MessageType.SetSeekProgress.matches(what)) {
            int progress = b.getInt("progress");
            if (owner.controlBar != null)
                owner.controlBar.setSeekProgress(progress);
        } else if (PlayerUIController.MessageType.SetStartPlaying.matches(what)) {
            // Unlike UpdatePlayIcon, this code carries no data and always sets the playing state
            // to true.
            if (owner.controlBar != null)
                owner.controlBar.setPlaying(true);
        } else if (PlayerUIController.MessageType.SetTitle.matches(what)) {
            String title = b.getString("title");
            if (owner.controlBar != null)
                owner.controlBar.setVideoTitle(title, true);
        } else if (PlayerUIController.MessageType.SetVODTimes.matches(what)) {
            // Position and duration arrive as longs; absent keys read as 0.
            long currentPlaybackPosition = b.getLong("current");
            long duration = b.getLong("duration");
            if (owner.controlBar != null)
                owner.controlBar.setVideoTime(currentPlaybackPosition, duration);
        } else if (PlayerUIController.MessageType.ShowAdFullScreenButton.matches(what)) {
            if (owner.overlay != null)
                owner.overlay.setAdFullScreenButtonVisibility(View.VISIBLE);
        } else if (PlayerUIController.MessageType.ShowBlackScreen.matches(what)) {
            if (owner.overlay != null)
                owner.overlay.showBlackScreen();
        } else if (PlayerUIController.MessageType.ShowDialog.matches(what)) {
            // The nested click bundle is passed to the dialog untouched, along with the message
            // and button label.
            String message = b.getString("message");
            String buttonText = b.getString("buttonText");
            Bundle clickBundle = b.getBundle("bundle");
            if (owner.overlay != null)
                owner.overlay.showMessageDialog(message, buttonText, clickBundle);
        } else if (PlayerUIController.MessageType.ShowYesNoDialog.matches(what)) {
            String message = b.getString("message");
            // The yes/no dialog takes only the message and the nested click bundle, with no button
            // label.
            Bundle clickBundle = b.getBundle("bundle");
            if (owner.overlay != null)
                owner.overlay.showYesNoDialog(message, clickBundle);
        } else if (PlayerUIController.MessageType.UpdatePlayIcon.matches(what)) {
            // Follows the bundle flag, so it can switch the icon either way, unlike
            // SetStartPlaying.
            boolean isPlaying = b.getBoolean("isPlaying");
            if (owner.controlBar != null) {
                owner.controlBar.setPlaying(isPlaying);
            }
        } else if (PlayerUIController.MessageType.UpdateUI.matches(what)) {

            boolean isStarting = b.getBoolean("isStarting");
            boolean isAd = b.getBoolean("isAd");
            boolean isVOD = b.getBoolean("isVOD");

            // Nothing happens unless all three views exist and isStarting is set; with isStarting
            // true and isAd and isVOD both false, only the black screen and spinner are hidden.
            if (owner.overlay != null && owner.controlBar != null && owner.captions != null) {
                if (isStarting) {
                    // first hide the black screen and the spinning wheel
                    owner.overlay.hideBlackScreen();
                    owner.overlay.hideSpinningWheel();

                    // For an ad with isVOD true this shows the ad fullscreen button, hides the
                    // seek bar, clears captions and asks the owner to show the control bar; with
                    // isVOD false the seek bar is left as it was.
                    if (isAd) { // show the ad full screen button
                        owner.overlay.setAdFullScreenButtonVisibility(View.VISIBLE);
                        if (isVOD) // hide seek bar if it's VOD
                            owner.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.SEEKBAR, View.INVISIBLE);

                        // clear CC display for ads
                        owner.captions.clearCaptions();

                        // show ad controls
                        owner.sendShowControlBar();
                    } else {
                        // Non-ad VOD content shows the seek bar; non-ad live content leaves it
                        // unchanged.
                        if (isVOD) // show seek bar if it's VOD
                            owner.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.SEEKBAR, View.VISIBLE);
                    }
                }
            }
        }  else if (PlayerUIController.MessageType.ResetComponent.matches(what)) {

            // Overlay and control bar are reset independently; captions are not touched here.
            if (owner.overlay != null)
                owner.overlay.reset();
            if (owner.controlBar != null)
                owner.controlBar.reset();
        } else if (PlayerUIController.MessageType.AddDebugMessage.matches(what)) {

            String msgText = b.getString("msg");
            if (owner.overlay != null)
                owner.overlay.addDebugMessage(msgText);
        } else if (PlayerUIController.MessageType.ShowControlBar.matches(what)) {
            if (owner.controlBar != null && owner.context != null) {
                // Load the platform fade-in animation
                Animation fadeInAnim = AnimationUtils.loadAnimation(owner.context, android.R.anim.fade_in);

                // Set the duration of the animation
                fadeInAnim.setDuration(450);

                // bringToFront lifts the bar above its siblings, and it is made visible before the
                // fade-in starts so the animation is seen.
                owner.controlBar.bringToFront();
                owner.controlBar.setVisibility(View.VISIBLE);
                owner.controlBar.startAnimation(fadeInAnim);
                // Each show restarts the owner's hide timer.
                owner.restartHideTimer();
            }
        } else if (PlayerUIController.MessageType.CC_BUTTON_CLICK.matches(what)) {
            boolean isActive = false;
            // The flag lives in a nested bundle under the key bundle: fromUser false re-syncs
            // through updateCaptionState, true toggles captions; either result becomes the CC
            // button's active state.
            if (!b.getBundle("bundle").getBoolean("fromUser")) {
                isActive = owner.captions.updateCaptionState();
            } else {
                isActive = owner.captions.toggleCaptions();
            }

            owner.controlBar.setButtonActive(JalvilixPlayerUI.ControlBarButtons.CC, isActive);

        } else if (PlayerUIController.MessageType.FULLSCREEN_BUTTON_CLICK.matches(what)) {
            Bundle videoEventBundle;

            videoEventBundle = new Bundle();
            // The FULLSCREEN button's active flag is the current state: if active, fullscreen is
            // switched off in overlay and button and VIDEOVIEW_FULLSCREEN_OFF_REQUESTED is
            // dispatched with isFullScreenOn false; otherwise the reverse happens with the ON
            // event.
            if (owner.controlBar.isButtonActive(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN)) {
                owner.overlay.setFullScreen(false);
                owner.controlBar.setButtonActive(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, false);
                videoEventBundle.putBoolean("isFullScreenOn", false);
                VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_FULLSCREEN_OFF_REQUESTED, videoEventBundle);

            } else {
                owner.overlay.setFullScreen(true);
                owner.controlBar.setButtonActive(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, true);
                videoEventBundle.putBoolean("isFullScreenOn", true);
                VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEOVIEW_FULLSCREEN_ON_REQUESTED, videoEventBundle);
            }
        } else if (PlayerUIController.MessageType.SetVideoSize.matches(what)) {
            // Width and height from the bundle go straight to the overlay's video view size.
            owner.overlay.setVideoViewSize(b.getInt("width"), b.getInt("height"));

        } else
            super.handleMessage(msg);
    }
}
