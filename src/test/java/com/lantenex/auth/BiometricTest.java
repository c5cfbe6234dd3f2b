/*
 * Exercises writing and reading the biometric key through BiometricPrompt, with FingerprintSensor
 * shadowing the prompt so that a test touches it instead of a person. Each test first deletes the
 * stored key. Replies stay unanswered until the prompt's outcome runs on the main looper.
 */
package com.lantenex.auth;

import static com.lantenex.auth.Reply.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class BiometricTest {
    private MainActivity main;

    @Before
    public void startApp() {
        main = Reply.start().get();
        call(main, "deleteBiometricKey");
    }

    /**
     * Sets what the shadow BiometricManager reports, which canUseBiometrics and writeBiometricKey
     * follow.
     */
    private void enrol(boolean enrolled) {
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(enrolled);
    }

    private static void touch() {
        assertTrue(FingerprintSensor.touch());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void writeThenReadThroughThePrompt() {
        enrol(true);
        Reply write = call(main, "writeBiometricKey", "value", "vault-key");
        // A count of 0 means the write answers only after the prompt succeeds.
        assertEquals(0, write.count);
        touch();
        assertEquals(1, write.count);
        assertNull(write.code);
        // The read opens its own prompt, so it needs a second touch.
        Reply read = call(main, "readBiometricKey");
        assertEquals(0, read.count);
        touch();
        assertEquals("vault-key", read.value);
    }

    @Test
    public void readWithNothingStoredAnswersAnError() {
        // With nothing stored, the read answers at once without a prompt.
        Reply read = call(main, "readBiometricKey");
        assertEquals("error", read.code);
        assertEquals("no bio key", read.message);
    }

    @Test
    public void negativeButtonAndCancelEachEndThePromptOnce() {
        enrol(true);
        Reply pressed = call(main, "writeBiometricKey", "value", "vault-key");
        FingerprintSensor.pressNegativeButton();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("cancelled", pressed.code);
        // cancelBiometric answers its own call, while pressed stays at one reply.
        assertEquals(1, call(main, "cancelBiometric").count);
        assertEquals(1, pressed.count);

        Reply cancelled = call(main, "writeBiometricKey", "value", "vault-key");
        // Cancelling an open prompt answers auth_error through the signal; cancelBiometric itself
        // answers without an error code.
        assertNull(call(main, "cancelBiometric").code);
        assertEquals(1, cancelled.count);
        assertEquals("auth_error", cancelled.code);
        // The sensor still holds the callback, so touch delivers success, but the shared flag
        // drops it and the count stays at 1.
        FingerprintSensor.touch();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.count);
    }

    @Test
    public void canUseBiometricsAndWriteFollowEnrolment() {
        enrol(false);
        assertFalse((Boolean) call(main, "canUseBiometrics").value);
        // Without enrolment, the write answers unavailable immediately.
        assertEquals("unavailable", call(main, "writeBiometricKey", "value", "vault-key").code);
        enrol(true);
        assertTrue((Boolean) call(main, "canUseBiometrics").value);
    }
}
