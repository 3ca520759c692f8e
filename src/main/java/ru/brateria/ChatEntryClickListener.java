/*
 * Click handler for one map entry: the entry's key and the captured JSON payload start
 * MainActivityJsonTask mode 0 on a new thread, so the work runs off the UI thread.
 */
package ru.brateria;

import android.view.View;

import java.util.Map;

import org.json.JSONObject;

public final class ChatEntryClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final JSONObject payload;
    public final Map.Entry entry;

    public ChatEntryClickListener(MainActivity activity, JSONObject payload, Map.Entry entry) {
        this.activity = activity;
        this.payload = payload;
        this.entry = entry;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // The entry key must be a String, or the click throws ClassCastException.
        String key = (String) this.entry.getKey();
        // Mode 0 of MainActivityJsonTask (toggle the reaction), the same task the kind 0 dialog action starts.
        new Thread(new MainActivityJsonTask(mainActivity, key, this.payload, 0)).start();
    }
}
