/*
 * Wraps a CallActivity callback that takes a string in a Runnable, with the callback chosen by an
 * integer code at construction. The text is captured when the task is built and passed on
 * unchanged when it runs. Code 0 reports a connection error, code 1 posts a call action, and any
 * other code reports a connection state.
 */
package ru.brateria;

public final class CallActivityStringTask implements Runnable {
    public final int action;
    public final CallActivity activity;
    public final String text;

    public CallActivityStringTask(CallActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        final int action = this.action;
        final CallActivity activity = this.activity;
        switch (action) {
            case 0: {
                CallActivity.onConnectionError(activity, this.text);
                return;
            }
            case 1: {
                CallActivity.postCallAction(activity, this.text);
                return;
            }
            default: {
                CallActivity.onConnectionState(activity, this.text);
            }
        }
    }
}
