package ru.brateria;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Oval outline over the whole view, so an avatar clipped to its outline shows as a circle.
 */
public final class RoundOutlineProvider extends ViewOutlineProvider {

    @Override
    public final void getOutline(View view, Outline outline) {
        // Uses the current size, so a non-square view gets an ellipse, not a circle.
        outline.setOval(0, 0, view.getWidth(), view.getHeight());
    }
}
