/*
 * Checks the storage and cryptography calls on MainActivity's channel. It covers the keyed store,
 * whose saved preference is not the plain value, and the legacy store, whose writes need a
 * debuggable app and whose needsAuth entries wait for a fingerprint. It also checks PBKDF2
 * derivation against fixed bytes and its input checks, and GCM sealing with associated data. Each
 * test starts a fresh activity through Reply.start.
 */
package com.lantenex.auth;

import static com.lantenex.auth.Reply.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class SecureStorageTest {
    /**
     * 32 hex digits, so 16 bytes; derivePbkdf2 takes it as hex text, and the GCM test repeats it
     * twice to make a 32-byte key.
     */
    private static final String SALT = "000102030405060708090a0b0c0d0e0f";
    private MainActivity main;

    @Before
    public void startApp() {
        main = Reply.start().get();
    }

    @Test
    public void secureStoreSetGetDelete() {
        assertNull(call(main, "secureStoreGet", "key", "token").value);
        call(main, "secureStoreSet", "key", "token", "value", "s3cret");
        // The preference saved under the same key differs from the plain value, so what is stored
        // is transformed.
        assertNotEquals("s3cret", main.getSharedPreferences("lantenex_secure", Context.MODE_PRIVATE).getString("token", null));
        assertEquals("s3cret", call(main, "secureStoreGet", "key", "token").value);
        call(main, "secureStoreDelete", "key", "token");
        assertNull(call(main, "secureStoreGet", "key", "token").value);
    }

    @Test
    public void legacySeedHasGetWithAndWithoutAuthDelete() {
        // Marking the app debuggable is what lets legacyStoreSeed write; the release test below
        // leaves the flag off and is refused.
        main.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        assertFalse((Boolean) call(main, "legacySecureStoreHas", "key", "seed", "keychainService", "svc").value);
        assertEquals(1, call(main, "legacyStoreSeed", "key", "seed", "keychainService", "svc", "value", "plain").count);
        assertTrue((Boolean) call(main, "legacySecureStoreHas", "key", "seed", "keychainService", "svc").value);
        assertEquals("plain", call(main, "legacySecureStoreGet", "key", "seed", "keychainService", "svc").value);

        // With needsAuth, the write answers nothing until the prompt is accepted.
        Reply seed = call(main, "legacyStoreSeed", "key", "guarded", "keychainService", "svc", "value", "behind-prompt", "needsAuth", true);
        assertEquals(0, seed.count);
        assertTrue(FingerprintSensor.touch());
        // The accepted prompt posts its answer to the main thread, so the looper is idled before
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, seed.count);
        Reply get = call(main, "legacySecureStoreGet", "key", "guarded", "keychainService", "svc", "needsAuth", true);
        assertEquals(0, get.count);
        assertTrue(FingerprintSensor.touch());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("behind-prompt", get.value);

        // After the delete, has answers false and get answers null, the same as for a key never
        // stored.
        call(main, "legacySecureStoreDelete", "key", "seed", "keychainService", "svc");
        assertFalse((Boolean) call(main, "legacySecureStoreHas", "key", "seed", "keychainService", "svc").value);
        assertNull(call(main, "legacySecureStoreGet", "key", "seed", "keychainService", "svc").value);
    }

    @Test
    public void legacyStoreSeedIsUnavailableInARelease() {
        Reply reply = call(main, "legacyStoreSeed", "key", "seed", "keychainService", "svc", "value", "plain");
        // Without the debuggable flag the write answers code "unavailable", and the following has
        // shows nothing was written.
        assertEquals("unavailable", reply.code);
        assertFalse((Boolean) call(main, "legacySecureStoreHas", "key", "seed", "keychainService", "svc").value);
    }

    @Test
    public void derivePbkdf2GivesTheKnownKeyAndRejectsBadInput() throws Exception {
        byte[] expected = MainActivity.hexToBytes("83195ff91afd0b9b4760d781cbab554d08bb6ca808d825235c20c8e94adb5c68");
        // Both the channel call and pbkdf2Manual must produce the same fixed 32 bytes for 210000
        // iterations, so the two code paths stay in step.
        assertArrayEquals(expected, (byte[]) call(main, "derivePbkdf2", "password", "correct horse", "salt", SALT, "iterations", 210000).value);
        assertArrayEquals(expected, MainActivity.pbkdf2Manual("correct horse", MainActivity.hexToBytes(SALT), 210000));
        // A 2-byte salt is refused with "invalid pbkdf2 input", and 1000 iterations is refused
        // with "unsupported iterations".
        Reply shortSalt = call(main, "derivePbkdf2", "password", "correct horse", "salt", "0001", "iterations", 210000);
        assertEquals("error", shortSalt.code);
        assertEquals("invalid pbkdf2 input", shortSalt.message);
        assertEquals("unsupported iterations", call(main, "derivePbkdf2", "password", "correct horse", "salt", SALT, "iterations", 1000).message);
    }

    @Test
    public void gcmEncryptThenDecryptWithAad() {
        byte[] key = MainActivity.hexToBytes(SALT + SALT);
        byte[] nonce = MainActivity.hexToBytes("000000000000000000000001");
        byte[] aad = {1, 2};
        byte[] sealed = (byte[]) call(main, "gcmEncrypt", "key", key, "nonce", nonce, "aad", aad, "data", "hello".getBytes()).value;
        // The result is the 5 plaintext bytes plus a 16-byte authentication tag.
        assertEquals(5 + 16, sealed.length);
        assertArrayEquals("hello".getBytes(), (byte[]) call(main, "gcmDecrypt", "key", key, "nonce", nonce, "aad", aad, "data", sealed).value);
        // Flipping one bit of the ciphertext makes decryption answer code "error" instead of
        // returning altered bytes.
        sealed[0] ^= 1;
        assertEquals("error", call(main, "gcmDecrypt", "key", key, "nonce", nonce, "aad", aad, "data", sealed).code);
    }
}
