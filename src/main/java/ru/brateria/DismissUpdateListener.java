/*
 * Dialog button that stores the offered update's version code under dismissed_update_code in the
 * activity's preferences; apply writes asynchronously, and a later dismissal overwrites the
 * earlier code.
 */
package ru.brateria;

import android.content.DialogInterface;

public final class DismissUpdateListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int versionCode;

    public DismissUpdateListener(MainActivity activity, int versionCode) {
        this.activity = activity;
        this.versionCode = versionCode;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.getPrefs().edit().putInt("dismissed_update_code", this.versionCode).apply();
    }
}
