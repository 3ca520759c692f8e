package ru.brateria;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Passes the padding captured at creation, with each inset update, to applyWindowInsets. It
 * returns the same insets object it received.
 */
public final class InsetsListener implements OnApplyWindowInsetsListener {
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
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        MainActivity.applyWindowInsets(this.activity, this.left, this.top,
                this.bottom, view, insets);
        return insets;
    }
}
