/*
 * Click listener bound to one pending-file index; each click asks MainActivity to remove the file
 * at the index fixed when the listener was made.
 */
package ru.brateria;

import android.view.View;

public final class RemovePendingFileListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int index;

    public RemovePendingFileListener(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.removePendingFile(this.activity, this.index);
    }
}
