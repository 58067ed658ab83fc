package com.jalvilix.androidsdk.player;

import android.view.View;

class ControlClickListener implements View.OnClickListener {

    /**
     * listener for control clicks
     * 
     */
	final JalvilixVideoUI videoUi;
    
    ControlClickListener(JalvilixVideoUI videoUi) {
        this.videoUi = videoUi;
    }
    
	@Override
	public void onClick(View view) {
		// All control handling lives in JalvilixVideoUI.handleControlClick.
		videoUi.handleControlClick();
	}
}
