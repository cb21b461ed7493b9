/*
 * Opens the camera with the settings that the builder was given, shows its preview on a surface
 * and passes the preview frames to the detector on a thread of its own.
 */
package com.syriria.barcode.google.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A camera session that Builder fills in and start opens. The camera and the frame executor are
 * made by start, freed by stop and only touched under cameraLock, while the detecting flag is
 * shared between the camera's callback and the frame thread so that at most one frame waits for or
 * is in detection.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    protected static final String TAG = "CameraSource";

    protected final Context context;
    protected final Detector<?> detector;
    /**
     * Guards camera and frameThread, which start, stop, release and setFlashMode read and replace.
     */
    protected final Object cameraLock = new Object();
    /**
     * True from the moment a frame is handed to the frame thread until its detection ends; the
     * task clears it in its finally block.
     */
    protected final AtomicBoolean detecting = new AtomicBoolean(false);

    protected int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * The requested size may be given in either order; closestSize compares the larger side with
     * width and the smaller with height.
     */
    protected int requestedWidth = 1024;
    protected int requestedHeight = 768;
    /**
     * Frames per second; closestFpsRange multiplies by 1000 to match the camera's ranges, so 30.0
     * becomes 30000.
     */
    protected float requestedFps = 30.0f;
    /**
     * A null focus, backup focus or flash mode leaves the camera's own setting, since supports
     * rejects null.
     */
    protected String focusMode = null;
    protected String backupFocusMode = null;
    protected String flashMode = null;

    /**
     * Null whenever the camera is not running; start checks this so the camera is not opened
     * twice.
     */
    protected Camera camera = null;
    protected ExecutorService frameThread = null;
    /**
     * The preview size actually chosen by openCamera, 0 until the first start; every frame handed
     * to the detector is described with these.
     */
    protected int previewWidth = 0;
    protected int previewHeight = 0;
    /**
     * Quarter turns, 0 to 3, that frames are tagged with for the detector.
     */
    protected int rotation = 0;
    /**
     * Frame ids keep counting across stop and start.
     */
    protected int frameId = 0;

    /**
     * Each setter writes straight into the one source made by the constructor, and build returns
     * that same object, so setters called after build still change it.
     */
    public static class Builder {

        protected final CameraSource source;

        public Builder(Context context, Detector<?> detector) {
            source = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        /**
         * The focus mode used when the camera does not support the one given to setFocusMode.
         */
        public Builder setBackupFocuseMode(String mode) {
            source.backupFocusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    protected CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Opens the camera and starts its preview on the holder's surface.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        // When the camera is already open this only returns this, even if another holder is given.
        synchronized (cameraLock) {
            if (camera == null) {
                camera = openCamera();
                camera.setPreviewDisplay(holder);
                // A new executor each start, because stop shuts the old one down and a shut-down
                // executor takes no more tasks.
                frameThread = Executors.newSingleThreadExecutor();
                // The callback keeps this start's executor, so the frames of this session run on
                // its thread.
                camera.setPreviewCallback(new FrameCallback(frameThread));
                camera.startPreview();
            }
        }
        return this;
    }

    /**
     * Stops the preview and frees the camera; start opens it again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera != null) {
                // The preview is stopped and the callback dropped before release, so the camera
                // stops sending frames before it is freed.
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
                // shutdown takes no new frames but lets a frame already handed over finish; it
                // does not wait for it.
                frameThread.shutdown();
                frameThread = null;
            }
        }
    }

    /**
     * Stops the camera and frees the detector; the source can't be started again.
     */
    public void release() {
        synchronized (cameraLock) {
            // stop takes cameraLock again, which Java allows because monitors are reentrant.
            stop();
            detector.release();
        }
    }

    /**
     * Changes the flash of the running camera and of later starts. Returns false when the camera
     * is not running or can't use the mode.
     */
    public boolean setFlashMode(String mode) {
        synchronized (cameraLock) {
            // Stored first, so even when this returns false the next start applies the mode if
            // that camera supports it.
            flashMode = mode;
            if (camera == null) {
                return false;
            }
            Camera.Parameters parameters = camera.getParameters();
            // supports is false when the mode is null or the camera lists no flash modes.
            if (!supports(parameters.getSupportedFlashModes(), mode)) {
                return false;
            }
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
            return true;
        }
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    protected Camera openCamera() throws IOException {
        // Takes the first camera whose facing matches; the loop stops once id is set. With camera
        // 0 facing back and camera 1 facing front, asking for front gives id 1.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int id = -1;
        for (int i = 0; id < 0 && i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        if (id < 0) {
            throw new IOException("No camera faces the requested way.");
        }
        Camera opened = Camera.open(id);
        Camera.Parameters parameters = opened.getParameters();

        // Null when the camera lists no sizes, which leaves its default; previewWidth and
        // previewHeight are read back from the parameters, so they hold the size in use either
        // way.
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        previewWidth = parameters.getPreviewSize().width;
        previewHeight = parameters.getPreviewSize().height;
        int[] fps = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fps != null) {
            parameters.setPreviewFpsRange(fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // NV21 matches the format FrameCallback declares when it wraps each frame.
        parameters.setPreviewFormat(ImageFormat.NV21);

        // The angle the frames are turned by, as the display is turned now.
        int[] degrees = {0, 90, 180, 270};
        // Surface.ROTATION_0 to ROTATION_270 are the values 0 to 3, so display indexes degrees
        // directly.
        int display = Surface.ROTATION_0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            display = windowManager.getDefaultDisplay().getRotation();
        }
        int angle;
        int displayAngle;
        // Front camera with orientation 270 and display ROTATION_90: angle is (270 + 90) % 360 = 0
        // and the preview turns (360 - 0) % 360 = 0. The preview angle runs the other way from
        // angle here because the front preview is mirrored.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees[display]) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // Back camera with orientation 90 and display ROTATION_0: angle is (90 - 0 + 360) %
            // 360 = 90. Adding 360 keeps the result from going negative when the display angle is
            // the larger one.
            angle = (info.orientation - degrees[display] + 360) % 360;
            displayAngle = angle;
        }
        // angle is a multiple of 90, so this gives 0 to 3; 90 becomes 1.
        rotation = angle / 90;
        opened.setDisplayOrientation(displayAngle);
        // Also sets the rotation the camera records for pictures it takes.
        parameters.setRotation(angle);

        List<String> focusModes = parameters.getSupportedFocusModes();
        // The main focus mode when supported, else the backup, else the camera keeps its default.
        if (supports(focusModes, focusMode)) {
            parameters.setFocusMode(focusMode);
        } else if (supports(focusModes, backupFocusMode)) {
            parameters.setFocusMode(backupFocusMode);
        }
        if (supports(parameters.getSupportedFlashModes(), flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        // Nothing set above takes effect until the parameters are applied here in one call.
        opened.setParameters(parameters);
        return opened;
    }

    protected static boolean supports(List<String> modes, String mode) {
        // A null mode means none was asked for; a null list means the camera reports no modes.
        return mode != null && modes != null && modes.contains(mode);
    }

    /**
     * The supported size nearest the requested one, which may be given as width by height or the
     * other way round.
     */
    protected Camera.Size closestSize(List<Camera.Size> sizes) {
        // The distance is the sum of the two side differences, and only a strictly smaller one
        // replaces best, so ties keep the earlier size. For 1900 by 1000, 1280x720 scores 620 +
        // 280 = 900 and 1920x1080 scores 20 + 80 = 100, so 1920x1080 wins; a request of 1000 by
        // 1900 gives the same result.
        Camera.Size best = null;
        int width = Math.max(requestedWidth, requestedHeight);
        int height = Math.min(requestedWidth, requestedHeight);
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            if (best == null || Math.abs(size.width - width) + Math.abs(size.height - height)
                    < Math.abs(best.width - width) + Math.abs(best.height - height)) {
                best = size;
            }
        }
        return best;
    }

    protected int[] closestFpsRange(List<int[]> ranges) {
        int[] best = null;
        // Ranges are in thousandths of a frame per second, so 15.0 becomes 15000. Each range is
        // scored by how far both its ends lie from that: [10000, 30000] scores 5000 + 15000 =
        // 20000 and [10000, 20000] scores 5000 + 5000 = 10000, so the second wins; ties keep the
        // earlier range.
        int wanted = (int) (requestedFps * 1000.0f);
        for (int i = 0; ranges != null && i < ranges.size(); i++) {
            int[] range = ranges.get(i);
            if (best == null || Math.abs(range[0] - wanted) + Math.abs(range[1] - wanted)
                    < Math.abs(best[0] - wanted) + Math.abs(best[1] - wanted)) {
                best = range;
            }
        }
        return best;
    }

    /**
     * Hands each preview frame to the detector on the frame thread. Frames that come while the
     * detector is still busy are dropped, so it always works on a recent one.
     */
    protected class FrameCallback implements Camera.PreviewCallback {

        protected final ExecutorService thread;

        protected FrameCallback(ExecutorService thread) {
            this.thread = thread;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Runs on the camera's callback thread. compareAndSet lets only one frame through
            // while detecting is true; every other frame returns at once.
            if (data == null || !detecting.compareAndSet(false, true)) {
                return;
            }
            // ByteBuffer.wrap uses the array itself rather than a copy. The size is the unturned
            // preview size, and rotation tells the detector how to turn it.
            final Frame frame = new Frame.Builder()
                    .setImageData(ByteBuffer.wrap(data), previewWidth, previewHeight, ImageFormat.NV21)
                    .setId(frameId++)
                    .setTimestampMillis(SystemClock.elapsedRealtime())
                    .setRotation(rotation)
                    .build();
            thread.execute(new Runnable() {
                @Override
                public void run() {
                    // A RuntimeException from the detector is logged rather than thrown out of the
                    // task, so the executor's thread keeps running.
                    try {
                        detector.receiveFrame(frame);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "The detector failed on a frame.", e);
                    } finally {
                        // Cleared even when detection fails; if it stayed true, every later frame
                        // would be dropped at the compareAndSet.
                        detecting.set(false);
                    }
                }
            });
        }
    }
}
