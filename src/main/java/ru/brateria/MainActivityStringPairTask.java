/*
 * Dispatches on kind to a MainActivity helper, passing value and extra in that order. Kinds 0, 2
 * and the default run their helper directly on the calling thread. Kind 1 downloads synchronously
 * and then posts to the UI thread, so it is built to run off the UI thread.
 */
package ru.brateria;

import java.io.File;

/**
 * Runnable that hands two strings to MainActivity: 0 applies an avatar, 1 downloads an update, 2
 * edits a message, any other kind logs in and loads groups.
 */
public final class MainActivityStringPairTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String value;
    public final String extra;

    public MainActivityStringPairTask(MainActivity activity, String value, String extra, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
        this.extra = extra;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String extra = this.extra;
        String value = this.value;
        switch (this.kind) {
            case 0:
                MainActivity.applyAvatar(mainActivity, value, extra);
                return;
            case 1:
                try {
                    // The download blocks the calling thread; only the install step, which needs
                    // the downloaded file, is posted to the UI thread.
                    File downloadUpdate = AppUpdater.downloadUpdate(mainActivity, value, extra);
                    mainActivity.runOnUiThread(() -> MainActivity.installUpdate(mainActivity, downloadUpdate));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 6));
                    return;
                }
            case 2:
                MainActivity.editMessageInBackground(mainActivity, value, extra);
                return;
            default:
                MainActivity.authenticateAndLoadGroups(mainActivity, value, extra);
                return;
        }
    }
}
