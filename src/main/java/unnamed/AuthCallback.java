/*
 * Answers a biometric prompt's outcome through a ResultCallback, and shares one AtomicBoolean with
 * CancelListener so that only the first of success, error or button press replies.
 */
package unnamed;

import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.atomic.AtomicBoolean;

/** Answers the prompt's outcome once: the action's value on success, or the system's error. */
public final class AuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final AtomicBoolean handled;
    public final ResultCallback callback;
    public final CipherAction action;

    public AuthCallback(AtomicBoolean handled, ResultCallback callback, CipherAction action) {
        this.handled = handled;
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // compareAndSet lets exactly one callback win even if outcomes race; the losers return
        // without replying.
        if (!handled.compareAndSet(false, true)) {
            return;
        }
        try {
            callback.success(action.onCipherUnlocked(result.getCryptoObject().getCipher()));
        } catch (Exception e) {
            // A null exception message falls back to the exception's toString, so the reply always
            // carries text.
            callback.error("error", e.getMessage() == null ? String.valueOf(e) : e.getMessage(), null);
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        if (handled.compareAndSet(false, true)) {
            callback.error("auth_error", String.valueOf(errString), null);
        }
    }
}
