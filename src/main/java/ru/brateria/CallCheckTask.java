/*
 * Runnable that carries a context, group id, call id and generation onto another thread and makes
 * one of two call checks, chosen by mode.
 */
package ru.brateria;

import android.content.Context;

public final class CallCheckTask implements Runnable {
    public final int mode;
    public final Context context;
    public final String groupId;
    public final String callId;
    public final int generation;

    public CallCheckTask(Context context, String groupId, String callId, int generation, int mode) {
        this.mode = mode;
        this.context = context;
        this.groupId = groupId;
        this.callId = callId;
        this.generation = generation;
    }

    @Override
    public final void run() {
        // Mode 0 sends a heartbeat; any other mode verifies the call on the server.
        switch (this.mode) {
            case 0:
                CallManager.sendHeartbeat(this.context, this.groupId, this.callId, this.generation);
                return;
            default:
                CallStateManager.verifyCallOnServer(this.context, this.groupId, this.callId, this.generation);
                return;
        }
    }
}
