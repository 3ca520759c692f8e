package ru.brateria;

public final class PendingAction implements Runnable
{
    public final int kind;
    public final int code;
    public final Object target;

    public final boolean enabled;

    public PendingAction(int code, String message, boolean result)
    {
        this.kind = 1;
        this.code = code;
        this.target = message;
        this.enabled = result;
    }

    public PendingAction(CallActivity activity, int micState, boolean camera)
    {
        this.kind = 0;
        this.target = activity;
        this.code = micState;
        this.enabled = camera;
    }

    @Override
    public final void run()
    {
        switch (this.kind)
        {
            case 0:
                CallActivity.onIncomingTimeout((CallActivity)this.target, this.code, this.enabled);
                break;
            default:
                CallStateManager.onCheckResult(this.code, (String)this.target, this.enabled);
                break;
        }
    }
}
