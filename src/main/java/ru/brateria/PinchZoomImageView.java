package ru.brateria;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pan, pinch and double-tap zoom on a matrix; minScale is the fit-to-view scale.
 */
public final class PinchZoomImageView extends ImageView {
    private boolean dragging;
    private boolean fitted;
    private float lastX;
    private float lastY;
    private final Matrix matrix;
    private final float[] values;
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
     * Index 0 of the matrix is the X scale; 0 is read as 1 so callers never divide by zero.
     */
    public static float getScale(PinchZoomImageView pinchZoomImageView) {
        pinchZoomImageView.matrix.getValues(pinchZoomImageView.values);
        float f = pinchZoomImageView.values[0];
        if (f == 0.0f) {
            return 1.0f;
        }
        return f;
    }

    public static float getMinScale(PinchZoomImageView pinchZoomImageView) {
        return pinchZoomImageView.minScale;
    }

    public static Matrix getMatrix(PinchZoomImageView pinchZoomImageView) {
        return pinchZoomImageView.matrix;
    }

    /**
     * Keeps the image edges in view: a smaller image is centred, a larger one may not show a gap
     * at either edge.
     */
    public final void clampTranslation() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        this.matrix.getValues(this.values);
        float intrinsicWidth = drawable.getIntrinsicWidth() * this.values[0];
        float intrinsicHeight = drawable.getIntrinsicHeight() * this.values[4];
        float width = getWidth();
        float f = 0.0f;
        // Example: view 1000, image 600 wide at tx 50 gives (1000-600)/2-50 = 150 shift.
        float width2 = (getWidth() - intrinsicWidth) / 2.0f;
        if (intrinsicWidth <= width) {
            width2 -= this.values[2];
        } else {
            float[] fArr = this.values;
            if (fArr[2] > 0.0f) {
                width2 = -fArr[2];
            } else if (!(fArr[2] + intrinsicWidth < getWidth())) {
                width2 = 0.0f;
            } else {
                width2 = (getWidth() - intrinsicWidth) - this.values[2];
            }
        }
        if (intrinsicHeight <= getHeight()) {
            f = ((getHeight() - intrinsicHeight) / 2.0f) - this.values[5];
        } else {
            float[] fArr2 = this.values;
            if (fArr2[5] > 0.0f) {
                f = -fArr2[5];
            } else if (fArr2[5] + intrinsicHeight < getHeight()) {
                f = (getHeight() - intrinsicHeight) - this.values[5];
            }
        }
        this.matrix.postTranslate(width2, f);
    }

    /**
     * Does nothing until both the drawable and a non-zero size exist; onDraw tries again later.
     */
    public final void fitToView() {
        Drawable drawable = getDrawable();
        if (drawable != null && getWidth() != 0 && getHeight() != 0) {
            float min = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
            // A zero intrinsic size gives an infinite or invalid ratio, so scale falls back to 1.
            if (min <= 0.0f || Float.isInfinite(min)) {
                min = 1.0f;
            }
            this.minScale = min;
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
        // A new size invalidates the fit, so the matrix is rebuilt and zoom resets.
        this.fitted = false;
        fitToView();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);
        this.gestureDetector.onTouchEvent(event);
        // Panning stops during a pinch or multi-touch so the two gestures never fight over the
        // matrix.
        if (!this.scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            int actionMasked = event.getActionMasked();
            // Action codes: 0 down, 1 up, 2 move, 3 cancel.
            if (actionMasked == 0) {
                this.lastX = event.getX();
                this.lastY = event.getY();
                this.dragging = true;
            } else if (actionMasked == 2 && this.dragging) {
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
        return true;
    }
}
