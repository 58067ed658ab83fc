package com.jalvilix.androidsdk.player;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

/**
 * The caption view. It is enabled while captions are on and shows text captions and the text
 * decoded from CEA-608 byte pairs.
 */
public class JalvilixCCUI extends TextView implements JalvilixSteppedSeekBarUI.OnStepChangeListener {

    private static final int[] TEXT_SIZES = {12, 15, 18, 22, 26};
    private int sizeStep = 2;
    /**
     * 608 text being received; shown at the end of a caption or a new line.
     */
    private final StringBuilder text608 = new StringBuilder();
    private int lastCode608;

    JalvilixCCUI(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
        setGravity(Gravity.CENTER);
        setTextSize(TEXT_SIZES[sizeStep]);
        updateCaptionState();
    }

    void showCaption(String caption) {
        setText(caption);
        setVisibility(isEnabled() && length() > 0 ? VISIBLE : INVISIBLE);
    }

    void clearCaptions() {
        showCaption("");
    }

    private boolean setCaptionsOn(boolean on) {
        setEnabled(on);
        showCaption(getText().toString());
        return on;
    }

    /**
     * Takes the captions setting of the system.
     */
    boolean updateCaptionState() {
        CaptioningManager manager = (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
        return setCaptionsOn(manager != null && manager.isEnabled());
    }

    boolean toggleCaptions() {
        return setCaptionsOn(!isEnabled());
    }

    /**
     * Decodes CEA-608 byte pairs (odd parity) on the caller's thread and shows the finished text
     * on the UI thread. Control codes are sent twice; the repeat is skipped.
     */
    void process608Data(byte[] data) {
        String shown = null;
        synchronized (text608) {
            for (int i = 0; i + 1 < data.length; i += 2) {
                int b1 = data[i] & 0x7F;
                int b2 = data[i + 1] & 0x7F;
                if (b1 >= 0x20) {
                    text608.append((char) b1);
                    if (b2 >= 0x20) text608.append((char) b2);
                    lastCode608 = 0;
                    continue;
                }
                int code = b1 << 8 | b2;
                if (b1 < 0x10 || code == lastCode608) {
                    lastCode608 = 0;
                    continue;
                }
                lastCode608 = code;
                if ((b1 & 0x76) == 0x14 && b2 == 0x2C) {
                    // erase displayed memory
                    shown = "";
                } else if ((b1 & 0x76) == 0x14 && (b2 == 0x2F || b2 == 0x2D)) {
                    // end of caption, carriage return
                    shown = text608.toString().trim();
                    text608.setLength(0);
                } else if ((b1 & 0x76) == 0x14 && b2 == 0x2E) {
                    // erase non-displayed memory
                    text608.setLength(0);
                } else if (b2 >= 0x40 && text608.length() > 0) {
                    // preamble address code: a new row
                    text608.append('\n');
                }
            }
        }
        if (shown != null) {
            final String caption = shown;
            post(() -> showCaption(caption));
        }
    }

    /**
     * Opens the caption settings: the text size.
     */
    void showSettings() {
        new AlertDialog.Builder(getContext())
                .setTitle("Caption size")
                .setView(new JalvilixSteppedSeekBarUI(getContext(), TEXT_SIZES.length, sizeStep, this))
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void onStepChanged(JalvilixSteppedSeekBarUI seekBar, int step) {
        sizeStep = step;
        setTextSize(TEXT_SIZES[step]);
    }
}
