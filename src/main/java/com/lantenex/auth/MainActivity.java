/*
 * Stores secrets in SharedPreferences, encrypted with AES-GCM keys held in the Android Keystore,
 * optionally behind a biometric prompt, and derives keys with PBKDF2. A save runs saveSecure, then
 * authenticateWithBiometric when authentication is required, and finally persistEncrypted. A read
 * runs readSecure, which rebuilds the Keystore alias from the stored JSON entry. onCreate opens a
 * ChannelBridge whose listener is a PluginMethodHandler. Activity results, permission results and
 * OIDC redirects come back through the lifecycle callbacks, which clear the parked ResultCallback
 * field before answering it.
 */
package com.lantenex.auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiCompat;
import unnamed.AuthCallback;
import unnamed.BaseActivity;
import unnamed.CancelListener;
import unnamed.ChannelBridge;
import unnamed.CipherAction;
import unnamed.DecryptAction;
import unnamed.DispatchRunnable;
import unnamed.EncryptAction;
import unnamed.ErrorReporter;
import unnamed.PluginMethodHandler;
import unnamed.PromptCompat;
import unnamed.ResultCallback;

public class MainActivity extends BaseActivity {
    /**
     * Bound to the main looper, so the clipboard clear posted from onResume runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * onResume subtracts this from SystemClock.elapsedRealtime(), so it must hold a value from
     * that clock, not wall-clock time.
     */
    public long launchTime;
    public long lastTimestamp = -1L;
    public ChannelBridge channel;
    /**
     * Keeps the last parsed OIDC result even when no channel was there to receive it.
     */
    public Bundle pendingResult;
    /**
     * Answered only for permission request code 33.
     */
    public ResultCallback permissionCallback;
    /**
     * Paired with pendingRequestCode; -1 there means no activity request is outstanding.
     */
    public ResultCallback pendingCallback;
    public String pendingValue;
    public CancellationSignal cancelSignal;
    public int pendingRequestCode = -1;
    /**
     * Wall-clock deadline in milliseconds from System.currentTimeMillis(); 0 or less disables the
     * check in onResume.
     */
    public long clipboardClearAt;
    public String copiedText;
    public long clipTimestamp;

    /**
     * Posted on the main handler by onResume once clipboardClearAt has passed.
     */
    public final DispatchRunnable clipboardClearRunnable = new DispatchRunnable(2, this);

    // OIDC authorization parameter names
    public static final HashSet<String> allowedParams = new HashSet<>();

    static {
        allowedParams.add("client_id");
        allowedParams.add("response_type");
        allowedParams.add("redirect_uri");
        allowedParams.add("scope");
        allowedParams.add("state");
        allowedParams.add("nonce");
        allowedParams.add("code_challenge");
        allowedParams.add("code_challenge_method");
        allowedParams.add("prompt");
    }

    /**
     * The IV comes from the caller, so each encryption under the same key needs a fresh IV. The
     * key must be 16, 24 or 32 bytes for AES. When decrypting, data must end with the 16-byte tag.
     */
    public static byte[] aesGcm(boolean encrypt, byte[] key, byte[] iv, byte[] aad, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The tag is 128 bits, so decryption fails if data, IV or aad differ from encryption.
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        // AAD has to be fed before doFinal; a null aad simply authenticates no extra data.
        if (aad != null) {
            cipher.updateAAD(aad);
        }
        return cipher.doFinal(data);
    }

    /**
     * Reads two hex digits per byte, so "0aff" gives {0x0a, (byte) 0xff = -1}. An odd-length
     * string drops its last character through integer division, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int offset = i * 2;
            bytes[i] = (byte) Integer.parseInt(hex.substring(offset, offset + 2), 16);
        }
        return bytes;
    }

    /**
     * Returns null unless the action matches and the protocol extra is exactly "1". Otherwise it
     * copies the redirect fields into a Bundle of strings.
     */
    public static Bundle parseOidcResult(Intent intent) {
        if (intent != null && "com.lantenex.shengjian.action.OIDC_RESULT".equals(intent.getAction())) {
            if (!"1".equals(intent.getStringExtra("protocol"))) {
                return null;
            }
            Bundle bundle = new Bundle();
            String state = intent.getStringExtra("state");
            // state is present in every returned Bundle, defaulting to "". An intent with only
            // code "abc" yields {state: "", code: "abc"}.
            bundle.putString("state", state != null ? state : "");
            String code = intent.getStringExtra("code");
            if (code != null) {
                bundle.putString("code", code);
            }
            String error = intent.getStringExtra("error");
            if (error != null) {
                bundle.putString("error", error);
            }
            String errorDescription = intent.getStringExtra("error_description");
            if (errorDescription != null) {
                // The key is renamed to camelCase here, so readers of the Bundle must look for
                // errorDescription.
                bundle.putString("errorDescription", errorDescription);
            }
            return bundle;
        }
        return null;
    }

