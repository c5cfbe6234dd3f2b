/*
 * Static helpers that build a BiometricPrompt step by step with a fixed user-facing title,
 * description and cancel text, and wrap a cipher for it.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/** Builds the biometric prompt. */
public final class PromptCompat {
    public static BiometricPrompt.Builder createBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static BiometricPrompt.Builder withTitle(BiometricPrompt.Builder builder) {
        return builder.setTitle("验证身份");
    }

    public static BiometricPrompt.Builder withDescription(BiometricPrompt.Builder builder) {
        return builder.setDescription("请验证指纹或面容以继续。");
    }

    public static BiometricPrompt.Builder withNegativeButton(BiometricPrompt.Builder builder, Executor executor, DialogInterface.OnClickListener listener) {
        // The listener runs on the given executor when the user presses this button.
        return builder.setNegativeButton("取消", executor, listener);
    }

    public static BiometricPrompt.CryptoObject cryptoObject(Cipher cipher) {
        // The prompt unlocks this cipher and hands it back in the success result.
        return new BiometricPrompt.CryptoObject(cipher);
    }
}
