/*
 * Opens a CameraSource on Robolectric's camera and checks the size, focus and flash it chooses,
 * that a preview frame reaches the detector on a thread other than the test's, and that flash
 * changes succeed only while the camera is open.
 */
package com.syriria.barcode.google.ui.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syriria.cloudregistration.AppTestSupport;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CameraSourceTest {

    /** Records the frames it is given and the thread it runs on. */
    private static class FrameDetector extends Detector<Barcode> {
        final List<Frame> frames = new CopyOnWriteArrayList<>();
        volatile Thread thread = null;

        @Override
        public SparseArray<Barcode> detect(Frame frame) {
            thread = Thread.currentThread();
            frames.add(frame);
            // Returns no detections, so the processor gets nothing to act on.
            return new SparseArray<>();
        }
    }

    @Test
    public void opensCameraWithSettingsAndFeedsFramesOffTheUiThread() throws Exception {
        AppTestSupport.backCamera(true);
        // Settings made here on camera 0 are the ones the source finds when it opens the same
        // camera later, as the assertions below rely on.
        Camera device = Camera.open(0);
        // Only macro focus is offered, so the requested continuous picture mode is refused and the
        // backup mode is used.
        shadowOf(device.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_MACRO);
        shadowOf(device.getParameters()).addSupportedPreviewSize(1280, 720);
        shadowOf(device.getParameters()).addSupportedPreviewSize(1920, 1080);
        device.release();
        FrameDetector detector = new FrameDetector();
        // receiveFrame passes the detections on to this processor, which ignores them.
        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
            }
        });

        // For 1900 by 1000, 1920x1080 is 100 away and 1280x720 is 900 away, so 1920x1080 is
        // expected.
        CameraSource source = new CameraSource.Builder(AppTestSupport.app(), detector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1900, 1000)
                .setRequestedFps(15.0f)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                .setBackupFocuseMode(Camera.Parameters.FOCUS_MODE_MACRO)
                .setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)
                .build();
        SurfaceHolder holder = new SurfaceView(AppTestSupport.app()).getHolder();
        source.start(holder);
        Camera camera = source.camera;
        Camera.Parameters parameters = camera.getParameters();
        assertEquals(1920, parameters.getPreviewSize().width);
        assertEquals(1080, parameters.getPreviewSize().height);
        assertEquals(Camera.Parameters.FOCUS_MODE_MACRO, parameters.getFocusMode());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(holder, shadowOf(camera).getPreviewDisplay());

        // An NV21 frame needs width * height * 3 / 2 bytes, 3,110,400 here.
        shadowOf(camera).invokePreviewCallback(new byte[1920 * 1080 * 3 / 2]);
        // Detection runs on the frame thread, so the test polls rather than checking at once.
        AppTestSupport.waitUntil(() -> detector.frames.size() == 1);
        assertNotSame(Thread.currentThread(), detector.thread);
        assertEquals(1920, detector.frames.get(0).getMetadata().getWidth());

        // The camera is open and lists the off mode, so this succeeds.
        assertTrue(source.setFlashMode(Camera.Parameters.FLASH_MODE_OFF));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        source.release();
        assertTrue(shadowOf(camera).isReleased());
        // After release the camera is null, so this returns false.
        assertTrue(!source.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH));
    }
}
