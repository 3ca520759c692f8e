package ru.brateria;

public final class CallTimerTicker implements Runnable
{
    final CallActivity callActivity;

    public CallTimerTicker(CallActivity activity)
    {
        this.callActivity = activity;
    }

    @Override
    public final void run()
    {
        CallActivity activity = this.callActivity;
        activity.updateSubtitle();
        CallActivity.getHandler(this.callActivity).postDelayed(this, 1000L);
    }
}
