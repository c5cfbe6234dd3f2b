/*
 * A Robolectric shadow for BiometricPrompt that keeps only the latest authenticate call in static
 * fields, so tests can drive that prompt from outside. Success and the cancel error both run
 * through the prompt's executor. Robolectric's resetter clears the fields between tests.
 */
package com.lantenex.auth;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the fingerprint sensor (a device) under Robolectric: it keeps the open prompt, and
 * touch() accepts it with its crypto object, as the sensor would. Cancelling the prompt's signal
 * answers the system's cancel error; pressNegativeButton() presses the prompt's button.
 */
@Implements(BiometricPrompt.class)
public class FingerprintSensor {
    private static BiometricPrompt prompt;
    private static BiometricPrompt.CryptoObject crypto;
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;

    @RealObject
    private BiometricPrompt realPrompt;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        // A later authenticate call overwrites these fields, so only the newest prompt can be
        // touched.
        FingerprintSensor.prompt = realPrompt;
        FingerprintSensor.crypto = crypto;
        FingerprintSensor.executor = executor;
        FingerprintSensor.callback = callback;
        // Cancelling the signal leaves callback set, so a later touch still delivers success;
        // AuthCallback's shared flag then drops it.
        cancel.setOnCancelListener(() -> executor.execute(() -> callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Authentication canceled")));
    }

    public static boolean touch() {
        if (callback == null) {
            return false;
        }
        // Copied first because the field is cleared before the queued success runs.
        BiometricPrompt.AuthenticationCallback accepted = callback;
        BiometricPrompt.AuthenticationResult result = new BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        executor.execute(() -> accepted.onAuthenticationSucceeded(result));
        // Clearing the field makes a second touch return false, so there is one success per
        // authenticate call.
        callback = null;
        return true;
    }

    public static void pressNegativeButton() {
        // Reads the real prompt's private negative-button record by reflection, then clicks its
        // listener with a null dialog on the button's executor.
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        Executor buttonExecutor = ReflectionHelpers.getField(button, "executor");
        DialogInterface.OnClickListener listener = ReflectionHelpers.getField(button, "listener");
        buttonExecutor.execute(() -> listener.onClick(null, DialogInterface.BUTTON_NEGATIVE));
    }

    @Resetter
    public static void reset() {
        prompt = null;
        crypto = null;
        executor = null;
        callback = null;
    }
}
