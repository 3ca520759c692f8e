// Stand-in for the app's EncryptedSharedPreferences.create wrapper (the app names it T.b_2):
// encrypted preferences need the master key from the Android keystore, which this machine does
// not have, so opening them fails as it does there.
package T;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.MasterKey;

import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

public final class b_2 {
    private b_2() {
    }

    public static SharedPreferences a(Context context, MasterKey masterKey) throws GeneralSecurityException {
        throw new KeyStoreException("AndroidKeyStore not available");
    }
}
