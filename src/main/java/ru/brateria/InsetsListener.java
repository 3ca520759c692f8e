package ru.brateria;

import android.view.View;

/**
 * Passes the padding captured at creation, with each inset update, to applyInsetsPadding. It
 * returns the same insets object it received.
 */
public final class InsetsListener implements B.t_2 {
    public final MainActivity activity;
    public final int left;
    public final int top;
    public final int bottom;

    public InsetsListener(MainActivity activity, int left, int top, int bottom) {
        this.activity = activity;
        this.left = left;
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public final B.m0 a(View view, B.m0 insets) {
        MainActivity.applyInsetsPadding(this.activity, this.left, this.top,
                this.bottom, view, insets);
        return insets;
    }
}
