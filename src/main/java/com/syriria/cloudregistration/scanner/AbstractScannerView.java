/*
 * Supplies the camera side of a QR scanning screen. Subclasses look up mPreview and
 * mGraphicOverlay, then call createCameraSource if camera permission is held, or
 * requestCameraPermission if it is not; on a grant, onRequestPermissionsResult builds the source.
 * createCameraSource wires a QR-only detector through a multi-processor and tracker factory that
 * takes this activity as its BarcodeListener, and builds a CameraSource whose flash follows
 * useTorch. startCameraSource runs that source in the preview, stopCameraSource halts it on pause,
 * and onDestroy releases the preview. The protected fields are shared with subclasses, which read
 * and reset code and warn from their barcode handling.
 */
package com.syriria.cloudregistration.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.syriria.barcode.google.BarcodeGraphic;
import com.syriria.barcode.google.BarcodeListener;
import com.syriria.barcode.google.BarcodeTrackerFactory;
import com.syriria.barcode.google.ui.camera.CameraSource;
import com.syriria.barcode.google.ui.camera.CameraSourcePreview;
import com.syriria.barcode.google.ui.camera.GraphicOverlay;
import com.syriria.cloudregistration.AbstractActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * Base activity for scanning QR codes with the rear facing camera and drawing overlay graphics
 * for each detected barcode.
 */
abstract public class AbstractScannerView extends AbstractActivity implements BarcodeListener {

    /**
     * Lets a subclass show a notice only once; after it is set false, nothing here sets it back,
     * so it stays false for the life of this activity instance.
     */
    protected boolean warn = true;
    public static final String AutoFocus = "AutoFocus";
    public static final String BarcodeObject = "Barcode";
    /**
     * Read by createCameraSource to choose the flash mode, so a subclass must set it before that
     * call for the built source to use it.
     */
    protected boolean useTorch = false;
    /**
     * Holds the barcode result currently being handled, or null when none is; it is typed as
     * Object, so the subclass picks the concrete type and casts it back.
     */
    protected Object code = null;

    protected static final String TAG = "Barcode-Reader";

    // intent request code to handle updating play services if needed.
    protected static final int RC_HANDLE_GMS = 9001;

    // permission request codes need to be < 256
    protected static final int RC_HANDLE_CAMERA_PERM = 2;

    /**
     * Null until createCameraSource runs, and set back to null by startCameraSource when starting
     * fails; while it is null, startCameraSource starts nothing.
     */
    protected CameraSource mCameraSource;

    /**
     * Must be assigned by the subclass; stopCameraSource and onDestroy skip their calls while it
     * is null.
     */
    protected CameraSourcePreview mPreview;
    /**
     * Also assigned by the subclass. createCameraSource hands it to the tracker factory and
     * requestCameraPermission anchors its Snackbar to it, so it must be set before either of them
     * runs.
     */
    protected GraphicOverlay<BarcodeGraphic> mGraphicOverlay;

    /**
     * Stops the camera when the UI is paused.
     */
    @Override
    protected void pauseUi() {
        stopCameraSource();
    }

    /**
     * Stops the camera.
     */
    public void stopCameraSource() {
        // The null check lets a pause that comes before the subclass has looked up the preview
        // pass without error.
        if (mPreview != null)
            mPreview.stop();
    }

    /**
     * Creates a detector for QR codes.
     */
    protected BarcodeDetector createBarcodeDetector() {

        Context context = getApplicationContext();

        // Restricting the formats to QR codes means other symbologies are never reported to the
        // processor.
        return new BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a "Snackbar" message of why the permission is needed then
     * sending the request.
     */
    protected void requestCameraPermission() {
        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // When Android reports that no rationale is needed, which includes the very first request,
        // the system prompt is shown at once; otherwise the user first sees an indefinite
        // Snackbar, and the request is sent only when they tap Ok.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // Captured because inside the anonymous listener, this would refer to the listener rather
        // than the activity.
        final Activity thisActivity = this;

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };

        Snackbar.make(mGraphicOverlay, "Access to the camera is needed for detection.",
                Snackbar.LENGTH_INDEFINITE)
                .setAction("Ok", listener)
                .show();
    }

    /**
     * Creates the camera source.  The preview size is taken from the display metrics
     * and the flash mode from the torch setting.
     */
    @SuppressLint("InlinedApi")
    protected void createCameraSource() {

        // The factory is used by the multi-processor to create a separate tracker
        // instance for each barcode on screen.
        BarcodeDetector barcodeDetector = createBarcodeDetector();
        // This activity goes in as the BarcodeListener, alongside the overlay that the trackers
        // draw on.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay, this);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<Barcode>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // The native library needed for detection may not have been downloaded yet.
            // The detector becomes operational once the download completes.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // With a null receiver, registerReceiver registers nothing and only returns the
            // current sticky intent for the filter, so a non-null result means the low-storage
            // condition is in effect right now.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            // Low storage only produces a warning; the source is still built below, so the preview
            // runs even if detection never becomes operational.
            if (hasLowStorage) {
                Toast.makeText(this, "Face detector dependencies cannot be downloaded due to low device storage.", Toast.LENGTH_LONG).show();
                Log.w(TAG, "Face detector dependencies cannot be downloaded due to low device storage.");
            }
        }

        // The current display size in pixels is read so that the preview request can follow it.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        Log.d(TAG, "Width -> " + width + ", height -> " + height + ", density -> " + metrics.densityDpi);

        // The display height goes in as the first size argument and the width as the second, so a
        // 1080 by 1920 portrait display requests 1920 then 1080; the frame rate requested is 15
        // per second.
        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(height, width)
                .setRequestedFps(15.0f);

        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            builder = builder.setFocusMode(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        builder = builder.setBackupFocuseMode(Camera.Parameters.FOCUS_MODE_MACRO);

        // useTorch is read only here, so changing it after the build needs a direct setFlashMode
        // call on mCameraSource to take effect.
        builder = builder.setFlashMode(useTorch ? Camera.Parameters.FLASH_MODE_TORCH : null);

        mCameraSource = builder
                .build();
    }

    @Override
    public void onDestroy() {
        // super runs first and the preview is released afterwards; the null check covers a destroy
        // that comes before the subclass assigned the preview.
        super.onDestroy();
        if (mPreview != null)
            mPreview.release();
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results for other request codes go to the superclass, so permission requests made
        // elsewhere are still handled.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result is checked because CAMERA is the only permission requested; an
        // empty array from an interrupted request falls through to the denial path.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // We have permission, so create the camerasource
            createCameraSource();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // Tapping Ok ends the activity, since nothing in this screen can work without the camera.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Camera Permission")
                .setMessage("This application cannot run because it does not have the camera permission.  The application will now exit.")
                .setPositiveButton("Ok", listener)
                .show();
    }

    /**
     * Starts the camera.
     */
    protected void startCameraSource() throws SecurityException {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // The local int named code is the Play services status and hides the code field inside
        // this method. A non-success status only shows the Play services error dialog; the code
        // below still tries to start the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                // Assumes mPreview is set whenever mCameraSource is, which holds when the subclass
                // looks up the preview before building the source.
                mPreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // On an IOException the source is released and dropped, so later calls start
                // nothing until createCameraSource builds a new one.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }
}
