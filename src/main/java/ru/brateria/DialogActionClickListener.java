/*
 * Click handler for message dialog actions, with its kind fixed by the constructor used. Kind 0
 * dismisses the dialog and starts MainActivityJsonTask mode 0 on a new thread; kind 1 passes the
 * dialogs, key and message to handleMessageMenuAction.
 */
package ru.brateria;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

public final class DialogActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * One-slot holder shared with the code that builds the dialog; slot 0 may still be null when a
     * click arrives, so it is checked before dismissing.
     */
    public final AlertDialog[] dialogs;
    public final String key;
    public final JSONObject message;

    /**
     * Argument order picks the kind: key before message gives kind 1, message before key gives
     * kind 0.
     */
    public DialogActionClickListener(MainActivity activity, AlertDialog[] dialogs, String key, JSONObject message) {
        this.kind = 1;
        this.activity = activity;
        this.dialogs = dialogs;
        this.key = key;
        this.message = message;
    }

    public DialogActionClickListener(MainActivity activity, AlertDialog[] dialogs, JSONObject message, String key) {
        this.kind = 0;
        this.activity = activity;
        this.dialogs = dialogs;
        this.message = message;
        this.key = key;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // Dismissing before the thread starts closes the dialog at once, without waiting
                // for the task.
                if (dialogs[0] != null) {
                    dialogs[0].dismiss();
                }
                new Thread(new MainActivityJsonTask(activity, key, message, 0)).start();
                return;
            default:
                MainActivity.handleMessageMenuAction(activity, dialogs, key, message);
                return;
        }
    }
}
