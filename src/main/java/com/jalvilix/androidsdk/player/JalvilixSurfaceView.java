package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the video is drawn on. It keeps the video's aspect ratio and tells its listener
 * when the surface comes and goes.
 */
public class JalvilixSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public interface SurfaceChangeListener {
        /**
         * @param holder The holder of the new surface, or null when the surface is destroyed.
         */
        void onSurfaceHolderChanged(SurfaceHolder holder);
    }

    private SurfaceChangeListener surfaceChangeListener;
    int videoWidth;
    int videoHeight;

    JalvilixSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    void setSurfaceChangeListener(SurfaceChangeListener listener) {
        surfaceChangeListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (surfaceChangeListener != null) surfaceChangeListener.onSurfaceHolderChanged(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (surfaceChangeListener != null) surfaceChangeListener.onSurfaceHolderChanged(null);
    }

    /**
     * Takes all the space offered, narrowed on one side to the video's aspect ratio once the
     * video size is known.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if ((long) videoWidth * height > (long) width * videoHeight) {
                height = (int) ((long) width * videoHeight / videoWidth);
            } else {
                width = (int) ((long) height * videoWidth / videoHeight);
            }
        }
        setMeasuredDimension(width, height);
    }
}
