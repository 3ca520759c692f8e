package ru.brateria;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Runs a view action once the view is laid out: mode 0 scrolls the chat to a message row, 1 the
 * group list to a group row, and any other mode focuses the view and shows the keyboard for it.
 */
public final class ViewActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final View view;

    public ViewActionRunnable(MainActivity activity, View view, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                MainActivity.scrollToMessage(this.activity, this.view);
                return;
            case 1:
                MainActivity.scrollToGroup(this.activity, this.view);
                return;
            default:
                // Focus comes before the keyboard request, since showSoftInput acts on the view
                // that holds input focus.
                this.view.requestFocus();
                InputMethodManager input = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // If the input service is null, only focus moves and no keyboard is shown.
                if (input != null) input.showSoftInput(this.view, InputMethodManager.SHOW_IMPLICIT);
                return;
        }
    }
}
