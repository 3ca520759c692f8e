package ru.brateria;

import android.content.DialogInterface;

/**
 * Dialog button that installs the update from the stored download url and sha.
 */
public final class InstallUpdateListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String url;
    public final String sha;

    /**
     * The url and sha are fixed when the dialog is built, so later changes in the activity do not
     * reach this button.
     */
    public InstallUpdateListener(MainActivity activity, String url, String sha) {
        this.activity = activity;
        this.url = url;
        this.sha = sha;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog button index is ignored; any button runs the install.
        this.activity.installUpdate(this.url, this.sha);
    }
}
