package ru.brateria;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dialog listener: kind 0 runs an action on the stored object in a thread, other kinds open the
 * chosen chat.
 */
public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object data;

    public DialogChoiceListener(MainActivity activity, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Object obj = this.data;
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                new Thread(new MainActivityAction(mainActivity, (JSONObject) obj, 2)).start();
                return;
            default:
                // The list item index picks the chat; an index with no object does nothing.
                JSONObject optJSONObject = ((JSONArray) obj).optJSONObject(i);
                if (optJSONObject != null) {
                    mainActivity.openChat(optJSONObject.optString("id"), optJSONObject.optString("name"));
                    return;
                }
                return;
        }
    }
}
