/*
 * Pinch handler for PinchZoomImageView: it multiplies the current scale by the gesture's factor,
 * clamps the result between minScale and 5 times minScale, and applies the ratio around the
 * gesture's focus. It then clamps the translation and pushes the matrix back to the view.
 */
package ru.brateria;

import android.view.ScaleGestureDetector;

public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final PinchZoomImageView view;

    public PinchZoomListener(PinchZoomImageView pinchZoomImageView) {
        this.view = pinchZoomImageView;
    }

    @Override // android.view.ScaleGestureDetector.SimpleOnScaleGestureListener, android.view.ScaleGestureDetector.OnScaleGestureListener
    public final boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        float currentScale = PinchZoomImageView.getScale(this.view);
        float scaleFactor = scaleGestureDetector.getScaleFactor() * currentScale;
        PinchZoomImageView pinchZoomImageView2 = this.view;
        // With minScale 0.5, scale 2.4 and factor 1.1, the target 2.64 is clamped to 2.5.
        float min = Math.max(PinchZoomImageView.getMinScale(pinchZoomImageView2), Math.min(scaleFactor, PinchZoomImageView.getMinScale(pinchZoomImageView2) * 5.0f));
        PinchZoomImageView pinchZoomImageView3 = this.view;
        // postScale multiplies the existing scale, so the ratio is used: 2.5 / 2.4 is about 1.042.
        float scale = min / PinchZoomImageView.getScale(pinchZoomImageView3);
        PinchZoomImageView pinchZoomImageView4 = this.view;
        PinchZoomImageView.getMatrix(pinchZoomImageView4).postScale(scale, scale, scaleGestureDetector.getFocusX(), scaleGestureDetector.getFocusY());
        this.view.clampTranslation();
        PinchZoomImageView pinchZoomImageView5 = this.view;
        pinchZoomImageView5.setImageMatrix(PinchZoomImageView.getMatrix(pinchZoomImageView5));
        // Returning true marks the event as handled, so the detector measures the next factor from
        // this event instead of accumulating it.
        return true;
    }
}
