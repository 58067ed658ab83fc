/*
 * Buffers timed events from the stream in two queues, one for metadata and one for captions, and
 * releases them as playback timestamps pass their times. onInternalEvent feeds both: timestamp
 * events drive dispatchMetadata then dispatchCaptions, while new-data events are wrapped in
 * TimedEvent and queued. 608 captions take precedence over TTML unless external CC display is
 * active, and a new 608 or metadata event earlier than its queue head empties that queue first.
 * Each queue is guarded by synchronizing on its own list, and dispatching happens outside those
 * locks.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.data.EventHub;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.TimedEvent;

import java.util.ArrayList;

/**
 * TimedMetadataProcessor is a component to process timed metadata and closed captions from the stream.
 */
public class TimedMetadataProcessor extends BaseComponent implements EventHub.InternalEventListener, JalvilixGlobals.JalvilixVideoEventListener {
    private static final String TAG = TimedMetadataProcessor.class.getSimpleName();
    /**
     * Set by the first 608 event and cleared only by reset; while set, TTML events are dropped
     * unless external CC is active.
     */
    private boolean cc608Started = false;

    private String lastCaption = null; // for making sure the last TTML is different from the current one

    /**
     * Metadata queue, consumed from the front in insertion order.
     */
    private ArrayList metadataEvents = new ArrayList();
    /**
     * Caption queue holding 608 and TTML events; 608 entries are removed once dispatched, TTML
     * entries stay and are rescanned on every timestamp.
     */
    private ArrayList captionEvents = new ArrayList();

    protected TimedMetadataProcessor() {
    }

