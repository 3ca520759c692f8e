/*
 * Passes a payload captured at construction to a CallActivity or MainActivity method when clicked,
 * with the method chosen by an integer code. The types must fit the code: code 0 needs a
 * CallActivity and a String, code 1 a MainActivity and a JSONArray, and any other code a
 * MainActivity and a String. Otherwise the casts throw ClassCastException.
 */
package ru.brateria;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;

public final class ObjectClickListener implements View.OnClickListener {
    public final AppCompatActivity host;
    public final Object payload;
    public final int action;

    public ObjectClickListener(AppCompatActivity host, Object payload, int action) {
        this.action = action;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                CallActivity.selectAudioRoute((CallActivity) host, (String) payload);
                return;
            case 1:
                MainActivity.expandMembers((MainActivity) host, (JSONArray) payload);
                return;
            default:
                MainActivity.scrollToMessage((MainActivity) host, (String) payload);
                return;
        }
    }
}
