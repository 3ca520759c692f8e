// Stand-in for androidx.security-crypto's MasterKey.Builder (the app names it A2.i_2): the master
// key lives in the Android keystore, which this machine does not have, so build() fails the way
// it does there (KeyStoreException from KeyStore.getInstance("AndroidKeyStore")).
package A2;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

public final class i_2 {
    public i_2(Context context) {
    }

    /** setKeyScheme(AES256_GCM). */
    public i_2 j() {
        return this;
    }

    /** build(): opens the Android keystore that holds the master key. */
    public KeyStore b() throws GeneralSecurityException {
        return KeyStore.getInstance("AndroidKeyStore");
    }
}
