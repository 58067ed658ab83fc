/*
 * Builds the bottom bar in code as a vertical layout: a title line, hidden at first, above one
 * horizontal row of controls. User actions on the bar become UICallback events through send. The
 * player drives what is shown through package-private setters such as setVideoTime,
 * setPlaybackMode and setDelayedLive. The seek bar calls back into requestSeek, which needs the
 * duration saved by the last setVideoTime call to turn a percentage into a position.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvilix.androidsdk.player.JalvilixPlayerUI.ControlBarButtons;
import com.jalvilix.androidsdk.util.UICallback;

import java.util.Locale;

/**
 * The control bar at the bottom of the player: title, play/pause, times, seek bar, live button,
 * captions, cast and full-screen buttons.
 */
public class JalvilixControlBarUI extends LinearLayout implements View.OnClickListener {

    public enum Mode {
        VOD,
        LIVE;

        static Mode getMode(int ordinal) {
            // Maps a stored ordinal back to a mode: 0 is VOD and 1 is LIVE; any other value throws
            // ArrayIndexOutOfBoundsException.
            return values()[ordinal];
        }
    }

    private static final int HIDE_TIMEOUT_MS = 3000;

    /**
     * Set by JalvilixPlayerUI.setListener; while it is null, send drops every event.
     */
    UICallback uiCallback;
    private final TextView titleView;
    private final ImageButton playButton;
    private final TextView timeView;
    private final JalvilixSeekBarUI seekBar;
    private final TextView durationView;
    private final TextView liveButton;
    private final TextView ccButton;
    private final MediaRouteButton castButton;
    private final ImageButton fullScreenButton;
    /**
     * Duration passed to the last setVideoTime, used by requestSeek; reset sets it back to 0.
     */
    private long duration;

    JalvilixControlBarUI(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0x99000000);

        titleView = text(context, "");
        titleView.setVisibility(GONE);
        addView(titleView);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        addView(row);

        playButton = new ImageButton(context);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setBackground(null);
        playButton.setOnClickListener(this);
        row.addView(playButton);

        timeView = text(context, "0:00");
        row.addView(timeView);
        seekBar = new JalvilixSeekBarUI(context, this);
        // Zero width with weight 1 gives the seek bar all the width the other controls leave in
        // the row.
        row.addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        durationView = text(context, "0:00");
        row.addView(durationView);

        liveButton = text(context, "LIVE");
        liveButton.setVisibility(GONE);
        liveButton.setOnClickListener(this);
        row.addView(liveButton);

        // A click turns the captions on or off; a long press opens their settings.
        ccButton = text(context, "CC");
        ccButton.setVisibility(GONE);
        ccButton.setOnClickListener(this);
        ccButton.setOnLongClickListener(v -> {
            send(UICallback.UIEvent.CC_SETTINGS_OPEN, null);
            return true;
        });
        row.addView(ccButton);

        castButton = new MediaRouteButton(context);
        row.addView(castButton);

        fullScreenButton = new ImageButton(context);
        fullScreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        fullScreenButton.setBackground(null);
        fullScreenButton.setOnClickListener(this);
        row.addView(fullScreenButton);
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        // Padding is in pixels and is not scaled to the screen density.
        view.setPadding(12, 12, 12, 12);
        return view;
    }

    private void send(UICallback.UIEvent event, Bundle data) {
        if (uiCallback != null) {
            uiCallback.onUIEvent(event, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == playButton) {
            send(UICallback.UIEvent.PLAY_BUTTON_CLICK, null);
        } else if (v == ccButton) {
            Bundle data = new Bundle();
            data.putBoolean("fromUser", true);
            send(UICallback.UIEvent.CC_BUTTON_CLICK, data);
        } else if (v == fullScreenButton) {
            send(UICallback.UIEvent.FULLSCREEN_BUTTON_CLICK, null);
        } else if (v == liveButton && liveButton.isEnabled()) {
            send(UICallback.UIEvent.GO_LIVE_REQUEST, null);
        }
    }

    /**
     * Asks to seek to a percentage of the video's duration.
     */
    void requestSeek(int percent) {
        Bundle data = new Bundle();
        // Uses long arithmetic: a 600000 ms video at 25 percent seeks to 150000. With no duration
        // set yet, every request is for 0.
        data.putLong("seekPosition", duration * percent / 100);
        send(UICallback.UIEvent.SEEK_REQUEST, data);
    }

    boolean getAutoHide() {
        return true;
    }

    int getHideTimeoutDur() {
        return HIDE_TIMEOUT_MS;
    }

    MediaRouteButton getCastButton() {
        return castButton;
    }

    private View getButton(ControlBarButtons button) {
        switch (button) {
            case CC:
                return ccButton;
            case FULLSCREEN:
                return fullScreenButton;
            default:
                // SEEKBAR, and any value not listed above, maps to the seek bar.
                return seekBar;
        }
    }

    public void setButtonVisibility(ControlBarButtons button, int visibility) {
        getButton(button).setVisibility(visibility);
    }

    void setButtonActive(ControlBarButtons button, boolean active) {
        getButton(button).setActivated(active);
        // isButtonActive reads back the activated state; the alpha only dims an inactive button to
        // 60 percent.
        getButton(button).setAlpha(active ? 1f : 0.6f);
    }

    boolean isButtonActive(ControlBarButtons button) {
        return getButton(button).isActivated();
    }

    void setAdMarkers(double[] markers) {
        seekBar.setAdMarkers(markers);
    }

    /**
     * A live stream that is behind the live edge (after a pause) offers "GO LIVE".
     */
    void setDelayedLive(boolean delayed) {
        liveButton.setText(delayed ? "GO LIVE" : "LIVE");
        liveButton.setEnabled(delayed);
    }

    /**
     * VOD shows the duration, live the live button and no seek bar. The seek bar of VOD is shown
     * or hidden by the item (content or ad).
     */
    void setPlaybackMode(Mode mode) {
        boolean vod = mode == Mode.VOD;
        durationView.setVisibility(vod ? VISIBLE : GONE);
        liveButton.setVisibility(vod ? GONE : VISIBLE);
        if (!vod) {
            // Switching back to VOD does not show the seek bar again; it stays hidden until
            // setButtonVisibility is called with SEEKBAR.
            seekBar.setVisibility(GONE);
        }
    }

    void setSeekProgress(int progress) {
        seekBar.updateSeekBar(JalvilixSeekBarUI.UpdateType.PROGRESS, progress, false);
    }

    void setPlaying(boolean playing) {
        playButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    void setVideoTitle(String title, boolean visible) {
        titleView.setText(title);
        // The title stays hidden when it is null or empty, even if visible is true.
        titleView.setVisibility(visible && title != null && title.length() > 0 ? VISIBLE : GONE);
    }

    void setVideoTime(long current, long duration) {
        this.duration = duration;
        timeView.setText(formatTime(current));
        durationView.setText(formatTime(duration));
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        // Minutes are not wrapped into hours: 3725000 ms is 3725 seconds, shown as 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    void reset() {
        setSeekProgress(0);
        // This also zeroes the stored duration, so a seek requested before the next setVideoTime
        // goes to 0.
        setVideoTime(0, 0);
        setAdMarkers(null);
        setPlaying(false);
        setDelayedLive(false);
    }
}
