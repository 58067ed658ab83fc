/*
 * Implements the extended SDK layer that turns public load, feed and Adobe Pass calls into queued
 * requests, runs them on two daemon threads and drives a small player state machine. A play call
 * replaces whatever is waiting in playQueue. PlayRequestPusher moves that request into
 * requestQueue through a PLAY_REQ state event once the state is IDLE or PLAYING, and the executor
 * loop in run() then fetches the video JSON, authorizes, builds a preroll-plus-content playlist
 * and starts playback. Player, internal and Adobe Pass events come back through the listener
 * callbacks, which update the state and the saved seek position. Each such event goes first to the
 * analytics manager and then to the integrator's data or video listener, and a true return from
 * that listener often means the integrator has taken over. Requests are dropped until sdkReady is
 * set, which happens at once when Adobe Pass is not configured, or on its init success event.
 */
package com.jalvilix.androidsdk.data;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalvilix.androidsdk.data.adobepass.AdobePassBase;
import com.jalvilix.androidsdk.data.adobepass.AdobePassManager;
import com.jalvilix.androidsdk.data.analytics.AnalyticsPlugin;
import com.jalvilix.androidsdk.data.api.JalvilixPost;
import com.jalvilix.androidsdk.data.api.MacroManager;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.player.JalvilixPlayerUI;
import com.jalvilix.androidsdk.player.playlist.Playable;
import com.jalvilix.androidsdk.player.playlist.VastLoader;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.Duple;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK Plus implementation.
 */

