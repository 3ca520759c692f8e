package ru.brateria;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

/**
 * The constructor overload picks the kind: key first gives 1, message first gives 0.
 */
public final class DialogActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    /**
     * Array holder for a dialog that may not exist yet when the listener is built, so slot 0 can
     * be null.
     */
    public final AlertDialog[] dialogs;
    public final String key;
    public final JSONObject message;

    public DialogActionClickListener(MainActivity mainActivity, AlertDialog[] dialogArr, String str, JSONObject jSONObject) {
        this.kind = 1;
        this.activity = mainActivity;
        this.dialogs = dialogArr;
        this.key = str;
        this.message = jSONObject;
    }

    public DialogActionClickListener(MainActivity mainActivity, AlertDialog[] dialogArr, JSONObject jSONObject, String str) {
        this.kind = 0;
        this.activity = mainActivity;
        this.dialogs = dialogArr;
        this.message = jSONObject;
        this.key = str;
    }

    @Override
    public final void onClick(View view) {
        String str = this.key;
        MainActivity mainActivity = this.activity;
        AlertDialog[] dialogArr = this.dialogs;
        JSONObject jSONObject = this.message;
        switch (this.kind) {
            case 0:
                int token = MainActivity.ACTIVITY_REQUEST_CODE;
                mainActivity.getClass();
                // The dialog is closed before the background task starts; a null slot is skipped.
                if (dialogArr[0] != null) {
                    dialogArr[0].dismiss();
                }
                new Thread(new MainActivityJsonTask(mainActivity, str, jSONObject, 0)).start();
                return;
            default:
                MainActivity.handleMessageMenuAction(mainActivity, dialogArr, str, jSONObject);
                return;
        }
    }
}
