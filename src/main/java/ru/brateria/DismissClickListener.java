package ru.brateria;

import android.content.DialogInterface;

public final class DismissClickListener implements DialogInterface.OnClickListener
{
    public final int variant;

    public DismissClickListener(int variant)
    {
        this.variant = variant;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (this.variant)
        {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
                break;
        }
    }
}
