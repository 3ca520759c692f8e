/*
 * Dialog choice handler whose data is typed by kind. Kind 0 expects a JSONObject and starts
 * MainActivityAction mode 2 on a new thread; any other kind expects a JSONArray of chats and opens
 * the one at the chosen index.
 */
package ru.brateria;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;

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
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // The chosen index is ignored here; each choice runs the same action on the
                // captured object.
                new Thread(new MainActivityAction(mainActivity, (JSONObject) data, 2)).start();
                return;
            default:
                // optJSONObject returns null for an index outside the array or a non-object entry,
                // for example index 3 in a two-element array, and then nothing opens.
                JSONObject chat = ((JSONArray) data).optJSONObject(i);
                if (chat != null) {
                    mainActivity.openChat(chat.optString("id"), chat.optString("name"));
                    return;
                }
                return;
        }
    }
}
