package ru.brateria;

import android.view.KeyEvent;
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
        final int ACTIVITY_REQUEST_CODE = MainActivity.ACTIVITY_REQUEST_CODE;
        // Key code 66 is KEYCODE_ENTER. Only the key-down event counts, so one press does not fire
        // twice.
        boolean enter = event != null && event.getKeyCode() == 66 && event.getAction() == KeyEvent.ACTION_DOWN;
        // An actionId of 3 is EditorInfo.IME_ACTION_SEARCH. Returning true consumes the event.
        if (actionId == 3 || enter) {
            Runnable action = this.action;
            action.run();
            return true;
        }
        return false;
    }
}
