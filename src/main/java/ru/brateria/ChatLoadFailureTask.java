/*
 * Runnable that reports a failed load to MainActivity. Kind 0 handles a chat-list failure here;
 * every other kind forwards the error and the chat array to onGroupsLoadFailed.
 */
package ru.brateria;

import org.json.JSONArray;

public final class ChatLoadFailureTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Exception error;
    public final JSONArray chats;

    public ChatLoadFailureTask(MainActivity activity, Exception error, JSONArray chats, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
        this.chats = chats;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                // The session check comes first: an AuthRequiredException or a stored
                // session_rejected flag ends the session even when cached chats exist.
                if ((error instanceof AuthRequiredException) || mainActivity.getPrefs().getBoolean("session_rejected", false)) {
                    mainActivity.onSessionExpired();
                    return;
                } else if (chats.length() == 0) {
                    mainActivity.showMessage("Не удалось загрузить чаты: " + MainActivity.describeException(error));
                    return;
                } else {
                    mainActivity.showMessage("Нет сети. Показаны сохранённые чаты.");
                    return;
                }
            default:
                MainActivity.onGroupsLoadFailed(mainActivity, error, chats);
                return;
        }
    }
}
