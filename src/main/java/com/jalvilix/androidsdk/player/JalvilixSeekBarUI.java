package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.SeekBar;

/**
 * The seek bar of the control bar, in percent of the video, with the ad breaks marked on it.
 * Progress from playback does not move the thumb while the user drags it.
 */
public class JalvilixSeekBarUI extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    enum UpdateType {
        PROGRESS
    }

    private final JalvilixControlBarUI controlBar;
    private final Paint markerPaint = new Paint();
    private boolean tracking;
    int currentProgress;
    /**
     * Ad break positions in percent of the video.
     */
    double[] adMarkers;

    JalvilixSeekBarUI(Context context, JalvilixControlBarUI controlBar) {
        super(context);
        this.controlBar = controlBar;
        setMax(100);
        markerPaint.setColor(Color.YELLOW);
        setOnSeekBarChangeListener(this);
    }

    /**
     * @param fromUser True when the user chose this position: the player is asked to seek there.
     */
    void updateSeekBar(UpdateType type, int progress, boolean fromUser) {
        currentProgress = progress;
        if (!tracking) {
            setProgress(progress);
        }
        if (fromUser) {
            controlBar.requestSeek(progress);
        }
    }

    void setAdMarkers(double[] markers) {
        adMarkers = markers;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new SeekBarProgressUpdater(this));
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (adMarkers == null) {
            return;
        }
        int left = getPaddingLeft();
        int width = getWidth() - left - getPaddingRight();
        for (double marker : adMarkers) {
            float x = (float) (left + width * marker / 100);
            canvas.drawRect(x - 2, getHeight() / 2f - 6, x + 2, getHeight() / 2f + 6, markerPaint);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        updateSeekBar(UpdateType.PROGRESS, seekBar.getProgress(), true);
    }
}
