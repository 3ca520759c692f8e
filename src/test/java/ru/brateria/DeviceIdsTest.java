/*
 * Sets the Android id through Robolectric's Settings.Secure and checks what DeviceIds derives from
 * it: the same UUID-shaped installation id on repeated calls, a 64-character device secret, a
 * different id once the Android id changes, and no stable id when the Android id is the known
 * shared value.
 */
package ru.brateria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private void androidId(String value) {
        // Writes into Robolectric's settings store, so every later DeviceIds call in the same test
        // reads this value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, value);
    }

    @Test
    public void installationIdIsStableForOneDeviceAndDiffersAcrossDevices() {
        androidId("0123456789abcdef");
        String first = DeviceIds.installationUuid(context);
        assertEquals(first, DeviceIds.installationUuid(context));
        assertTrue(first.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        // Only the length of the secret is checked here, not its characters.
        assertEquals(64, DeviceIds.deviceSecret(context).length());
        androidId("fedcba9876543210");
        // Only the Android id changed between the two calls, so the installation id has to follow
        // it.
        assertNotEquals(first, DeviceIds.installationUuid(context));
    }

    @Test
    public void theKnownSharedAndroidIdCountsAsNone() {
        androidId("9774D56D682E549C");
        assertEquals(null, DeviceIds.readAndroidId(context));
        // With the shared value read as null, two calls in a row give different ids, so nothing
        // stable is derived from that value.
        assertNotEquals(DeviceIds.installationUuid(context), DeviceIds.installationUuid(context));
    }
}
