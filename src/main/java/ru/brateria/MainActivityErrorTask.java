/*
 * Wraps a MainActivity failure handler in a Runnable that carries the exception, with the handler
 * chosen by an integer code fixed at construction. Most codes pass the exception to a static
 * MainActivity handler. Codes 3, 8 and 9 instead show a fixed message with describeException's
 * text appended. Code 5 chooses between session expiry and a generic message about failing to load
 * members.
 */
package ru.brateria;

public final class MainActivityErrorTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final Exception error;

    public MainActivityErrorTask(MainActivity activity, Exception error, int action) {
        this.action = action;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        final Exception error = this.error;
        switch (action) {
            case 0: {
                MainActivity.onUploadFailed(activity, error);
                return;
            }
            case 1: {
                MainActivity.onMessagesLoadFailed(activity, error);
                return;
            }
            case 2: {
                MainActivity.showConnectionError(activity, error);
                return;
            }
            case 3: {
                activity.showMessage("Не удалось начать звонок: " + MainActivity.describeException(error));
                return;
            }
            case 4: {
                MainActivity.showError(activity, error);
                return;
            }
            case 5: {
                // The session counts as expired when the error is an AuthRequiredException or when
                // the session_rejected flag is already set. So a rejected session still leads to
                // onSessionExpired even if this failure had another cause.
                if (error instanceof AuthRequiredException || activity.getPrefs().getBoolean("session_rejected", false)) {
                    activity.onSessionExpired();
                    return;
                }
                activity.showMessage("Не удалось загрузить участников");
                return;
            }
            case 6: {
                MainActivity.showSaveError(activity, error);
                return;
            }
            case 7: {
                MainActivity.onJoinFailed(activity, error);
                return;
            }
            case 8: {
                activity.showMessage("Не удалось присоединиться: " + MainActivity.describeException(error));
                return;
            }
            case 9: {
                activity.showMessage("Не удалось открыть видео: " + MainActivity.describeException(error));
                return;
            }
            default: {
                // Every code outside 0 to 9 reports a failed avatar upload.
                MainActivity.onAvatarUploadFailed(activity, error);
            }
        }
    }
}
