/*
 * Double-tap handler for PinchZoomImageView that switches between the fitted scale and 2.5 times
 * it, scaling around the tapped point, then clamps the translation and pushes the matrix back to
 * the view.
 */
package ru.brateria;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class DoubleTapZoomListener extends GestureDetector.SimpleOnGestureListener {
    final PinchZoomImageView view;

    public DoubleTapZoomListener(PinchZoomImageView pinchZoomImageView) {
        this.view = pinchZoomImageView;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        float scale = PinchZoomImageView.getScale(this.view);
        PinchZoomImageView pinchZoomImageView2 = this.view;
        // Above 1.2 times the minimum the image returns to the minimum, otherwise it goes to 2.5
        // times; with minScale 0.5, scale 0.55 goes to 1.25 and scale 1.25 goes back to 0.5.
        float minScale = scale > PinchZoomImageView.getMinScale(pinchZoomImageView2) * 1.2f ? PinchZoomImageView.getMinScale(pinchZoomImageView2) : PinchZoomImageView.getMinScale(pinchZoomImageView2) * 2.5f;
        PinchZoomImageView pinchZoomImageView3 = this.view;
        // postScale multiplies the current scale, so the ratio is applied: 1.25 / 0.55 is about
        // 2.27.
        float scale2 = minScale / PinchZoomImageView.getScale(pinchZoomImageView3);
        PinchZoomImageView pinchZoomImageView4 = this.view;
        PinchZoomImageView.getMatrix(pinchZoomImageView4).postScale(scale2, scale2, motionEvent.getX(), motionEvent.getY());
        this.view.clampTranslation();
        PinchZoomImageView pinchZoomImageView5 = this.view;
        pinchZoomImageView5.setImageMatrix(PinchZoomImageView.getMatrix(pinchZoomImageView5));
        return true;
    }
}
