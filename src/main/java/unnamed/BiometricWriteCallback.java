/*
 * Runs after the prompt unlocks an encrypt-mode cipher: it encrypts the value, stores the IV and
 * ciphertext as one Base64 string, and replies null.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import com.lantenex.auth.MainActivity;

import javax.crypto.Cipher;

/**
 * Encrypts the value with the unlocked cipher and stores Base64 of the 12-byte IV and the
 * ciphertext under "key", where getBiometricCipher(false) and onCipherUnlocked read it back.
 */
public final class BiometricWriteCallback implements CipherAction {
    public final MainActivity activity;
    public final String value;

    public BiometricWriteCallback(MainActivity activity, String value) {
        this.activity = activity;
        this.value = value;
    }

    @Override
    public Object onCipherUnlocked(Cipher cipher) throws Exception {
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(value.getBytes("UTF-8"));
        // The IV comes first, then the ciphertext; a 12-byte IV and a 30-byte ciphertext give 42
        // bytes, with the ciphertext starting at offset 12.
        byte[] combined = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
        // NO_WRAP keeps the Base64 on one line; commit writes before the method returns.
        activity.getSharedPreferences("lantenex_bio_store", Context.MODE_PRIVATE).edit().putString("key", Base64.encodeToString(combined, Base64.NO_WRAP)).commit();
        return null;
    }
}
