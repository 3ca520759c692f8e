/*
 * Checks what BootReceiver does on boot or package replacement. At SDK 34 it starts
 * BackgroundService only when background checking is enabled. At the runner's own SDK level it
 * starts nothing and shows notification 4199 instead.
 */
package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    final Application app = RuntimeEnvironment.getApplication();

    void boot(String action, boolean backgroundEnabled) {
        // apply() updates the in-memory preferences at once. onReceive is called directly rather
        // than through a broadcast, so it sees the new values.
        app.getSharedPreferences("brateria", 0).edit().putBoolean("background_enabled", backgroundEnabled)
                .putString("installation_id", "inst-1").apply();
        new BootReceiver().onReceive(app, new Intent(action));
    }

    @Test
    public void beforeApi35BootRestartsTheServiceOnlyWhenBackgroundCheckingIsOn() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 34 by reflection and restored in finally, so later tests see the
        // real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        try {
            boot(Intent.ACTION_BOOT_COMPLETED, false);
            // getNextStartedService removes what it returns, so each check sees only the services
            // started since the previous check.
            assertNull(shadowOf(app).getNextStartedService());
            boot(Intent.ACTION_MY_PACKAGE_REPLACED, true);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void onApi35BootOnlyShowsThePausedNotice() {
        boot(Intent.ACTION_BOOT_COMPLETED, true);
        assertNull(shadowOf(app).getNextStartedService());
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4199));
    }
}