    /**
     * Send identified metadata depending on the current timestamp.
     * @param currentTimestamp Timestamp of currently playing media
     */
    private void dispatchMetadata(long currentTimestamp, boolean curIsVOD, boolean curIsAd) {
        TimedEvent event;

        // Pops due events one at a time: peek and remove happen under the lock, and the dispatch
        // below runs after the lock is released.
        while (true) {
            synchronized (metadataEvents) {
                if (metadataEvents.size() <= 0) {
                    event = null;
                } else {
                    event = (TimedEvent) metadataEvents.get(0);
                }
                // Stops at an empty queue or at the first event still in the future; at timestamp
                // 5000 an event at 5000 is sent and one at 6000 waits, along with everything
                // behind it.
                if ((event == null) || (currentTimestamp < event.getTime())) {
                    break;
                }

                event = (TimedEvent) metadataEvents.remove(0);
            }

            TimedEvent.MetadataType type = event.getType();
            // Plain metadata is forwarded with its original bundle; ad-start markers are consumed
            // without any action.
            if (type == TimedEvent.MetadataType.EVENT_METADATA) {
                VideoPlaybackController.dispatchInternalEvent(EventHub.InternalEvent.EVENT_NEW_METADATA, event.getBundle());
            } else if (type == TimedEvent.MetadataType.EVENT_AD) {
                // ad start markers need no action here
            } else if (type == TimedEvent.MetadataType.EVENT_AD_FINISHED) {
                // An ad-finished marker becomes a STREAMINFO_CONTENT_STARTED video event with an
                // empty bundle.
                Bundle bundle = new Bundle();
                VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.STREAMINFO_CONTENT_STARTED, bundle);
            }
        }
    }

    /**
     * Send identified closed captions depending on the current timestamp.
     * @param currentTimestamp Timestamp of currently playing media
     */
    private void dispatchCaptions(long currentTimestamp, boolean curIsVOD, boolean curIsAd) {
        TimedEvent event;
        // index steps past TTML events, which stay queued, while 608 events are removed in place
        // so index stays put for them.
        int index = 0;
        String ttmlText = "";
        long offset = 0;

        while (true) {
            synchronized (captionEvents) {
                if (captionEvents.size() <= index) {
                    event = null;
                } else {
                    event = (TimedEvent) captionEvents.get(index);
                }

                // Offset the current timestamp by the time delay if external CC display is active
                if (JalvilixConfig.getInstance().ui.isExternalCCActive) {
                    // The configured offset is multiplied by 1000 and added to the timestamp, so
                    // with an offset of 1.5 a caption at 6500 is due at timestamp 5000.
                    offset = (long)(JalvilixConfig.getInstance().ui.externalCCDisplayOffset*1000);
                }

                if ((event == null) || (currentTimestamp + offset < event.getTime())) {
                    break;
                }
            }

            TimedEvent.MetadataType type = event.getType();
            if (type == TimedEvent.MetadataType.EVENT_608) {
                Bundle bundle = new Bundle();
                // The raw 608 bytes from the event's metadata key are forwarded with the event
                // time for the CC printer to parse.
                bundle.putByteArray("caption", event.getBundle().getByteArray("metadata"));
                bundle.putLong("time", event.getTime());
                bundle.putBoolean("is608", true);

                // Notify CC Printer(Parser) with raw data.
                VideoPlaybackController.dispatchInternalEvent(EventHub.InternalEvent.REQUEST_CC_PRINT_TO_TEXTBOX, bundle);

                synchronized (captionEvents) {
                    // The lock was released for the dispatch, so the size is checked again before
                    // removing by index.
                    if (captionEvents != null && captionEvents.size() > index)
                        captionEvents.remove(index);
                }
            } else if (type == TimedEvent.MetadataType.EVENT_TTML) {
                // TTML captions are only shown for VOD content outside of ads
                if (!curIsVOD || curIsAd) {
                    // A TTML entry reached during live or ad playback ends the scan and stays
                    // queued.
                    break;
                }
                // Only cues whose endTime lies after the adjusted timestamp add text, each
                // followed by a newline; expired cues stay queued but contribute nothing.
                if (event.getBundle().getLong("endTime") > currentTimestamp+offset ) {
                    ttmlText += event.getBundle().getString("text") + "\n";
                }
                index++;
            }
        }
        if (ttmlText != null && ttmlText.length() > 0) {
            Bundle bundle = new Bundle();
            // For cues A and B the gathered text A, newline, B, newline is cut to A, newline, B.
            ttmlText = ttmlText.substring(0, ttmlText.length()-1); //Remove last newline char

            // Check that the TTML is different from the last one, otherwise don't add it (makes sure the CC is not cleared while it's supposed to be displayed)
            if (lastCaption == null || !lastCaption.equalsIgnoreCase(ttmlText)) {
                // lastCaption changes only when text is sent and reset does not clear it, so
                // identical text after a reset is still suppressed.
                lastCaption = ttmlText;
                bundle.putString("caption", ttmlText);
                bundle.putBoolean("is608", false);

                // Notify CC Printer(Parser) with TTML data.
                VideoPlaybackController.dispatchInternalEvent(EventHub.InternalEvent.REQUEST_CC_PRINT_TO_TEXTBOX, bundle);
            }
        }
    }

    private void add608Event(TimedEvent event) {
        // With external CC display active, 608 data is ignored entirely.
        if (JalvilixConfig.getInstance().ui.isExternalCCActive)
            return;

        // The first 608 event flushes everything queued so far, including any TTML, and sends a
        // clear request.
        if (!cc608Started) {
            synchronized (captionEvents) {
                clearCaptionEvents();
            }
        }
        cc608Started = true;

        synchronized (captionEvents) {
            try {
                // A new event earlier than the current head flushes the queue before it is added;
                // only the head is compared.
                if (captionEvents.size() > 0 && ((TimedEvent) captionEvents.get(0)).getTime() > event.getTime()) {
                    clearCaptionEvents();
                }
            } catch (NullPointerException e) {
                AnvtLog.d(TAG, "addCC608Data: buffer" + captionEvents.get(0) + " timedEvent" + event);
            }

            captionEvents.add(event);
        }
    }

    private void addTtmlEvent(TimedEvent event) {
        // TTML is queued only when external CC is active or no 608 has been seen, and gets no
        // time-order check.
        if (JalvilixConfig.getInstance().ui.isExternalCCActive || !cc608Started) {
            synchronized (captionEvents) {
                captionEvents.add(event);
            }
        }
    }

    private void addMetadataEvent(TimedEvent event) {
        synchronized (metadataEvents) {
            // A new event earlier than the head empties the queue first: head at 9000 and new
            // event at 3000 leaves only the new event.
            if (metadataEvents.size() > 0 && ((TimedEvent) metadataEvents.get(0)).getTime() > event.getTime()) {
                clearMetadataEvents();
            }

            metadataEvents.add(event);
        }
    }

    private void clearMetadataEvents() {
        synchronized (metadataEvents) {
            metadataEvents.clear();
        }
    }

    private void clearCaptionEvents() {
        synchronized (captionEvents) {
            captionEvents.clear();
        }
        // Every caption clear also tells the CC textbox to clear, outside the queue lock.
        VideoPlaybackController.dispatchInternalEvent(EventHub.InternalEvent.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
    }

    @Override
    protected synchronized void close() {
        // Queues are cleared before the base close runs.
        reset();
        super.close();
    }

    @Override
    protected void reset() {
        // After close, reset only logs an error and leaves state alone.
        if (isClosed())
            AnvtLog.e(TAG, getClass()+" is called after being closed.");
        else {
            cc608Started = false;
            clearMetadataEvents();
            clearCaptionEvents();
        }
    }

    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle bundle) {
        if (isClosed())
            AnvtLog.e(TAG, getClass()+" is called after being closed.");
        else {
            // VIDEO_ENDED drops pending metadata only; captions are cleared on playlist
            // completion, which also clears the textbox.
            if (event == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
                clearMetadataEvents();
            } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED) {
                clearCaptionEvents();
            }
        }

        return false;
    }

    @Override
    public boolean onInternalEvent(EventHub.InternalEvent event, Bundle bundle) {
        if (isClosed())
            AnvtLog.e(TAG, getClass()+" is called after being closed.");
        else {
            // The flags are read before the event type is checked, so every internal event
            // reaching here needs a non-null bundle.
            boolean curIsVOD = bundle.getBoolean("curIsVod");
            boolean curIsAd = bundle.getBoolean("curIsAd");

            if (event == EventHub.InternalEvent.EVENT_MEDIA_PLAYER_TS) {
                // VOD timestamps prefer ots when present, otherwise ts is used; metadata is
                // dispatched before captions for the same time.
                if (curIsVOD && bundle.containsKey("ots")) {
                    dispatchMetadata(bundle.getLong("ots"), curIsVOD, curIsAd);
                    dispatchCaptions(bundle.getLong("ots"), curIsVOD, curIsAd);
                } else {
                    dispatchMetadata(bundle.getLong("ts"), curIsVOD, curIsAd);
                    dispatchCaptions(bundle.getLong("ts"), curIsVOD, curIsAd);
                }
            } else if (event == EventHub.InternalEvent.EVENT_NEW_TIMED_METADATA) {
                addMetadataEvent(new TimedEvent(bundle.getLong("timestamp"), TimedEvent.MetadataType.EVENT_METADATA, bundle));
            } else if (event == EventHub.InternalEvent.EVENT_NEW_METADATA_608) {
                add608Event(new TimedEvent(bundle.getLong("timestamp"), TimedEvent.MetadataType.EVENT_608, bundle));
            } else if (event == EventHub.InternalEvent.EVENT_NEW_BROADCAST_AD) {
                // Broadcast ad types are matched ignoring case: nad and lad queue an ad marker,
                // ret queues an ad-finished marker, and any other type is ignored.
                if (bundle.getString("type").equalsIgnoreCase("nad")||bundle.getString("type").equalsIgnoreCase("lad")) {
                    addMetadataEvent(new TimedEvent(bundle.getLong("ts"), TimedEvent.MetadataType.EVENT_AD, bundle));
                } else if (bundle.getString("type").equalsIgnoreCase("ret")) {
                    addMetadataEvent(new TimedEvent(bundle.getLong("ts"), TimedEvent.MetadataType.EVENT_AD_FINISHED, bundle));
                }

            } else if (event == EventHub.InternalEvent.EVENT_NEW_METADATA_TTML) {
                addTtmlEvent(new TimedEvent(bundle.getLong("beginTime"), TimedEvent.MetadataType.EVENT_TTML, bundle));
            }
        }

        return false;
    }
}
