package ru.brateria;

public final class DeferredRefresh implements Runnable
{
    public final int kind;
    public final MainActivity activity;

    public final boolean skipReload;

    public DeferredRefresh(MainActivity activity, boolean skipReload, int kind)
    {
        this.kind = kind;
        this.activity = activity;
        this.skipReload = skipReload;
    }

    @Override
    public final void run()
    {
        MainActivity activity = this.activity;
        switch (this.kind)
        {
            case 0:
                activity.renderMessages();
                if (!skipReload)
                {
                    activity.refreshHistory(false, false);
                }

                return;
            default:
                activity.renderMessages();
                if (!skipReload)
                {
                    activity.refreshHistory(false, false);
                }

                return;
        }
    }
}
