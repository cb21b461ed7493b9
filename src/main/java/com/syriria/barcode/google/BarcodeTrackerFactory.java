/*
 * Gives the multi-processor one tracker for each code that the detector finds. A tracker draws its
 * code on the overlay while the code is seen and hands it to the listener when it first appears.
 */
package com.syriria.barcode.google;

import com.syriria.barcode.google.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    protected final GraphicOverlay<BarcodeGraphic> overlay;
    protected final BarcodeListener listener;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, BarcodeListener listener) {
        this.overlay = overlay;
        this.listener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeTracker(new BarcodeGraphic(overlay));
    }

    protected class BarcodeTracker extends Tracker<Barcode> {

        protected final BarcodeGraphic graphic;

        protected BarcodeTracker(BarcodeGraphic graphic) {
            this.graphic = graphic;
        }

        @Override
        public void onNewItem(int id, Barcode item) {
            graphic.updateItem(item);
            overlay.add(graphic);
            listener.onBarcode(item);
        }

        @Override
        public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
            overlay.add(graphic);
            graphic.updateItem(item);
        }

        @Override
        public void onMissing(Detector.Detections<Barcode> detections) {
            overlay.remove(graphic);
        }

        @Override
        public void onDone() {
            overlay.remove(graphic);
        }
    }
}
