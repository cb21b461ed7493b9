/*
 * Checks that a tracker made by BarcodeTrackerFactory hands a code to the listener once, when it
 * first appears, and keeps its box on the overlay exactly while the code is seen. Boxes are read
 * by drawing the overlay onto a canvas that records each rectangle.
 */
package com.syriria.barcode.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.syriria.barcode.google.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarcodeTrackerTest {

    /**
     * Copies every rectangle drawn, in overlay coordinates.
     */
    private static List<RectF> boxes(GraphicOverlay<?> overlay) {
        final List<RectF> boxes = new ArrayList<>();
        overlay.draw(new Canvas() {
            @Override
            public void drawRect(RectF rect, Paint paint) {
                boxes.add(new RectF(rect));
            }
        });
        return boxes;
    }

    @Test
    public void trackerHandsNewCodeToListenerAndDrawsItWhileSeen() {
        GraphicOverlay<BarcodeGraphic> overlay = new GraphicOverlay<>(RuntimeEnvironment.getApplication(), null);
        // A 200 by 400 overlay over a 100 by 200 preview scales both axes by 2, so the corners'
        // box (10, 20, 30, 40) is drawn as (20, 40, 60, 80).
        overlay.layout(0, 0, 200, 400);
        overlay.setPreviewSize(100, 200);
        final List<Barcode> heard = new ArrayList<>();
        Barcode barcode = new Barcode();
        barcode.rawValue = "PROG#:AP0001";
        barcode.cornerPoints = new Point[]{new Point(10, 20), new Point(30, 20), new Point(30, 40), new Point(10, 40)};

        Tracker<Barcode> tracker = new BarcodeTrackerFactory(overlay, heard::add).create(barcode);
        tracker.onNewItem(7, barcode);
        assertEquals(1, heard.size());
        assertSame(barcode, heard.get(0));
        assertEquals(new RectF(20, 40, 60, 80), boxes(overlay).get(0));

        // onUpdate adds the graphic again, but the overlay holds a set, so one box remains, and
        // the listener is not called.
        tracker.onUpdate(null, barcode);
        assertEquals(1, boxes(overlay).size());
        assertEquals(1, heard.size());
        // onMissing removes the box; the next onUpdate brings it back.
        tracker.onMissing(null);
        assertEquals(0, boxes(overlay).size());
        tracker.onUpdate(null, barcode);
        assertEquals(1, boxes(overlay).size());
        tracker.onDone();
        assertEquals(0, boxes(overlay).size());
    }
}
