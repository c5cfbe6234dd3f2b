/*
 * Encrypts a value with the prompt-unlocked cipher and hands the IV and ciphertext to
 * MainActivity.persistEncrypted under the given name and alias.
 */
package unnamed;

import com.lantenex.auth.MainActivity;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

/** Encrypts the value with the unlocked cipher and stores it in the legacy store. */
public final class EncryptAction implements CipherAction {
    public final MainActivity activity;
    public final boolean[] initialized;
    public final SecretKey key;
    public final String name;
    public final String alias;
    public final String value;

    public EncryptAction(MainActivity activity, boolean[] initialized, SecretKey key, String name, String alias, String value) {
        this.activity = activity;
        this.initialized = initialized;
        this.key = key;
        this.name = name;
        this.alias = alias;
        this.value = value;
    }

    @Override
    public Object onCipherUnlocked(Cipher cipher) throws Exception {
        if (!initialized[0]) {
            // Initializing with the key only, with no parameters, lets the provider choose the IV;
            // this step is skipped when the shared flag says the caller already initialized the
            // cipher.
            cipher.init(Cipher.ENCRYPT_MODE, key);
        }
        byte[] cipherText = cipher.doFinal(value.getBytes("UTF-8"));
        // getIV returns the IV the cipher actually used, which decryption needs alongside the
        // ciphertext.
        activity.persistEncrypted(name, alias, cipher.getIV(), cipherText, true);
        return null;
    }
}
