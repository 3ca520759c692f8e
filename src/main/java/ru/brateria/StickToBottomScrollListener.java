/*
 * Forwards each new vertical scroll position to MainActivity.updateStickToBottom; horizontal and
 * previous positions are ignored.
 */
package ru.brateria;

import android.view.View;

public final class StickToBottomScrollListener implements View.OnScrollChangeListener {
    public final MainActivity activity;

    public StickToBottomScrollListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        MainActivity.updateStickToBottom(this.activity, scrollY);
    }
}
