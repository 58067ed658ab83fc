package com.jalvilix.androidsdk.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvilix.androidsdk.R;
import com.jalvilix.androidsdk.integration.JalvilixConfig;
import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.integration.JalvilixGlobals.VideoEvent;
import com.jalvilix.androidsdk.integration.JalvilixSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import standin.AdsServer;
import standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs S4, S5, S6: a DFP preroll from the config, an HLS stream with ad pods, and its TTML
 * captions, played through the SDK against the stand-in ad and stream servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.DeviceSurface.class)
public class AdsTest {

    private static final String HLS = "{\"url\":\"http://stream.jalvilix.example/hls/1100.json\",\"video_format\":\"m3u8-variant\",\"isVod\":true";

    private final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());
    private Activity activity;
    private JalvilixPlayerUI ui;
    private JalvilixSDK sdk;
    private int pingsBefore;

    @Before
    public void setUp() throws Exception {
        StandInServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ui = new JalvilixPlayerUI(activity);
        activity.setContentView(ui);
    }

    private void start(String userConfig) throws Exception {
        pingsBefore = AdsServer.pings().size();
        JalvilixConfig.createNew(activity, activity.getString(R.string.jalvilix_anvack),
                activity.getString(R.string.jalvilix_anvSeckey), new JSONObject(userConfig));
        sdk = JalvilixSDK.getInstance(activity, null, new JalvilixGlobals.JalvilixVideoEventListener() {
            @Override
            public boolean onVideoEvent(VideoEvent event, Bundle extra) {
                events.add(new Object[]{event, extra});
                return false;
            }
        });
        assertTrue(sdk.video.initPlayer(activity, ui));
    }

    /** Runs the main looper, the clock going on step ms at a time, until the condition holds. */
    private void await(String what, long step, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("no " + what + " in " + names(), System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            Thread.sleep(5);
        }
    }

    private List<Bundle> extras(VideoEvent event) {
        List<Bundle> list = new ArrayList<>();
        synchronized (events) {
            for (Object[] e : events) if (e[0] == event) list.add((Bundle) e[1]);
        }
        return list;
    }

    private List<Object> names() {
        List<Object> list = new ArrayList<>();
        synchronized (events) {
            for (Object[] e : events) if (e[0] != VideoEvent.VIDEO_PLAYHEAD) list.add(e[0]);
        }
        return list;
    }

    /** The pings of this test: all, or the events of one ad, in the order they reached the ad server. */
    private List<String> pings(String ad) {
        List<String> list = new ArrayList<>();
        List<String> all = AdsServer.pings();
        for (String p : all.subList(pingsBefore, all.size())) {
            if (ad == null) list.add(p);
            else if (p.split(" ")[1].equals(ad)) list.add(p.split(" ")[0]);
        }
        return list;
    }

    @Test
    public void prerollPlaysFirstPingsInOrderAndATapOpensItsClickThrough() throws Exception {
        start("{\"plugins\":{\"dfp\":{\"clientSide\":{\"adTagUrl\":"
                + "\"http://ads.jalvilix.example/gampad/ads?iu=/2412/tomonews/video&output=vmap&correlator=0\"}}}}");
        assertTrue(sdk.video.load("1000", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP));
        await("ad start", 10, () -> !extras(VideoEvent.VIDEO_STARTED).isEmpty());
        assertTrue(extras(VideoEvent.VIDEO_STARTED).get(0).getBoolean("curIsAd"));
        await("start ping", 10, () -> pings("ad-noodles").size() == 3);
        // one second into a six second ad: no quartile yet
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("creativeView", "impression", "start"), pings("ad-noodles"));

        ui.player.getVideoView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to get more information?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith("http://ads.jalvilix.example/click/ad-noodles?corr="));

        await("content start", 100, () -> extras(VideoEvent.VIDEO_STARTED).size() == 2);
        assertFalse(extras(VideoEvent.VIDEO_STARTED).get(1).getBoolean("curIsAd"));
        await("complete ping", 10, () -> pings("ad-noodles").contains("complete"));
        assertEquals(Arrays.asList("creativeView", "impression", "start", "clicktracking", "firstQuartile",
                "midpoint", "thirdQuartile", "complete"), pings("ad-noodles"));
        assertTrue(StandInServer.requests().contains("media.jalvilix.example GET /video/1000.mp4"));
    }

    @Test
    public void hlsAdPodsShowAsMarkersAndStartAndEndAds() throws Exception {
        start("{}");
        assertTrue(sdk.video.load(HLS + "}", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT));
        await("ad list", 10, () -> !extras(VideoEvent.STREAMINFO_ADPOD_LIST).isEmpty());
        assertArrayEquals(new double[]{0, 50}, extras(VideoEvent.STREAMINFO_ADPOD_LIST).get(0).getDoubleArray("adlist"), 0.01);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new double[]{0, 50}, ((JalvilixSeekBarUI) find(ui.controlBar, v -> v instanceof JalvilixSeekBarUI)).adMarkers, 0.01);

        // preroll pod (4 s and 6 s), 12 s of content, midroll (5 s), 12 s of content
        await("content", 100, () -> !extras(VideoEvent.STREAMINFO_CONTENT_STARTED).isEmpty());
        List<Bundle> ads = extras(VideoEvent.STREAMINFO_AD_STARTED);
        assertEquals("ad-tea", ads.get(0).getString("adid"));
        assertEquals(2, ads.get(1).getInt("seq"));
        assertEquals(10, ads.get(1).getInt("podDuration"));
        // a seek over the midroll, no pod watched within the grace period: the midroll plays first
        JalvilixConfig.getInstance().video.gracePeriod = 0;
        assertTrue(sdk.video.seek(20f));
        await("midroll", 10, () -> extras(VideoEvent.STREAMINFO_AD_STARTED).size() == 3);
        assertEquals("ad-bike", extras(VideoEvent.STREAMINFO_AD_STARTED).get(2).getString("adid"));
        assertEquals(2, extras(VideoEvent.STREAMINFO_ADPOD_STARTED).size());
        await("content after the midroll", 100, () -> extras(VideoEvent.STREAMINFO_CONTENT_STARTED).size() == 2);
        assertEquals(1, extras(VideoEvent.STREAMINFO_CONTENT_STARTED).get(1).getInt("block"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<Bundle> playheads = extras(VideoEvent.VIDEO_PLAYHEAD);
        long position = playheads.get(playheads.size() - 1).getLong("position");
        assertTrue("position " + position, position >= 20000 && position < 22000);
        await("pings", 10, () -> pings("ad-bike").contains("complete"));
        for (String ad : new String[]{"ad-tea", "ad-noodles", "ad-bike"}) {
            assertEquals(Arrays.asList("creativeView", "impression", "start", "firstQuartile", "midpoint",
                    "thirdQuartile", "complete"), pings(ad));
        }
        assertTrue(pings(null).contains("breakStart  1100-1"));
    }

    @Test
    public void liveId3CuesStartAdsAndSendSmartXmlPings() throws Exception {
        start("{}");
        assertTrue(sdk.video.load("{\"url\":\"http://stream.jalvilix.example/hls/1100/media.m3u8\",\"video_format\":\"m3u8\",\"isVod\":false}",
                JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT));
        await("content", 100, () -> !extras(VideoEvent.STREAMINFO_CONTENT_STARTED).isEmpty());
        List<Bundle> ads = extras(VideoEvent.STREAMINFO_AD_STARTED);
        assertEquals(2, ads.size());
        assertEquals("ad-noodles", ads.get(1).getString("adid"));
        assertEquals(Arrays.asList("creativeView", "impression", "start", "firstQuartile", "midpoint",
                "thirdQuartile", "complete"), pings("ad-tea"));
        await("video view ping", 100, () -> pings(null).contains("videoView  1100"));
    }

    @Test
    public void ttmlCaptionsShowInTheCcViewAndTheCcButtonTogglesThem() throws Exception {
        start("{}");
        JalvilixConfig.getInstance().ui.isExternalCCActive = true;
        assertTrue(sdk.video.load(HLS + ",\"captions\":[{\"format\":\"SMPTE-TT\",\"url\":"
                + "\"http://stream.jalvilix.example/captions/1100.ttml\"}]}", JalvilixGlobals.VideoType.VIDEO_TYPE_MCP_DIRECT));
        await("caption", 100, () -> "Good evening from Tokyo.".equals(ui.ccUI.getText().toString()));
        View cc = find(ui.controlBar, v -> v instanceof TextView && "CC".equals(((TextView) v).getText().toString()));
        assertEquals(View.VISIBLE, cc.getVisibility());
        assertEquals(View.INVISIBLE, ui.ccUI.getVisibility());
        cc.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, ui.ccUI.getVisibility());
        await("next caption", 100, () -> "Trains stopped for an hour".equals(ui.ccUI.getText().toString()));
        cc.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, ui.ccUI.getVisibility());
    }

    private static View find(View view, Predicate<View> which) {
        if (which.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), which);
            if (found != null) return found;
        }
        return null;
    }
}
