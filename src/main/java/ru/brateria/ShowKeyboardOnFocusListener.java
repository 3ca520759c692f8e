/*
 * Acts only when a view gains focus, posting a ViewActionRunnable with mode 2 to that view so it
 * runs later on the UI thread rather than inside the focus callback.
 */
package ru.brateria;

import android.view.View;

public final class ShowKeyboardOnFocusListener implements View.OnFocusChangeListener {
    public final MainActivity activity;

    public ShowKeyboardOnFocusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        MainActivity mainActivity = this.activity;
        if (hasFocus) {
            if (view != null) {
                view.post(new ViewActionRunnable(mainActivity, view, 2));
            }
        }
    }
}
