/*
 * Implemented by the encrypt, decrypt and store actions that AuthCallback invokes after success.
 */
package unnamed;

import javax.crypto.Cipher;

/** Runs once the prompt has unlocked the cipher; its value is the reply. */
public interface CipherAction {
    Object onCipherUnlocked(Cipher cipher) throws Exception;
}
