/*
 * Runnable that hands a text and a JSON object to one of two static MainActivity routines, chosen
 * by mode.
 */
package ru.brateria;

import org.json.JSONObject;

public final class MainActivityJsonTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;
    public final JSONObject json;

    public MainActivityJsonTask(MainActivity activity, String text, JSONObject json, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.text = text;
        this.json = json;
    }

    @Override
    public final void run() {
        // Mode 0 toggles a reaction; any other mode sends an outbox message with the same pair of
        // arguments.
        switch (this.mode) {
            case 0:
                MainActivity.toggleReactionInBackground(this.activity, this.text, this.json);
                return;
            default:
                MainActivity.sendOutboxMessage(this.activity, this.text, this.json);
                return;
        }
    }
}
