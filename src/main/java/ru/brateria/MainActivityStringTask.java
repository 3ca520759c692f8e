/*
 * Wraps one of many MainActivity steps that take a string in a Runnable, selected by an integer
 * code fixed at construction. Most codes pass the text to a static MainActivity method for
 * loading, joining, saving, calling, scrolling or sign-in. Code 8 shows the text itself as a long
 * toast, and any code outside 0 to 12 completes an avatar upload.
 */
package ru.brateria;

import android.widget.Toast;

public final class MainActivityStringTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String text;

    public MainActivityStringTask(MainActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        final String text = this.text;
        final MainActivity activity = this.activity;
        switch (action) {
            case 0: {
                MainActivity.loadMembers(activity, text);
                return;
            }
            case 1: {
                MainActivity.joinGroupInBackground(activity, text);
                return;
            }
            case 2: {
                MainActivity.onRemovedFromGroup(activity, text);
                return;
            }
            case 3: {
                // Scrolls using the text as the anchor and a fixed 0 as the first argument.
                activity.scrollToAnchor(0, text);
                return;
            }
            case 4: {
                MainActivity.saveDisplayNameInBackground(activity, text);
                return;
            }
            case 5: {
                MainActivity.onMessagesChanged(activity, text);
                return;
            }
            case 6: {
                MainActivity.onProfileSaved(activity, text);
                return;
            }
            case 7: {
                MainActivity.loadActiveCall(activity, text);
                return;
            }
            case 8: {
                // The activity serves as the toast's Context, and the text is shown as it is.
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                return;
            }
            case 9: {
                MainActivity.loadChatMembers(activity, text);
                return;
            }
            case 10: {
                MainActivity.startCall(activity, text);
                return;
            }
            case 11: {
                MainActivity.updateAttachmentStatus(activity, text);
                return;
            }
            case 12: {
                MainActivity.completeSignIn(activity, text);
                return;
            }
            default: {
                // Completing an avatar upload first clears the loading state, then reloads the
                // avatar, then reports the result. Empty text means the server returned no avatar
                // identifier; any other text reports that the avatar was updated. The text must
                // not be null here, because isEmpty is called on it.
                activity.setLoading(false);
                activity.loadProfileAvatar();
                String message;
                if (text.isEmpty()) {
                    message = "Сервер не вернул идентификатор аватара";
                } else {
                    message = "Аватар обновлён";
                }
                activity.showMessage(message);
            }
        }
    }
}
