package ru.brateria;

import android.app.Application;

/**
 * Installs the crash report handler in front of the default one.
 */
public class BrateRiaApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(
                new CrashReportHandler(this, Thread.getDefaultUncaughtExceptionHandler()));
    }
}
