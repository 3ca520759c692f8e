package ru.brateria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String action = intent == null ? "" : intent.getAction();

        if (!Intent.ACTION_BOOT_COMPLETED.equals(action) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action))
        {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("brateria", Context.MODE_PRIVATE);

        if (!prefs.getBoolean("background_enabled", false) || prefs.getString("installation_id", "").isEmpty())
        {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            BackgroundService.showPausedNotification(context);
            return;
        }

        Intent service = new Intent(context, BackgroundService.class);

        try
        {
            context.startForegroundService(service);
        }
        catch (RuntimeException exception)
        {
            BackgroundService.showPausedNotification(context);
        }
    }
}
