package ru.brateria;

import android.net.Uri;

import org.json.JSONArray;

/**
 * Runnable for one target and one argument, chosen by code: 14 gives a call screen its participant
 * list, and 18 (on a worker thread) uploads a picked avatar.
 */
public final class ParticipantsOrAvatarTask implements Runnable {
    public final int code;
    public final Object target;
    public final Object argument;

    public ParticipantsOrAvatarTask(Object target, int code, Object argument) {
        this.code = code;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 14: {
                // For code 14 the target must be a CallActivity and the argument a JSONArray.
                CallActivity activity = (CallActivity) this.target;
                // A screen that is closing gets no further updates.
                if (!activity.isFinishing()) {
                    activity.updateParticipantGrid((JSONArray) this.argument);
                }
                return;
            }
            // Every code other than 14 uploads an avatar, so target must be a MainActivity and
            // argument a Uri, or the casts throw.
            default:
                MainActivity.uploadAvatar((MainActivity) this.target, (Uri) this.argument);
                return;
        }
    }
}
