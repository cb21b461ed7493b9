/*
 * Drives the scanner screen with a simulated back camera and hands it decoded texts through a
 * barcode tracker instead of a real detector. openScanner logs in, grants the camera permission
 * and makes the preview surface ready before each test acts. The tests check the confirm dialog
 * and what it stores, and that the camera stops while a dialog is open. They also cover the notice
 * at the thousandth device, the torch button and its saved state across screens, and the
 * permission refusal path.
 */
package com.syriria.cloudregistration;

import static com.syriria.cloudregistration.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.syriria.barcode.google.BarcodeGraphic;
import com.syriria.barcode.google.BarcodeTrackerFactory;
import com.syriria.barcode.google.ui.camera.GraphicOverlay;
import com.syriria.cloudregistration.ui.GoogleScannerView;
import com.syriria.cloudregistration.ui.TableView;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private GoogleScannerView openScanner(boolean flash) throws Exception {
        // The flash argument sets whether the camera has a flash, which decides if the torch
        // button is shown.
        backCamera(flash);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        GoogleScannerView scanner = logInTo(GoogleScannerView.class).get();
        // The preview runs only once the surface is ready, and the camera asserts depend on it.
        surfaceReady(scanner);
        return scanner;
    }

    /** Hands a decoded code to a tracker of the scanner's factory, where the detector would. */
    private static void scan(GoogleScannerView scanner, String value) {
        @SuppressWarnings("unchecked")
        GraphicOverlay<BarcodeGraphic> overlay = (GraphicOverlay<BarcodeGraphic>) scanner.findViewById(R.id.graphicOverlay);
        Barcode barcode = new Barcode();
        barcode.rawValue = value;
        // A tracker from a new factory, with the scanner as its callback, passes the barcode to
        // the scanner as a real detection would.
        Tracker<Barcode> tracker = new BarcodeTrackerFactory(overlay, scanner).create(barcode);
        tracker.onNewItem(1, barcode);
    }

    private static int drawnBoxes(View overlay) {
        // A one-element array lets the anonymous canvas increase a count that the method can
        // return.
        final int[] boxes = {0};
        overlay.draw(new android.graphics.Canvas() {
            @Override
            public void drawRect(android.graphics.RectF rect, android.graphics.Paint paint) {
                // Each rectangle drawn counts as one box on the overlay.
                boxes[0]++;
            }
        });
        return boxes[0];
    }

    @Test
    public void scannedDeviceIsConfirmedAndStored() throws Exception {
        GoogleScannerView scanner = openScanner(false);
        assertTrue(shadowOf(runningCamera(scanner)).isPreviewing());
        QrCodeDatabase database = app().getDatabase();

        scan(scanner, "PROG#:AP0001;DESCRIPTION:AP410C;MAC:00:11:22:33:44:55");
        AlertDialog dialog = latestDialog();
        assertEquals("Confirm Device Name", shadowOf(dialog).getTitle().toString());
        // The dialog shows the serial, model and MAC parsed from the text.
        assertTrue(message(dialog).startsWith("Serial: AP0001\nModel: AP410C\nMAC Address: 00:11:22:33:44:55\n"));
        // The camera is released while the dialog waits, and it runs again after the answer.
        assertNull(runningCamera(scanner));
        ((EditText) shadowOf(dialog).getView()).setText("Lobby AP");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The entered name is stored with the new row.
        assertEquals("Lobby AP", database.getQrCode("AP0001").getName());
        assertTrue(shadowOf(runningCamera(scanner)).isPreviewing());

        // Confirming a second scan of AP0001 without editing keeps one row, and the name becomes
        // the dialog's default, AP0001, instead of Lobby AP.
        scan(scanner, "PROG#:AP0001");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, database.getAllQrCodes().size());
        assertEquals("AP0001", database.getQrCode("AP0001").getName());

        scan(scanner, "PROG#:AP0002");
        // Missing fields are shown as N/A.
        assertTrue(message(latestDialog()).contains("Model: N/A\nMAC Address: N/A"));
        // Cancel stores nothing and restarts the camera.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(database.getQrCode("AP0002"));
        assertNotNull(runningCamera(scanner));

        AlertDialog last = latestDialog();
        // A text that is not a device label opens no dialog, draws no box and stores nothing.
        scan(scanner, "https://example.com/not-a-device");
        assertSame(last, latestDialog());
        assertEquals(0, drawnBoxes(scanner.findViewById(R.id.graphicOverlay)));
        assertEquals(1, database.getAllQrCodes().size());
    }

    @Test
    public void thousandthDeviceBringsTheNotice() throws Exception {
        GoogleScannerView scanner = openScanner(false);
        QrCodeDatabase database = app().getDatabase();
        // The 999 rows are inserted inside one transaction and committed together.
        database.getWritableDatabase().beginTransaction();
        for (int i = 0; i < 999; i++) {
            database.addQrCode(new QrCode("PROG#:X" + i));
        }
        database.getWritableDatabase().setTransactionSuccessful();
        database.getWritableDatabase().endTransaction();
        // Confirming the thousandth device shows the storage notice as a toast.
        scan(scanner, "PROG#:AP0003");
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("It is recommended to not store over 1000 devices locally."));
    }

    @Test
    public void torchInfoAndDoneControlsAndTorchIsKept() throws Exception {
        GoogleScannerView scanner = openScanner(true);
        ImageButton light = scanner.findViewById(R.id.light);
        assertEquals(View.VISIBLE, light.getVisibility());
        // The torch starts off, shown by the disable_light image.
        assertEquals(R.drawable.disable_light, shadowOf(light.getDrawable()).getCreatedFromResId());

        light.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, runningCamera(scanner).getParameters().getFlashMode());
        assertEquals(R.drawable.enable_light, shadowOf(light.getDrawable()).getCreatedFromResId());
        // The torch state is saved in the Cloud preferences under useTorch.
        assertTrue(app().getSharedPreferences("Cloud", 0).getBoolean("useTorch", false));

        // Done releases the camera and opens the list.
        scanner.findViewById(R.id.done).performClick();
        assertNull(runningCamera(scanner));
        TableView list = open(scanner, TableView.class).get();
        shadowOf(list).clickMenuItem(R.id.action_scan);
        GoogleScannerView again = open(list, GoogleScannerView.class).get();
        // The new scanner reads useTorch and turns the torch on as soon as its camera runs.
        surfaceReady(again);
        ImageButton againLight = again.findViewById(R.id.light);
        assertEquals(R.drawable.enable_light, shadowOf(againLight.getDrawable()).getCreatedFromResId());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, runningCamera(again).getParameters().getFlashMode());
        againLight.performClick();
        // Turning it off sets flash mode off and saves false.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, runningCamera(again).getParameters().getFlashMode());
        assertFalse(app().getSharedPreferences("Cloud", 0).getBoolean("useTorch", true));

        again.findViewById(R.id.info).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hold the camera over the QR code."));
    }

    @Test
    public void withoutFlashTheTorchIsHidden() throws Exception {
        GoogleScannerView scanner = openScanner(false);
        // The torch button is hidden as INVISIBLE rather than removed.
        assertEquals(View.INVISIBLE, scanner.findViewById(R.id.light).getVisibility());
    }

    @Test
    public void cameraPermissionIsAskedAndRefusalEndsTheScreen() throws Exception {
        backCamera(false);
        GoogleScannerView scanner = logInTo(GoogleScannerView.class).get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scanner).getLastRequestedPermission().requestedPermissions[0]);
        // Delivers a denial as the system would answer the request checked above.
        scanner.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = latestDialog();
        assertEquals("Camera Permission", shadowOf(dialog).getTitle().toString());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Accepting the permission dialog finishes the scanner.
        assertTrue(scanner.isFinishing());
    }
}
