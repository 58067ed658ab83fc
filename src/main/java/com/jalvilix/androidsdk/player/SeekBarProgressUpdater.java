package com.jalvilix.androidsdk.player;

class SeekBarProgressUpdater implements Runnable {

    /**
     * A runnable to update the seek bar progress and refresh the ad markers.
     * 
     */
    final JalvilixSeekBarUI jalvilixSeekBarUI;
    
    SeekBarProgressUpdater(JalvilixSeekBarUI jalvilixSeekBarUI) {
        this.jalvilixSeekBarUI = jalvilixSeekBarUI;
    }

    @Override
    public void run() {
        // Redraws progress from the stored currentProgress, then re-applies the stored ad markers.
        jalvilixSeekBarUI.updateSeekBar
                (JalvilixSeekBarUI.UpdateType.PROGRESS,
                 jalvilixSeekBarUI.currentProgress,
                 false);

        jalvilixSeekBarUI.setAdMarkers(jalvilixSeekBarUI.adMarkers);
    }
}