public class JalvilixSDKImpl extends JalvilixCoreSDK implements AdobePassBase.AdobePassEventListener,
        EventHub.InternalEventListener, JalvilixGlobals.JalvilixVideoEventListener, Runnable {

    private static final String LOG_TAG2 = "JalvilixSDKImpl";

    /**
     * New request pusher thread.
     */
    private Thread requestPusherThread;

    /**
     * Adobe pass manager instance.
     */
    AdobePassManager adobePassManager;

    /**
     * Created in the constructor and not reassigned anywhere in this class. onVideoEvent,
     * onInternalEvent, handleAdobePassEvent and notifyDataListener hand it each event before the
     * integrator sees it, and the lifecycle methods start, pause and stop it.
     */
    private AnalyticsManager analyticsTracker;

    /**
     * Requests queue for events needed to drive the SDK+.
     */
    private LinkedList requestQueue;

    /**
     * Play queue
     */
    private LinkedList playQueue;

    /**
     * Player playback options.
     */
    private JalvilixPlaybackOptions playbackOptions;

    /**
     * Registered video event listener.
     */
    private JalvilixGlobals.JalvilixVideoEventListener videoEventListener;

    /**
     * Registered data event listener.
     */
    private JalvilixGlobals.JalvilixDataEventListener dataEventListener;

    /**
     * Executor thread.
     */
    private Thread executorThread;

    /**
     * Executor thread control in case thread needs to be killed.
     */
    private boolean running;

    /**
     * SDK Ready state.
     */
    AtomicBoolean sdkReady;

    /**
     * Current playing playable;
     */
    private Playable currentPlayable;

    /**
     * Current state.
     */
    private PlayerState state;

    /**
     * The reference to the public API.
     */
    public JalvilixAPI jalvilix = new JalvilixAPI();

    /**
     * Context references used for lifecycle stats and presenting UI elements.
     */
    WeakReference contextRef;

    /**
     * Main constructor
     *
     * @param context    - app context.
     * @param videoCB    - video event listener.
     * @param dataEventCB - data event listener.
     */
    protected JalvilixSDKImpl(android.content.Context context, JalvilixGlobals.JalvilixVideoEventListener videoCB,
                            JalvilixGlobals.JalvilixDataEventListener dataEventCB) {
        // Java requires the superclass constructor to run first. The context is also kept weakly
        // in contextRef, and initAdobePass gives up early if that reference has been cleared.
        super(context);
        this.videoEventListener = videoCB;
        this.dataEventListener = dataEventCB;
        this.contextRef = new WeakReference<>(context);
        analyticsTracker = new AnalyticsManager(context);

        // Must exist before initAdobePass runs a few lines below, because that method sets it to
        // false and, when Adobe Pass is not configured, sets it to true and locks on it.
        sdkReady = new AtomicBoolean(false);

        // Initialize internal fields
        requestQueue = new LinkedList();
        // playQueue holds at most the newest pending play request: queuePlayMcp and
        // queuePlayMcpDirect clear it before adding, and PlayRequestPusher drains it.
        playQueue = new LinkedList();
        // Starting in IDLE lets the first PLAY_REQ through, since PlayRequestPusher only forwards
        // play requests while the state is IDLE or PLAYING.
        state = PlayerState.IDLE;

        // Fire up processor
        running = true;

        // Start AdobePassManager initialization
        initAdobePass();

        // Start executor thread
        executorThread = new Thread(this);
        // Both worker threads are daemons, so they do not keep the process alive; they loop while
        // running is true, and closeSafe stops them by clearing it.
        executorThread.setName("JalvilixSDK Plus Executor");
        executorThread.setDaemon(true);
        executorThread.start();

        // Start new request queue pusher
        requestPusherThread = new Thread(new PlayRequestPusher());
        // Started last, after the executor. It only takes requests out of playQueue; what it
        // forwards reaches requestQueue through onStateEvent and queueRequest.
        requestPusherThread.setName("JalvilixSDK Plus RequestPusher");
        requestPusherThread.setDaemon(true);
        requestPusherThread.start();

    }

    /**
     * Helper method to build the client side preroll url.
     */
    protected static String buildPrerollUrl(String baseUrl, JSONObject queryEnginePrams, JSONObject personPrams) {
        // Builds three semicolon-separated sections and then URL-encodes the whole string. The
        // first section holds every query-engine key with its value, the second only the pvrn,
        // vprn and resp keys of personPrams with values chosen here, and the third a fixed preroll
        // slot. Example: base b, query {x:1}, person {resp:...} gives
        // b?x=1;resp=vast3;ptgt=a&slid=pre&tpcl=PREROLL, which encoding turns into
        // b%3Fx%3D1%3Bresp%3Dvast3%3B... and so on.
        StringBuilder prerollUrl = new StringBuilder();
        // Seeded from the clock, so two calls within the same millisecond produce the same pvrn or
        // vprn numbers.
        Random generator = new Random(System.currentTimeMillis());

        prerollUrl.append(baseUrl + "?");

        Iterator<String> iterator = queryEnginePrams.keys();

        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                String key = iterator.next();
                prerollUrl.append(key + "=" + queryEnginePrams.optString(key) + "&");
            }
            // Drops the trailing & left by the loop; the hasNext guard keeps an empty object from
            // deleting the ? instead.
            prerollUrl.deleteCharAt(prerollUrl.length() - 1);
        }

        prerollUrl.append(";");

        iterator = personPrams.keys();

        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                String key = iterator.next();

                // Person values are never copied: these keys get a random number from generator in
                // place of their stored value, resp always gets vast3, and every other key is
                // skipped.
                if (key.equalsIgnoreCase("pvrn") || key.equalsIgnoreCase("vprn"))
                    prerollUrl.append(key + "=" + Math.abs(generator.nextInt()) + "&");

                if (key.equalsIgnoreCase("resp"))
                    prerollUrl.append(key + "=" + "vast3" + "&");
            }
            // The last character is checked rather than deleted blindly because, when no key
            // matched, nothing was appended and the last character is the ; that ends the first
            // section.
            if (prerollUrl.charAt(prerollUrl.length() - 1) == '&')
                prerollUrl.deleteCharAt(prerollUrl.length() - 1);
        }

        prerollUrl.append(";");

        prerollUrl.append("ptgt=a");
        prerollUrl.append("&slid=pre");
        prerollUrl.append("&tpcl=PREROLL");

        // Stays empty if encoding throws, so the caller then receives an empty string instead of
        // an unencoded URL.
        String encodedUrl = "";

        try {
            encodedUrl = URLEncoder.encode(prerollUrl.toString(), "UTF-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            AnvtLog.d(LOG_TAG2, "Unable to encode FW client side preroll URL " + prerollUrl.toString());
        }

        return encodedUrl;
    }

    /**
     * Handle video events dispatched from the player.
     *
     * @param event - see definitions.
     * @param extra - extra info from video
     */
    @Override
    public boolean onVideoEvent(JalvilixGlobals.VideoEvent event, Bundle extra) {
        // The return value is the integrator's answer. In the failover paths it is the data
        // listener's result, or true when the SDK retries by itself; otherwise it is the video
        // listener's result from notifyVideoListener.
        boolean handled = true;

        // Dispatch to analytics manager if it is registered.
        if (analyticsTracker != null) {
            // Analytics sees every video event first, including playback errors that the failover
            // code below handles and returns early on.
            analyticsTracker.dispatchVideoEvent(event, extra);
        }

        if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
            // handleVideoJson stores the failover channel on every playable it builds, possibly as
            // null, so a null here means the feed had no failover_channel.
            if (currentPlayable != null && currentPlayable.getExtraInfo().getString("mcpFailoverChannel") != null) {
                // Notify data listener of information so they can handle the failover channel
                String failoverChannel = currentPlayable.getExtraInfo().getString("mcpFailoverChannel");
                Bundle dataextra = new Bundle();
                dataextra.putString("failoverchannel", failoverChannel);
                // A true result means the integrator will switch channels itself; false makes the
                // SDK queue a retry with the failover id.
                handled = notifyDataListener(JalvilixGlobals.DataEvent.VIDEO_FAILOVER_SUCCESS, "Fall back to " + failoverChannel, dataextra);
                if (!handled) {
                    AnvtLog.i(LOG_TAG2, "Channel has failed. Now playing " + failoverChannel);
                    AnvtLog.d(LOG_TAG2, "!!! Channel has failed. Now playing " + failoverChannel);
                    Bundle playRequest = new Bundle();

                    playRequest.putString("mcpID", failoverChannel);
                    // Copies the position saved by EVENT_MEDIA_PLAYER_TS (VOD only) and the rating
                    // into the request bundle, next to the failover channel id.
                    playRequest.putLong("seekTo", currentPlayable.getExtraInfo().getLong("seekTo", 0L));
                    playRequest.putString("rating", currentPlayable.getExtraInfo().getString("rating", ""));
                    // Cleared so that timestamps and further errors from the failed stream no
                    // longer match a current playable until handleVideoJson builds the new one.
                    currentPlayable = null;
                    // Goes straight into requestQueue, bypassing playQueue and the PLAY_REQ
                    // transition, so playbackOptions keeps the values of the play that failed.
                    queueRequest(new Request(RequestType.PLAY_MCP, playRequest));
                    // Returns without calling notifyVideoListener, so the video listener never
                    // sees this playback error.
                    return true;
                } else {
                    // Bail out if failover was handled by client
                    return handled;
                }
            } else {
                // With no failover channel the data listener is told about the failure. If it does
                // not handle it, the state machine is reset and the error still reaches the video
                // listener below.
                handled = notifyDataListener(JalvilixGlobals.DataEvent.VIDEO_FAILOVER_FAILURE, "No fail over channel", new Bundle());
                if (!handled) {
                    // Call VIDEO_ENDED to clear State Machine
                    onStateEvent(StateEvent.VIDEO_ENDED, null, null);
                } else {
                    return handled;
                }
            }
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_PLAYLIST_COMPLETED || event == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
            // Both a finished playlist and a finished video end the PLAYING state; VIDEO_ENDED
            // arriving in any other state also lands in IDLE but logs a mismatch.
            onStateEvent(StateEvent.VIDEO_ENDED, null, null);
        } else if (event == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
            onStateEvent(StateEvent.VIDEO_STARTED, null, null);
        }

        // Reached by every event that did not return early above, and its result replaces the
        // earlier handled value.
        handled = notifyVideoListener(event, extra);

        return handled;
    }

    /**
     * Wrapper to notify video event listener.
     *
     * @param event - event.
     * @param extra - extra values.
     */
    protected boolean notifyVideoListener(JalvilixGlobals.VideoEvent event, Bundle extra) {
        // Stays false when no video listener is registered, and callers treat that as not handled.
        boolean handled = false;

        if (videoEventListener != null)
            handled = videoEventListener.onVideoEvent(event, extra);

        return handled;
    }

    /**
     * Handle internal events dispatched from Video Player
     *
     * @param event - see definitions.
     * @param extra - extra info from operation
     */
    @Override
    public boolean onInternalEvent(EventHub.InternalEvent event, Bundle extra) {
        boolean handled = true;

        // Dispatch to analytics manager if it is registered.
        if (analyticsTracker != null) {
            // Analytics receives every internal event, including timestamps that the ownership
            // check below rejects.
            analyticsTracker.dispatchInternalEvent(event, extra);
        }

        if (event == EventHub.InternalEvent.EVENT_MEDIA_PLAYER_TS) {
            // A timestamp whose uuid is missing, or differs from the current playable's ID,
            // returns false and skips handleInternalEvent entirely.
            long videoTS = extra.getLong("ts");
            // Save player timestamp into extra info bundle for currently playing video
            if (currentPlayable == null || extra.getSerializable("uuid") == null
                    || currentPlayable.getID().compareTo((UUID) extra.getSerializable("uuid")) != 0) {
                // Bundle is not for current play
                return false;
            }
            // Only VOD positions are kept, so a live stream's seekTo stays at the start offset
            // written by handleVideoJson; onVideoEvent copies this value into a failover request.
            if (currentPlayable != null && currentPlayable.isVod())
                currentPlayable.getExtraInfo().putLong("seekTo", videoTS);
        } else if (event == EventHub.InternalEvent.EVENT_NEW_EVENT) {
            // A missing type counts as MCP; only a type of upid (any case) marks the id as
            // non-MCP, and fetchEventMetadata later receives that flag on the executor thread.
            boolean isMcp = true;
            if (extra.getString("type") != null) {
                isMcp = !extra.getString("type").equalsIgnoreCase("upid");
            }
            String newEventID = extra.getString("id");
            // Only queues work. The metadata fetch and authorization happen later in
            // checkNewEventAuthorization on the executor, and the request is dropped while
            // sdkReady is false.
            queueNewEvent(isMcp, newEventID);
        } else if (event == EventHub.InternalEvent.NEED_ADPOD_KEY_LOOKUP) {
            // Time to key lookup.
            String keynumber = extra.getString("keyref");
            try {
                // Runs synchronously on whatever thread dispatched the event. The result is
                // written into the same extra bundle under key and resolved, so the caller holding
                // that bundle sees it after this method returns.
                String dkeystring = getDataStore().requestWithKey(keynumber);
                if (dkeystring != null) {
                    // Malformed JSON, or a missing key field, throws JSONException; the exception
                    // is printed and extra is left without resolved.
                    JSONObject dkeyjson = new JSONObject(dkeystring);
                    String dkey = dkeyjson.getString("key");
                    if (dkey != null) {
                        extra.putString("key", dkey);
                        extra.putBoolean("resolved", true);
                    } else {
                        AnvtLog.e(LOG_TAG2, "Unable to resolve the key.");
                    }
                } else {
                    AnvtLog.e(LOG_TAG2, "Unable to resolve the key.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Gives subclasses the final say; in this class the hook returns false.
        handled = handleInternalEvent(event, extra);

        return handled;
    }

    /**
     * Subclasses should override this method to provide there own handling of the events supported.
     *
     * @param event Event
     * @param extra Extra data
     * @return true, if the event was handled. False if the event should be handled by the core SDK.
     */
    protected boolean handleInternalEvent(EventHub.InternalEvent event, Bundle extra) {
        // Base hook; because it returns false, every internal event reports as unhandled unless a
        // subclass overrides this method.
        return false;
    }


    /**
     * Main processor of requests.
     */
    @Override
    public void run() {
        // This loop is the only consumer of requestQueue. Each pass takes one request and handles
        // it to completion on this thread, so a slow network or authorization call delays every
        // request queued behind it.
        while (running) {

            Request nextRequest = null;

            // Wait for request...
            synchronized (requestQueue) {
                // Nothing in this class calls notify on requestQueue, so the 200 ms timed wait is
                // what picks up new requests and notices running turning false.
                while (requestQueue.peek() == null && running == true)
                    try {
                        requestQueue.wait(200);
                    } catch (InterruptedException e) {
                    }

                // Leaves the loop even if requests are still queued; this check is what lets
                // closeSafe's 500 ms join finish.
                if (running == false) {
                    break;
                }

                nextRequest = (Request) requestQueue.poll();
            }

            // Dispatches on the request type. The Adobe Pass branches all need both a manager and
            // mvpd authorization enabled in config; otherwise they only log.
            if (nextRequest.getType() == RequestType.LOGOUT) {
                // Handle logout
                if (adobePassManager != null && JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) == true) {
                    adobePassManager.logout();
                } else {
                    AnvtLog.e(LOG_TAG2, "Adobe manager is not initialized for this client!");
                }
            } else if (nextRequest.getType() == RequestType.GET_MCP_FEED) {
                // Fetches one feed URL and may re-queue the rest of the list; see fetchMcpFeed.
                fetchMcpFeed(nextRequest);
            } else if (nextRequest.getType() == RequestType.LOGIN) {
                if (adobePassManager != null && JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) == true) {
                    adobePassManager.login();
                } else {
                    AnvtLog.e(LOG_TAG2, "Adobe manager is not initialized for this client!");
                }
            } else if (nextRequest.getType() == RequestType.LOGIN_TEMP) {
                if (adobePassManager != null && JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) == true) {
                    // Uses the mvpd id already saved in config, unlike ADOBE_LOGIN_TEMP, which
                    // carries its id in the request bundle.
                    adobePassManager.setSelectedMVPDID(JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId));
                } else {
                    AnvtLog.e(LOG_TAG2, "Adobe manager is not initialized for this client!");
                }
            } else if (nextRequest.getType() == RequestType.HANDLE_NEW_EVENT) {
                // Reads the bundle keys written by queueNewEvent.
                checkNewEventAuthorization(nextRequest.getBundle().getBoolean("isMCP"), nextRequest.getBundle().getString("newEventID"));
            } else if (nextRequest.getType() == RequestType.GET_AUTHN_TTL) {
                String resourceId = JalvilixConfig.getInstance().adobepass.getAdobeParam(JalvilixConfig.AdobeParam.resource_id);
                if (adobePassManager != null && JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) == true) {
                    adobePassManager.getMetadataAuthNTTL(resourceId);
                } else {
                    AnvtLog.e(LOG_TAG2, "Adobe manager is not initialized for this client!");
                }
            } else if (nextRequest.getType() == RequestType.CHECK_AUTHN) {
                checkAuthentication();
            } else if (nextRequest.getType() == RequestType.PLAY_MCP) {
                // The outcome is reported as a state event: PREPARE_SUCCESS moves PREPARING to
                // BUFFERING, and PREPARE_ERROR returns to IDLE. A missing id falls back to an
                // empty string.
                if (loadVideoById(nextRequest.getBundle().getString("mcpID", ""))) {
                    onStateEvent(StateEvent.PREPARE_SUCCESS, null, null);
                } else {
                    onStateEvent(StateEvent.PREPARE_ERROR, null, null);
                }
            } else if (nextRequest.getType() == RequestType.PLAY_MCP_DIRECT) {
                // For PLAY_MCP_DIRECT the mcpID key holds the video JSON text itself, not an id.
                // That text is parsed and posted to the data store, then handled the same way as
                // PLAY_MCP.
                if (loadVideoFromJson(nextRequest.getBundle().getString("mcpID", ""))) {
                    onStateEvent(StateEvent.PREPARE_SUCCESS, null, null);
                } else {
                    onStateEvent(StateEvent.PREPARE_ERROR, null, null);
                }
            } else if (nextRequest.getType() == RequestType.ADOBE_LOGIN_TEMP) {
                if (adobePassManager != null && JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) == true) {
                    // Selects the mvpd that loginWithTempPass put in the bundle.
                    adobePassManager.setSelectedMVPDID(nextRequest.getBundle().getString("mvpd"));
                } else {
                    AnvtLog.e(LOG_TAG2, "Adobe manager is not initialized for this client!");
                }
            } else if (nextRequest.getType() == RequestType.AUTHORIZE) {
                // The two flags come from config when the request is processed; only the rating is
                // read from the bundle built by checkNewEventAuthorization.
                authorize(JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd),
                        JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.tve),
                        nextRequest.getBundle().getString("rating"));
            } else if (nextRequest.getType() == RequestType.UPDATE_CONFIG) {
                // UPDATE_CONFIG requests are accepted and consumed with only a log line.
                AnvtLog.d(LOG_TAG2, "Update config is not currently supported");
            }
        }
    }

    /**
     * Fetch mcp from url feeds. Only one feed is fetched each pass; the rest are queued again.
     *
     * @param request - request
     */
    private void fetchMcpFeed(Request request) {
        // The payload is the list passed to queueMcpFeedRequest, the same object the caller
        // supplied, so the remove below shortens that list in place.
        ArrayList urlFeeds = (ArrayList) request.getPayload();

        if (urlFeeds == null) {
            AnvtLog.e(LOG_TAG2, "Invalid feed request");
            return;
        }

        URL url = null;

        try {
            // An empty list has no feed: "" is no URL, so the pass ends here without a fetch.
            url = new URL(urlFeeds.isEmpty() ? "" : (String) urlFeeds.get(0));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        // Consumes the head URL. Example: payload [a, b, c] fetches a and leaves [b, c] for the
        // next pass.
        if (urlFeeds.size() > 0) {
            try {
                url = new URL((String)urlFeeds.get(0));
            } catch (MalformedURLException e) {
            }
            urlFeeds.remove(0);
        }

        // Blocking network call on the executor thread. A null response is reported as a network
        // failure, and the remaining URLs are then dropped.
        String response = JalvilixNetwork.wgetText(url.toString(), 3);

        if (response == null) {
            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue(), "Unable to find play URL");
        } else {
            // Feed text is delivered, and later URLs are re-queued, only when a data listener is
            // registered.
            if (dataEventListener != null) {
                Bundle extra = new Bundle();
                extra.putString("mcpFeed", response);
                extra.putString("url", url.toString());
                dataEventListener.onDataEvent(JalvilixGlobals.DataEvent.MCP_FEED_READY, "get MCPFeed", extra);

                if (urlFeeds.size() > 0) {
                    synchronized (requestQueue) {
                        // Re-added directly at the tail of the queue, skipping queueRequest's
                        // sdkReady check, so requests queued in the meantime run between the feed
                        // URLs.
                        request.setPayload(urlFeeds);
                        requestQueue.add(request);
                    }
                }
            }
        }
    }


    /**
     * Graceful shutdown. Player controller is destroyed and background thread stopped if running.
     *
     * @return always true.
     */
    @Override
    public boolean closeSafe() {
        // Superclass shutdown runs before the worker threads are told to stop.
        super.closeSafe();

        // Kill thread
        running = false;
        // Clearing readiness makes queueRequest drop anything submitted during or after shutdown.
        sdkReady.set(false);

        try {
            // Each join waits at most 500 ms. The loops' 200 ms and 100 ms waits normally let them
            // see running turn false within that time, but a request that is mid-execution can
            // outlast it.
            executorThread.join(500);
        } catch (InterruptedException e) {
        }

        try {
            requestPusherThread.join(500);
        } catch (InterruptedException e) {
        }

        if (adobePassManager != null) {
            adobePassManager.close();
            // Nulled so that later login, logout and authorization paths take their
            // not-initialized branches.
            adobePassManager = null;
        }
        if (analyticsTracker != null) {
            // The analytics manager is stopped but kept, so onResume can start it again.
            analyticsTracker.stopAnalytics();

        }

        return true;
    }

    /**
     * Call this from your activity to destroy the player.
     */
    @Override
    public void onDestroy() {

        // Clean up
        closeSafe();
        // closeSafe runs before the superclass teardown, so the worker threads and Adobe Pass stop
        // first.
        super.onDestroy();
    }

    /**
     * Call this from your activity to pause the player.
     */
    @Override
    public void onPause() {

        // Adobe Pass and analytics pause before the superclass does; onResume uses the reverse
        // order.
        if (adobePassManager != null) {
            adobePassManager.onPause();
        }

        if (analyticsTracker != null) {
            analyticsTracker.pauseAnalytics();
        }

        super.onPause();
    }

    /**
     * Call this from your activity to resume the player.
     */
    @Override
    public void onResume() {

        // The superclass resumes first, then Adobe Pass and analytics.
        super.onResume();

        if (adobePassManager != null) {
            adobePassManager.onResume();
        }

        if (analyticsTracker != null) {
            analyticsTracker.startAnalytics();
        }
    }

    /**
     * Stops current player. Call this to stop currently playing video.
     *
     * @return true if stopped, false if not stopped.
     */
    @Override
    protected boolean stopPlayer() {

        // Tell State Machine we are no longer playing anything
        onStateEvent(StateEvent.STOP_VIDEO_REQ, null, null);

        // The state machine goes to IDLE before the superclass stops playback. Authorization
        // failure, Adobe errors, logout and the API stop all go through this override.
        return super.stopPlayer();
    }

    /**
     * Initialize player controller. Call this before load or preload call.
     * IMPORTANT: Player start() call should only happen when view attached and playing should only begin on resume.
     *
     * @param activity       - activity.
     * @param jalvilixPlayerUI - root view for player UI
     * @return true if successful, false if there is a problem.
     */
    @Override
    protected boolean initPlayer2(android.content.Context activity, JalvilixPlayerUI jalvilixPlayerUI) {

        // Configure player buttons for the SDK+.
        jalvilixPlayerUI.player.setAdFullScreenButtonVisibility(View.GONE);
        // Before the superclass initializes the player, the ad fullscreen button is hidden and
        // disabled, the overlay play and pause icons are cleared, and the control-bar fullscreen
        // button is shown.
        jalvilixPlayerUI.player.setAdFullScreenButtonEnabled(false);
        jalvilixPlayerUI.player.setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes.PLAY, null);
        jalvilixPlayerUI.player.setOverlayButtonIcon(JalvilixPlayerUI.OverlayButtonTypes.PAUSE, null);
        jalvilixPlayerUI.controlBar.setButtonVisibility(JalvilixPlayerUI.ControlBarButtons.FULLSCREEN, View.VISIBLE);

        boolean ret = super.initPlayer2(activity, jalvilixPlayerUI);

        if (ret == true) {
            // Listeners are registered only after a successful init, so player and internal events
            // reach this class only from then on.
            addInternalListener(this);
            addVideoEventListener(this);

            // Must be sync to make sure SDK ready msg get sent and player is set first
            synchronized (sdkReady) {
                // Locking sdkReady pairs this check with the ready paths in handleAdobePassEvent
                // and initAdobePass. Whichever of player init and SDK readiness finishes later
                // finds the other condition true and sends SDK_READY.
                if (sdkReady.get() == true) {
                    notifyDataListener(JalvilixGlobals.DataEvent.SDK_READY, "SDK is ready", new Bundle());
                }
            }
        }

        return ret;
    }

    /**
     * Handle events dispatched from Adobe.
     *
     * @param event - see definitions.
     * @param extra - extra info from adobe pass, may be null.
     */
    @Override
    public boolean handleAdobePassEvent(AdobePassBase.AdobePassEvent event, Bundle extra) {
        // Dispatch to analytics manager if it is registered.
        if (analyticsTracker != null) {
            // Analytics receives every Adobe Pass event before it is mapped below.
            analyticsTracker.dispatchAdobePassEvent(event, extra);
        }

        if (event == AdobePassBase.AdobePassEvent.EVENT_INIT_SUCCESS) {
            // Set before taking the lock, so a concurrent initPlayer2 already sees readiness; from
            // here on queueRequest accepts requests.
            sdkReady.set(true);

            // Adobe pass ready....
            synchronized (sdkReady) {
                // SDK_READY goes out here only if a player already exists; otherwise initPlayer2
                // sends it later.
                if (hasPlayer() == true) {
                    notifyDataListener(JalvilixGlobals.DataEvent.SDK_READY, "Videoco Android SDK is ready to receive API calls.", new Bundle());
                }

                notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_INIT_SUCCESS, "AdobePass has been initialized.", new Bundle());
            }
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_INIT_FAILED) {

            // After an init failure SDK_READY is still reported when a player exists, and it is
            // followed by ADOBEPASS_INIT_FAILED.
            if (hasPlayer() == true) {
                notifyDataListener(JalvilixGlobals.DataEvent.SDK_READY, "Videoco Android SDK is ready to receive API calls.", new Bundle());
            }

            notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_INIT_FAILED, "AdobePass could not been initialized.", new Bundle());
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_NOT_AUTHENTICATED) {
            // An unauthenticated result clears the stored mvpd id in config, the data store and
            // the macro manager.
            setMvpdId("");
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_AUTHENTICATED) {
            notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_USER_AUTHENTICATED, "User is authenticated.", new Bundle());
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_MVPD_ID) {
            // Ignored unless the extra carries mvpd_id; the id is then stored, and the same extra
            // is forwarded to the listener.
            if (extra != null && extra.get("mvpd_id") != null) {
                String mvpdid = extra.getString("mvpd_id");
                setMvpdId(mvpdid);

                getDataStore().setMvpd(JalvilixPost.AuthParam.MVPD, mvpdid);
                notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_AUTHN_MVPDID, "MVPD ID", extra);
                AnvtLog.d(LOG_TAG2, "User is athenticated " + mvpdid);
            }
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_LOGGED_OUT) {
            notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_USER_LOGGED_OUT, "User is logged out.", new Bundle());
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_AUTHZ_FAIL) {
            AnvtLog.d(LOG_TAG2, "AuthZ has failed.");
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_ERROR) {
            // An Adobe error ends playback: the state drops to IDLE through AUTHZ_FAIL, the player
            // stops, and failAuthorization reports AuthZError.ADOBE together with the Adobe extra.
            AnvtLog.e(LOG_TAG2, "Adobe Error has occured.!" + state);

            // Authorization has failed. Back user out.
            onStateEvent(StateEvent.AUTHZ_FAIL, null, null);
            stopPlayer();

            // Notify listener
            failAuthorization("Adobe pass error. ", JalvilixGlobals.AuthZError.ADOBE, extra);
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_NEED_MVPD_PICKER) {
            // Picker and pass-guid events return the listener's answer directly and skip the
            // dispatchAdobePassEvent hook.
            return notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_MVPD_PICKER_NEEDED, "Adobe needs picker.", new Bundle());
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_PASS_GUID) {
            return notifyDataListener(JalvilixGlobals.DataEvent.ADOBE_PASSGUID_READY, "Passguid ready", extra);
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_ERROR) {
            AnvtLog.e(LOG_TAG2, "Adobe Error has occured.!");

            // Authorization has failed. Back user out.
            onStateEvent(StateEvent.AUTHZ_FAIL, null, null);
            stopPlayer();
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_NEW_AUTHN_METADATA) {
            notifyDataListener(JalvilixGlobals.DataEvent.EVENT_NEW_AUTHN_METADATA, "New authn metadata", new Bundle());
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_ERROR_AUTHN_METADATA) {
            notifyDataListener(JalvilixGlobals.DataEvent.ERROR_AUTHN_METADATA, "eror authn metadata", extra);
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_NEED_LOGIN_ACTIVITY) {
            notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_LOGIN_VIEW_NEEDED, "Adobe needs login activity.", extra);
        } else if (event == AdobePassBase.AdobePassEvent.EVENT_LOGIN_CANCELLED) {
            notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_LOGIN_CANCELLED, "Adobe login process has been cancelled by user.", extra);
        }

        // Every other event ends here, and the hook's result (false in this class) becomes the
        // return value.
        return dispatchAdobePassEvent(event, extra);
    }

    /**
     * Subclasses may override this to handle the Adobe pass events.
     *
     * @param event - event
     * @param extra - extra data
     * @return true if the event was handled, false otherwise
     */
    protected boolean dispatchAdobePassEvent(AdobePassBase.AdobePassEvent event, Bundle extra) {
        return false;
    }

    /**
     * See full play description.
     *
     * @param mcpId          - mcp id to be played.
     * @param playbackOption - playback options.
     * @return always true.
     */
    protected boolean queuePlayMcpDirect(String mcpId, JalvilixPlaybackOptions playbackOption) {
        // Playback options travel as the payload; onStateEvent copies them into playbackOptions
        // when PlayRequestPusher forwards the request.
        Bundle extra = new Bundle();
        extra.putString("mcpID", mcpId);
        Request request = new Request(RequestType.PLAY_MCP_DIRECT, extra);
        request.setPayload(playbackOption);

        synchronized (playQueue) {

            // Only the newest play request survives: any pending request that PlayRequestPusher
            // has not yet forwarded is discarded.
            if (playQueue.size() > 0) {
                AnvtLog.e(LOG_TAG2, "Removing unprocessed and old play requests. " + playQueue.size());
                playQueue.clear();
            }

            playQueue.add(request);
        }

        return true;
    }

    /**
     * See full play description.
     *
     * @param mcpId          - mcp id to be played.
     * @param playbackOption - playback options.
     * @return always true.
     */
    protected boolean queuePlayMcp(String mcpId, JalvilixPlaybackOptions playbackOption) {

        // Same as queuePlayMcpDirect, except that the bundle holds an id, which run() resolves
        // through fetchVideoJson.
        Bundle extra = new Bundle();
        extra.putString("mcpID", mcpId);
        Request request = new Request(RequestType.PLAY_MCP, extra);
        request.setPayload(playbackOption);

        synchronized (playQueue) {

            // Clear old requests. We only want the new one.
            if (playQueue.size() > 0) {
                AnvtLog.e(LOG_TAG2, "Removing unprocessed and old play requests. " + playQueue.size());
                playQueue.clear();
            }

            playQueue.add(request);
        }

        return true;
    }


    /**
     * Load and play a video based on a video JSON string.
     *
     * @param videoJson - video JSON string.
     */
    protected boolean loadVideoFromJson(String videoJson) {
        boolean loaded = false;
        JSONObject videoJsonObject = null;

        try {
            // Malformed JSON throws and ends with false. A null from postVideoInfo also yields
            // false.
            videoJsonObject = new JSONObject(videoJson);
            videoJsonObject = getDataStore().postVideoInfo(videoJsonObject);

            if (videoJsonObject == null) {
                AnvtLog.e(LOG_TAG2, "Unable to load video. Network issue???");
            } else {
                // Passes xurl as the videoId argument, so the VIDEO_LOAD_SUCCESS bundle carries
                // mcpid xurl for direct loads.
                loaded = handleVideoJson(videoJsonObject, "xurl");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return loaded;
    }

    /**
     * Turnkey load and play a video based on feed id. Video will be authorized and played in either VOD
     * or LIVE modes as specified in feed.
     *
     * @param videoId - MCP id.
     * @return TRUE if video is in the process of being playing, everything else FALSE.
     */
    protected boolean loadVideoById(String videoId) {
        // A null result from fetchVideoJson is reported by handleVideoJson as a network failure.
        return handleVideoJson(getDataStore().fetchVideoJson(videoId), videoId);
    }

    /**
     * Turns a video JSON object into playback. It returns true only when playback started, when
     * the listener took over, or when the same stream is already playing; failures are reported
     * through reportLoadFailure or failAuthorization and return false. Runs on the executor thread
     * and reads playbackOptions, so it depends on an earlier PLAY_REQ having set them.
     */
    private boolean handleVideoJson(JSONObject videoJsonObject, String videoId) {
        boolean loaded = false;

        // Process return request
        if (videoJsonObject == null) {
            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue(), "Unable to connect to backend");
        } else if (videoJsonObject.has("exception")) {
            Bundle error = new Bundle();

            try {
                JSONObject exception = videoJsonObject.getJSONObject("exception");

                // Backend code 103 is also reported as an AUTHZ_TVE_GEO_ZIP authorization failure,
                // before the load failure.
                if (exception.has("code") && exception.getInt("code") == 103) {
                    failAuthorization("Tve AuthZ error", JalvilixGlobals.AuthZError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                }

                // The backend code goes through reportLoadFailure's tables, with -999 used when
                // the code is absent.
                reportLoadFailure(exception.optInt("code", -999), exception.optString("user_msg", "Videoco entitlement error"));

            } catch (JSONException e) {
                e.printStackTrace();
            }

            error.putString("videojson", videoJsonObject.toString());
            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find play URL");
        } else {
            // Round-trip the video JSON through a bundle.
            Bundle extra = new Bundle();
            extra.putString("videojson", videoJsonObject.toString());

            try {
                // Re-parsed from the bundle copy; if parsing fails, a developer load failure is
                // reported and false is returned.
                videoJsonObject = new JSONObject(extra.getString("videojson", videoJsonObject.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
                AnvtLog.e(LOG_TAG2, "JSON object corrupted by integration layer");

                reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to parse backend response");
                return loaded;
            }

            if (videoJsonObject.has("user"))
                AnvtLog.i(LOG_TAG2, "User: " + videoJsonObject.optString("user"));

            boolean isVod = true;
            String playURL = null;
            String backupURL = null;
            String failoverChannel = null;

            // Video type 2 is not VOD.
            if (videoJsonObject.has("video_type")) {
                // Only video_type 2 switches to live. A missing or different value keeps VOD,
                // which also decides whether seek positions are saved during playback.
                if (videoJsonObject.optInt("video_type") == 2)
                    isVod = false;
            }

            if (videoJsonObject.has("failover_channel")) {
                // Stored on the playable below even when null; onVideoEvent reads it when a
                // playback error occurs.
                failoverChannel = videoJsonObject.optString("failover_channel", null);
                AnvtLog.d(LOG_TAG2, "Got failover channel : " + failoverChannel);
            }

            // Extract play url from json object.
            JSONArray publishedURLs = videoJsonObject.optJSONArray("published_urls");
            // HLS wins: the first m3u8 or m3u8-variant entry sets the URLs and stops the scan,
            // while each mp4 entry overwrites the one before it. Example: [mp4 A, mp4 B] plays B,
            // and [mp4 A, m3u8 C, mp4 D] plays C.
            if (publishedURLs != null && publishedURLs.length() >= 1) {
                for (int i = 0; i < publishedURLs.length(); i++) {
                    JSONObject published_url = publishedURLs.optJSONObject(i);

                    if (published_url != null && published_url.has("format")) {
                        if (published_url.optString("format").equalsIgnoreCase("m3u8-variant") || published_url.optString("format").equalsIgnoreCase("m3u8")) {
                            // Prefer HLS over mp4.
                            if (published_url.has("embed_url"))
                                playURL = published_url.optString("embed_url", null);

                            if (published_url.has("backup_url"))
                                backupURL = published_url.optString("backup_url", null);

                            break;
                        } else if (published_url.optString("format").startsWith("mp4")) {
                            if (published_url.has("embed_url"))
                                playURL = published_url.optString("embed_url", null);

                            if (published_url.has("backup_url"))
                                backupURL = published_url.optString("backup_url", null);
                        }
                    }
                }

                // No usable entry was found. A missing or empty published_urls array is instead
                // reported by the else branch at the end.
                if (playURL == null) {
                    reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find play URL");
                    return loaded;
                }

                // Authorization runs before any playlist work. Each check applies only when config
                // enables it and the playback options enforce it, and a false return has already
                // been reported through failAuthorization.
                if (!authorize(JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) && playbackOptions.entitlementInfo.enforcedAdobePassAuth == true,
                        JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.tve) && playbackOptions.entitlementInfo.enforcedTVEAuth == true, playbackOptions.userInfo.maxRating))
                    return loaded;

                // Build the playlist: prerolls first, then the video.
                ArrayList playlist = new ArrayList();

                // Handle pre rolls.
                ArrayList prerolls = buildPrerollPlayables();
                // Prerolls go in ahead of the content so they play first; the list is empty when
                // DFP is inactive or has no tag.
                playlist.addAll(prerolls);

                // Prepare play URL.
                currentPlayable = Playable.createNew(playURL, isVod, playbackOptions);

                // A null playable means the play URL could not be turned into one. The backup URL,
                // if any, is tried once and then cleared so it is not also added as a failover
                // URL.
                if (currentPlayable == null) {
                    AnvtLog.e(LOG_TAG2, "Malformed play url: " + playURL);
                    if (backupURL == null) {
                        reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find URL create playable. " + playURL);
                        return loaded;
                    } else {
                        AnvtLog.d(LOG_TAG2, "Trying backup url for playable: " + backupURL);
                        currentPlayable = Playable.createNew(backupURL, isVod, playbackOptions);
                        if (currentPlayable == null) {
                            reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find URL create playable. " + backupURL);
                            return loaded;
                        }
                        // Backup url is now the play url.
                        backupURL = null;
                    }
                }

                currentPlayable.getExtraInfo().putString("mcpFailoverChannel", failoverChannel);

                // Check for for external captions
                if (videoJsonObject.has("captions")) {
                    JSONArray captionsArray = videoJsonObject.optJSONArray("captions");
                    if (captionsArray != null) {
                        for (int i = 0; i < captionsArray.length(); i++) {
                            try {
                                JSONObject caption = captionsArray.getJSONObject(i);
                                String format = caption.optString("format");

                                // Only the first SMPTE-TT caption that has a url is attached; an
                                // entry whose url is missing throws, is logged, and the loop moves
                                // on to the next entry.
                                if (format != null && format.equalsIgnoreCase("SMPTE-TT")) {
                                    currentPlayable.setCaptionUrl(caption.getString("url"));
                                    break;
                                }
                            } catch (JSONException e) {
                                AnvtLog.d(LOG_TAG2, "Problem occured during external caption flow.");
                            }
                        }
                    }
                }

                // The start offset is converted from seconds to milliseconds: a startFromInSec of
                // 90 stores 90000.
                currentPlayable.getExtraInfo().putLong("seekTo", playbackOptions.videoInfo.startFromInSec * 1000L);
                currentPlayable.getExtraInfo().putString("rating", playbackOptions.userInfo.maxRating);
                currentPlayable.getExtraInfo().putString("upload_id", videoJsonObject.optString("upload_id", ""));
                currentPlayable.getExtraInfo().putString("def_title", videoJsonObject.optString("def_title", ""));

                // Only a backup URL that was not promoted to the play URL becomes a failover URL
                // on the playable.
                if (backupURL != null) {
                    AnvtLog.d(LOG_TAG2, "Stream failover back url set to " + backupURL);
                    currentPlayable.addBackupPlayURL(backupURL);
                }

                playlist.add(currentPlayable);

                // Index 0 is the primary play URL of the new playable.
                URL currentURL = currentPlayable.getPlayURL(0);

                // Play only if needed.
                boolean needToPlay = false;
                URL playerURL = getPlayerUrl();
                if (playerURL == null) {
                    needToPlay = true;
                } else {
                    String oldURL = playerURL.getHost() + "/" + playerURL.getPath();
                    String newURL = currentURL.getHost() + "/" + currentURL.getPath();

                    if (newURL.equalsIgnoreCase(oldURL) == false) {
                        needToPlay = true;
                    }
                }

                if (needToPlay) {
                    Bundle bundle = new Bundle();
                    bundle.putString("rating", playbackOptions.userInfo.maxRating);
                    bundle.putString("playURL", currentURL.toString());
                    bundle.putString("mcpid", videoId);
                    bundle.putString("ownerId", videoJsonObject.optString("owner_id"));
                    bundle.putLong("seekTo", playbackOptions.videoInfo.startFromInSec * 1000L);
                    bundle.putString("videoJson", videoJsonObject.toString());


                    // Notify listener we are going to attempt playback.
                    // If that fails another follow up event.
                    loaded = notifyDataListener(JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS, "MCP play back start", bundle);

                    // A true from the listener means it will play the stream itself, so the SDK
                    // does not call play and reports success.
                    if (loaded == true) {
                        // Listener handled the playback itself.
                        return true;
                    }

                    // Otherwise the SDK plays the preroll-plus-content playlist through the
                    // superclass.
                    if (play(playlist) == false) {
                        reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to play content.");
                    } else {
                        loaded = true;
                    }
                } else {
                    AnvtLog.d(LOG_TAG2, "Already playing current URL. Re-authorization success!");
                    loaded = true;
                }
            } else {
                // Reached when published_urls is missing or empty.
                extra = new Bundle();
                extra.putString("videojson", videoJsonObject.toString());
                reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue(), "Unable to find play URL");
            }
        }

        return loaded;
    }

    /**
     * Build preroll playables from the DFP configuration, if present.
     *
     * @return array of preroll playables.
     */
    protected ArrayList buildPrerollPlayables() {
        ArrayList prerolls = new ArrayList();
        // DFP prerolls are fetched only when the dfp plugin is active and either the config
        // preroll tag or the client ad tag URL is set.
        boolean isDFPPrerollPresent = JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.dfp) && (JalvilixConfig.getInstance().dfp.getDFPParam(JalvilixConfig.DFPParam.prerollAdTag) != null || JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl) != null);

        if (isDFPPrerollPresent) {
            // Pull the DFP prerolls and place them at the head of the list
            prerolls = fetchDfpPrerolls();
        }

        // Each preroll gets the current playback options, just like the content playable.
        for (Playable pl : (ArrayList<Playable>) prerolls) {
            pl.setJalvilixPlaybackOptions(playbackOptions);
        }

        return prerolls;
    }

    /**
     * DFP preroll fetch. Preps and builds ad call for the ad SDK to handle.
     *
     * @return preroll playable object list.
     */
    private ArrayList fetchDfpPrerolls() {
        ArrayList dfpPreroll = new ArrayList();
        // The client-supplied ad tag takes priority. The config preroll tag is used only when the
        // client tag is null or empty, and with neither set the method returns an empty list
        // without calling VastLoader.
        String dfpPrerollTagUrl = JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.adTagUrl);

        if (dfpPrerollTagUrl == null || dfpPrerollTagUrl.equalsIgnoreCase("")) {
            dfpPrerollTagUrl = JalvilixConfig.getInstance().dfp.getDFPParam(JalvilixConfig.DFPParam.prerollAdTag);
        }

        if (dfpPrerollTagUrl == null || dfpPrerollTagUrl.equalsIgnoreCase("")) {
            return dfpPreroll;
        }

        Uri vast = Uri.parse(dfpPrerollTagUrl);

        Uri.Builder uribuilder = vast.buildUpon();
        // The query is rebuilt from scratch: each distinct parameter name is added back once with
        // its first decoded value, so repeated keys collapse into one.
        uribuilder.clearQuery();

        Iterator<String> pit = vast.getQueryParameterNames().iterator();

        // Copy the query, replacing the correlator with a random value.
        while (pit.hasNext()) {
            String key = pit.next();

            if (key.equalsIgnoreCase("correlator")) {
                // A fresh correlator is drawn per request, between 100000 and 199999; for example,
                // Math.random() returning 0.5 gives 150000.
                int randomnum = (int) ((Math.random() * 100000) + 100000);
                uribuilder.appendQueryParameter(key, "" + randomnum);
            } else {
                uribuilder.appendQueryParameter(key, vast.getQueryParameter(key));
            }
        }

        // Process custom parameters.
        String customParams = "";

        // Load custom params object. Use an empty object if none exist.
        JSONObject customParamsObject = new JSONObject();
        try {
            // Strings of two characters or fewer, such as {}, are skipped and leave the object
            // empty. A longer string that is not valid JSON is printed and also leaves it empty.
            String customParamsStr = JalvilixConfig.getInstance().dfp.getDFPClientParam(JalvilixConfig.DFPClientParam.customParams);

            // Check for object.
            if (customParamsStr != null && customParamsStr.length() > "{}".length())
                customParamsObject = new JSONObject(customParamsStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Iterator<String> iterator = customParamsObject.keys();

        while (iterator.hasNext()) {

            try {
                String key = iterator.next();
                // Pairs are joined raw as key=value&. appendQueryParameter then encodes the
                // result, so keys a and b with values 1 and 2 become cust_params=a%3D1%26b%3D2
                // once the trailing & is cut.
                customParams += key + "=" + customParamsObject.optString(key) + "&";
            } catch (NoSuchElementException e) {
                break;
            }
        }

        if (customParams.equalsIgnoreCase("") == false)
            uribuilder.appendQueryParameter("cust_params", customParams.substring(0, customParams.length() - 1));

        vast = uribuilder.build();
        // Only the VMAP's preroll breaks, as VOD ads. A null result from VastLoader becomes an empty
        // list, so callers never receive null.
        dfpPreroll = VastLoader.loadVastAds(vast.toString(), true, true);

        // Safety for missing playlist.
        if (dfpPreroll == null)
            dfpPreroll = new ArrayList<Playable>();

        return dfpPreroll;
    }

    /**
     * Executes adobe pass login.
     */
    protected boolean requestLogin() {
        // True means a LOGIN request was handed to queueRequest, which still drops it while
        // sdkReady is false; the login itself runs later on the executor.
        boolean success = false;

        if (adobePassManager != null && JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) == true) {
            queueRequest(new Request(RequestType.LOGIN, new Bundle()));
            success = true;
        } else {
            AnvtLog.e(LOG_TAG2, "Adobe pass manager is not initialized for this user");
        }

        return success;
    }

    /**
     * Queues an Adobe pass logout request.
     */
    protected boolean requestLogout() {
        // Same contract as requestLogin, but for a LOGOUT request.
        boolean success = false;

        if (adobePassManager != null && JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) == true) {
            queueRequest(new Request(RequestType.LOGOUT, new Bundle()));
            success = true;
        } else {
            AnvtLog.e(LOG_TAG2, "Adobe pass manager is not initialized for this user");
        }

        return success;
    }

    /**
     * Queue up a new request. Requests are dropped while the SDK is not ready.
     *
     * @param newRequest - request to be queue.
     */
    protected void queueRequest(Request newRequest) {

        // Nothing wakes the executor here; it picks up the request on its next 200 ms poll.
        // Dropped requests are not logged.
        if (sdkReady.get() == true) {
            synchronized (requestQueue) {
                requestQueue.add(newRequest);
            }
        }
    }

    /**
     * Async checking of adobe information.
     */
    protected void requestAuthnCheck() {
        // The check runs on the executor, and its result arrives as ADOBEPASS_USER_AUTHENTICATED
        // or ADOBEPASS_USER_NOT_AUTHENTICATED from checkAuthentication.
        if (adobePassManager != null && JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) == true) {
            // Create an response async
            queueRequest(new Request(RequestType.CHECK_AUTHN, new Bundle()));
        } else {
            AnvtLog.e(LOG_TAG2, "Adobe pass manager is not initialized for this user");
        }
    }

    /**
     * Initialize Adobe pass service manager and engine.
     */
    protected void initAdobePass() {
        // Called from the constructor, before either worker thread starts.
        boolean createAP = false;

        // Mark us as not ready until we are.
        sdkReady.set(false);
        // Any earlier manager reference is dropped before deciding whether a new one is needed.
        adobePassManager = null;

        // With the context gone, the method returns with sdkReady false, so queueRequest drops
        // requests until something sets it.
        if (contextRef.get() == null) {
            AnvtLog.d(LOG_TAG2, "Context is null");
            return;
        }

        // Sort through configuration options to determine if adobe pass must be created
        if (JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) && JalvilixConfig.getInstance().plugin.isActive(JalvilixConfig.Plugin.adobepass)) {
            // Adobe Pass is created only when mvpd authorization is enabled and the adobepass
            // plugin is active.
            createAP = true;
        }

        AnvtLog.d(LOG_TAG2, "AdobePassManager creation needed: " + createAP);

        if (createAP == true) {
            // Creation is posted to the main thread. In this class, sdkReady then becomes true
            // only when handleAdobePassEvent receives EVENT_INIT_SUCCESS.
            new Handler(Looper.getMainLooper()).post(new AdobePassManagerInitializer(this));
        } else {
            // Process is ready.... Partner does not use adobe pass.
            sdkReady.set(true);

            // Uses the same lock as initPlayer2, so SDK_READY is not missed when the player is set
            // up concurrently.
            synchronized (sdkReady) {
                if (hasPlayer() == true) {
                    notifyDataListener(JalvilixGlobals.DataEvent.SDK_READY, "SDK Ready", new Bundle());
                }
            }
        }
    }

    protected boolean loginWithTempPass(String mvpdid) {
        // Config and the data store take the new mvpd id immediately on the calling thread. Only
        // the Adobe Pass selection waits for the executor, and that part is dropped while the SDK
        // is not ready; the method always returns true.
        JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.mvpdId, mvpdid);

        getDataStore().setMvpd(JalvilixPost.AuthParam.MVPD, mvpdid);

        // Execute mvpd setting in adobe pass on the executor thread.
        Bundle bundle = new Bundle();
        bundle.putString("mvpd", mvpdid);
        queueRequest(new Request(RequestType.ADOBE_LOGIN_TEMP, bundle));

        return true;
    }

    protected boolean isSdkReady() {
        return sdkReady.get();
    }

    protected boolean setMvpdId(String mvpdid) {
        // Update config
        JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.mvpdId, mvpdid);
        getDataStore().setMvpd(JalvilixPost.AuthParam.MVPD, mvpdid);

        // When an instance exists, the macro manager is sent the new id as a synthetic
        // EVENT_MVPD_ID event, alongside the config and data store updates.
        MacroManager macroManager = MacroManager.getInstance();

        if (macroManager != null) {
            Bundle extra = new Bundle();
            extra.putString("mvpd_id", mvpdid);
            macroManager.handleAdobePassEvent(AdobePassBase.AdobePassEvent.EVENT_MVPD_ID, extra);
        }

        return true;
    }

    protected boolean setGeoZip(String geozip) {
        // The geo zip goes to both the data store and config, whereas setGeoState only updates the
        // data store.
        getDataStore().setServiceZip(JalvilixPost.GeoParam.GZIP, geozip);
        JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.geoZip, geozip);

        return true;
    }

    protected boolean setGeoState(String geostate) {
        getDataStore().setServiceZip(JalvilixPost.GeoParam.GST, geostate);

        return true;
    }

    /**
     * Tells us where you live.
     *
     * @param homezip - home zip code.
     * @return true if successful otherwise false.
     */
    protected boolean setHomeZip(String homezip) {

        // Anything longer than five characters counts as an extended zip: 12345 is sent as HZIP,
        // 12345-6789 as EHZIP. homezip must not be null here.
        if (homezip.length() > 5) {
            getDataStore().setServiceZip(JalvilixPost.GeoParam.EHZIP, homezip);
        } else {
            getDataStore().setServiceZip(JalvilixPost.GeoParam.HZIP, homezip);
        }

        JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.homezip, homezip);

        return true;
    }

    /**
     * Tells us where you live.
     *
     * @param homestate - home state
     * @return true if successful otherwise false.
     */
    protected boolean setHomeState(String homestate) {
        getDataStore().setServiceZip(JalvilixPost.GeoParam.HST, homestate);

        return true;
    }

    protected void clearRequestQueue() {
        synchronized (requestQueue) {
            // Discards every pending request, including feed URLs waiting for their next pass; a
            // request the executor has already taken still runs.
            requestQueue.clear();
        }
    }

    /**
     * Main data event notifier. Also forwards the event to the analytics manager.
     *
     * @param event - event type
     * @param desc  - event description may be auto generated by us.
     * @param extra - extra information associated with the event.
     */
    protected boolean notifyDataListener(JalvilixGlobals.DataEvent event, String desc, Bundle extra) {
        // Report tracking information
        if (analyticsTracker != null) {
            analyticsTracker.dispatchDataEvent(event, desc, extra);
        }

        boolean handled = false;

        // Stays false when no data listener is registered, and callers such as onVideoEvent and
        // handleVideoJson take that as leave to proceed themselves.
        if (dataEventListener != null)
            handled = dataEventListener.onDataEvent(event, desc, extra);

        return handled;
    }

    protected void queueNewEvent(boolean isMCP, String timedID) {
        Bundle extra = new Bundle();
        extra.putBoolean("isMCP", isMCP);
        extra.putString("newEventID", timedID);
        queueRequest(new Request(RequestType.HANDLE_NEW_EVENT, extra));
    }

    /**
     * Handles state transition.
     *
     * @param event - event causing transition.
     * @param extra - state change information. (Reserved should be set to null.)
     * @param ref   - alternative state change information.
     */

    protected synchronized boolean onStateEvent(StateEvent event, Bundle extra, Object ref) {
        // Synchronized on this object, so transitions from the pusher, the executor and the player
        // callback threads apply one at a time. Returns false whenever an event arrives in an
        // unexpected state, and the state is then forced to IDLE.
        boolean effectiveEvent = true;

        if (event == StateEvent.PLAY_REQ) {
            // Accepted only from PLAYING or IDLE, matching the check in PlayRequestPusher. The
            // request payload, if set, becomes the playbackOptions that handleVideoJson and
            // checkNewEventAuthorization read.
            if (state == PlayerState.PLAYING || state == PlayerState.IDLE) {
                Request req = (Request) ref;
                setState(PlayerState.PREPARING, event);

                if (req.getPayload() != null) {
                    playbackOptions = (JalvilixPlaybackOptions) req.getPayload();
                }

                // Queue up the request
                queueRequest(req);
            } else {
                AnvtLog.e(LOG_TAG2, "Received " + event + " event in " + state + " ignoring and moving to IDLE!!!");
                setState(PlayerState.IDLE, event);
                effectiveEvent = false;
            }
        } else if (event == StateEvent.PREPARE_ERROR) {
            if (state == PlayerState.PREPARING) {
                setState(PlayerState.IDLE, event);
            } else {
                AnvtLog.e(LOG_TAG2, "Received " + event + " event in " + state + " ignoring and moving to IDLE!!!");
                setState(PlayerState.IDLE, event);

                effectiveEvent = false;
            }
        } else if (event == StateEvent.PREPARE_SUCCESS) {
            if (state == PlayerState.PREPARING) {
                // Preparation succeeded; BUFFERING then waits for VIDEO_STARTED to move to
                // PLAYING.
                setState(PlayerState.BUFFERING, event);
            } else {
                AnvtLog.e(LOG_TAG2, "Received " + event + " event in " + state + " ignoring and moving to IDLE!!!");
                setState(PlayerState.IDLE, event);

                effectiveEvent = false;
            }
        } else if (event == StateEvent.VIDEO_STARTED) {
            // In PLAYING or AUTHORIZING the start is accepted without a state change; only
            // BUFFERING advances.
            if (state == PlayerState.BUFFERING || state == PlayerState.PLAYING || state == PlayerState.AUTHORIZING) {
                if (state == PlayerState.BUFFERING)
                    setState(PlayerState.PLAYING, event);
            } else {
                AnvtLog.e(LOG_TAG2, "Received " + event + " event in " + state + " ignoring and moving to IDLE!!!");
                setState(PlayerState.IDLE, event);

                effectiveEvent = false;
            }
        } else if (event == StateEvent.VIDEO_ENDED) {
            if (state == PlayerState.PLAYING) {
                // Just need to set to IDLE, video is ended
                setState(PlayerState.IDLE, event);
            } else {
                AnvtLog.e(LOG_TAG2, "Received " + event + " event in " + state + " ignoring and moving to IDLE!!!");
                setState(PlayerState.IDLE, event);

                effectiveEvent = false;
            }
        } else if (event == StateEvent.NEW_EVENT_STARTED) {
            // A new program puts playback into AUTHORIZING until AUTHZ_SUCCESS or AUTHZ_FAIL
            // arrives.
            if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING || state == PlayerState.AUTHORIZING) {
                setState(PlayerState.AUTHORIZING, event);
            } else {
                AnvtLog.e(LOG_TAG2, "Received " + event + " event in " + state + " ignoring and moving to IDLE!!!");
                setState(PlayerState.IDLE, event);

                effectiveEvent = false;
            }
        } else if (event == StateEvent.AUTHZ_SUCCESS) {
            if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING || state == PlayerState.AUTHORIZING) {
                setState(PlayerState.PLAYING, event);
            } else {
                AnvtLog.e(LOG_TAG2, "Received " + event + " event in " + state + " ignoring and moving to IDLE!!!");
                setState(PlayerState.IDLE, event);

                effectiveEvent = false;
            }
        } else if (event == StateEvent.AUTHZ_FAIL) {
            if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING || state == PlayerState.AUTHORIZING) {
                setState(PlayerState.IDLE, event);
            } else {
                AnvtLog.e(LOG_TAG2, "Received " + event + " event in " + state + " ignoring and moving to IDLE!!!");
                setState(PlayerState.IDLE, event);

                effectiveEvent = false;
            }
        } else if (event == StateEvent.STOP_VIDEO_REQ) {
            // Stopping is accepted from any state.
            setState(PlayerState.IDLE, event);
        } else {
            AnvtLog.e(LOG_TAG2, "Unknown event?? " + event + " in " + state + " ignoring and moving to IDLE!!!");
            setState(PlayerState.IDLE, event);

            effectiveEvent = false;
        }

        return effectiveEvent;
    }

    /**
     * Check user authentication status.
     */
    protected void checkAuthentication() {
        Bundle extra = new Bundle();
        AdobePassManager.AuthResult authResult = null;

        if (adobePassManager != null) {
            // Blocking Adobe Pass call on the executor thread; a missing manager or a null result
            // counts as not authenticated.
            authResult = adobePassManager.checkAuthentionSynch();
        }

        if (authResult != null && authResult.isSuccess()) {
            // Great we are authenticated.
            String mvpd = authResult.getMvpdId();
            extra.putBoolean("authenticated", true);
            extra.putString("mvpdID", mvpd);
            // On success the mvpd id is reported under mvpdID; a failure sends the same keys with
            // authenticated false and an empty id.
            notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_USER_AUTHENTICATED, "User is authenticated.", extra);
        } else {
            // User is not authenticated. Can report back.
            extra.putBoolean("authenticated", false);
            extra.putString("mvpdID", "");
            notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_USER_NOT_AUTHENTICATED, "User is not authenticated.", extra);
        }
    }

    /**
     * Initializes the Adobe pass manager with the configured parameters.
     */
    protected boolean initAdobePassManager() {
        boolean good = false;

        String server_url = JalvilixConfig.getInstance().adobepass.getAdobeParam(JalvilixConfig.AdobeParam.server_url);
        String adobe_pass_password = JalvilixConfig.getInstance().adobepass.getAdobeParam(JalvilixConfig.AdobeParam.adobepass_password);
        String credential = JalvilixConfig.getInstance().adobepass.getAdobeParam(JalvilixConfig.AdobeParam.credential);
        String requestor = JalvilixConfig.getInstance().adobepass.getAdobeParam(JalvilixConfig.AdobeParam.requestor);

        // adobePassManager must already be assigned when this is called; the four values come from
        // the adobepass section of config.
        good = adobePassManager.init(server_url, requestor, credential, adobe_pass_password);
        return good;
    }

    /**
     * Authorization and entitlement request.
     */
    protected boolean authorizeWithAdobePass(String rating) {
        AdobePassManager.AuthResult authResult = null;
        AdobePassManager.AuthResult authentionResult = null;

        if (adobePassManager != null) {
            // The authentication result is shown to the listener before any decision is made, as
            // an empty bundle when the call returned null.
            authentionResult = adobePassManager.checkAuthentionSynch();

            // Present adobe pass authentication info to data listener.
            notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_AUTHN_RESP, "Adobe authenticaiton response", authentionResult == null ? new Bundle() : authentionResult.getBundle());
        }

        boolean success = false;
        String reason = "";
        JalvilixGlobals.AuthZError authZError = null;
        Bundle extra = null;


        // Check to see if the MVPDID is null before making an authorization call
        if (authentionResult == null || authentionResult.getMvpdId() == null) {

            // Clear mvpd id in data store.
            getDataStore().setMvpd(JalvilixPost.AuthParam.MVPD, "");

            // Provide different error depending on why authN failed
            if (authentionResult == null) {
                // A null result is treated as a network problem and a result without an mvpd id as
                // not authenticated; both cases clear the stored mvpd.
                authZError = JalvilixGlobals.AuthZError.AUTHZ_NETWORK;
                success = false;
                reason = "Adobe authZ has failed.";
            } else {
                authZError = JalvilixGlobals.AuthZError.AUTHZ_ADOBE_AUTHN;
                success = false;
                reason = "Adobe authZ has failed.";
            }

        } else {
            // MVPD ID is good, so make authorization call with the token parameter
            setMvpdId(authentionResult.getMvpdId());

            String resource = JalvilixConfig.getInstance().adobepass.getAdobeParam(JalvilixConfig.AdobeParam.resource_id);

            if (JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) != null && JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId).equalsIgnoreCase("Comcast_SSO")) {
                // For the Comcast_SSO mvpd the resource becomes a composite string built from the
                // upper-cased resource id and rating, so rating must not be null here.
                resource = AdobePassManager.getComcastAuthZResourceStr(JalvilixConfig.getInstance().adobepass.getAdobeParam(JalvilixConfig.AdobeParam.resource_id).toUpperCase(Locale.US), "urn:tve:tms:1234", "urn:tve:tms:1234", rating.toUpperCase(Locale.US));

                Bundle bundleextra = new Bundle();
                bundleextra.putString("comcastAuthZResStr", resource);
                resource = bundleextra.getString("comcastAuthZResStr");
            }

            // Blocking authorization for the chosen resource. A null or unsuccessful result fails
            // with AUTHZ_ADOBE_AUTHZ and passes Adobe's bundle along.
            authResult = adobePassManager.checkAuthorizationSynch(resource);

            // Report response for integrator to handle.
            notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_AUTHZ_RESP, "got adobepass authz response", authResult == null ? new Bundle() : authResult.getBundle());

            if (authResult == null || authResult.isSuccess() == false) {
                // Authorization has failed. Back user out.
                if (authResult != null) {
                    extra = authResult.getBundle();
                }
                authZError = JalvilixGlobals.AuthZError.AUTHZ_ADOBE_AUTHZ;
                success = false;
                reason = "Adobe authZ has failed.";
            } else {
                // Authorization has succeeded, so save the token value
                getDataStore().setMvpd(JalvilixPost.AuthParam.SHORT_TOKEN, authResult.getToken());
                // The short token is kept both in the data store and in config.
                JalvilixConfig.getInstance().userInfo.setUserInfo(JalvilixConfig.UserInfo.mvpdToken, authResult.getToken());
                success = true;

                String metaDataType = "zip";

                // Comcast Single Sign on section
                if (JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) != null && JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId).equals("Comcast_SSO")) {
                    // Only an exact Comcast_SSO match requests encryptedZip metadata; any other id
                    // requests zip.
                    metaDataType = "encryptedZip";
                }

                // Get metadata for home zip
                authResult = null;

                if (adobePassManager != null) {
                    authResult = adobePassManager.getUserMetadataSync(metaDataType);

                    // Notify user
                    notifyDataListener(JalvilixGlobals.DataEvent.ADOBEPASS_METADATA_RESP, "Got adobepass metadata response", authResult == null ? new Bundle() : authResult.getBundle());
                }

                // Determine authorization status
                if (authResult == null || authResult.isSuccess() == false) {
                    // A missing home zip is only logged; authorization still succeeds.
                    AnvtLog.d(LOG_TAG2, "Unable to determine home zip!!! Response received: " + (authResult == null));
                } else {
                    String homezip = authResult.getZip();

                    if (homezip == null) {
                        homezip = "";
                    }

                    // Bracketed values are unwrapped: [12345] becomes 12345.
                    if (homezip != null && homezip.startsWith("[") && homezip.endsWith("]")) {
                        homezip = homezip.substring(1, homezip.length() - 1);
                    }

                    AnvtLog.d(LOG_TAG2, "Setting home zip as: " + homezip);
                    setHomeZip(homezip);
                }
            }
        }


        if (success) {
            // Send auth success msg
            notifyDataListener(JalvilixGlobals.DataEvent.AUTHZ_SUCCESS, "AuthZ success", new Bundle());
            // Success is announced to the listener first and then to the state machine as
            // AUTHZ_SUCCESS.
            onStateEvent(StateEvent.AUTHZ_SUCCESS, null, null);
        } else {
            AnvtLog.d(LOG_TAG2, "Authorization result: " + success + " reason: " + reason);
            // Notify error and pull player
            failAuthorization(reason, authZError, extra);
        }

        return success;
    }

    /**
     * Generic auth call. Handle all auth types depending on account setup.
     */
    protected boolean authorize(boolean checkAuthentication, boolean checkEntitlement, String rating) {
        // Starts as true, so with neither check requested the call succeeds without contacting
        // anything.
        boolean success = true;

        if (checkAuthentication) {
            // A failed authentication stops here, before entitlement is checked.
            success = authorizeWithAdobePass(rating);

            if (success == false) {
                return success;
            }
        }

        if (checkEntitlement) {

            // An mvpd id that config marks as a temporary pass skips the TVE backend check.
            if (JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) && JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) != null &&
                    JalvilixConfig.getInstance().adobepass.isTempPass(JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId))) {
                // Temporary pass is always approved.
                success = true;
            } else {
                success = checkTveAuthorization();
            }
        }

        return success;
    }

    /**
     * TVE authorization check. The backend does not throw for auth failures, so this translates
     * its response into an authorization result.
     *
     * @return - true for good authZ and false for bad AuthZ
     */
    protected boolean checkTveAuthorization() {
        AdobePassManager.AuthResult authentionResult = null;
        Duple resp = null;
        boolean success = false;

        // Not-authorized code classes (code / 10) grouped by failure type.
        int[] homeZipCodes = new int[]{30, 34};
        int[] geozipcodes = new int[]{32, 33, 35};
        int[] deviceCodes = new int[]{31};

        AnvtLog.d(LOG_TAG2, "Entering TVE Check");

        // Check adobe pass to get their zip
        AnvtLog.d(LOG_TAG2, "MVPDID is " + JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) + " while homezip is " + JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.homezip));

        // When no mvpd id is known yet, one is pulled from Adobe Pass first; a missing result
        // stores an empty mvpd in the data store only.
        if (JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId) == null || JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.mvpdId).equals("")) {
            authentionResult = null;

            if (adobePassManager != null) {
                authentionResult = adobePassManager.checkAuthentionSynch();
            }

            if (authentionResult == null || authentionResult.getMvpdId() == null) {
                // Clear mvpd id in data store.
                String mvpd = "";
                AnvtLog.d(LOG_TAG2, "Null MVPD id");

                getDataStore().setMvpd(JalvilixPost.AuthParam.MVPD, mvpd);
                AnvtLog.d(LOG_TAG2, "Setting mvpd from AuthN without AuthZ required and got empty value");
            } else {
                String mvpd = authentionResult.getMvpdId();
                AnvtLog.d(LOG_TAG2, "Setting mvpd id to be : " + mvpd);
                setMvpdId(mvpd);
            }
        }

        // Fetch the home zip if it is not known yet.
        if (JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.homezip) == null || JalvilixConfig.getInstance().userInfo.getUserInfo(JalvilixConfig.UserInfo.homezip).equals("")) {

            // Home zip metadata is fetched only when none is stored; a failed lookup stores an
            // empty string through setHomeZip.
            authentionResult = adobePassManager == null ? null : adobePassManager.getUserMetadataSync("zip");

            String homezip = authentionResult == null ? null : authentionResult.getZip();

            if (homezip == null)
                homezip = "";

            if (homezip != null && homezip.startsWith("[") && homezip.endsWith("]")) {
                homezip = homezip.substring(1, homezip.length() - 1);
            }

            AnvtLog.d(LOG_TAG2, "Setting home zip as: " + homezip);
            setHomeZip(homezip);
        }

        AnvtLog.d(LOG_TAG2, "Doing TVE AuthZ check call");

        // Check to see if the TVE server is serving up a video with a user restriction
        resp = getDataStore().checkTveAuthorized();
        // f2 carries the backend's JSON text, and a null f2 is treated below as a connection
        // failure.
        boolean authorized = (Boolean) resp.f1;
        String response = (String) resp.f2;

        Bundle bundle = new Bundle();
        bundle.putBoolean("f1", authorized);
        bundle.putString("f2", response);
        bundle.putBoolean("f1", authorized);
        bundle.putString("f2", response);

        // Copy resp
        resp = new Duple(bundle.getBoolean("f1", authorized), bundle.getString("f2", response));

        // Process return request
        try {
            if (resp.f2 == null) {
                reportLoadFailure(JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue(), "Unable to connect to backend");
                failAuthorization("Unable to access server", JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                success = false;
            } else {
                int notAuthorizedCode = -1;
                String notAuthorizedReason = "TVE authorization has failed.";
                // Parse errors and a missing user object are caught below and reported as
                // AUTHZ_BACKEND_FAILURE.
                JSONObject data = new JSONObject((String) resp.f2);
                JSONObject userobj = data.getJSONObject("user");

                if (userobj.has("not_authorized_code"))
                    notAuthorizedCode = userobj.getInt("not_authorized_code");

                // Any not_authorized_code of zero or more denies access; without the field the
                // value stays -1 and authorization succeeds.
                if (notAuthorizedCode >= 0) {
                    if (userobj.has("not_authorized_reason")) {
                        notAuthorizedReason = userobj.getString("not_authorized_reason");
                        // reportLoadFailure is called only when a reason string comes with the
                        // code, and it maps the raw code through its own tables.
                        reportLoadFailure(notAuthorizedCode, notAuthorizedReason);
                    }

                    // Determine error from auth code
                    success = false;

                    boolean homezipFound = false;
                    boolean geoFound = false;
                    boolean deviceFound = false;

                    // Integer division already truncates, so 340 and 349 both give class 34.
                    int errorClass = (int) Math.floor(notAuthorizedCode / 10);

                    for (int i = 0; i < homeZipCodes.length; i++) {
                        if (homeZipCodes[i] == errorClass) {
                            success = false;
                            homezipFound = true;
                            break;
                        }
                    }

                    if (homezipFound == false) {
                        for (int i = 0; i < geozipcodes.length; i++) {
                            if (geozipcodes[i] == errorClass) {
                                success = false;
                                geoFound = true;
                                break;
                            }
                        }
                    }

                    if (geoFound == false) {
                        for (int i = 0; i < deviceCodes.length; i++) {
                            if (deviceCodes[i] == errorClass) {
                                success = false;
                                deviceFound = true;
                                break;
                            }
                        }
                    }

                    // A home zip match takes priority, then geo, then device; any other class,
                    // such as 36 from code 367, is reported as geo zip.
                    if (homezipFound) {
                        failAuthorization(notAuthorizedReason, JalvilixGlobals.AuthZError.AUTHZ_TVE_HOME_ZIP, new Bundle());
                    } else if (geoFound) {
                        failAuthorization(notAuthorizedReason, JalvilixGlobals.AuthZError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                    } else if (deviceFound) {
                        failAuthorization(notAuthorizedReason, JalvilixGlobals.AuthZError.AUTHZ_DEVICE_RESTRICTION, new Bundle());
                    } else {
                        // Default to geozip anything else is probably the same
                        failAuthorization(notAuthorizedReason, JalvilixGlobals.AuthZError.AUTHZ_TVE_GEO_ZIP, new Bundle());
                    }
                } else {
                    // Auth check was good
                    success = true;
                    onStateEvent(StateEvent.AUTHZ_SUCCESS, null, null);
                }
            }
        } catch (Exception e) {
            AnvtLog.e(LOG_TAG2, "resp.f2 is not construct JSON");
            success = false;
            failAuthorization("TVE Authorization has failed parsing error: " + e.getMessage(), JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Runs on the executor for each HANDLE_NEW_EVENT request. It fetches the new program's
     * metadata and lets the listener take over; otherwise it decides whether the program needs
     * mvpd or TVE authorization, and then approves at once, fails, or queues an AUTHORIZE request.
     */
    protected void checkNewEventAuthorization(boolean isMCP, String newEventID) {
        boolean mvpdEnforce = false;
        boolean tveEnforce = false;
        Bundle newRequestBundle = new Bundle();

        String authMetaDataString = getDataStore().fetchEventMetadata(isMCP, newEventID);
        JSONObject metaDataJson = null;

        Bundle extra = new Bundle();
        // The listener may replace metaDataString in this bundle, and the value is read back after
        // it returns.
        extra.putString("metaDataString", authMetaDataString);

        boolean handled = notifyDataListener(JalvilixGlobals.DataEvent.NEW_PROGRAM_METADATA, "Linear metadata: " + authMetaDataString, extra);

        // Client is going to handle this data. The SDK will not perform any more validation.
        if (handled) {
            return;
        }

        authMetaDataString = extra.getString("metaDataString", authMetaDataString);

        // Enters AUTHORIZING before the checks. Each path below ends with AUTHZ_SUCCESS, with a
        // failure, or with VIDEO_STARTED after queueing authorization.
        onStateEvent(StateEvent.NEW_EVENT_STARTED, null, null);

        // Enforcement needs both config and the current playback options, and playbackOptions must
        // have been set by an earlier PLAY_REQ.
        if (JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.mvpd) && playbackOptions.entitlementInfo.enforcedAdobePassAuth == true) {
            mvpdEnforce = true;
        }

        if (JalvilixConfig.getInstance().auth.isAuthorizationEnabled(JalvilixConfig.AuthParams.tve) && playbackOptions.entitlementInfo.enforcedTVEAuth == true) {
            tveEnforce = true;
        }

        if (authMetaDataString == null) {
            // Missing metadata causes a failure only when some authorization is enforced;
            // otherwise the program is approved.
            if (mvpdEnforce || tveEnforce) {
                failAuthorization("Unable to connect to metadata server.", JalvilixGlobals.AuthZError.AUTHZ_NETWORK, new Bundle());
            } else {
                onStateEvent(StateEvent.AUTHZ_SUCCESS, null, null);
            }
        } else {
            try {
                metaDataJson = new JSONObject(authMetaDataString);

                if (mvpdEnforce == false && tveEnforce == false) {
                    onStateEvent(StateEvent.AUTHZ_SUCCESS, null, null);
                } else {
                    if (metaDataJson.has("exception")) {
                        failAuthorization(metaDataJson.getJSONObject("exception").has("user_msg") ? metaDataJson.getJSONObject("exception").getString("user_msg") : "TVE authorization has failed.", JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                    } else {
                        // Now to pull out the values we need
                        JSONObject customMetadata = metaDataJson.getJSONObject("event").getJSONObject("custom_metadata_map");

                        if (customMetadata == null) {
                            failAuthorization("Invalid response from backend: " + customMetadata, JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                        } else {
                            if (customMetadata.has("rovi_tv_rating")) {
                                newRequestBundle.putString("rating", customMetadata.getString("rovi_tv_rating"));
                            }

                            if (mvpdEnforce == true && customMetadata.has("authenticated")) {
                                // Per-program flags can only lower enforcement: authenticated or
                                // tveauthorized set to anything but yes (any case) turns that
                                // check off. Example: mvpd enforced, authenticated no and TVE off
                                // gives an immediate AUTHZ_SUCCESS.
                                mvpdEnforce = customMetadata.getString("authenticated").equalsIgnoreCase("yes") ? true : false;
                            }

                            if (tveEnforce == true && customMetadata.has("tveauthorized")) {
                                tveEnforce = customMetadata.getString("tveauthorized").equalsIgnoreCase("yes") ? true : false;
                            }

                            if (mvpdEnforce == false && tveEnforce == false) {
                                onStateEvent(StateEvent.AUTHZ_SUCCESS, null, null);
                            } else {
                                if (mvpdEnforce || tveEnforce) {
                                    // Queue up request
                                    newRequestBundle.putBoolean("mvpd", mvpdEnforce);
                                    newRequestBundle.putBoolean("tve", tveEnforce);
                                    // The AUTHORIZE request carries the program's rovi_tv_rating
                                    // when present, and run() passes it to authorize.
                                    queueRequest(new Request(RequestType.AUTHORIZE, newRequestBundle));
                                }

                                // The player is not stopped while authorization is pending; in
                                // AUTHORIZING this event leaves the state unchanged.
                                onStateEvent(StateEvent.VIDEO_STARTED, null, null);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Unparseable metadata, or missing event fields, are tolerated when nothing is
                // enforced.
                if (mvpdEnforce == false && tveEnforce == false) {
                    onStateEvent(StateEvent.AUTHZ_SUCCESS, null, null);
                } else {
                    failAuthorization("Unable to parse metadata JSON:" + authMetaDataString + "\t" + e.getMessage(), JalvilixGlobals.AuthZError.AUTHZ_BACKEND_FAILURE, new Bundle());
                }
            }
        }
    }

    /**
     * Set state var to the new state, logging the transition and its event.
     *
     * @param newState - state we now want
     * @param msg      - event causing the transition
     */
    protected synchronized void setState(PlayerState newState, StateEvent msg) {
        // Every transition is logged with its cause, including the forced IDLE fallbacks.
        AnvtLog.d(LOG_TAG2, "CHANGING STATE: " + state + " --> " + newState + "\t " + msg);
        state = newState;
    }

    /**
     * Internal method use to notify of authentication and authorization failure.
     *
     * @param msg   - reason for failure
     * @param error - error code see documentation
     * @param extra - supplemental bundle, may be null.
     */
    private boolean failAuthorization(String msg, JalvilixGlobals.AuthZError error, Bundle extra) {
        AnvtLog.e(LOG_TAG2, "Authorization has failed. " + msg);

        if (extra == null) {
            extra = new Bundle();
        }

        // The listener receives the enum ordinal, so reordering JalvilixGlobals.AuthZError changes
        // the number integrators see.
        extra.putInt("authzErrorID", error.ordinal());

        // The state drops to IDLE before the player stops, and the listener's return value becomes
        // the result.
        onStateEvent(StateEvent.AUTHZ_FAIL, null, null);
        stopPlayer();

        return notifyDataListener(JalvilixGlobals.DataEvent.AUTHZ_ERROR, msg, extra);
    }

    /**
     * Validates every URL before queueing, so one malformed entry rejects the whole list and
     * nothing is fetched. The list object itself becomes the request payload.
     */
    private boolean queueMcpFeedRequest(ArrayList urlFeeds) {
        if (urlFeeds != null) {
            AnvtLog.d(LOG_TAG2, "JalvilixSDK::getMCPFeed:" + urlFeeds);

            // Validate urls
            for (String url : (ArrayList<String>) urlFeeds) {
                try {
                    new URL(url);
                } catch (MalformedURLException e) {
                    AnvtLog.e(LOG_TAG2, "Bad url for mpx feed: " + url);
                    return false;
                }
            }

            Request feedRequest = new Request(RequestType.GET_MCP_FEED, new Bundle());
            feedRequest.setPayload(urlFeeds);

            // Dropped silently while the SDK is not ready, though true is still returned.
            queueRequest(feedRequest);
        } else {
            AnvtLog.e(LOG_TAG2, "JalvilixSDK::getMCPFeed:" + urlFeeds);
            AnvtLog.e(LOG_TAG2, "JalvilixSDK::getMCPFeed: Please don't set urls to null.");

            return false;
        }
        return true;
    }

    /**
     * Maps a backend or internal error code to a VideoLoadFailureType and sends
     * VIDEO_LOAD_FAILURE. The first matching table wins, in the order network, developer, channel,
     * geo zip, home zip, mvpd, device, with GENERIC as the fallback. Example: 305 gives
     * JALVILIX_GEOZIP_RESTRICTION and 342 gives JALVILIX_CHANNEL_RESTRICTION.
     */
    private void reportLoadFailure(int errorcode, String msg) {
        JalvilixGlobals.VideoLoadFailureType error = JalvilixGlobals.VideoLoadFailureType.GENERIC;
        Bundle errorExtra = null;

        // Handle null failure message.
        if (msg == null)
            msg = "Video load has failed.";

        int[] channelLevelCodes = new int[]{342, 346, 356};
        int[] mvpdLevelCodes = new int[]{308, 339, 340, 343, 345, 347, 351, 353, 354, 355, 357, 360};
        int[] homezipLevelCodes = new int[]{303, 300, 301, 302, 304, 341};
        int[] geozipLevelCodes = new int[]{305, 327, 321, 324, 325, 338};
        int[] deviceCodes = new int[]{380, 381};

        // Check network errors first.
        if (errorcode == JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE.getValue()) {
            error = JalvilixGlobals.VideoLoadFailureType.NETWORK_FAILURE;
        } else if (errorcode == JalvilixGlobals.VideoLoadFailureType.DEVELOPER.getValue()) {
            error = JalvilixGlobals.VideoLoadFailureType.DEVELOPER;
        }

        if (error == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            // Check channel level codes
            for (int i = 0; i < channelLevelCodes.length; i++) {
                if (channelLevelCodes[i] == errorcode) {
                    error = JalvilixGlobals.VideoLoadFailureType.JALVILIX_CHANNEL_RESTRICTION;
                    break;
                }
            }
        }

        if (error == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            // Check geo zip level codes
            for (int i = 0; i < geozipLevelCodes.length; i++) {
                if (geozipLevelCodes[i] == errorcode) {
                    error = JalvilixGlobals.VideoLoadFailureType.JALVILIX_GEOZIP_RESTRICTION;
                    break;
                }
            }
        }

        if (error == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            // Check homezip level codes
            for (int i = 0; i < homezipLevelCodes.length; i++) {
                if (homezipLevelCodes[i] == errorcode) {
                    error = JalvilixGlobals.VideoLoadFailureType.JALVILIX_HOMEZIP_RESTRICTION;
                    break;
                }
            }
        }

        if (error == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            // Check mvpd level codes
            for (int i = 0; i < mvpdLevelCodes.length; i++) {
                if (mvpdLevelCodes[i] == errorcode) {
                    error = JalvilixGlobals.VideoLoadFailureType.JALVILIX_MVPD_RESTRICTION;
                    break;
                }
            }
        }

        if (error == JalvilixGlobals.VideoLoadFailureType.GENERIC) {
            for (int i = 0; i < deviceCodes.length; i++) {
                if (deviceCodes[i] == errorcode) {
                    error = JalvilixGlobals.VideoLoadFailureType.JALVILIX_DEVICE_RESTRICTION;
                    break;
                }
            }
        }

        // The listener gets the message, the mapped type value and the raw code. For example, 345
        // gives JALVILIX_MVPD_RESTRICTION with errorCode 345, and 999 gives GENERIC.
        errorExtra = new Bundle();
        errorExtra.putString("message", msg);
        errorExtra.putInt("errorType", error.getValue());
        errorExtra.putInt("errorCode", errorcode);

        notifyDataListener(JalvilixGlobals.DataEvent.VIDEO_LOAD_FAILURE, msg, errorExtra);
    }

    /**
     * The following enums and internal classes define the primary request types
     * processed by the SDK+ and how they are passed to the executor thread.
     */
    protected enum StateEvent {
        /**
         * PLAY_REQ is the only event that carries a Request in ref and queues work for the
         * executor.
         */
        PLAY_REQ,
        PREPARE_ERROR,
        PREPARE_SUCCESS,
        VIDEO_STARTED,
        VIDEO_ENDED,
        NEW_EVENT_STARTED,
        AUTHZ_SUCCESS,
        AUTHZ_FAIL,
        STOP_VIDEO_REQ
    }

    /**
     * Player state.
     */
    protected enum PlayerState {
        /**
         * IDLE and PLAYING are the only states in which a new play request is accepted.
         */
        IDLE,
        PREPARING,
        BUFFERING,
        PLAYING,
        AUTHORIZING
    }

    /**
     * Request types handled by the executor thread.
     */
    protected enum RequestType {
        /**
         * PLAY_MCP carries an id and PLAY_MCP_DIRECT carries video JSON text, both under the same
         * mcpID bundle key.
         */
        PLAY_MCP,
        PLAY_MCP_DIRECT,
        LOGIN_TEMP,
        CHECK_AUTHN,
        GET_AUTHN_TTL,
        LOGOUT,
        LOGIN,
        AUTHORIZE,
        ADOBE_LOGIN_TEMP,
        UPDATE_CONFIG,
        HANDLE_NEW_EVENT,
        GET_MCP_FEED
    }

    public class JalvilixAPI {
        /**
         * Synchronized on the JalvilixAPI instance. Returns false for a null list or any malformed
         * URL, and true once the request is offered to the queue.
         */
        public synchronized boolean getMCPFeed(ArrayList urlFeeds) {
            return queueMcpFeedRequest(urlFeeds);
        }
        public synchronized boolean getMCPFeed(String urlFeed) {
            // Wraps the one URL in a new list, so fetchMcpFeed shortens this private list rather
            // than one the caller holds.
            ArrayList urls = new ArrayList();
            urls.add(urlFeed);
            return queueMcpFeedRequest(urls);
        }
    }

    /**
     * Video API interface.
     */
    public class VideoAPIPlus extends JalvilixCoreSDK.VideoAPI {

        public synchronized boolean load(String id, JalvilixGlobals.VideoType type) {
            boolean playing = false;

            if (id == null || id.isEmpty() == true) {
                AnvtLog.e(LOG_TAG2, "JalvilixSDK::load: " + id);
                AnvtLog.e(LOG_TAG2, "Please don't set video to null.");
            } else {
                playing = load(id, type, JalvilixPlaybackOptions.getInstance());
            }

            return playing;
        }

        public synchronized boolean load(String id, JalvilixGlobals.VideoType type, JalvilixPlaybackOptions options) {
            boolean playing = false;

            if (id == null || id.isEmpty() == true) {
                AnvtLog.e(LOG_TAG2, "JalvilixSDK::load: " + id);
                AnvtLog.e(LOG_TAG2, "Please don't set video to null.");
            } else {
                // Basic checks performed.
                if (hasPlayer() == false) {
                    // No request is queued until initPlayer2 has given the superclass a player.
                    AnvtLog.e(LOG_TAG2, "Player is not initialized");
                } else {
                    // Dispatch the userdata to analytics manager.
                    Bundle extra = new Bundle();

                    if (options.customData != null) {
                        extra.putString("userData", options.customData.toString());
                    }

                    // Custom user data reaches analytics as an internal event before the request
                    // is queued; this event does not pass through onInternalEvent.
                    analyticsTracker.dispatchInternalEvent(EventHub.InternalEvent.JALVILIX_INTERNAL_EVENT_USER_DATA, extra);

                    // All good just queue the request
                    AnvtLog.d(LOG_TAG2, "JalvilixSDK::load: " + id + " | " + type);

                    // Null location fields are normalized to "" in the caller's options object.
                    // For the two-argument load that is the shared JalvilixPlaybackOptions instance.
                    // All four are pushed to the data store before the play request is queued.
                    if (options.userInfo.homeZip == null) {
                        options.userInfo.homeZip = "";
                    }

                    setHomeZip(options.userInfo.homeZip);

                    if (options.userInfo.hst == null) {
                        options.userInfo.hst = "";
                    }

                    setHomeState(options.userInfo.hst);

                    if (options.userInfo.geoZip == null) {
                        options.userInfo.geoZip = "";
                    }

                    setGeoZip(options.userInfo.geoZip);

                    if (options.userInfo.gst == null) {
                        options.userInfo.gst = "";
                    }

                    setGeoState(options.userInfo.gst);

                    // Types other than MCP and MCP_DIRECT queue nothing, yet the method still
                    // returns true.
                    if (type == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP) {
                        queuePlayMcp(id, options);
                    } else if (type == JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT) {
                        queuePlayMcpDirect(id, options);
                    }

                    // True only means the request was put into playQueue; load results arrive
                    // later as data events.
                    playing = true;
                }
            }
            return playing;
        }

        /**
         * Stop the currently playing video.
         */
        @Override
        public synchronized boolean stop() {
            AnvtLog.d(LOG_TAG2, "JalvilixSDK::stop: ");

            // Goes through this class's stopPlayer, so the state machine returns to IDLE first.
            return stopPlayer();
        }
    }

    /**
     * Nielsen opt out API.
     */
    public class AnalyticsAPI {

        /**
         * Query for Nielsen's opt out URL.
         *
         * @return String optout url.
         */
        public String getNielsenUserOptOutUrl() {
            AnvtLog.d(LOG_TAG2, "JalvilixSDK::getNielsenUserOptOutUrl()");
            // Answered synchronously by the analytics manager; the result is null when it gives no
            // response or no optOutUrl key.
            JSONObject response = analyticsTracker.requestData(AnalyticsPlugin.DataRequestType.NIELSEN_GET_OPT_OUT_URL, null);

            if (response != null && response.has("optOutUrl")) {
                return response.optString("optOutUrl", null);
            }

            return null;
        }

        public boolean setNielsenUserOptOutUrl(String url) {
            AnvtLog.d(LOG_TAG2, "JalvilixSDK::setNielsenUserOptOutUrl() " + url);

            JSONObject request = new JSONObject();
            try {
                // Only a JSONException while building the request yields false; the analytics
                // manager's own result is not checked.
                request.put("optOutUrl", url);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            analyticsTracker.requestData(AnalyticsPlugin.DataRequestType.NIELSEN_SET_OPT_OUT_URL, request);

            return true;
        }
    }

    /**
     * Adobe pass API.
     */
    public class AdobePassAPI {

        /**
         * Queues a check whether the user is authenticated.
         */
        public synchronized void checkAuthN() {
            AnvtLog.d(LOG_TAG2, "JalvilixSDK::checkAuthN:");

            requestAuthnCheck();
        }

        public synchronized boolean login() {
            AnvtLog.d(LOG_TAG2, "JalvilixSDK::login:");

            return requestLogin();
        }

        public synchronized boolean loginTempPass(String mvpdId) {
            AnvtLog.d(LOG_TAG2, "JalvilixSDK::login:");

            return loginWithTempPass(mvpdId);
        }

        /**
         * Playback stops before the logout is queued, so the stop happens even when the logout
         * request is dropped.
         */
        public synchronized boolean logout() {
            AnvtLog.d(LOG_TAG2, "JalvilixSDK::logout:");
            // Stop player if running for safety.
            stopPlayer();

            return requestLogout();
        }

        public synchronized boolean setSelectedMVPD(String mvpdId) {
            boolean success = false;

            // Rejects null and the literal string null in any case. Other values, including an
            // empty one, are stored at once without going through Adobe Pass.
            if (mvpdId == null || mvpdId.equalsIgnoreCase("null")) {
                AnvtLog.e(LOG_TAG2, "JalvilixSDK::setSelectedMVPDImpl: " + mvpdId);
                AnvtLog.e(LOG_TAG2, "Please don't set mvpd to null.");
            } else {
                AnvtLog.d(LOG_TAG2, "JalvilixSDK::setSelectedMVPDImpl: " + mvpdId);
                success = setMvpdId(mvpdId);
            }
            return success;
        }
    }

    /**
     * Moves the newest play request from playQueue into the state machine whenever the player is
     * IDLE or PLAYING. While the state is PREPARING, BUFFERING or AUTHORIZING it keeps waiting,
     * and a newer load can replace the waiting request.
     */
    class PlayRequestPusher implements Runnable {

        @Override
        public void run() {

            while (running) {

                // Wait for request...
                synchronized (playQueue) {

                    // Nothing calls notify on playQueue, so the 100 ms timeout is what lets this
                    // loop see new requests and shutdown.
                    while (playQueue.size() == 0 && running) {
                        try {
                            playQueue.wait(100);
                        } catch (InterruptedException e) {
                        }
                    }

                    if (playQueue.size() > 0) {
                        // Locks the pusher itself; onStateEvent, synchronized on the SDK, repeats
                        // the state check before accepting the request.
                        synchronized (this) {
                            if (state == PlayerState.PLAYING || state == PlayerState.IDLE) {
                                // Because the playQueue lock is held here, a concurrent load waits
                                // until this request has been forwarded toward requestQueue.
                                Request active = (Request) playQueue.remove(0);
                                onStateEvent(StateEvent.PLAY_REQ, null, active);
                            }
                        }
                    }
                }
            }

            AnvtLog.d(LOG_TAG2, "Request pushed is gone. ");
        }
    }

    /**
     * The unit of work passed between the public API, the pusher and the executor. type selects
     * the branch in run(), the bundle carries strings and flags, and payload carries one object
     * such as playback options or a feed URL list.
     */
    protected class Request {
        private RequestType type;
        private Bundle bundle;
        // Can only hold one additional object.
        private Object payload;

        /**
         * General request object.
         *
         * @param type   - request type.
         * @param bundle - any associated information, cannot be NULL.
         */
        public Request(RequestType type, Bundle bundle) {
            // The bundle is stored as given; run() reads from it for several types, so it must not
            // be null.
            this.bundle = bundle;
            this.type = type;
        }

        public Object getPayload() {
            return payload;
        }

        public void setPayload(Object payload) {
            this.payload = payload;
        }

        public Bundle getBundle() {
            return bundle;
        }

        public RequestType getType() {
            return type;
        }
    }
}
