/*
 * A long press on a message view opens the message actions for the JSON bound at construction,
 * returning true so no ordinary click follows.
 */
package ru.brateria;

import android.view.View;

import org.json.JSONObject;

public final class MessageLongClickListener implements View.OnLongClickListener {
    public final MainActivity activity;
    public final JSONObject message;

    public MessageLongClickListener(MainActivity activity, JSONObject message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final boolean onLongClick(View view) {
        JSONObject json = this.message;
        MainActivity.showMessageActions(this.activity, json);
        return true;
    }
}
