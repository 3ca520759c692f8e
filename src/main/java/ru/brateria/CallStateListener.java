/*
 * Engine listener bound to one call generation. Callbacks from a generation that is no longer
 * current are dropped. State changes are stored in CallManager and forwarded to the attached
 * screen, and errors are forwarded as kind 0 tasks.
 */
package ru.brateria;

import android.content.Context;

public final class CallStateListener implements EngineListener {
    final int generation;

    final Context app;

    public CallStateListener(Context context, int generation) {
        this.generation = generation;
        this.app = context;
    }


    public final void onEngineError(String message) {
        if (this.generation != CallManager.getWatchGeneration()) {
            return;
        }
        final CallListener listener = CallManager.getListener();
        if (listener != null) {
            ((CallActivity) listener).runOnUiThread(new CallActivityStringTask((CallActivity) listener, message, 0));
        }
    }

    public final void onEngineStateChanged(String state) {
        if (this.generation != CallManager.getWatchGeneration()) {
            return;
        }
        CallManager.setState(state);
        // Only the first connected state stamps connectedAt, because the stamp is taken only while
        // it is still 0; later reconnects keep the original time.
        if ("connected".equals(CallManager.getStatus()) && CallManager.getConnectedAt() == 0) {
            CallManager.setConnectedAt(System.currentTimeMillis());
        }
        if ("connected".equals(CallManager.getStatus())) {
            // Every connected state, not just the first, posts GenerationTask kinds 2, 3 and 4 at
            // 0, 500 and 1500 ms.
            CallManager.getMainHandler().post(new GenerationTask(this.generation, 2, this.app));
            CallManager.getMainHandler().postDelayed(
                    new GenerationTask(this.generation, 3, this.app), 500L);
            CallManager.getMainHandler().postDelayed(
                    new GenerationTask(this.generation, 4, this.app), 1500L);
        }
        CallListener listener = CallManager.getListener();
        if (listener != null) {
            CallActivity callActivity = (CallActivity) listener;
            callActivity.runOnUiThread(new CallActivityStringTask(callActivity,
                    CallManager.getStatus(), 2));
        }
    }
}
