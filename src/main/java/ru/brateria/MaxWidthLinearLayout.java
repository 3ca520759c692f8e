/*
 * Clamps the width offered by the parent and measures children with an AT_MOST spec.
 */
package ru.brateria;

import android.widget.LinearLayout;

// Limits its measured width to maxBubble.
public final class MaxWidthLinearLayout extends LinearLayout {
final MainActivity activity;
final int maxBubble;

public MaxWidthLinearLayout(MainActivity activity, MainActivity context, int maxBubble) {
    super(context);
    this.activity = activity;
    this.maxBubble = maxBubble;
}

@Override
public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int incomingWidth = MeasureSpec.getSize(widthMeasureSpec);
    // Example: a parent offering 1080 px with maxBubble 800 gives 800 AT_MOST. An offered size of
    // 0 uses maxBubble alone.
    int limitedWidth = incomingWidth > 0 ? Math.min(incomingWidth, maxBubble) : maxBubble;
    super.onMeasure(MeasureSpec.makeMeasureSpec(limitedWidth, MeasureSpec.AT_MOST), heightMeasureSpec);
}
}
