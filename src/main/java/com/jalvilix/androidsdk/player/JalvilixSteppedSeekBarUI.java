package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.widget.SeekBar;

/**
 * A seek bar that snaps to a number of equal steps and reports the chosen step.
 */
public class JalvilixSteppedSeekBarUI extends SeekBar {

    interface OnStepChangeListener {
        void onStepChanged(JalvilixSteppedSeekBarUI seekBar, int step);
    }

    /**
     * Progress between two steps; the bar runs from 0 to 100.
     */
    final double stepWidth;
    int currentStep;
    final OnStepChangeListener stepChangeListener;

    JalvilixSteppedSeekBarUI(Context context, int steps, int step, OnStepChangeListener listener) {
        super(context);
        stepWidth = 100.0 / (steps - 1);
        currentStep = step;
        stepChangeListener = listener;
        setMax(100);
        setProgress((int) Math.round(step * stepWidth));
        setOnSeekBarChangeListener(new StepSeekBarListener(this));
    }
}
