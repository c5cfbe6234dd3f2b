/*
 * Decrypts stored ciphertext with the prompt-unlocked cipher, first initializing it for GCM unless
 * the caller's shared flag says it already did.
 */
package unnamed;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Decrypts a legacy store entry with the unlocked cipher; the reply is the plaintext. */
public final class DecryptAction implements CipherAction {
    public final boolean[] initialized;
    public final SecretKey key;
    public final int tagLength;
    public final byte[] iv;
    public final byte[] cipherText;

    public DecryptAction(boolean[] initialized, SecretKey key, int tagLength, byte[] iv, byte[] cipherText) {
        this.initialized = initialized;
        this.key = key;
        this.tagLength = tagLength;
        this.iv = iv;
        this.cipherText = cipherText;
    }

    @Override
    public Object onCipherUnlocked(Cipher cipher) throws Exception {
        if (!initialized[0]) {
            // tagLength is in bits, and iv must be the one saved with this ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(tagLength, iv));
        }
        // A wrong key, a wrong IV or altered data makes doFinal throw instead of returning text.
        return new String(cipher.doFinal(cipherText), "UTF-8");
    }
}
