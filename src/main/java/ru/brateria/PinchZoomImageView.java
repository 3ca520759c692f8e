/*
 * Image view that draws through its own Matrix so the picture can be fitted, dragged, pinched and
 * double-tapped. fitToView computes the scale that fits the image, stores it as minScale and
 * centers the image; it runs again after every size change and on each draw until it succeeds.
 * Touch events go to a ScaleGestureDetector and a GestureDetector, whose listeners read the scale,
 * the minimum and the matrix through the static accessors and edit that matrix in place;
 * single-finger drags are handled here. Every change ends with clampTranslation and
 * setImageMatrix.
 */
package ru.brateria;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public final class PinchZoomImageView extends ImageView {
    /**
     * True from a single-finger down until up or cancel; a pinch or a second finger clears it, so
     * the next move does not jump.
     */
    private boolean dragging;
    /**
     * Stays false until fitToView succeeds; onDraw keeps retrying while it is false, which covers
     * a view that has no size or no drawable yet.
     */
    private boolean fitted;
    private float lastX;
    private float lastY;
    private final Matrix matrix;
    /**
     * Scratch buffer for Matrix.getValues: indices 0 and 4 hold the x and y scale, 2 and 5 the x
     * and y translation.
     */
    private final float[] values;
    /**
     * Fitted scale from fitToView and the lower bound for pinch zoom; 1 until the first fit.
     */
    private float minScale;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public PinchZoomImageView(ImageViewerActivity imageViewerActivity) {
        super(imageViewerActivity);
        this.matrix = new Matrix();
        this.values = new float[9];
        this.minScale = 1.0f;
        setScaleType(ImageView.ScaleType.MATRIX);
        this.scaleDetector = new ScaleGestureDetector(imageViewerActivity, new PinchZoomListener(this));
        this.gestureDetector = new GestureDetector(imageViewerActivity, new DoubleTapZoomListener(this));
    }

    /**
     * Reads the x scale only; 0 is reported as 1 so listeners that divide by the scale never
     * divide by zero.
     */
    public static float getScale(PinchZoomImageView view) {
        view.matrix.getValues(view.values);
        float scale = view.values[0];
        if (scale == 0.0f) {
            return 1.0f;
        }
        return scale;
    }

    public static float getMinScale(PinchZoomImageView view) {
        return view.minScale;
    }

    public static Matrix getMatrix(PinchZoomImageView view) {
        return view.matrix;
    }

    /**
     * Computes one dx and one dy and applies them in a single postTranslate: on each axis the
     * image is centered when it is no larger than the view, and otherwise its edges are kept from
     * leaving the view's edges.
     */
    public final void clampTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        this.matrix.getValues(this.values);
        float imageWidth = drawable.getIntrinsicWidth() * this.values[0];
        float imageHeight = drawable.getIntrinsicHeight() * this.values[4];
        float width = getWidth();
        float dy = 0.0f;
        // Center target minus the current offset: view 1000, image 600 and offset 50 give dx = 200
        // - 50 = 150, moving the left edge to 200.
        float dx = (getWidth() - imageWidth) / 2.0f;
        if (imageWidth <= width) {
            dx -= this.values[2];
        } else {
            // For an image wider than the view, a left edge past 0 is pulled back to 0 and a right
            // edge inside the view is pushed out; view 1000, image 1500 and offset -700 give a
            // right edge at 800 and dx = -500 + 700 = 200. Otherwise dx is 0.
            if (values[2] > 0.0f) {
                dx = -values[2];
            } else if (!(values[2] + imageWidth < getWidth())) {
                dx = 0.0f;
            } else {
                dx = (getWidth() - imageWidth) - this.values[2];
            }
        }
        // Same rules vertically; dy starts at 0, so an offset already in range is left alone.
        if (imageHeight <= getHeight()) {
            dy = ((getHeight() - imageHeight) / 2.0f) - this.values[5];
        } else {
            if (values[5] > 0.0f) {
                dy = -values[5];
            } else if (values[5] + imageHeight < getHeight()) {
                dy = (getHeight() - imageHeight) - this.values[5];
            }
        }
        this.matrix.postTranslate(dx, dy);
    }

    /**
     * Takes the smaller of the width and height ratios so the whole image fits: view 1000x500 and
     * image 2000x500 give min(0.5, 1) = 0.5, a 1000x250 image, and an offset of (0, 125).
     */
    public final void fitToView() {
        Drawable drawable = getDrawable();
        // With no drawable or no size nothing changes and fitted stays false.
        if (drawable != null && getWidth() != 0 && getHeight() != 0) {
            float min = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
            // A drawable with no intrinsic size reports -1, and a zero size divides to infinity,
            // so both fall back to scale 1.
            if (min <= 0.0f || Float.isInfinite(min)) {
                min = 1.0f;
            }
            this.minScale = min;
            // Reset first, so earlier pan and zoom are discarded before the new scale and
            // centering are applied.
            this.matrix.reset();
            this.matrix.postScale(min, min);
            this.matrix.postTranslate((getWidth() - (drawable.getIntrinsicWidth() * min)) / 2.0f, (getHeight() - (drawable.getIntrinsicHeight() * min)) / 2.0f);
            setImageMatrix(this.matrix);
            this.fitted = true;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (!this.fitted) {
            fitToView();
        }
        super.onDraw(canvas);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change discards the current zoom and pan and fits the image again to the new
        // size.
        this.fitted = false;
        fitToView();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, even during a drag, so a pinch or double tap can start
        // at any time.
        this.scaleDetector.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        // A drag is handled only when no pinch is in progress and exactly one finger is down;
        // anything else ends the drag.
        if (!this.scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            int actionMasked = event.getActionMasked();
            // Action codes 0, 2, 1 and 3 are ACTION_DOWN, ACTION_MOVE, ACTION_UP and
            // ACTION_CANCEL.
            if (actionMasked == 0) {
                this.lastX = event.getX();
                this.lastY = event.getY();
                this.dragging = true;
            } else if (actionMasked == 2 && this.dragging) {
                // The delta is measured from the last position, and the last position is updated
                // after it is applied, so each move adds only its own step.
                float x = event.getX() - this.lastX;
                float y = event.getY() - this.lastY;
                this.matrix.postTranslate(x, y);
                clampTranslation();
                setImageMatrix(this.matrix);
                this.lastX = event.getX();
                this.lastY = event.getY();
            } else if (actionMasked == 1 || actionMasked == 3) {
                this.dragging = false;
            }
        } else {
            this.dragging = false;
        }
        // Consuming every event keeps the later events of the same gesture coming to this view.
        return true;
    }
}
