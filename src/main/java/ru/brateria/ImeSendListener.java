package ru.brateria;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Runs the action on the IME search action or on an Enter key press.
 */
public final class ImeSendListener implements TextView.OnEditorActionListener {
    public final Runnable action;

    public ImeSendListener(Runnable action) {
        this.action = action;
    }

    @Override
    public final boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
        // Only the key-down event counts, so one press does not fire twice.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN;
        // Returning true consumes the event.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || enter) {
            Runnable action = this.action;
            action.run();
            return true;
        }
        return false;
    }
}
