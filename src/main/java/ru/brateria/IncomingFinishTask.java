/*
 * Tells the server, from the running thread, that this device leaves or declines a given group
 * call, posting an empty JSON body.
 */
package ru.brateria;

import android.content.Context;

public final class IncomingFinishTask implements Runnable {
    public final int mode;
    public final Context context;
    public final String groupId;
    public final String callId;

    public IncomingFinishTask(Context context, String groupId, String callId, int mode) {
        this.mode = mode;
        this.context = context;
        this.groupId = groupId;
        this.callId = callId;
    }

    @Override
    public final void run() {
        String call = this.callId;
        String group = this.groupId;
        Context context = this.context;
        // Mode 0 posts to the leave endpoint; any other mode posts to decline.
        switch (this.mode) {
            case 0:
                try {
                    // The ids go into the path as given, and any exception is dropped, so a failed
                    // request leaves no trace and is not retried.
                    new BrateRiaClient(context).request("POST", "/api/v1/groups/" + group + "/calls/" + call + "/leave", "{}");
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                try {
                    new BrateRiaClient(context).request("POST", "/api/v1/groups/" + group + "/calls/" + call + "/decline", "{}");
                    return;
                } catch (Exception e) {
                    return;
                }
        }
    }
}
