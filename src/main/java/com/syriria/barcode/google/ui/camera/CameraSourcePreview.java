/*
 * The view group that holds the camera's preview surface, with the overlay and any other children
 * drawn over it. The camera starts once both a start was asked for and the surface exists.
 */
package com.syriria.barcode.google.ui.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Lays every child over the whole view, so the overlay covers the preview. start only records the
 * request; startIfReady opens the camera once startRequested and surfaceAvailable are both true,
 * whichever of start and surfaceCreated comes last.
 */
public class CameraSourcePreview extends ViewGroup {

    protected static final String TAG = "CameraSourcePreview";

    protected final SurfaceView surfaceView;
    protected boolean startRequested = false;
    protected boolean surfaceAvailable = false;
    protected CameraSource cameraSource = null;
    protected GraphicOverlay<?> overlay = null;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay<?> overlay) throws IOException {
        // When the surface does not exist yet this returns without opening the camera, and an
        // IOException from the later start shows only in the log from surfaceCreated.
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        // Clearing the request keeps a later surfaceCreated from starting the camera again.
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    protected void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                // Camera frames are landscape; in portrait the user sees them turned.
                int small = Math.min(cameraSource.getPreviewWidth(), cameraSource.getPreviewHeight());
                int large = Math.max(cameraSource.getPreviewWidth(), cameraSource.getPreviewHeight());
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    overlay.setPreviewSize(small, large);
                } else {
                    overlay.setPreviewSize(large, small);
                }
                // Drops boxes left over from an earlier session.
                overlay.clear();
            }
            // Reset so that a recreated surface does not restart the camera without a new start.
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child gets the full size, so the overlay and the preview share the area that
            // translateX and translateY scale to.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }

    protected class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start the camera source.", e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Only the flag changes; the camera keeps running until stop is called.
            surfaceAvailable = false;
        }
    }
}
