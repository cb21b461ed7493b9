/*
 * Paints a band across the top of the view in a fixed mask colour, sized in density-independent
 * units so that it covers the same physical height on every screen.
 */
package com.syriria.cloudregistration.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class LightGrayOverlay extends View {

    /**
     * The hex string parses because its high bit is clear; a value such as FF000000 is above
     * Integer.MAX_VALUE, and parseInt would throw on it.
     */
    protected final int mDefaultMaskColor = Integer.parseInt("60000000",16);
    protected Paint mFinderMaskPaint = null;

    public LightGrayOverlay(Context context) {
        super(context);
        init();
    }

    private void init() {
        mFinderMaskPaint = new Paint();
        mFinderMaskPaint.setColor(mDefaultMaskColor);
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawViewFinderMask(canvas);
    }

    public void drawViewFinderMask(Canvas canvas) {
        int width = canvas.getWidth();
        // Mask a 55dp band at the top, converted to pixels
        final float scale = getResources().getDisplayMetrics().density;
        // 55dp times the density, truncated: at density 2.0 the band is 110 pixels, and at 1.5 it
        // is 82.5, which truncates to 82.
        int height = (int) (55 * scale);
        canvas.drawRect(0,0, width,height, mFinderMaskPaint);
    }
}
