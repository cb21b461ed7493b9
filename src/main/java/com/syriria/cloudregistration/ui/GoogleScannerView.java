/*
 * Runs the QR scanning screen. createUi wires the preview, overlay and buttons and builds the
 * camera source or requests permission; resumeUi starts the camera for an authenticated user;
 * onBarcode handles each detection. A detection whose raw value contains the PROG#: marker becomes
 * a QrCode held in code, which blocks further dialogs while the camera is stopped and the user
 * confirms or edits a name. Ok stores the code and its name in the app database, and either button
 * restarts the camera and clears code. The torch choice is kept in the Cloud preferences file
 * under useTorch; createUi reads it and onLight writes it.
 */
package com.syriria.cloudregistration.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.syriria.barcode.google.BarcodeGraphic;
import com.syriria.barcode.google.ui.camera.CameraSourcePreview;
import com.syriria.barcode.google.ui.camera.GraphicOverlay;
import com.syriria.cloudregistration.CloudRegistrationApp;
import com.syriria.cloudregistration.QrCode;
import com.syriria.cloudregistration.QrCodeDatabase;
import com.syriria.cloudregistration.R;
import com.syriria.cloudregistration.scanner.AbstractScannerView;
import com.syriria.cloudregistration.scanner.LightGrayOverlay;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Scanner activity that reads device QR codes and stores them in the local database
 * under a name confirmed by the user.
 */
public class GoogleScannerView extends AbstractScannerView {

    /**
     * Initializes the UI and initiates the creation of the camera source.
     */
    @Override
    protected void createUi() {
        setContentView(R.layout.barcode_capture);
        addAsAuthenticatedView();

        SharedPreferences setting = getSharedPreferences(getServiceName(), MODE_PRIVATE);
        // Loaded before createCameraSource below, because that call reads useTorch to set the
        // flash mode of the source it builds.
        useTorch = setting.getBoolean("useTorch",false);

        // Both views are looked up before the permission check, because createCameraSource and
        // requestCameraPermission both depend on them.
        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // With permission the source is built at once; without it, onRequestPermissionsResult
        // builds it after a grant. In both cases the camera itself is started by resumeUi.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            requestCameraPermission();
        }

        LightGrayOverlay gray = new LightGrayOverlay(this);
        // Added as a child of the preview, so its band is drawn over the camera image.
        mPreview.addView(gray);

