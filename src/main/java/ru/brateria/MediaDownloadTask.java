package ru.brateria;

import java.io.File;

/**
 * Runnable: 0 applies an avatar, 1 downloads an update, 2 edits a message, any other kind logs in
 * and loads groups.
 */
public final class MediaDownloadTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String value;
    public final String extra;

    public MediaDownloadTask(MainActivity mainActivity, String str, String str2, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.value = str;
        this.extra = str2;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String str = this.extra;
        String str2 = this.value;
        switch (this.kind) {
            case 0:
                MainActivity.applyAvatar(mainActivity, str2, str);
                return;
            case 1:
                try {
                    // Runs off the UI thread; both the success and failure results go back through
                    // runOnUiThread.
                    File downloadUpdate = AppUpdater.downloadUpdate(mainActivity, str2, str);
                    mainActivity.runOnUiThread(() -> MainActivity.installUpdate(mainActivity, downloadUpdate));
                    return;
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 6));
                    return;
                }
            case 2:
                MainActivity.editMessageInBackground(mainActivity, str2, str);
                return;
            default:
                MainActivity.authenticateAndLoadGroups(mainActivity, str2, str);
                return;
        }
    }
}