    /**
     * Accepts 1 to 256 UTF-16 chars, a salt of exactly 16 bytes, and only the two listed iteration
     * counts. On bad input it reports through ErrorReporter and returns null if that call returns.
     * The result is a 32-byte key.
     */
    public static byte[] pbkdf2(String password, byte[] salt, int iterations) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        if (password.isEmpty() || password.length() > 256 || salt.length != 16) {
            ErrorReporter.invalidInput("invalid pbkdf2 input");
            return null;
        } else if (iterations != 210000 && iterations != 600000) {
            ErrorReporter.invalidInput("unsupported iterations");
            return null;
        } else {
            // 256 is the key length in bits, i.e. one SHA-256 block.
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(keySpec).getEncoded();
            } catch (NoSuchAlgorithmException e) {
                // Used only when the provider lacks PBKDF2WithHmacSHA256. The finally block still
                // clears the spec's password copy.
                return pbkdf2Manual(password, salt, iterations);
            } finally {
                keySpec.clearPassword();
            }
        }
    }

    // PBKDF2-HMAC-SHA256 computed by hand; a single output block gives the 256-bit key
    public static byte[] pbkdf2Manual(String password, byte[] salt, int iterations) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        // The HMAC key is the UTF-8 encoding of the password; these bytes are zeroed in the
        // finally block.
        byte[] passwordBytes = password.getBytes("UTF-8");
        byte[] block = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(passwordBytes, "HmacSHA256"));
            byte[] firstInput = new byte[salt.length + 4];
            System.arraycopy(salt, 0, firstInput, 0, salt.length);
            // big-endian block index 1
            firstInput[salt.length + 3] = 1;
            // This is U1 = HMAC(password, salt || 00 00 00 01); result starts as a copy of it.
            block = mac.doFinal(firstInput);
            byte[] result = block.clone();
            // Each round computes U(n) = HMAC(U(n-1)) and XORs it into result. With 210000
            // iterations that makes 210000 HMAC calls in total, counting the first.
            for (int round = 1; round < iterations; round++) {
                byte[] next = mac.doFinal(block);
                // The previous U is wiped as soon as the next one replaces it, so only one
                // intermediate stays in memory.
                Arrays.fill(block, (byte) 0);
                block = next;
                for (int k = 0; k < result.length; k++) {
                    result[k] ^= next[k];
                }
            }
            Arrays.fill(block, (byte) 0);
            return result;
        } finally {
            Arrays.fill(passwordBytes, (byte) 0);
            if (block != null) {
                Arrays.fill(block, (byte) 0);
            }
        }
    }

    // Input is Base64 of a 12-byte IV followed by the ciphertext
    public static String decrypt(String encoded) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // NO_WRAP matches encrypt. The decoded input must hold at least the 12-byte IV.
        byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
        // The first 12 bytes are the IV that encrypt prefixed; the remaining bytes are ciphertext
        // plus the 16-byte tag.
        byte[] iv = new byte[12];
        System.arraycopy(decoded, 0, iv, 0, 12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey keyStoreKey = getKeyStoreKey();
        cipher.init(Cipher.DECRYPT_MODE, keyStoreKey, new GCMParameterSpec(128, iv));
        // For an input that decodes to 40 bytes, length is 28: 12 bytes of plaintext plus the
        // 16-byte tag.
        int length = decoded.length - 12;
        byte[] cipherText = new byte[length];
        System.arraycopy(decoded, 12, cipherText, 0, length);
        return new String(cipher.doFinal(cipherText), "UTF-8");
    }

    /**
     * Uses the same Keystore key as decrypt, so its output can be read back by decrypt.
     */
    public static String encrypt(String plainText) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey keyStoreKey = getKeyStoreKey();
        // No IV is passed, so the Keystore cipher picks one itself; getIV reads it back to store
        // beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, keyStoreKey);
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(plainText.getBytes("UTF-8"));
        // Layout is IV followed by ciphertext and tag, which is exactly what decrypt splits apart.
        byte[] combined = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(cipherText, 0, combined, iv.length, cipherText.length);
        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    /**
     * Looks the key up first and generates it only when the alias is absent, so repeated calls
     * return the same key.
     */
    public static SecretKey getKeyStoreKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with a null parameter, before any lookup.
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey("lantenex_store_v1", null);
        if (secretKey != null) {
            return secretKey;
        }
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        // The key is created once under this fixed alias, reused afterwards, and needs no user
        // authentication.
        keyGenerator.init(new KeyGenParameterSpec.Builder("lantenex_store_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
        return keyGenerator.generateKey();
    }

    /**
     * Bundle.getString gives null for non-string values, so such keys map to null. parseOidcResult
     * only puts strings.
     */
    public static HashMap<String, String> bundleToMap(Bundle bundle) {
        HashMap<String, String> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.getString(key));
        }
        return map;
    }

    /**
     * Creates the biometric key on first use. It returns an encrypting cipher, or a decrypting one
     * whose IV comes from the stored prefs value. If that value is absent it reports a state error
     * and returns null, if the report returns.
     */
    public final Cipher getBiometricCipher(boolean forEncryption) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.getKey("lantenex_bio_v1", null) == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("lantenex_bio_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).setUserAuthenticationRequired(true);
            if (Build.VERSION.SDK_INT >= 30) {
                ApiCompat.setAuthParameters(builder).setInvalidatedByBiometricEnrollment(true);
            } else {
                // A validity of -1 makes every use of the key need its own authentication, which
                // is what a crypto-bound biometric prompt supplies.
                builder.setUserAuthenticationValidityDurationSeconds(-1);
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        }
        // The key is read through a newly loaded KeyStore instance, so the lookup also covers a
        // key generated just above.
        KeyStore keyStore2 = KeyStore.getInstance("AndroidKeyStore");
        keyStore2.load(null);
        SecretKey secretKey = (SecretKey) keyStore2.getKey("lantenex_bio_v1", null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        if (forEncryption) {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return cipher;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("lantenex_bio_store", MODE_PRIVATE);
        String stored = sharedPreferences.getString("key", null);
        if (stored != null) {
            // Only the leading 12 bytes are used here, as the IV; the cipher comes back
            // initialized but not yet run.
            byte[] decoded = Base64.decode(stored, Base64.NO_WRAP);
            byte[] iv = new byte[12];
            System.arraycopy(decoded, 0, iv, 0, 12);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
            return cipher;
        }
        ErrorReporter.stateError("no bio key");
        return null;
    }

    /**
     * SDK 29 and up asks BiometricManager, where 0 is BIOMETRIC_SUCCESS. SDK 28 needs fingerprint
     * hardware with at least one enrolled finger. Anything older returns false.
     */
    public final boolean isBiometricAvailable() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            BiometricManager biometricManager = getSystemService(BiometricManager.class);
            return biometricManager != null && ApiCompat.canAuthenticate(biometricManager) == 0;
        } else if (sdk != 28) {
            return false;
        } else {
            FingerprintManager fingerprintManager = getSystemService(FingerprintManager.class);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The channel name must match the one the other side of ChannelBridge opens.
        channel = new ChannelBridge("com.lantenex.auth/native");
        channel.listener = new PluginMethodHandler(this);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 34 answers null whatever the result code or data.
        if (requestCode == 34) {
            pendingRequestCode = -1;
            ResultCallback callback = pendingCallback;
            if (callback != null) {
                pendingCallback = null;
                callback.success(null);
                return;
            }
            return;
        }
        // Clearing the code stops onResume from answering the same callback again. Android
        // delivers onActivityResult before onResume.
        pendingRequestCode = -1;
        ResultCallback callback = pendingCallback;
        if (callback != null) {
            pendingCallback = null;
            // Any result but RESULT_OK, or one without data, answers null.
            if (resultCode != RESULT_OK || intent == null || intent.getData() == null) {
                callback.success(null);
            } else {
                callback.success(intent.getData().toString());
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this redirect rather than the launch intent.
        setIntent(intent);
        Bundle result = parseOidcResult(intent);
        if (result != null) {
            pendingResult = result;
            ChannelBridge bridge = channel;
            if (bridge != null) {
                // No reply handler is given, so the result is pushed to the other side without
                // waiting for an answer.
                bridge.invoke("authorizeResult", bundleToMap(result), null);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ResultCallback callback = permissionCallback;
        // Only the first grant result is read, so a multi-permission request reports just its
        // first entry.
        if (callback != null && requestCode == 33) {
            permissionCallback = null;
            // Empty grantResults, as when the request is cancelled, yields false.
            callback.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        long deadline = clipboardClearAt;
        // A clipboardClearAt of 0 means nothing to clear. Once the deadline passes, the clear runs
        // on the next resume.
        if (deadline > 0 && System.currentTimeMillis() >= deadline) {
            handler.post(clipboardClearRunnable);
        }
        // Request 34 returned without a result: answer the pending call with null
        if (pendingRequestCode == 34 && pendingCallback != null && SystemClock.elapsedRealtime() - launchTime > 800L) {
            // A gap of 800 ms or less is left alone. With launchTime 10000 and now 10500 the
            // difference is 500, so the call keeps waiting for onActivityResult.
            ResultCallback callback = pendingCallback;
            pendingCallback = null;
            pendingRequestCode = -1;
            callback.success(null);
        }
    }

    /**
     * Looks up the entry under "alias-name" first, then under the bare name. Fields missing from
     * the JSON fall back to the arguments or defaults. A missing entry answers null, and malformed
     * JSON throws JSONException.
     */
    public final void readSecure(String name, String alias, boolean requireAuth, ResultCallback callback) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        SharedPreferences sharedPreferences = getSharedPreferences("SecureStore", MODE_PRIVATE);
        String stored = sharedPreferences.getString(alias + "-" + name, null);
        if (stored == null) {
            stored = sharedPreferences.getString(name, null);
        }
        JSONObject entry = null;
        if (stored != null) {
            // entry can only be null here when neither key was stored.
            entry = new JSONObject(stored);
        }
        if (entry == null) {
            callback.success(null);
            return;
        }
        byte[] cipherText = Base64.decode(entry.getString("ct"), Base64.NO_WRAP);
        byte[] iv = Base64.decode(entry.getString("iv"), Base64.NO_WRAP);
        // Each fallback is used only when the stored JSON lacks the field: a 128-bit tag, the
        // caller's requireAuth, the suffix enabled, and the caller's alias.
        int tagLength = entry.optInt("tlen", 128);
        boolean authRequired = entry.optBoolean("requireAuthentication", requireAuth);
        boolean usesSuffix = entry.optBoolean("usesKeystoreSuffix", true);
        // With alias "main", authentication on and the suffix on, the alias becomes
        // "AES/GCM/NoPadding:main:keystoreAuthenticated". With the suffix off it is
        // "AES/GCM/NoPadding:main".
        String keyAlias = "AES/GCM/NoPadding:" + entry.optString("keystoreAlias", alias);
        if (usesSuffix) {
            keyAlias = keyAlias.concat(authRequired ? ":keystoreAuthenticated" : ":keystoreUnauthenticated");
        }
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
        if (secretKey == null) {
            ErrorReporter.stateError("\u65e7\u7248\u672c\u52a0\u5bc6\u5bc6\u94a5\u5df2\u4e0d\u5b58\u5728\u3002");
        } else {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Entries without authentication decrypt at once and answer with the UTF-8 plaintext.
            if (!authRequired) {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(tagLength, iv));
                callback.success(new String(cipher.doFinal(cipherText), "UTF-8"));
            } else if (Build.VERSION.SDK_INT < 28) {
                // Same error code as authenticateWithBiometric uses for SDK levels below 28.
                callback.error("unavailable", "\u6b64\u8bbe\u5907\u4e0d\u652f\u6301\u751f\u7269\u8bc6\u522b\u3002", null);
            } else {
                // A one-element array so the flag can be shared as a mutable value with
                // DecryptAction.
                boolean[] initialized = {false};
                try {
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(tagLength, iv));
                    initialized[0] = true;
                } catch (UserNotAuthenticatedException e) {
                    // the flag stays false while the key still needs user authentication
                }
                // The flag, key, tag length, IV and ciphertext go into DecryptAction, which runs
                // once the prompt authenticates the cipher.
                authenticateWithBiometric(cipher, callback, new DecryptAction(initialized, secretKey, tagLength, iv, cipherText));
            }
        }
    }

    public final void saveSecure(String name, String alias, String value, boolean requireAuth, ResultCallback callback) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        // Built the same way readSecure rebuilds it with the suffix on, so an entry written here
        // is found again under the same alias.
        String keyAlias = ("AES/GCM/NoPadding:" + alias).concat(requireAuth ? ":keystoreAuthenticated" : ":keystoreUnauthenticated");
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // An existing key keeps the settings it was created with, even if requireAuth now differs
        // from the alias suffix.
        if (keyStore.getKey(keyAlias, null) == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256);
            if (requireAuth) {
                builder.setUserAuthenticationRequired(true);
                if (Build.VERSION.SDK_INT >= 30) {
                    ApiCompat.requireBiometricAuth(builder);
                } else {
                    builder.setUserAuthenticationValidityDurationSeconds(-1);
                }
            }
            keyGenerator.init(builder.build());
            keyGenerator.generateKey();
        }
        // The key is read again so the lookup covers the case where it was only just generated.
        SecretKey secretKey = (SecretKey) keyStore.getKey(keyAlias, null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Authenticated keys may reject init with UserNotAuthenticatedException. EncryptAction
        // then carries the value to encrypt until the prompt succeeds.
        if (requireAuth) {
            boolean[] initialized = {false};
            try {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                initialized[0] = true;
            } catch (UserNotAuthenticatedException e) {
                // the flag stays false while the key still needs user authentication
            }
            authenticateWithBiometric(cipher, callback, new EncryptAction(this, initialized, secretKey, name, alias, value));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Unauthenticated writes are stored and answered before returning, with
            // requireAuthentication false.
            persistEncrypted(name, alias, cipher.getIV(), cipher.doFinal(value.getBytes("UTF-8")), false);
            callback.success(null);
        }
    }

    /**
     * The JSON written here carries every field readSecure reads, so no fallback applies when it
     * is read back. scheme is not read by readSecure.
     */
    public final void persistEncrypted(String name, String alias, byte[] iv, byte[] cipherText, boolean requireAuth) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("ct", Base64.encodeToString(cipherText, Base64.NO_WRAP));
        entry.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        // 128 is the tag length of a Keystore GCM cipher initialized without parameters, as both
        // save paths do.
        entry.put("tlen", 128);
        entry.put("scheme", "aes");
        entry.put("usesKeystoreSuffix", true);
        entry.put("keystoreAlias", alias);
        entry.put("requireAuthentication", requireAuth);
        // commit writes synchronously before returning, so a read that follows sees the new entry.
        getSharedPreferences("SecureStore", MODE_PRIVATE).edit().putString(alias + "-" + name, entry.toString()).commit();
    }

    /**
     * The prompt is bound to the given cipher through a crypto object, so the key is unlocked only
     * for that cipher. Both the cancel and the auth callbacks run on the main executor.
     */
    public final void authenticateWithBiometric(final Cipher cipher, final ResultCallback callback, final CipherAction action) {
        if (Build.VERSION.SDK_INT < 28) {
            callback.error("unavailable", "\u6b64\u8bbe\u5907\u4e0d\u652f\u6301\u751f\u7269\u8bc6\u522b\u3002", null);
            return;
        }
        // Stored in a field, replacing any signal left by an earlier prompt.
        cancelSignal = new CancellationSignal();
        // The same AtomicBoolean goes to both CancelListener and AuthCallback, so the two share
        // one flag.
        final AtomicBoolean handled = new AtomicBoolean(false);
        PromptCompat.withNegativeButton(PromptCompat.withDescription(PromptCompat.withTitle(PromptCompat.createBuilder(this))), getMainExecutor(), new CancelListener(handled, callback)).build().authenticate(PromptCompat.cryptoObject(cipher), cancelSignal, getMainExecutor(), new AuthCallback(handled, callback, action));
    }
}
