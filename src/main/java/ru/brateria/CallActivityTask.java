/*
 * Wraps one of several no-argument CallActivity steps in a Runnable, chosen by an integer code
 * fixed at construction. The steps include joining, refreshing indicators and controls, ending,
 * starting the service and reporting a failed connection.
 */
package ru.brateria;

public final class CallActivityTask implements Runnable {
    public final int action;
    public final CallActivity activity;

    public CallActivityTask(CallActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                CallActivity.joinCall(activity);
                return;
            }
            case 1: {
                activity.updateSpeakerIndicators();
                return;
            }
            case 2: {
                activity.updateControls();
                return;
            }
            case 3: {
                // Skips the refresh once the activity is finishing, so a closing screen is not
                // updated. Participants are read from CallManager when the task runs, not when it
                // is created.
                if (!activity.isFinishing()) {
                    activity.updateControls();
                    activity.updateParticipantGrid(CallManager.getParticipants());
                }
                return;
            }
            case 4: {
                CallActivity.showEndedAndFinish(activity);
                return;
            }
            case 5: {
                activity.startCallService();
                return;
            }
            case 6: {
                CallActivity.showConnectFailed(activity);
                return;
            }
            default: {
                // Every code outside 0 to 6, including negative ones, sends a decline.
                CallActivity.sendDecline(activity);
            }
        }
    }
}
