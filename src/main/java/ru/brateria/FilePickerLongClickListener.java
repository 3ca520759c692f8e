/*
 * Opens the activity's file picker on a long press and returns true, consuming the event so no
 * click follows.
 */
package ru.brateria;

import android.view.View;

public final class FilePickerLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;

    public FilePickerLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        this.activity.openFilePicker();
        return true;
    }
}
