/*
 * Receives each code that the scanner's trackers see appear.
 */
package com.syriria.barcode.google;

import com.google.android.gms.vision.barcode.Barcode;

public interface BarcodeListener {

    /**
     * Called once for each newly detected code, on the detector's thread.
     */
    void onBarcode(Barcode barcode);
}
