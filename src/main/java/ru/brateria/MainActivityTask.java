/*
 * Runs one MainActivity action selected by an integer code, so a single Runnable class can be
 * posted to a handler or a thread for many operations: 29 numbered codes plus a default. Codes 5,
 * 9, 11, 16, 19 and 20 only show fixed Russian messages; every other code calls an activity
 * method. The caller chooses the thread, for example PresenceHeartbeatTask runs code 21 on a new
 * thread, so each code's target must suit the thread it is posted to.
 */
package ru.brateria;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final MainActivity activity = this.activity;
        switch (action) {
            case 0: {
                // Resume sequence: start the background service, draw the current messages,
                // refresh history, then reconnect the socket.
                activity.startBackgroundService();
                activity.renderMessages();
                activity.refreshHistory(false, false);
                activity.reconnectSocket();
                return;
            }
            case 1: {
                MainActivity.loadProfile(activity);
                return;
            }
            case 2: {
                MainActivity.logout(activity);
                return;
            }
            case 3: {
                activity.resendQueuedMessages();
                return;
            }
            case 4: {
                MainActivity.cancelEditing(activity);
                return;
            }
            case 5: {
                // Reads: could not edit the message.
                activity.showMessage("Не удалось изменить сообщение");
                return;
            }
            case 6: {
                MainActivity.onUpdateDownloadFailed(activity);
                return;
            }
            case 7: {
                MainActivity.showServerReachable(activity);
                return;
            }
            case 8: {
                MainActivity.deleteAvatarInBackground(activity);
                return;
            }
            case 9: {
                // Reads: the message is saved and will be sent automatically.
                activity.showMessage("Сообщение сохранено и будет отправлено автоматически");
                return;
            }
            case 10: {
                MainActivity.signOut(activity);
                return;
            }
            case 11: {
                // Reads: audio server unavailable.
                activity.showMessage("Аудиосервер недоступен");
                return;
            }
            // Codes 12 and 13 remove or update the call banner.
            case 12: {
                activity.removeCallBanner();
                return;
            }
            case 13: {
                activity.updateCallBanner();
                return;
            }
            case 14: {
                MainActivity.refreshCall(activity);
                return;
            }
            case 15: {
                MainActivity.onAvatarRemoved(activity);
                return;
            }
            case 16: {
                // Reads: could not delete the avatar.
                activity.showMessage("Не удалось удалить аватар");
                return;
            }
            case 17: {
                MainActivity.retryOutbox(activity);
                return;
            }
            case 18: {
                activity.renderMessages();
                return;
            }
            case 19: {
                // Reads: could not set the reaction.
                activity.showMessage("Не удалось поставить реакцию");
                return;
            }
            case 20: {
                // Reads: could not delete the message.
                activity.showMessage("Не удалось удалить сообщение");
                return;
            }
            case 21: {
                MainActivity.sendHeartbeat(activity);
                return;
            }
            case 22: {
                MainActivity.loadGroups(activity);
                return;
            }
            case 23: {
                MainActivity.searchChat(activity);
                return;
            }
            case 24: {
                MainActivity.checkServerHealth(activity);
                return;
            }
            case 25: {
                MainActivity.focusChatSearch(activity);
                return;
            }
            case 26: {
                MainActivity.scrollToBottom(activity);
                return;
            }
            case 27: {
                MainActivity.clearGroupsRefreshFlag(activity);
                return;
            }
            case 28: {
                activity.onSessionExpired();
                return;
            }
            // Any code outside 0 to 28, negatives included, runs the update check.
            default: {
                MainActivity.checkForUpdate(activity);
            }
        }
    }
}
