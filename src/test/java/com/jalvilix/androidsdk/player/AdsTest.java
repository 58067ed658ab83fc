/*
 * Plays ads through the SDK and VideoPlaybackController, using the ad and stream servers started
 * by StandInServer. It checks player events, ad tracking pings and UI state. setUp starts the
 * servers, clears their request log and puts a new JalvilixPlayerUI in an Activity. Each player
 * test then calls start with its user config, which marks how many pings AdsServer already holds,
 * creates the config and initializes the player. pings() reads only what came after that mark. The
 * last test calls the private buildPrerollUrl by reflection and needs nothing beyond setUp.
 */
package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.data.EventHub.InternalEvent;
import com.jalvilix.androidsdk.data.JalvilixSDKImpl;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixPlaybackOptions;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.player.playlist.Playable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.AdsServer;
import standin.StandInServer;
import testing.Drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Drive.await;

/**
 * A DFP preroll from the config, an HLS stream with ad pods, and its TTML
 * captions, played through the SDK against the stand-in ad and stream servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Drive.DeviceSurface.class)
public class AdsTest {

    /**
     * MCP_DIRECT description of a VOD variant stream that lacks its closing brace, so each test
     * can append fields such as captions and then close it.
     */
    private static final String HLS = "{\"url\":\"http://stream.jalvilix.example/hls/1100.json\",\"video_format\":\"m3u8-variant\",\"isVod\":true";

    private final Drive.Events events = new Drive.Events();
    private Activity activity;
    private JalvilixPlayerUI ui;
    private JalvilixSDK sdk;
    /**
     * Size of AdsServer.pings() when start ran; pings() skips every earlier entry.
     */
    private int pingsBefore;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        // Clears recorded requests so the media request check in the first test sees only that
        // test's requests.
        StandInServer.clearRequests();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
    }

    /**
     * Must run before any use of sdk. The user config string must be valid JSON, or the JSONObject
     * constructor throws before anything is created.
     */
    private void start(String userConfig) throws Exception {
        pingsBefore = AdsServer.pings().size();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack),
                activity.getString(R.string.jalvilix_anvSeckey), new JSONObject(userConfig));
        sdk = JalvilixSDK.getInstance(activity, null, events);
        assertTrue(sdk.video.initPlayer(activity, ui));
    }

    /** The pings of this test: all, or the events of one ad, in the order they reached the ad server. */
    private List<String> pings(String ad) {
        List<String> list = new ArrayList<>();
        List<String> all = AdsServer.pings();
        // Each ping is the event name, a space, then the ad id. With ad null the whole string is
        // kept; otherwise only the event name of pings whose second word equals ad is kept. A
        // break ping written with two spaces, such as "breakStart  1100-1", splits to an empty
        // second word. So it never matches an ad and shows up only in the full list.
        for (String p : all.subList(pingsBefore, all.size())) {
            if (ad == null) list.add(p);
            else if (p.split(" ")[1].equals(ad)) list.add(p.split(" ")[0]);
        }
        return list;
    }

    @Test
    public void prerollPlaysFirstPingsInOrderAndATapOpensItsClickThrough() throws Exception {
        // The user config supplies a client-side VMAP ad tag, so loading 1000 starts with that
        // tag's preroll.
        start("{\"plugins\":{\"dfp\":{\"clientSide\":{\"adTagUrl\":"
                + "\"http://ads.jalvilix.example/gampad/ads?iu=/2412/tomonews/video&output=vmap&correlator=0\"}}}}");
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await(10, () -> !events.extras(VideoEvent.VIDEO_STARTED).isEmpty());
        assertTrue(events.extras(VideoEvent.VIDEO_STARTED).get(0).getBoolean("curIsAd"));
        // Waiting for the three opening pings first makes the 1 s advance count from the ad's
        // start.
        await(10, () -> pings("ad-noodles").size() == 3);
        // one second into a six second ad: no quartile yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("creativeView", "impression", "start"), pings("ad-noodles"));

        // A tap on the video during the ad opens a confirm dialog. Its positive button starts a
        // VIEW intent for the click-through URL.
        ui.player.getVideoView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to get more information?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://ads.jalvilix.example/click/ad-noodles?corr="));

        // the VMAP's second break (00:00:05, ad-bike) is no preroll: the content comes next
        await(100, () -> events.extras(VideoEvent.VIDEO_STARTED).size() == 2);
        // The second start is the content, and ad-bike sent no pings.
        assertFalse(events.extras(VideoEvent.VIDEO_STARTED).get(1).getBoolean("curIsAd"));
        assertTrue(pings("ad-bike").isEmpty());
        await(10, () -> pings("ad-noodles").contains("complete"));
        // clicktracking falls between start and the quartiles because the tap came at 1 s, before
        // the first quartile.
        assertEquals(Arrays.asList("creativeView", "impression", "start", "clicktracking", "firstQuartile",
                "midpoint", "thirdQuartile", "complete"), pings("ad-noodles"));
        // The content mp4 must have been requested from the media host after the ad.
        assertTrue(StandInServer.requests().contains("media.jalvilix.example GET /video/1000.mp4"));
    }

    @Test
    public void prerollsWithoutAClickThroughPlayAndAnAdFreePodGoesOnToTheContent() throws Exception {
        start("{}");
        // Builds a pod of two 5 s VAST ads with empty trackers, then the content, and hands it
        // straight to the controller rather than loading through sdk.video.
        ArrayList<Playable> playlist = new ArrayList<>();
        for (String ad : new String[]{"ad-tea", "ad-bike"}) {
            playlist.add(Playable.createNewUsingVast(new JSONObject("{\"ad_id\":\"" + ad + "\",\"duration\":5,\"media_url\":"
                    + "\"http://ads.jalvilix.example/media/" + ad + ".mp4\",\"trackers\":{}}"), true));
        }
        playlist.add(Playable.createNew("http://media.jalvilix.example/video/1000.mp4", true, JalvilixPlaybackOptions.getInstance()));
        assertTrue(VideoPlaybackController.getInstance().playPlaylist(playlist));
        await(10, () -> events.has(VideoEvent.VIDEO_STARTED));
        assertEquals("ad-tea", events.last(VideoEvent.STREAMINFO_AD_STARTED).getString("adid"));
        // the rest of the pod is let off while its first ad plays: the content follows that ad
        VideoPlaybackController.dispatchInternalEvent(InternalEvent.EVENT_AD_FREE_POD, null);
        await(100, () -> events.extras(VideoEvent.VIDEO_STARTED).size() == 2);
        assertFalse(events.last(VideoEvent.VIDEO_STARTED).getBoolean("curIsAd"));
        // Only ad-tea started, so the free-pod event skipped ad-bike.
        assertEquals(1, events.extras(VideoEvent.STREAMINFO_AD_STARTED).size());
    }

    @Test
    public void hlsAdPodsShowAsMarkersAndStartAndEndAds() throws Exception {
        start("{}");
        // HLS plus the closing brace is a complete description with no extra fields.
        assertTrue(sdk.video.load(HLS + "}", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT));
        await(10, () -> !events.extras(VideoEvent.STREAMINFO_ADPOD_LIST).isEmpty());
        // Pod start times are compared within 0.01. After the main looper idles, the same values
        // must reach the seek bar's adMarkers.
        assertArrayEquals(new double[]{0, 50}, events.extras(VideoEvent.STREAMINFO_ADPOD_LIST).get(0).getDoubleArray("adlist"), 0.01);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new double[]{0, 50}, Drive.find(ui.controlBar, JalvilixSeekBarUI.class).adMarkers, 0.01);

        // preroll pod (4 s and 6 s), 12 s of content, midroll (5 s), 12 s of content
        await(100, () -> !events.extras(VideoEvent.STREAMINFO_CONTENT_STARTED).isEmpty());
        List<Bundle> ads = events.extras(VideoEvent.STREAMINFO_AD_STARTED);
        assertEquals("ad-tea", ads.get(0).getString("adid"));
        // The second ad of the preroll pod has seq 2 and reports the pod's total of 10 s, that is
        // 4 s plus 6 s.
        assertEquals(2, ads.get(1).getInt("seq"));
        assertEquals(10, ads.get(1).getInt("podDuration"));
        // a seek over the midroll, no pod watched within the grace period: the midroll plays first
        JalvilixConfig.getInstance().video.gracePeriod = 0;
        assertTrue(sdk.video.seek(20f));
        await(10, () -> events.extras(VideoEvent.STREAMINFO_AD_STARTED).size() == 3);
        assertEquals("ad-bike", events.extras(VideoEvent.STREAMINFO_AD_STARTED).get(2).getString("adid"));
        assertEquals(2, events.extras(VideoEvent.STREAMINFO_ADPOD_STARTED).size());
        await(100, () -> events.extras(VideoEvent.STREAMINFO_CONTENT_STARTED).size() == 2);
        // Content block 1 follows the midroll. 500 ms later the playhead lies between 20000 and
        // 22000 ms, so playback resumed at the 20 s seek target after the ad.
        assertEquals(1, events.extras(VideoEvent.STREAMINFO_CONTENT_STARTED).get(1).getInt("block"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        long position = events.last(VideoEvent.VIDEO_PLAYHEAD).getLong("position");
        assertTrue("position " + position, position >= 20000 && position < 22000);
        await(10, () -> pings("ad-bike").contains("complete"));
        // Each of the three ads, the two preroll ads and the midroll, got the full tracking
        // sequence, with no clicktracking since nothing was tapped.
        for (String ad : new String[]{"ad-tea", "ad-noodles", "ad-bike"}) {
            assertEquals(Arrays.asList("creativeView", "impression", "start", "firstQuartile", "midpoint",
                    "thirdQuartile", "complete"), pings(ad));
        }
        assertTrue(pings(null).contains("breakStart  1100-1"));
    }

    @Test
    public void liveId3CuesStartAdsAndSendSmartXmlPings() throws Exception {
        start("{}");
        // A live media playlist (isVod false) with no ad list in the description; the ads here
        // come from cues in the stream.
        assertTrue(sdk.video.load("{\"url\":\"http://stream.jalvilix.example/hls/1100/media.m3u8\",\"video_format\":\"m3u8\",\"isVod\":false}",
                JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT));
        await(100, () -> !events.extras(VideoEvent.STREAMINFO_CONTENT_STARTED).isEmpty());
        // the PRIV beacon on the content's first segment names its title
        await(10, () -> Drive.text(ui.controlBar, "1100 part 1") != null);
        List<Bundle> ads = events.extras(VideoEvent.STREAMINFO_AD_STARTED);
        // Two ads start from cues, with ad-noodles second. By then ad-tea has sent its whole
        // tracking sequence.
        assertEquals(2, ads.size());
        assertEquals("ad-noodles", ads.get(1).getString("adid"));
        assertEquals(Arrays.asList("creativeView", "impression", "start", "firstQuartile", "midpoint",
                "thirdQuartile", "complete"), pings("ad-tea"));
        // The view ping carries only the stream id, so it is looked up in the full list.
        await(100, () -> pings(null).contains("videoView  1100"));
    }

    @Test
    public void ttmlCaptionsShowInTheCcViewAndTheCcButtonTogglesThem() throws Exception {
        start("{}");
        // Set before load, since the captions come in with the load description.
        JalvilixConfig.getInstance().ui.isExternalCCActive = true;
        assertTrue(sdk.video.load(HLS + ",\"captions\":[{\"format\":\"WebVTT\",\"url\":\"http://stream.jalvilix.example/captions/1100.vtt\"},{\"format\":\"SMPTE-TT\",\"url\":"
                + "\"http://stream.jalvilix.example/captions/1100.ttml\"}]}", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT));
        // Caption text reaches ccUI while it is still INVISIBLE; the CC button only switches
        // visibility.
        await(100, () -> "Good evening from Tokyo.".equals(ui.ccUI.getText().toString()));
        View cc = Drive.text(ui.controlBar, "CC");
        assertEquals(View.VISIBLE, cc.getVisibility());
        assertEquals(View.INVISIBLE, ui.ccUI.getVisibility());
        cc.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ui.ccUI.getVisibility());
        // A later cue replaces the text while the view is visible.
        await(100, () -> "Trains stopped for an hour".equals(ui.ccUI.getText().toString()));
        cc.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, ui.ccUI.getVisibility());
    }

    @Test
    public void clientSidePrerollUrlKeepsEachPersonParam() throws Exception {
        // buildPrerollUrl is private and static (it is invoked with a null target), so the test
        // reaches it by reflection.
        Method build = JalvilixSDKImpl.class.getDeclaredMethod("buildPrerollUrl", String.class, JSONObject.class, JSONObject.class);
        build.setAccessible(true);
        // The result is URL-decoded before matching, so the separators compare as plain
        // characters.
        String url = URLDecoder.decode((String) build.invoke(null, "http://fw.example/ad/g/1",
                new JSONObject("{\"nw\":\"1\"}"), new JSONObject("{\"resp\":\"\",\"pvrn\":\"\"}")), "UTF-8");
        // The expected URL is the base, nw from the first object, and then the person params. An
        // empty resp comes out as vast3 and an empty pvrn as digits. ptgt, slid and tpcl follow,
        // with ; and & placed exactly as the pattern shows.
        assertTrue(url, url.matches("http://fw\\.example/ad/g/1\\?nw=1;resp=vast3&pvrn=\\d+;ptgt=a&slid=pre&tpcl=PREROLL"));
    }
}