        Button done = (Button) findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });

        ImageButton light = (ImageButton) findViewById(R.id.light);
        // On devices without a flash, the button gets no listener and is made INVISIBLE, which
        // keeps its layout space.
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            light.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLight();
                }
            });
        } else {
            light.setVisibility(View.INVISIBLE);
        }

        ImageButton info = (ImageButton) findViewById(R.id.info);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onInfo();
            }
        });
    }

    protected void onDone() {
        Log.d(CloudRegistrationApp.TAG, "GoogleScannerView done pressed");
        // The camera is stopped before leaving, so it is not left running behind the table screen.
        stopCameraSource();
        startActivity(new Intent(getActivity(), TableView.class));
    }

    protected void onLight() {
        Log.d(CloudRegistrationApp.TAG, "GoogleScannerView light pressed");
        ImageButton light = (ImageButton) findViewById(R.id.light);
        // Flips the setting, applies it to the current source and swaps the icon, then saves it so
        // that the next createUi and resumeUi start in the same state.
        useTorch = !useTorch;
        if(useTorch) {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            light.setImageResource(R.drawable.enable_light);
        }
        else {
            mCameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            light.setImageResource(R.drawable.disable_light);
        }

        SharedPreferences setting = getSharedPreferences(getServiceName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.putBoolean("useTorch",useTorch);
        // commit writes synchronously; createUi reads the value back under the same key.
        editor.commit();
    }

    protected void onInfo() {
        Log.d(CloudRegistrationApp.TAG, "GoogleScannerView info pressed");
        popup("Hold the camera over the QR code.  A popup will appear to confirm the device's serial number.");
    }

    @Override
    protected void showLoginView() {
        startActivity(new Intent(this, LoginView.class));
    }

    @Override
    public void onBarcode(Barcode barcode) {
        String value = barcode.rawValue;
        Log.d(CloudRegistrationApp.TAG, "GoogleScannerView onBarcode -> " + value);
        // Only one code is handled at a time: code stays non-null from here until Ok or Cancel, so
        // later detections fall to the else branch. Values without the PROG#: marker are never
        // treated as device codes.
        if(code == null && value.contains("PROG#:")) {
            code = new QrCode(value);
            Log.d(CloudRegistrationApp.TAG, "QR code -> " + code.toString());
            // Posted with runOnUiThread, so the dialog is built on the main thread whatever thread
            // delivers the barcode.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stop the camera while the dialog is shown
                    stopCameraSource();
                    String rawModel = ((QrCode) code).getModel();
                    // A missing model or MAC address is shown as N/A rather than as the text null.
                    final String model = rawModel == null ? "N/A" : rawModel;
                    String rawLan1 = ((QrCode) code).getLan1();
                    final String lan1 = rawLan1 == null ? "N/A" : rawLan1;
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Confirm Device Name");
                    builder.setMessage("Serial: " + ((QrCode) code).getSerial() + "\n" +
                            "Model: " + model + "\n" +
                            "MAC Address: " + lan1 + "\n" +
                            "\n" +
                            "Tap Ok for the default name or edit and confirm:");

                    // Set up the input
                    final EditText input = new EditText(getActivity());
                    // The serial number is the default name
                    input.setHint(((QrCode) code).getSerial());
                    input.setSingleLine(true);

                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty or blank entry falls back to the hint, which is the serial;
                            // for example, typing only spaces stores the serial as the name.
                            String name = input.getText().toString().trim();
                            if (name.isEmpty()) {
                                name = input.getHint().toString().trim();
                            }
                            Log.d(CloudRegistrationApp.TAG, "ScannerView onClick -> " + name);

                            QrCodeDatabase database = ((CloudRegistrationApp) getApplication()).getDatabase();
                            // Records are keyed by serial, so rescanning a known device keeps the
                            // stored record and only renames it.
                            QrCode exists = database.getQrCode(((QrCode) code).getSerial());
                            if (exists == null) {
                                Log.d(CloudRegistrationApp.TAG, "ScannerView onClick adding QrCode -> " + code.toString());
                                // Add the code to the database
                                database.addQrCode((QrCode) code);
                            }
                            // Update the database with the name
                            database.setQrCodeName(((QrCode) code).getSerial(), name);
                            // Once 1000 or more codes are stored, the notice appears only on the
                            // first save that reaches the limit, because warn then stays false for
                            // this activity instance.
                            if (database.getAllQrCodes().size() >= 1000 && warn) {
                                warn = false;
                                popup("It is recommended to not store over 1000 devices locally.  Please register or delete unused devices.", Toast.LENGTH_LONG);
                            }
                            // Restart the camera
                            startCameraSource();
                            // code is cleared after the restart, so a detection that arrives in
                            // between still finds it non-null and gets the else branch instead of
                            // a dialog.
                            code = null;
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Restart the camera
                            startCameraSource();
                            // Cancel stores nothing; like Ok, it restarts the camera and reopens
                            // scanning by clearing code.
                            code = null;
                        }
                    });
                    // Not cancelable, so the dialog closes only through Ok or Cancel, both of
                    // which restart the camera and clear code.
                    builder.setCancelable(false);
                    builder.show();
                }
            });
        }
        else {
            if (mGraphicOverlay != null) {
                // Reached for non-device values and for any detection while a dialog is open; in
                // both cases the overlay graphics are cleared.
                mGraphicOverlay.clear();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.authenticated_menu, menu);
        // The null check allows the menu resource to lack a scan item.
        MenuItem scan = menu.findItem(R.id.action_scan);
        // Highlight the menu:  make blue
        if(scan != null) {
            scan.setIcon(R.drawable.scan_blue);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The scan screen is already showing, so this only logs.
            case R.id.action_scan:
                Log.d(CloudRegistrationApp.TAG, "ScannerView scan pressed");
                break;
            case R.id.action_list:
                Log.d(CloudRegistrationApp.TAG, "ScannerView list pressed");
                stopCameraSource();
                Intent list = new Intent(this, TableView.class);
                startActivity(list);
                break;
            case R.id.action_logout:
                Log.d(CloudRegistrationApp.TAG, "ScannerView logout pressed");
                // The camera is stopped first, then the app-level logout runs, then this
                // activity's own logout.
                stopCameraSource();
                CloudRegistrationApp app = (CloudRegistrationApp) getApplication();
                app.logout();
                logout();
                break;
        }

        // Returns true for every item, so selections are consumed here and never passed to the
        // superclass.
        return true;
    }

    @Override
    protected void resumeUi() {
        CloudRegistrationApp app = (CloudRegistrationApp) getApplication();
        // The camera starts only when the app reports a positive authentication time; otherwise it
        // stays off and the torch icon is not updated.
        if(app.getAuthenticationTime() > 0L) {
            ImageButton light = (ImageButton) findViewById(R.id.light);
            if (useTorch) {
                light.setImageResource(R.drawable.enable_light);
            } else {
                light.setImageResource(R.drawable.disable_light);
            }
            // check that the device has play services available.
            startCameraSource();
        }
    }

    @Override
    public String getServiceName() {
        // Returning the Cloud name means this screen shares a preferences file with LoginView, so
        // useTorch and the saved account are stored together.
        return CloudView.SERVICE;
    }
}
