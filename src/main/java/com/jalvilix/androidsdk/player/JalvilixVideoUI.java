package com.jalvilix.androidsdk.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalvilix.androidsdk.player.JalvilixPlayerUI.OverlayButtonTypes;
import com.jalvilix.androidsdk.util.UICallback;

import java.lang.ref.WeakReference;
import java.util.EnumMap;

/**
 * The video area of the player: the video view and what is shown over it (black screen, spinner,
 * overlay button, ad full-screen button, debug text), and the player's dialogs.
 */
public class JalvilixVideoUI extends RelativeLayout {
    static final String TAG = "JalvilixVideoUI";
    private static final int DEBUG_TEXT_MAX = 4000;

    final WeakReference<Context> contextRef;
    UICallback uiCallback;
    /**
     * The video view: a click on it is a tap on the video; the black screen hands its touches on
     * to it.
     */
    final View touchTargetView;
    final TextView debugTextView;

    private final JalvilixSurfaceView videoView;
    private final View blackScreen;
    private final ProgressBar spinner;
    private final ImageButton overlayButton;
    private final ImageButton adFullScreenButton;
    private final EnumMap<OverlayButtonTypes, Drawable> overlayIcons = new EnumMap<>(OverlayButtonTypes.class);
    private OverlayButtonTypes overlayType;

    JalvilixVideoUI(Context context) {
        super(context);
        contextRef = new WeakReference<>(context);

        videoView = new JalvilixSurfaceView(context);
        ControlClickListener videoClick = new ControlClickListener(this);
        videoView.setOnClickListener(videoClick);
        touchTargetView = videoView;
        addView(videoView, centered(LayoutParams.WRAP_CONTENT));

        blackScreen = new View(context);
        blackScreen.setBackgroundColor(Color.BLACK);
        blackScreen.setOnTouchListener(new TouchDispatchListener(this));
        addView(blackScreen, centered(LayoutParams.MATCH_PARENT));

        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        spinner.setVisibility(GONE);
        addView(spinner, centered(LayoutParams.WRAP_CONTENT));

        overlayIcons.put(OverlayButtonTypes.PLAY, context.getDrawable(android.R.drawable.ic_media_play));
        overlayIcons.put(OverlayButtonTypes.PAUSE, context.getDrawable(android.R.drawable.ic_media_pause));
        overlayIcons.put(OverlayButtonTypes.ERROR, context.getDrawable(android.R.drawable.ic_dialog_alert));
        overlayButton = new ImageButton(context);
        overlayButton.setBackground(null);
        overlayButton.setVisibility(INVISIBLE);
        overlayButton.setOnClickListener(new OverlayClickListener(this));
        addView(overlayButton, centered(LayoutParams.WRAP_CONTENT));

        adFullScreenButton = new ImageButton(context);
        adFullScreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        adFullScreenButton.setBackground(null);
        adFullScreenButton.setVisibility(GONE);
        adFullScreenButton.setOnClickListener(v -> {
            if (uiCallback != null) uiCallback.onUIEvent(UICallback.UIEvent.FULLSCREEN_BUTTON_CLICK, null);
        });
        LayoutParams adParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        adParams.addRule(ALIGN_PARENT_TOP);
        adParams.addRule(ALIGN_PARENT_RIGHT);
        addView(adFullScreenButton, adParams);

        // The debug text is shown in debuggable builds only; a long press copies it, a tap is a tap
        // on the video below it.
        debugTextView = new TextView(context);
        debugTextView.setTextColor(Color.GREEN);
        debugTextView.setTextSize(10);
        debugTextView.setOnLongClickListener(new CopyDebugListener(this, context));
        debugTextView.setOnClickListener(videoClick);
        ScrollView debugView = new ScrollView(context);
        debugView.addView(debugTextView);
        debugView.setOnLongClickListener(new CopyDebugMessageListener(this, context));
        debugView.setOnClickListener(videoClick);
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        debugView.setVisibility(debuggable ? VISIBLE : GONE);
        addView(debugView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static LayoutParams centered(int size) {
        LayoutParams params = new LayoutParams(size, size);
        params.addRule(CENTER_IN_PARENT);
        return params;
    }

    JalvilixSurfaceView getVideoView() {
        return videoView;
    }

    /**
     * A tap on the video.
     */
    void handleControlClick() {
        if (uiCallback != null) {
            uiCallback.onUIEvent(UICallback.UIEvent.VIDEO_VIEW_CLICK, null);
        }
    }

    void showSpinningWheel() {
        spinner.setVisibility(VISIBLE);
    }

    void hideSpinningWheel() {
        spinner.setVisibility(GONE);
    }

    void showBlackScreen() {
        blackScreen.setVisibility(VISIBLE);
    }

    void hideBlackScreen() {
        blackScreen.setVisibility(GONE);
    }

    public void setAdFullScreenButtonEnabled(boolean enabled) {
        adFullScreenButton.setEnabled(enabled);
    }

    /**
     * A disabled ad full-screen button stays hidden.
     */
    public void setAdFullScreenButtonVisibility(int visibility) {
        adFullScreenButton.setVisibility(adFullScreenButton.isEnabled() ? visibility : GONE);
    }

    /**
     * Sets the icon of an overlay button type; a type without an icon is never shown.
     */
    public void setOverlayButtonIcon(OverlayButtonTypes type, Drawable icon) {
        overlayIcons.put(type, icon);
        if (type == overlayType) {
            setOverlayButtonVisibility(type, overlayButton.getVisibility());
        }
    }

    /**
     * The overlay shows one button at a time: making a type visible replaces the one shown, and
     * hiding a type hides the button only while it shows that type.
     */
    void setOverlayButtonVisibility(OverlayButtonTypes type, int visibility) {
        if (visibility == VISIBLE) {
            overlayType = type;
            overlayButton.setImageDrawable(overlayIcons.get(type));
            overlayButton.setVisibility(overlayIcons.get(type) != null ? VISIBLE : INVISIBLE);
        } else if (type == overlayType) {
            overlayButton.setVisibility(visibility);
        }
    }

    /**
     * True while the overlay button is shown as the given type.
     */
    boolean isOverlayButton(OverlayButtonTypes type) {
        return overlayType == type && overlayButton.getVisibility() == VISIBLE;
    }

    /**
     * Shows a dialog with one button; closing it reports DIALOG_DISMISSED with the given extras.
     */
    public void showMessageDialog(String message, String buttonText, Bundle extras) {
        Context context = contextRef.get();
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogDismissListener(this, extras))
                .show();
    }

    void showYesNoDialog(String message, Bundle extras) {
        new Handler(Looper.getMainLooper()).post(new YesNoDialogRunnable(this, extras, message));
    }

    /**
     * An error shown stays until the next item starts.
     */
    void reset() {
        hideSpinningWheel();
        setOverlayButtonVisibility(OverlayButtonTypes.PLAY, INVISIBLE);
    }

    void addDebugMessage(String msg) {
        CharSequence text = debugTextView.getText() + msg + "\n";
        debugTextView.setText(text.subSequence(Math.max(0, text.length() - DEBUG_TEXT_MAX), text.length()));
    }

    /**
     * Full screen hides the status and navigation bars while the player is shown.
     */
    void setFullScreen(boolean fullScreen) {
        setSystemUiVisibility(fullScreen ? SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_HIDE_NAVIGATION : SYSTEM_UI_FLAG_VISIBLE);
    }

    /**
     * Fits the video view to the video's aspect ratio.
     */
    void setVideoViewSize(int width, int height) {
        videoView.videoWidth = width;
        videoView.videoHeight = height;
        videoView.requestLayout();
    }
}
