/*
 * A view drawn over the camera preview that holds the graphics of the detected codes. Graphics
 * give their coordinates in preview frame pixels; the overlay scales them to its own size.
 */
package com.syriria.barcode.google.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    protected final Object lock = new Object();
    protected final Set<T> graphics = new LinkedHashSet<T>();
    protected int previewWidth = 0;
    protected int previewHeight = 0;

    /**
     * One item drawn on the overlay.
     */
    public abstract static class Graphic {

        protected final GraphicOverlay<?> overlay;

        public Graphic(GraphicOverlay<?> overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Maps a horizontal preview frame coordinate to the overlay.
         */
        public float translateX(float x) {
            return overlay.previewWidth > 0 ? x * overlay.getWidth() / overlay.previewWidth : x;
        }

        /**
         * Maps a vertical preview frame coordinate to the overlay.
         */
        public float translateY(float y) {
            return overlay.previewHeight > 0 ? y * overlay.getHeight() / overlay.previewHeight : y;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (lock) {
            graphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the size, as the user sees it, of the frames that the graphics' coordinates come from.
     */
    public void setPreviewSize(int width, int height) {
        synchronized (lock) {
            previewWidth = width;
            previewHeight = height;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
