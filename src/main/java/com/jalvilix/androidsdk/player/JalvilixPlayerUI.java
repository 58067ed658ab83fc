package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.jalvilix.androidsdk.util.UICallback;

/**
 * The player view a host app puts in its layout: the video area with its overlays, the captions,
 * the control bar and the VPAID ad view, all built in code.
 */
public class JalvilixPlayerUI extends RelativeLayout {

    public enum ControlBarButtons {
        CC,
        FULLSCREEN,
        SEEKBAR
    }

    public enum OverlayButtonTypes {
        PLAY,
        PAUSE,
        ERROR
    }

    public final JalvilixVideoUI player;
    public final JalvilixControlBarUI controlBar;
    final JalvilixCCUI ccUI;
    final JalvilixVpaidView vpaidContainer;

    public JalvilixPlayerUI(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);

        player = new JalvilixVideoUI(context);
        addView(player, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        controlBar = new JalvilixControlBarUI(context);
        controlBar.setId(generateViewId());
        LayoutParams barParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        barParams.addRule(ALIGN_PARENT_BOTTOM);

        // Captions sit just above the control bar.
        ccUI = new JalvilixCCUI(context);
        LayoutParams ccParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ccParams.addRule(ABOVE, controlBar.getId());
        ccParams.addRule(CENTER_HORIZONTAL);
        addView(ccUI, ccParams);
        addView(controlBar, barParams);

        vpaidContainer = new JalvilixVpaidView(context);
        addView(vpaidContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sends the user's actions on the video area and the control bar to the given callback.
     */
    void setListener(UICallback callback) {
        player.uiCallback = callback;
        controlBar.uiCallback = callback;
    }

    /**
     * The host's activity is back: full screen, which the system drops meanwhile, is set again.
     */
    public void onResume() {
        player.setFullScreen(controlBar.isButtonActive(ControlBarButtons.FULLSCREEN));
    }
}
