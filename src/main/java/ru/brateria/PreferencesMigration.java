/*
 * Provides one shared SharedPreferences instance for the process. It prefers an encrypted store
 * built with an AES256_GCM master key and falls back to the plain "brateria" file if creating that
 * store throws. On first access it moves the installation id, device secret and token strings from
 * the plain file into the encrypted store. The chosen instance is cached, so later calls skip key
 * and store creation.
 */
package ru.brateria;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.MasterKey;

public final class PreferencesMigration {
    /**
     * Volatile, so the unlocked first check in getPreferences sees a fully published instance and
     * the lock is needed only on first creation.
     */
    private static volatile SharedPreferences cached;

    private PreferencesMigration() {
    }

    /**
     * Copies only when the source has the key and the target does not, so an existing value in the
     * target is never overwritten.
     */
    public static void copyStringPref(SharedPreferences.Editor editor, SharedPreferences source, SharedPreferences target, String key) {
        final String string = source.getString(key, null);
        if (string != null && !target.contains(key)) {
            editor.putString(key, string);
        }
    }

    public static SharedPreferences getPreferences(Context context) {
        if (cached != null) {
            return cached;
        }
        synchronized (PreferencesMigration.class) {
            if (cached != null) {
                return cached;
            }
            // Uses the application context, so the cached preferences do not keep a reference to
            // the calling activity.
            final Context applicationContext = context.getApplicationContext();
            final SharedPreferences plain = applicationContext.getSharedPreferences("brateria", 0);
            SharedPreferences preferences;
            try {
                final MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(applicationContext);
                masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                preferences = T.b_2.a(applicationContext, masterKeyBuilder.build());
                migrate(plain, preferences);
            }
            catch (Exception ex) {
                // Fall back to the plain preferences file
                migrate(plain, plain);
                preferences = plain;
            }
            PreferencesMigration.cached = preferences;
            return PreferencesMigration.cached;
        }
    }

    public static void migrate(SharedPreferences source, SharedPreferences target) {
        // In the fallback the plain file is both source and target, and returning here stops the
        // removal below from deleting the keys it still has to serve.
        if (source == target) {
            return;
        }
        final SharedPreferences.Editor edit = target.edit();
        copyStringPref(edit, source, target, "installation_id");
        copyStringPref(edit, source, target, "device_secret");
        copyStringPref(edit, source, target, "access_token");
        copyStringPref(edit, source, target, "refresh_token");
        copyStringPref(edit, source, target, "access_expires_at");
        edit.apply();
        // The keys are removed from the source only after the copies have been queued on the
        // target editor. Both apply calls change memory at once and write to disk asynchronously.
        source.edit().remove("installation_id").remove("device_secret").remove("access_token").remove("refresh_token").remove("access_expires_at").apply();
    }
}
