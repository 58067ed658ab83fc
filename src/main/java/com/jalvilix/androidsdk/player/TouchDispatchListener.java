package com.jalvilix.androidsdk.player;

import android.view.MotionEvent;
import android.view.View;

class TouchDispatchListener implements View.OnTouchListener {

    /**
     *
     * dispatcher class to pass touch events on to the touch target view
     * 
     */
    final JalvilixVideoUI videoUi;
    
    TouchDispatchListener(JalvilixVideoUI videoUi){
        this.videoUi = videoUi;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns the target's result, so the touch counts as consumed only if the target consumes
        // it.
        return videoUi.touchTargetView.dispatchTouchEvent(event);
    }
}
