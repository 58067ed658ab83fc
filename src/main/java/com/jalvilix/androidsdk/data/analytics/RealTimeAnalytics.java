/*
 * Reports playback health for the current video to a real-time analytics URL by turning player,
 * data, internal and Adobe Pass events into queued report tokens. The event handlers only update
 * per-video fields or append to eventQueue. The constructor starts a background SendLoop that
 * calls sendCycle every sleepMs. Each cycle drains the queue into one ampersand-joined act string,
 * adds identity parameters in buildUrl and fetches the URL. onDataEvent on VIDEO_LOAD_SUCCESS
 * fills those identity fields, and stop ends the loop for good while dropping anything still
 * queued.
 */
package com.jalvilix.androidsdk.data.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.data.adobepass.AdobePassBase.AdobePassEvent;
import com.jalvilix.androidsdk.data.EventHub.InternalEvent;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.JalvilixNetwork;
import com.jalvilix.androidsdk.util.AnvtLog;
import com.jalvilix.androidsdk.util.UtilityFunctions;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeAnalytics extends BaseEventHandler
{
	private static String TAG = RealTimeAnalytics.class.getSimpleName();

	private String serviceUrl;
	private String contentType = "content";
	private String adId;
	private String unsentReport;
	/**
	 * Holding the Context weakly keeps this object from keeping it alive; get() is cast to Context
	 * at each use.
	 */
	private WeakReference contextRef;
	private ReportSender sender;
	/**
	 * Holds the wall-clock time tracking began until VIDEO_STARTED, then is overwritten with the
	 * startup delay in ms that start-ok reports.
	 */
	private long startTime;

	/**
	 * Shared with the send thread: while it is true, each sendCycle adds a PLAYING token carrying
	 * the current bitrate.
	 */
	private AtomicBoolean playing;

	/**
	 * FIFO of ReportEvent values, filled by the event handlers and emptied by the send thread;
	 * every access locks on the list itself.
	 */
	private final LinkedList eventQueue;

	protected String deviceType;
	protected String dmaId;
	protected String uploadId;
	protected String mcpId;
	protected String ownerId;
	protected String sessionId;
	protected String bitrate;

	// instance variables
	int sleepMs;
	/**
	 * SendLoop reads this each iteration; once stop sets it false, the loop exits after its
	 * current sleep and one final sendCycle.
	 */
	boolean running;
	/**
	 * True from PLAY_NEXT_ITEM until the first VIDEO_STARTED; while it is true, ad starts wait for
	 * VIDEO_STARTED, and end or error events report start-fail instead of stopping.
	 */
	private boolean startPending;

	private enum ReportEvent {
		START_TRY,
		START_FAIL,
		START_OK,
		REBUFFER,
		PLAYING,
		AD,
		META_FAIL,
		PLAY_FAIL
	}

	public static class ReportSender
	{
		/**
		 * sendCycle treats a null result as a failed delivery and keeps the URL for a retry.
		 */
		protected String fetch(String url)
		{
			String content = JalvilixNetwork.wgetText(url, 2, 1000, 1000);

			AnvtLog.d(TAG, "RealTime Analytics sent report: " + url + " with response: " + content);

			return content;
		}
	}

	public RealTimeAnalytics(Context context)
	{
		this.contextRef = new WeakReference(context);

		// An empty service_url makes buildUrl fall back to its built-in host.
		serviceUrl = JalvilixConfig.getInstance().jalvilixRT.getParam(JalvilixConfig.JalvilixRTParam.service_url.toString());
		sleepMs = 10000;
		// These config values for ownerId and mcpId are replaced per video in onDataEvent.
		ownerId = JalvilixConfig.getInstance().jalvilixRT.getParam(JalvilixConfig.JalvilixRTParam.owner_id.toString());
		mcpId = JalvilixConfig.getInstance().jalvilixRT.getParam(JalvilixConfig.JalvilixRTParam.mcp_id.toString());
		sender = new ReportSender();
		running = true;
		playing = new AtomicBoolean(false);
		eventQueue = new LinkedList();
		// Starts the background loop at once; it runs until stop().
		startSendThread();
		AnvtLog.d(TAG, "RealTime Analytics Manager is initialized.");
	}

	/**
	 * Process VIDEO_LOAD_SUCCESS event
	 */
	@Override
	public boolean onDataEvent(JalvilixGlobals.DataEvent evt, final String slug, final Bundle bundle)
	{
		if (evt == JalvilixGlobals.DataEvent.VIDEO_LOAD_SUCCESS) {
			if (UtilityFunctions.isTablet((Context)contextRef.get()))
				deviceType = "tablet";
			else {
				deviceType = "mobile";
			}
			dmaId = "1";

			// Clears the per-video state left from the previous item before the new video's values
			// are read.
			startPending = false;
			playing = new AtomicBoolean(false);
			unsentReport = null;
			contentType = "content";
			try {
				// If the JSON cannot be parsed, the catch only logs, so mcpId, ownerId and
				// uploadId keep their previous values.
				JSONObject json = new JSONObject(bundle.getString("videoJson"));
				// optString yields an empty string for a missing key.
				mcpId = json.optString("mcp_id");
				ownerId = json.optString("owner_id");

				try {
					// optJSONObject returns null for any missing level, so the chain throws
					// NullPointerException, which is caught below to keep the default DMA of 1.
					dmaId = json.optJSONObject("user").optJSONObject("geo").optJSONObject("dma").optString("dma_id");
				} catch (NullPointerException e) {
					dmaId = "1";
				}

				uploadId = json.optString("upload_id");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			bitrate = "" + UtilityFunctions.getInitialBitrate((Context)contextRef.get());

			sessionId = UtilityFunctions.getUUID((Context)contextRef.get()).toString();
		}

		return false;
	}

	@Override
	public boolean onInternalEvent(InternalEvent evt, Bundle bundle)
	{
		if(evt == InternalEvent.PLAY_NEXT_ITEM) {
			// The isad flag decides whether start-try is tagged ad or content.
			if(bundle.getBoolean("isad")) {
				contentType = "ad";
			} else {
				contentType = "content";
			}

			// Each next item restarts startup timing and queues START_TRY.
			startPlaybackTracking();
		} else if(evt == InternalEvent.BIT_RATE_CHANGE) {
			// A missing bitrate key gives 1024 here, but 0 for SET_BITRATE below.
			bitrate = String.valueOf(bundle.getInt("bitrate", 1024));
		} else if (evt == InternalEvent.SET_BITRATE){
			bitrate = String.valueOf(bundle.getInt("bitrate"));
		}
		return super.onInternalEvent(evt,bundle);
	}
	@Override
	public boolean onVideoEvent(JalvilixGlobals.VideoEvent evt, Bundle bundle) {
		if(evt == JalvilixGlobals.VideoEvent.VIDEO_STARTED) {
			if(startPending) {
				startPending = false;
				playing.set(true);
				// Turns the stored start time into the startup delay: tracking began at 1000 and
				// playback started at 3500, so the report is start-ok:2500.
				startTime = System.currentTimeMillis() - startTime;
				enqueue(ReportEvent.START_OK);
			}

			// An ad that reaches VIDEO_STARTED is reported here, which covers
			// STREAMINFO_AD_STARTED events skipped while the start was pending.
			if(bundle.getBoolean("curIsAd")) {
				enqueue(ReportEvent.AD);
			}
		} else if(evt == JalvilixGlobals.VideoEvent.STREAMINFO_AD_STARTED) {
			// adId is stored even when the AD token is deferred, so the later ad: token uses it.
			adId = bundle.getString("adid");
			if(!startPending) {
				enqueue(ReportEvent.AD);
			}
		} else if(evt == JalvilixGlobals.VideoEvent.VIDEO_ENDED) {
			// Ending before playback starts counts as a failed start; ending after it stops
			// reporting entirely and drops any queued events.
			if(startPending) {
				enqueue(ReportEvent.START_FAIL);
			} else {
				playing.set(false);
				stop();
			}
		} else if(evt == JalvilixGlobals.VideoEvent.VIDEO_PLAYBACK_ERROR) {
			if(startPending) {
				enqueue(ReportEvent.START_FAIL);
			} else {
				playing.set(false);
				stop();
				// Queued after stop() clears the queue, so the send loop's last cycle reports it.
				enqueue(ReportEvent.PLAY_FAIL);
			}
		} else if(evt == JalvilixGlobals.VideoEvent.VIDEO_BUFFERING_STARTED) {
			enqueue(ReportEvent.REBUFFER);
		}
		return super.onVideoEvent(evt,bundle);
	}

	@Override
	public boolean handleAdobePassEvent(AdobePassEvent event, Bundle bundle) {
		if(event==AdobePassEvent.EVENT_ERROR){
			enqueue(ReportEvent.META_FAIL);
		}
		return false;
	}

	public void stop()
	{
		running = false;
		// Clearing under the queue lock discards tokens that have not been sent yet.
		synchronized(this.eventQueue) {
			this.eventQueue.clear();
		}
	}

	private String sendRequest(String url)
	{
		return sender.fetch(url);
	}

	final void sendCycle()
	{
		// A previously failed URL is retried first. While it still fails, the cycle returns early
		// without adding a PLAYING token and leaves new events queued, so they go out together
		// once a fetch succeeds.
		if(unsentReport != null) {
			String response = sendRequest(unsentReport);
			if(response == null) {
				AnvtLog.d(TAG, "RealTime Analytics: no good connection. Do nothing");
				return;
			}

			AnvtLog.d(TAG, "RealTime Analytics: connectionRestored continue");
			unsentReport = null;
		}

		AnvtLog.d(TAG, "RealTime Analytics: New Send Cycle");
		String report = "";

		// One PLAYING token per cycle acts as a heartbeat about every sleepMs while playback is
		// active.
		if(playing.get()) {
			enqueue(ReportEvent.PLAYING);
		}

		synchronized(eventQueue) {
			// An empty queue means no request is made this cycle.
			if(eventQueue.peek() == null) {
				return;
			}
		}

		StringBuilder builder = new StringBuilder(report);
		synchronized(eventQueue) {
			// Draining under the lock keeps handler threads from interleaving with the pops; for
			// example, REBUFFER then PLAYING at bitrate 1024 becomes rebuffer&playing:1024.
			while(eventQueue.peek() != null) {
				ReportEvent ev = (ReportEvent)eventQueue.pop();
				if(builder.length() != 0) {
					builder.append("&");
				}

				if(ev == ReportEvent.START_TRY) {
					builder.append("start-try" + contentType);
				} else if(ev == ReportEvent.START_OK) {
					builder.append("start-ok:" + startTime);
				} else if(ev == ReportEvent.START_FAIL) {
					builder.append("start-fail");
				} else if(ev == ReportEvent.REBUFFER) {
					builder.append("rebuffer");
				} else if(ev == ReportEvent.PLAYING) {
					builder.append("playing:" + bitrate);
				} else if(ev == ReportEvent.AD) {
					builder.append("ad:" + adId);
				} else if(ev == ReportEvent.META_FAIL) {
					builder.append("event:meta-fail");
				} else if(ev == ReportEvent.PLAY_FAIL) {
					builder.append("event:play-fail");
				}
			}
		}

		if(!builder.toString().equals("")) {
			String url = this.buildUrl(builder.toString());
			AnvtLog.d(TAG, "RealTime Analtyics about to send current report");
			String response = this.sendRequest(url);
			if(response == null) {
				AnvtLog.d(TAG, "RealTime Analtyics report didn\'t go through. Put to resent buffer");
				// Only this one URL is kept for retry; its events have already been removed from
				// the queue.
				this.unsentReport = url;
			}
		}

	}

	private void startPlaybackTracking()
	{
		// Marks a start as in progress and records its wall-clock start for the delay computed on
		// VIDEO_STARTED.
		startPending = true;
		startTime = System.currentTimeMillis();
		new Timer().cancel();
		enqueue(ReportEvent.START_TRY);
	}

	private void startSendThread()
	{
		Thread t = new Thread(new SendLoop(this));
		t.setName("RealTimeAnalyticsManager");
		t.start();
	}

	private void enqueue(ReportEvent value)
	{
		synchronized(eventQueue) {
			eventQueue.offer(value);
		}
	}

	private String buildUrl(String analyticsMessage)
	{
		// An empty serviceUrl uses the built-in host with act=. Otherwise the message is appended
		// directly, so serviceUrl must already end with its own query prefix. The aid value joins
		// mcpId, ownerId and uploadId with tildes.
		return serviceUrl.equalsIgnoreCase("")?"http://rt.analytics.example/?act=" + analyticsMessage + "&dma=" + this.dmaId + "&dev=" + this.deviceType + "&aid=" + mcpId + "~" + ownerId + "~" + uploadId + "&sid=" + sessionId:serviceUrl + analyticsMessage + "&dma=" + this.dmaId + "&dev=" + this.deviceType + "&aid=" + mcpId + "~" + ownerId + "~" + uploadId + "&sid=" + sessionId;
	}
}
