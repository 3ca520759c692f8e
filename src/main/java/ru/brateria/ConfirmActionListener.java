package ru.brateria;

import android.content.DialogInterface;

/**
 * Dialog button that installs the update using the two stored strings.
 */
public final class ConfirmActionListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String first;
    public final String second;

    public ConfirmActionListener(MainActivity mainActivity, String str, String str2) {
        this.activity = mainActivity;
        this.first = str;
        this.second = str2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog button index is ignored; any button runs the install.
        this.activity.installUpdate(this.first, this.second);
    }
}
