/*
 * Click handler that turns a tap into a MainActivity action on one JSON object: kind 0 opens it as
 * an attachment, kind 1 saves the attachment, and any other kind opens a chat from its id and name
 * fields.
 */
package ru.brateria;

import android.view.View;

import org.json.JSONObject;

public final class MessageActionClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final JSONObject data;

    public MessageActionClickListener(MainActivity activity, JSONObject data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                MainActivity.openAttachment(mainActivity, data);
                return;
            case 1:
                MainActivity.saveAttachmentAs(mainActivity, data);
                return;
            default:
                // optString returns an empty string for a missing id or name, so openChat still
                // receives non-null values.
                mainActivity.openChat(data.optString("id"), data.optString("name"));
                return;
        }
    }
}
