/*
 * Draws the box of one detected code on the overlay, in the overlay's view coordinates.
 */
package com.syriria.barcode.google;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.syriria.barcode.google.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    protected final Paint paint;
    protected volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay<?> overlay) {
        super(overlay);
        paint = new Paint();
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
    }

    /**
     * Takes the latest detection of the code and redraws the overlay.
     */
    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode code = barcode;
        if (code == null) {
            return;
        }
        RectF rect = new RectF(code.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, paint);
    }
}
