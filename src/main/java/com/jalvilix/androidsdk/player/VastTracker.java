/*
 * Turns playback events into VAST tracking pings for one ad at a time. EVENT_INCOMING_VAST_AD
 * parses the ad JSON and sets the state to NEW, and STREAMINFO_AD_STARTED then sends creativeView,
 * impression and start. EVENT_MEDIA_PLAYER_TS ticks move the state through the quartile marks,
 * which are worked out from the first tick after start. An ad or content start, or VIDEO_ENDED,
 * closes the ad with complete or with every ping still owed. Each ping goes out as one
 * EVENT_PING_REQUEST internal event per tracker URL. A single ReentrantLock guards the ad across
 * both listener callbacks and getClickThroughUrl.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.VastAd;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the VAST tracking pings of the ad being played.
 *
 * Tracking Events:
 *  - impression
 * 	- creativeView
 * 	- start
 * 	- firstQuartile
 * 	- midpoint
 * 	- thirdQuartile
 * 	- complete
 * 	- pause
 * 	- resume
 * 	- ClickTracking
 *
 */
public class VastTracker
        extends BaseComponent
        implements EventHub.InternalEventListener,
                   JalvilixGlobals.JalvilixVideoEventListener
{
    private final String tag = "VastTracker";
    /**
     * Static, so it is shared by every tracker; when false, flushRemainingEvents drops the ad
     * without sending the pings still owed.
     */
    private static boolean enabled = true;
    private VastAd vastAd;
    /**
     * COMPLETE means no ad is being tracked; setVastAd sets NEW, and onInternalEvent moves it on
     * at most one stage per tick.
     */
    private TrackingState state;
    /**
     * Timestamp of the first tick seen in STARTED, the base of the quartile marks; -1 until that
     * tick arrives.
     */
    private long startTime;
    /**
     * Last playhead timestamp received, taken from "ots" when present and otherwise from "ts".
     */
    private long mediaTime;
    /**
     * Absolute timestamps of the 1/4, 1/2 and 3/4 marks, valid only once startTime is set.
     */
    private long[] quartileTimes;
    /**
     * It must be reentrant, because onInternalEvent calls setVastAd while already holding the
     * lock.
     */
    private ReentrantLock lock = null;
    private WeakReference<Context> contextRef;

    // Vast Ad states
    private enum TrackingState {
        NEW,
        STARTED,
        FIRST_QUARTILE,
        MIDPOINT,
        THIRD_QUARTILE,
        COMPLETE
    }

    protected VastTracker(Context context) {
        super();
        this.contextRef = new WeakReference<>(context);
        this.startTime = -1;
        // Starting at COMPLETE means no quartile pings fire until setVastAd sets NEW.
        this.state = TrackingState.COMPLETE;
        this.quartileTimes = new long[3];
        this.lock = new ReentrantLock();
    }

    @Override
    public void reset() {
        lock.lock();
        try {
            vastAd = null;
        } finally {
            lock.unlock();
        }
        state = TrackingState.COMPLETE;
    }

    @Override
    public void close() {
        reset();
        super.close();
    }


    /**
     * Sets the Vast Ad to be tracked and resets the tracking state
     */
    protected boolean setVastAd(VastAd vastAd) {
        if(isClosed()) {
            AnvtLog.e(tag, getClass() + " is called after being closed.");
            return false;
        }

        lock.lock();
        try {
            this.vastAd = vastAd;
        } finally {
            lock.unlock();
        }

        // Clearing startTime makes the next STARTED tick recompute the marks for this ad instead
        // of reusing the previous ad's.
        this.startTime = -1;
        this.state = TrackingState.NEW;

        return true;
    }

    /**
     * Handles Play/Pause events for sending the ping requests.
     * The method also flushes the remaining events when the playback is finished
     */
    @Override
    public boolean onVideoEvent( JalvilixGlobals.VideoEvent videoEvent, Bundle videoEventData) {
        if(isClosed()) {
            return false;
        }

        lock.lock();
        try {
            // Pause and resume are pinged in any state; sendPing does nothing when no ad is set.
            if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_PAUSED) {
                sendPing("pause");
            } else if (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_RESUMED) {
                sendPing("resume");
            } else if (
                    (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) &&
                            (vastAd != null) &&
                            (state == TrackingState.NEW)) {
                sendPing("creativeView");
                sendPing("impression");
                sendPing("start");
                state = TrackingState.STARTED;
            } else if (((videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) ||
                        (videoEvent == JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED) ||
                        (videoEvent == JalvilixGlobals.VideoEvent.VIDEO_ENDED)) && (vastAd != null)) {
                // An ad that reached the third quartile owes only complete; otherwise every ping
                // it missed is sent at once. Clearing vastAd afterwards makes later events skip
                // this ad.
                if (state == TrackingState.THIRD_QUARTILE) {
                    sendPing("complete");
                    state = TrackingState.COMPLETE;
                } else {
                    flushRemainingEvents();
                }
                vastAd = null;
            }
        } finally {
            lock.unlock();
        }

        return false;
    }

    /**
     * Method to flush any remaining vast events.
     * This method is called when the vast playback finishes before all quartiles were reached
     */
    private void flushRemainingEvents() {

        // Callers must ensure that vastAd is not null; both call sites check it first.
        AnvtLog.e(tag, "Hurry Vast mediaTS:" + (mediaTime - startTime) + " dur" + vastAd.getDuration() + " state" + state);

        if (!enabled) {
            vastAd = null;
            state = TrackingState.COMPLETE;
            return;
        }

        // The ifs fall through, so the stage on entry decides what is sent; from FIRST_QUARTILE,
        // for example, this sends midpoint, thirdQuartile and complete.
        if (state == TrackingState.NEW){
            sendPing("creativeView");
            sendPing("impression");
            sendPing("start");
            state = TrackingState.STARTED;
            AnvtLog.e(tag,"Vast push started.");
        }

        if (state == TrackingState.STARTED){
            sendPing("firstQuartile");
            state = TrackingState.FIRST_QUARTILE;
            AnvtLog.e(tag,"Vast push firstQuartile.");
        }
        if (state == TrackingState.FIRST_QUARTILE){
            sendPing("midpoint");
            state = TrackingState.MIDPOINT;
            AnvtLog.e(tag,"Vast push midpoint.");
        }
        if (state == TrackingState.MIDPOINT){
            sendPing("thirdQuartile");
            state = TrackingState.FIRST_QUARTILE;
            AnvtLog.e(tag,"Vast push thirdQuartile.");
        }
        // Complete is sent whatever the stage on entry.
        sendPing("complete");
        AnvtLog.e(tag,"Vast push complete.");
        state = TrackingState.COMPLETE;
    }

    /**
     * Handles MediaPlayer playhead events. These events are then used to calculate the current
     * VastAd playback phase and send the corresponding ping events.
     */
    @Override
    public boolean onInternalEvent(EventHub.InternalEvent internalEvent, Bundle internalBundle) {
        if(isClosed()) {
            return false;
        }

        lock.lock();
        try {
            if (internalEvent == EventHub.InternalEvent.EVENT_MEDIA_PLAYER_TS) {
                if (internalBundle.containsKey("ots")) {
                    mediaTime = internalBundle.getLong("ots");
                } else {
                    mediaTime = internalBundle.getLong("ts");
                }

                // The first tick after start fixes the base; later ticks compare against the
                // marks. A start of 10000 with a duration of 20 s gives marks 15000, 20000 and
                // 25000.
                if ((state == TrackingState.STARTED) && (vastAd != null)) {
                    if (startTime == -1) {
                        startTime = mediaTime;
                        // The duration is taken as seconds, so 15 gives 15000 ms and, after
                        // integer division, quarters of 3750, which puts the marks at start+3750,
                        // start+7500 and start+11250.
                        int remainingActualTime = (vastAd.getDuration() * 1000);
                        int quarterActualTime = remainingActualTime / 4;
                        for (int i = 0; i < 3; i++) {
                            quartileTimes[i] = startTime + (quarterActualTime * (i + 1));
                        }
                        AnvtLog.d("VAST_TS", "SET TS \t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | " + quartileTimes[2] + "\t" + vastAd.getDuration());

                    } else if (mediaTime > quartileTimes[0]) {
                        state = TrackingState.FIRST_QUARTILE;
                        sendPing("firstQuartile");
                        AnvtLog.d("VAST_TS", "1/4\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | " + quartileTimes[2] + "\t" + vastAd.getDuration());
                    }
                } else if ((mediaTime > quartileTimes[1]) && (vastAd != null) && (state == TrackingState.FIRST_QUARTILE)) {
                    state = TrackingState.MIDPOINT;
                    sendPing("midpoint");
                    AnvtLog.d("VAST_TS", "2/4\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | " + quartileTimes[2] + "\t" + vastAd.getDuration());
                } else if ((mediaTime > quartileTimes[2]) && (vastAd != null) && (state == TrackingState.MIDPOINT)) {
                    AnvtLog.d("VAST_TS", "3/4\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | " + quartileTimes[2] + "\t" + vastAd.getDuration());
                    state = TrackingState.THIRD_QUARTILE;
                    // Complete is not sent here; it waits for the end or start events handled in
                    // onVideoEvent.
                    sendPing("thirdQuartile");
                }

            } else if (internalEvent == EventHub.InternalEvent.EVENT_INCOMING_VAST_AD) {
                // The ad being replaced gets its owed pings before its reference is dropped.
                if (vastAd != null){
                    // The previous Vast Ad is still tracked, send its remaining tracking events first.
                    flushRemainingEvents();
                    vastAd = null;
                }
                String vastAdString = internalBundle.getString("vast");
                try {
                    JSONObject vastJson = new JSONObject(vastAdString);
                    // If parsing fails, the previous ad is already cleared, so no ad is tracked
                    // until the next one arrives.
                    setVastAd(new VastAd(vastJson));
                } catch (JSONException e) {
                    AnvtLog.e(tag,"Unable to parse vast json: " + e.getLocalizedMessage() + "\t\t" + vastAdString);
                }
            } else if (internalEvent == EventHub.InternalEvent.EVENT_VAST_CLICKED) {
                // The key is lowercased in sendPing, so the list is looked up under
                // "clicktracking".
                sendPing("ClickTracking");
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    /**
     * Tracking event pinger, e.g. ClickTracking, Impressions, etc
     *
     * @param reason name of the tracking event
     */
    private void sendPing(final String reason) {
        if ((vastAd == null) || (reason == null)) { return; }
        // Tracker keys are looked up in lowercase, so "firstQuartile" reads the "firstquartile"
        // list; a missing list is logged and skipped.
        final String reasonLower = reason.toLowerCase(Locale.US);
        if ((vastAd.getTrackers() == null) || (vastAd.getTrackers().get(reasonLower) == null) ) {
            AnvtLog.i(tag,"Cannot ping " + reasonLower + "Event tracker not found.");
            return;
        }
        for (String trackUrl : vastAd.getTrackers().get(reasonLower)){
            Bundle pingBundle = new Bundle();
            pingBundle.putString("reason", reasonLower);
            pingBundle.putString("url", trackUrl);
            AnvtLog.d(tag, "Ping for " + reasonLower);
            // One request is dispatched per URL, in list order; the actual network call is left to
            // whoever handles EVENT_PING_REQUEST.
            VideoPlaybackController.dispatchInternalEvent(EventHub.InternalEvent.EVENT_PING_REQUEST, pingBundle);
        }
    }

    /**
     * Returns the first URL listed under "clickthrough", or null when the tracker is closed, no ad
     * is set or the list is empty.
     */
    protected String getClickThroughUrl() {
        if(isClosed()) {
            AnvtLog.e(tag, getClass() + " is called after being closed.");
            return null;
        }

        String clickThroughUrl = null;
        lock.lock();
        try {
            final String reasonLower = "ClickThrough".toLowerCase(Locale.US);

            if(vastAd == null) {
                // Returning inside the try still releases the lock through the finally block.
                return null;
            }
            if((vastAd.getTrackers().get(reasonLower) == null) ||
                    (vastAd.getTrackers().get(reasonLower).size() <= 0)
            ) {
                return null;
            }
            clickThroughUrl = vastAd.getTrackers().get(reasonLower).get(0);
        } finally {
            lock.unlock();
        }

        return clickThroughUrl;
    }
}
