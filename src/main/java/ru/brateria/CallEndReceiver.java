package ru.brateria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class CallEndReceiver extends BroadcastReceiver
{
    final CallActivity callActivity;

    public CallEndReceiver(CallActivity activity)
    {
        this.callActivity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String callId = intent == null ? null : intent.getStringExtra("call_id");
        if (callId == null) callId = "";
        if (!CallActivity.getCallId(this.callActivity).isEmpty() && !callId.isEmpty() && !CallActivity.getCallId(this.callActivity).equals(callId))
        {
            return;
        }
        if (intent != null && "ru.brateria.INCOMING_FINISHED".equals(intent.getAction()))
        {
            if (!CallActivity.hasJoinStarted(this.callActivity))
            {
                this.callActivity.declineIncoming();
            }
            return;
        }
        CallActivity.leaveOrHangUp(this.callActivity);
    }
}
