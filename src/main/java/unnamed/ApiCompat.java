/*
 * Wraps key and biometric-manager calls whose form depends on the API level; requireBiometricAuth
 * only delegates to setAuthParameters.
 */
package unnamed;

import android.hardware.biometrics.BiometricManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/** Calls that exist only on newer API levels. */
public final class ApiCompat {
    public static KeyGenParameterSpec.Builder setAuthParameters(KeyGenParameterSpec.Builder builder) {
        // A timeout of 0 makes every use of the key need a fresh strong-biometric authentication.
        return builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }

    public static KeyGenParameterSpec.Builder requireBiometricAuth(KeyGenParameterSpec.Builder builder) {
        return setAuthParameters(builder);
    }

    public static int canAuthenticate(BiometricManager biometricManager) {
        // API 30 added the overload that names the authenticator class; older levels use the
        // no-argument check.
        if (Build.VERSION.SDK_INT >= 30) {
            return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        }
        return biometricManager.canAuthenticate();
    }
}
