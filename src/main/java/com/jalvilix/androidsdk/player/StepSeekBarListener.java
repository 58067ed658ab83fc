/*
 * Seek bar listener that snaps user drags to whole steps of stepWidth, records the step in the
 * stepped UI's currentStep, tells stepChangeListener only when the step changes, and then moves
 * the bar to that step's exact position. Starting and stopping touch do nothing.
 */
package com.jalvilix.androidsdk.player;

import android.widget.SeekBar;

class StepSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    
    final JalvilixSteppedSeekBarUI seekBarUi;
    
    StepSeekBarListener(JalvilixSteppedSeekBarUI seekBarUi) {
        super();
        this.seekBarUi = seekBarUi;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        
        if (fromUser) {
            // Snap the user's progress to the nearest step
            int step = (int) Math.round(progress / seekBarUi.stepWidth);
            if (seekBarUi.currentStep != step) {
                seekBarUi.currentStep = step;
                if (null != seekBarUi.stepChangeListener) {
                    seekBarUi.stepChangeListener.onStepChanged(seekBarUi, seekBarUi.currentStep);
                }
            }
            // This programmatic setProgress calls back with fromUser false, which skips this block
            // and so does not recurse.
            seekBar.setProgress((int) (Math.round(seekBarUi.currentStep * seekBarUi.stepWidth)));
        }
    }
}
