/*
 * Shows a VPAID ad in a WebView that stays hidden until loadAd is called. loadAd fills PAGE with
 * the ad's play URL, and the page's script starts the ad on AdLoaded. On AdStopped or AdError the
 * script calls onAdStopped through the "jalvilix" bridge, which hides and blanks the view and
 * dispatches VIDEO_ENDED.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.jalvilix.androidsdk.integration.JalvilixGlobals;
import com.jalvilix.androidsdk.util.VastAd;

/**
 * Plays a VPAID ad: a page that loads the ad's script, starts it once loaded, and ends the item
 * when the ad stops or fails.
 */
public class JalvilixVpaidView extends WebView {

    private static final String PAGE = "<html><body style='margin:0;background:#000'>"
            + "<script src='%s'></script><script>"
            + "var ad = getVPAIDAd();"
            + "ad.subscribe(function() { ad.startAd(); }, 'AdLoaded');"
            + "ad.subscribe(function() { jalvilix.onAdStopped(); }, 'AdStopped');"
            + "ad.subscribe(function() { jalvilix.onAdStopped(); }, 'AdError');"
            + "ad.initAd(innerWidth, innerHeight, 'normal', -1, {}, {slot: document.body});"
            + "</script></body></html>";

    JalvilixVpaidView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        // The bridge name must match the jalvilix calls in PAGE, and only methods annotated
        // @JavascriptInterface are reachable through it.
        addJavascriptInterface(this, "jalvilix");
        setVisibility(GONE);
    }

    void loadAd(final VastAd vastAd) {
        post(() -> {
            setVisibility(VISIBLE);
            String url = vastAd.getPlayURL();
            // Using the ad URL as the base URL lets relative references in the page resolve
            // against the ad's location.
            loadDataWithBaseURL(url, PAGE.replace("%s", url), "text/html", "UTF-8", null);
        });
    }

    @JavascriptInterface
    public void onAdStopped() {
        post(() -> {
            setVisibility(GONE);
            loadUrl("about:blank");
        });
        // This runs at once on the bridge thread, before the posted hide and blank have run.
        VideoPlaybackController.dispatchVideoEvent(JalvilixGlobals.VideoEvent.VIDEO_ENDED, null);
    }
}
