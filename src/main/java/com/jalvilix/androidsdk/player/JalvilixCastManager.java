/*
 * Wraps the shared Cast companion-library VideoCastManager for one player and translates between
 * it and the SDK's event system. Control calls such as play, pause, seek, mute, volume, load and
 * stop go straight to the manager and report success as a boolean, printing rather than rethrowing
 * connection exceptions. Receiver callbacks arrive on the one consumer registered by the newest
 * instance, which maps player status to PlaybackEventType for the listener and everything else to
 * static VideoPlaybackController events. Ad breaks must arrive in an AD_BREAKS message before
 * PLAYING_START can turn them into published percentage positions, and resetAdState discards them.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JalvilixCastManager extends BaseComponent {
    private static String logTag = JalvilixCastManager.class.getSimpleName();
    private VideoCastManager castManager;
    final MediaRouteButton mediaRouteButton;
    /**
     * Replaced wholesale by resetAdState; the consumer reads this field through the outer instance
     * on each message, so later messages see the new timeline.
     */
    private AdPodTimeline adState;
    /**
     * May stay null, in which case dispatchEvent drops status events.
     */
    private JalvilixCastEventListener eventListener;
    // The one consumer registered with the shared VideoCastManager: the newest manager's, as the
    // controller's static dispatch reaches only the newest controller.
    private static JalvilixCastConsumer castConsumer;

    public void setJalvilixCastEventListener(JalvilixCastEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Receives playback state changes that the consumer derives from receiver status updates.
     */
    public interface JalvilixCastEventListener {

       void onEvent(PlaybackController.PlaybackEventType eventType, String eventMessage);

    }
    /**
     * Instantiates a new companion lib cast manager.
     */
    public JalvilixCastManager(MediaRouteButton mediaRouteButton) {
        this.mediaRouteButton = mediaRouteButton;
        adState = new AdPodTimeline();
        castManager = VideoCastManager.getInstance();
        // Here castConsumer still holds the previous instance's consumer (null before any
        // instance), so removing it before replacing the static keeps a single consumer registered
        // on the shared manager.
        castManager.removeVideoCastConsumer(castConsumer);
        castConsumer = new JalvilixCastConsumer();
        castManager.addVideoCastConsumer(castConsumer);
    }

    /**
     * Holds the receiver's ad break list plus two values derived from it: content duration in
     * seconds with ads removed, and each break's position as a percentage of that duration.
     */
    private class AdPodTimeline {

        public double contentDuration;

        private double[] adPodPositions;
        /**
         * Stays null until an AD_BREAKS message sets it; each entry needs numeric start and end in
         * the same seconds scale as the media duration divided by 1000.
         */
        private JSONArray adBreaks;

        /*
         * Shifts each ad break by the length of the preceding breaks and
         * computes break positions as percentages of the content duration.
         */
        private void adjustAdBreaks() {


            // Total length of all breaks already processed, subtracted so each break is placed on
            // the ad-free content timeline.
            double offset = 0;
            try {
                for (int i = 0; i < adBreaks.length(); i++) {
                    JSONObject adBreak = adBreaks.getJSONObject(i);
                    // Start and end are rewritten in place, so a second call works from the received
                    // values that the first call kept in oStart/oEnd.
                    adBreak.put("oStart", adBreak.optDouble("oStart", adBreak.getDouble("start")));
                    adBreak.put("oEnd", adBreak.optDouble("oEnd", adBreak.getDouble("end")));
                    // Example: received breaks 10–40 and 100–130 give a first break of 10–40
                    // (offset becomes 30) and a second of 70–100.
                    adBreak.put("start", adBreak.getDouble("oStart") - offset);
                    adBreak.put("end", adBreak.getDouble("oEnd") - offset);
                    offset += adBreak.getDouble("end") - adBreak.getDouble("start");
                }

                // Media duration in milliseconds becomes seconds minus all ad time; continuing the
                // example, 600000 ms with 60 s of ads gives 540.
                contentDuration = (castManager.getMediaDuration() / 1000.0) - offset;


                adPodPositions = new double[adBreaks.length()];

                for (int i = 0; i < adBreaks.length(); i++) {
                    JSONObject adBreak = adBreaks.getJSONObject(i);
                    // Example: a break starting at 70 on a 540-second content timeline sits at 70
                    // / 540 × 100 ≈ 12.96 percent.
                    adPodPositions[i] = ((adBreak.getDouble("start") / contentDuration) * 100);
                }

            }
            catch (JSONException e) {
                // On any caught failure the method stops early, so adPodPositions keeps its
                // earlier array, or null on a fresh timeline, and PLAYING_START publishes that.
                e.printStackTrace();
            } catch (TransientNetworkDisconnectionException e) {
                e.printStackTrace();
            } catch (NoConnectionException e) {
                e.printStackTrace();
            }



        }

        private long normalizePosition(long position) {
            for (int i = 0; i < adBreaks.length(); i++) {


            }

            return position;
        }
    }

    protected long getContentDuration() {


        // In milliseconds, like the other players' durations; 0 until adjustAdBreaks has run on this timeline.
        return (long)(adState.contentDuration * 1000);
    }


    /**
     * Falls back to 0 when no cast connection is available, so callers cannot tell a disconnect
     * from the start of playback.
     */
    protected long fetchCurrentPosition() {
        long position = 0;
        try {
            position = castManager.getCurrentMediaPosition();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }


        return position;

    }

    /**
     * Like the other control methods below, returns true only when the manager call throws none of
     * the caught exceptions; failures are printed, not rethrown.
     */
    protected boolean mute() {
        try {
            castManager.setMute(true);
            return true;
        } catch (CastException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;
    }

    protected boolean pausePlayback() {
        try {
            castManager.pause();
            return true;
        } catch (CastException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected boolean loadMedia(MediaInfo media) {
        try {
            // Starts playback automatically from position 0.
            castManager.loadMedia(media, true, 0);
            return true;
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;
    }

    protected boolean startPlayback() {
        try {
            castManager.play();
            return true;
        } catch (CastException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;
    }

    protected boolean seekTo(long position) {
        try {
            // The narrowing cast wraps positions above Integer.MAX_VALUE milliseconds, about 24.8
            // days.
            castManager.seek((int)position);
            return true;
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected boolean setVolume(float volume) {
        try {
            castManager.setVolume(volume);
            return true;
        } catch (CastException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Issues the same play call as startPlayback and changes no mute state.
     */
    protected boolean playSilently() {
        try {
            castManager.play();
            return true;
        } catch (CastException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;
    }

    protected boolean stopPlayback() {
        try {
            castManager.stop();
            return true;
        } catch (CastException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;
    }

    protected boolean unmute() {
        try {
            castManager.setMute(false);
            return true;
        } catch (CastException e) {
            e.printStackTrace();
        } catch (TransientNetworkDisconnectionException e) {
            e.printStackTrace();
        } catch (NoConnectionException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    protected void resetAdState() {
        // The fresh timeline has null adBreaks and zero content duration, so PLAYING_START is
        // ignored and getContentDuration returns 0 until a new AD_BREAKS message arrives.
        adState = new AdPodTimeline();


    }

    /**
     * Returns false when this manager is closed, when there is no VideoCastManager, or when the
     * send throws a connection exception.
     */
    public boolean sendCustomMessage(String message) {

        if (isClosed()) {
            AnvtLog.e(logTag, getClass() + " is called after being closed.");
            return false;
        }


        boolean dataSent = false;

        if (null ==  castManager) {
            AnvtLog.e(logTag, "sendCustomMessage() has failed. VideoCastManager not created");
        } else {
            try {
                AnvtLog.d(logTag, "dario: cast: onData:" + message);
                castManager.sendDataMessage(message);
                dataSent = true;
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                dataSent = false;
                AnvtLog.e(logTag, "sendChromecastCustomData() has failed: "
                        + e.getMessage());
            }
        }

        return dataSent;
    }


    /**
     * Handles companion-library callbacks using the outer instance's castManager, adState and
     * listener; failures stop the receiver application, then report disconnection and, where there
     * is an error code, an error.
     */
    private class JalvilixCastConsumer extends VideoCastConsumerImpl {

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata,
                                           String sessionId, boolean wasLaunched) {
            VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_CONNECTED, null);
        }

        @Override
        public void onApplicationConnectionFailed(int errorCode) {
            handleDisconnect();
            // Application-level failures carry true so handlers can tell them apart from the
            // connection failure in onConnectionFailed.
            publishError(errorCode, true);
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            handleDisconnect();
            publishError(errorCode, true);
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            if (isClosed()) {
                AnvtLog.e(logTag, getClass() + " is called after being closed.");
               return;
            }

            // Both the remote player and its status can be absent, for example before media loads,
            // and each is checked before reading the state.
            if (castManager.getRemoteMediaPlayer() != null && castManager.getRemoteMediaPlayer().getMediaStatus() != null) {
                int mediaPlayerStatus = castManager.getRemoteMediaPlayer().getMediaStatus().getPlayerState();
                // Only PLAYING, IDLE with ERROR and IDLE with FINISHED reach the listener; paused,
                // buffering, interrupted and every other state are ignored.
                switch (mediaPlayerStatus) {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                        dispatchEvent(PlaybackController.PlaybackEventType.STARTED, "PLAYER_STATE_PLAYING");
                        break;
                    case MediaStatus.PLAYER_STATE_PAUSED:
                        break;
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                        break;
                    case MediaStatus.PLAYER_STATE_IDLE:
                        switch (castManager.getRemoteMediaPlayer().getMediaStatus().getIdleReason()) {
                            case MediaStatus.IDLE_REASON_ERROR:
                                dispatchEvent(PlaybackController.PlaybackEventType.ERROR, "IDLE_REASON_ERROR");
                                break;
                            case MediaStatus.IDLE_REASON_FINISHED:
                                dispatchEvent(PlaybackController.PlaybackEventType.PLAYBACK_COMPLETE, "PLAYER_STATE_PLAYING");
                                break;
                            case MediaStatus.IDLE_REASON_INTERRUPTED:
                                break;
                            default:
                                break;
                        }
                        break;
                    default:

                }
            }
        }

        @Override
        public void onDataMessageSendFailed(int error) {
            AnvtLog.d(logTag, "Data message couldn't send");
        }

        /**
         * Parses the receiver's JSON, whose "name" picks the handling and whose "args" carry the
         * data; every message, including ones that fail to parse, is also forwarded raw at the end
         * unless a branch returns first.
         */
        @Override
        public void onDataMessageReceived(String message) {
            JSONObject messageObject;
            try {
                AnvtLog.d(logTag, "dario: cast: onData:" + message);
                messageObject = new JSONObject(message);
                // optString returns a fallback instead of null when "name" is missing, so such a
                // message matches no branch and is only forwarded raw.
                String event = messageObject.optString("name");
                if (null != event) {
                    if (event.equalsIgnoreCase("VERIFICATION_STATUS")) {
                        JSONArray arguments = messageObject
                                .getJSONArray("args");
                        // args[0] must be a JSON boolean; any other type throws
                        // ClassCastException, which the JSONException handler below does not
                        // catch.
                        boolean isVerified = (boolean) arguments.get(0);
                        if (isVerified) {
                            Bundle data = new Bundle();
                            // args[1] is the session token, which is passed on only when
                            // verification succeeded.
                            data.putString("token", (String) arguments.get(1));
                            VideoPlaybackController
                                    .dispatchVideoEvent(
                                            JalvilixGlobals.VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED, data);
                            return;
                        } else {
                            // A failed verification reports a disconnect and then still falls
                            // through to the raw forward below.
                            VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.CHROMECAST_DISCONNECTED, null);
                        }
                    } else if (event.equalsIgnoreCase("PLAYING_START")) {
                        // PLAYING_START before any AD_BREAKS returns here, so neither the ad list
                        // nor the raw message is dispatched.
                        if (adState.adBreaks == null) return;
                        // Recomputed at each play start because content duration depends on the
                        // media duration the manager reports at that moment.
                        adState.adjustAdBreaks();

                        Bundle data = new Bundle();
                        data.putDoubleArray("adlist", adState.adPodPositions);

                        VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_ADPOD_LIST, data);


                    } else if (event.equalsIgnoreCase("AD_BREAKS")) {
                        // args[0] is itself the array of break objects; it replaces any earlier
                        // list, and positions are not recomputed until the next PLAYING_START.
                        adState.adBreaks = messageObject
                                .getJSONArray("args").getJSONArray(0);

                    } else if(event.equalsIgnoreCase("METADATA_LOADED")){
                        // Needs at least three arguments; a missing or non-object third one throws
                        // JSONException, caught below, and the message is still forwarded raw.
                        JSONArray arguments = messageObject
                                .getJSONArray("args");
                        JSONObject metadata=arguments.getJSONObject(2);
                        Bundle data = new Bundle();
                        data.putString("metaDataString",metadata.toString());
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Forwards the unparsed message so listeners can act on names this method does not
            // handle.
            Bundle data = new Bundle();
            data.putString("castdata", message);
            VideoPlaybackController.dispatchVideoEvent(
                    JalvilixGlobals.VideoEvent.CHROMECAST_CUSTOM_DATA_RECEIVED,
                    data);
        }

        @Override
        public void onDisconnected() {
            // A plain disconnect has no error code, so it only stops the application and reports
            // the disconnection.
            handleDisconnect();
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            handleDisconnect();
            // Connection-level failure, flagged false to distinguish it from receiver application
            // errors.
            publishError(result.getErrorCode(), false);
        }

        @Override
        public void onCastAvailabilityChanged(boolean castPresent) {
            // The availability flag is reposted to the main thread instead of being handled on the
            // callback's thread.
            notifyCastAvailability(castPresent);
        }
/**************
         * Private helpers
         *****************/
        /*
         * Stops the remote media application and reports the disconnection.
         */
        private void handleDisconnect() {
            try {
                // This can fail when the connection is already gone; the failure is logged and the
                // disconnection is reported regardless.
                castManager.stopApplication();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                AnvtLog.e(logTag, "stopApplication() has failed: "
                        + e.getMessage());
            }
            VideoPlaybackController.dispatchVideoEvent(
                    JalvilixGlobals.VideoEvent.CHROMECAST_DISCONNECTED, null);
        }

        /*
         * Reports a Chromecast error with its code and whether it came from
         * the receiver application.
         */
        private void publishError(int errorCode, boolean isApplicationError) {
            Bundle bundle = new Bundle();
            bundle.putInt("errorCode", errorCode);
            bundle.putBoolean("isApplicationError", isApplicationError);
            VideoPlaybackController.dispatchVideoEvent(
                    JalvilixGlobals.VideoEvent.CHROMECAST_ERROR, bundle);
        }
    }

    /********
     * Private helpers
     *********/
    /*
     * Pushes chromecast availability onto the main thread.
     */
    private void notifyCastAvailability(boolean castAvailable) {
        // A Handler bound to the main looper lets CastAvailabilityRunnable run on the UI thread
        // with this manager and the flag.
        new Handler(Looper.getMainLooper())
                .post(new CastAvailabilityRunnable(this, castAvailable));
    }

    private void dispatchEvent(PlaybackController.PlaybackEventType eventType, String eventMessage) {
        // Status events are silently dropped when no listener has been set.
        if (null != this.eventListener) {
            eventListener.onEvent(eventType, eventMessage);
        }
    }

}
