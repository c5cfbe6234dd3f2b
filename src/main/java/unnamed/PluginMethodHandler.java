/*
 * Dispatches named platform-channel calls to work on MainActivity. Each case reads its arguments
 * from the ChannelCall, does the work and replies through the ChannelResult. Most cases reply at
 * once. The camera permission, document picking and creation, file sharing and biometric cases
 * instead hand the result to MainActivity and return without replying: through permissionCallback,
 * through pendingCallback with a request code and launch time, or through
 * authenticateWithBiometric. Any Exception thrown inside a case becomes an error reply. The class
 * also serves as the CipherCallback that decodes the stored biometric key once a cipher is
 * supplied.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.lantenex.auth.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * State is shared with MainActivity through its fields: the cases write permissionCallback,
 * pendingCallback, pendingRequestCode, launchTime, pendingResult, copiedText and the clipboard
 * timestamps, and read cancelSignal.
 */
public final class PluginMethodHandler implements CallHandler, CipherCallback {
    public final MainActivity activity;

    public PluginMethodHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The switch keys are the method names, and an unknown name gets notImplemented. Arguments are
     * cast straight to their expected type, so a value of another type raises ClassCastException,
     * which the catch at the end turns into an error reply.
     */
    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) {
        MainActivity main = activity;
        try {
            switch (call.method) {
                case "canUseBiometrics":
                    // Replies with whatever isBiometricAvailable returns; no prompt is shown here.
                    result.success(main.isBiometricAvailable());
                    break;
                case "ensureCameraPermission":
                    {
                        int permissionState;
                        if (Build.VERSION.SDK_INT < 33 && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.CAMERA")) {
                            if (!NotificationManagerCompat.from(main).areNotificationsEnabled()) {
                                permissionState = PackageManager.PERMISSION_DENIED;
                            } else {
                                permissionState = PackageManager.PERMISSION_GRANTED;
                            }
                        } else {
                            // checkPermission with this process's pid and uid returns
                            // PERMISSION_GRANTED or PERMISSION_DENIED for the camera.
                            permissionState = main.checkPermission("android.permission.CAMERA", android.os.Process.myPid(), android.os.Process.myUid());
                        }
                        // Any state but granted starts the system request instead of replying now.
                        if (permissionState == PackageManager.PERMISSION_GRANTED) {
                            result.success(Boolean.TRUE);
                        } else {
                            // The result is parked in permissionCallback and no reply is sent
                            // here; request code 33 identifies this request when the permission
                            // outcome comes back to the activity.
                            main.permissionCallback = result;
                            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 33);
                        }
                        break;
                    }
                case "openUrl":
                    {
                        // A null url makes Uri.parse throw, and an unhandled VIEW intent makes
                        // startActivity throw ActivityNotFoundException; both end as error
                        // replies.
                        String url = (String) call.argument("url");
                        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                        main.startActivity(viewIntent);
                        result.success(null);
                        break;
                    }
                case "tongchengAvailable":
                    {
                        // The reply is true only when an activity in that package resolves for the
                        // action; resolveActivity with flags 0 returns null otherwise.
                        Intent authorizeIntent = new Intent("com.lantenex.shengjian.action.OIDC_AUTHORIZE").setPackage("com.lantenex.shengjian");
                        result.success(main.getPackageManager().resolveActivity(authorizeIntent, 0) != null);
                        break;
                    }
                case "tongchengAuthorize":
                    {
                        // A missing params map sends the intent with only the protocol and
                        // caller_package extras.
                        Map<?, ?> params = (Map<?, ?>) call.argument("params");
                        Intent authorizeIntent = new Intent("com.lantenex.shengjian.action.OIDC_AUTHORIZE").setPackage("com.lantenex.shengjian").putExtra("protocol", "1").putExtra("caller_package", main.getPackageName());
                        if (params != null) {
                            for (Map.Entry<?, ?> entry : params.entrySet()) {
                                // only whitelisted authorization parameters are forwarded
                                if (MainActivity.allowedParams.contains(entry.getKey())) {
                                    // Keys and values are cast to String, so a non-string value
                                    // raises ClassCastException.
                                    authorizeIntent.putExtra((String) entry.getKey(), (String) entry.getValue());
                                } else {
                                    // One disallowed key aborts the whole call before
                                    // startActivity, so nothing is launched even if earlier keys
                                    // were accepted.
                                    throw new IllegalArgumentException("不允许的授权参数：" + (String) entry.getKey());
                                }
                            }
                        }
                        main.startActivity(authorizeIntent);
                        result.success(null);
                        break;
                    }
                case "consumeLaunchResult":
                    {
                        // The pending bundle is read and cleared together, so it is delivered at
                        // most once.
                        Bundle pending = main.pendingResult;
                        main.pendingResult = null;
                        Object launchResult;
                        if (pending != null) {
                            launchResult = MainActivity.bundleToMap(pending);
                            // onNewIntent also made the redirect the activity's intent: its action
                            // is dropped too, or the next call would parse it again.
                            if (MainActivity.parseOidcResult(main.getIntent()) != null) {
                                main.getIntent().setAction(null);
                            }
                        } else {
                            // With no pending bundle, the launch intent itself is parsed; clearing
                            // its action afterwards keeps a second call from returning the same
                            // result.
                            Intent launchIntent = main.getIntent();
                            Bundle parsed = MainActivity.parseOidcResult(launchIntent);
                            if (parsed != null) {
                                launchIntent.setAction(null);
                                launchResult = MainActivity.bundleToMap(parsed);
                            } else {
                                // Neither source has a result, so the reply is null.
                                launchResult = null;
                            }
                        }

                        result.success(launchResult);
                        break;
                    }
                case "deviceName":
                    {
                        // Null is mapped to an empty string, so the reply is always a String.
                        String model = Build.MODEL;
                        if (model == null) {
                            model = "";
                        }

                        result.success(model);
                        break;
                    }
                case "pickOpenDocument":
                    {
                        // The reply is deferred, as in createDocument and shareFile: the result,
                        // request code 31 and the elapsedRealtime launch time are stored on the
                        // activity before the picker starts, and nothing is sent here.
                        main.pendingCallback = result;
                        main.pendingRequestCode = 31;
                        main.launchTime = SystemClock.elapsedRealtime();
                        Intent openIntent = new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*").addCategory("android.intent.category.OPENABLE");
                        main.startActivityForResult(openIntent, 31);
                        break;
                    }
                case "createDocument":
                    {
                        main.pendingCallback = result;
                        main.pendingRequestCode = 32;
                        main.launchTime = SystemClock.elapsedRealtime();
                        // The name becomes EXTRA_TITLE, the suggested file name; request code 32
                        // keeps this request apart from the open picker.
                        String name = (String) call.argument("name");
                        Intent createIntent = new Intent("android.intent.action.CREATE_DOCUMENT").setType("application/octet-stream").putExtra("android.intent.extra.TITLE", name).addCategory("android.intent.category.OPENABLE");
                        main.startActivityForResult(createIntent, 32);
                        break;
                    }
                case "readDocument":
                    {
                        Uri uri = Uri.parse((String) call.argument("uri"));
                        // openInputStream can return null, which the check below turns into an
                        // error reply.
                        InputStream input = main.getContentResolver().openInputStream(uri);

                        try {
                            if (input == null) {
                                throw new IllegalStateException("open failed");
                            }

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            // total counts every byte read so far. Once it passes 2000001, reading
                            // stops and the reply is null rather than the partial bytes. For
                            // example, a file of exactly 2000001 bytes is returned in full, while
                            // a file one byte larger yields null.
                            long total = 0L;
                            byte[] buffer = new byte[8192];
                            byte[] content = null;
                            boolean tooLarge = false;

                            int length;
                            while ((length = input.read(buffer)) >= 0) {
                                total += length;
                                if (total > 2000001L) {
                                    Logger.warn("too large");
                                    tooLarge = true;
                                    break;
                                }

                                out.write(buffer, 0, length);
                            }

                            if (!tooLarge) {
                                content = out.toByteArray();
                            }

                            result.success(content);
                        } catch (Throwable t) {
                            // On any failure the stream is closed before rethrowing, and a failure
                            // to close is attached as a suppressed exception; a rethrown Exception
                            // then reaches the outer catch.
                            if (input != null) {
                                try {
                                    input.close();
                                } catch (Throwable closeError) {
                                    t.addSuppressed(closeError);
                                }
                            }

                            throw t;
                        }

                        if (input != null) {
                            input.close();
                        }
                        break;
                    }
                case "writeDocument":
                    {
                        Uri uri = Uri.parse((String) call.argument("uri"));
                        // data must be a byte[]; the whole array is written in one call, and
                        // success is sent only after the stream has been closed.
                        byte[] data = (byte[]) call.argument("data");
                        OutputStream output = main.getContentResolver().openOutputStream(uri);

                        try {
                            if (output == null) {
                                throw new IllegalStateException("open failed");
                            }

                            output.write(data);
                        } catch (Throwable t) {
                            if (output != null) {
                                try {
                                    output.close();
                                } catch (Throwable closeError) {
                                    t.addSuppressed(closeError);
                                }
                            }

                            throw t;
                        }

                        if (output != null) {
                            output.close();
                        }

                        result.success(null);
                        break;
                    }
                case "shareFile":
                    {
                        String name = (String) call.argument("name");
                        byte[] data = (byte[]) call.argument("data");
                        // Files to share go to a share folder under the cache directory; mkdirs
                        // returns false without failing when the folder already exists.
                        File shareDir = new File(main.getCacheDir(), "share");
                        shareDir.mkdirs();
                        File shareFile = new File(shareDir, name);
                        // The trailing separator makes the prefix check match only paths inside
                        // the folder. A name such as ../x resolves outside share and is rejected,
                        // and a sibling folder such as share2 cannot pass as share.
                        String sharePath = shareDir.getCanonicalPath() + File.separator;
                        if (!shareFile.getCanonicalPath().startsWith(sharePath)) {
                            throw new IllegalArgumentException("invalid file name");
                        }
                        // An existing file of the same name is overwritten.
                        FileOutputStream output = new FileOutputStream(shareFile);

                        try {
                            output.write(data);
                        } catch (Throwable t) {
                            try {
                                output.close();
                            } catch (Throwable closeError) {
                                t.addSuppressed(closeError);
                            }

                            throw t;
                        }

                        output.close();
                        // FileProvider turns the cached file into a content Uri under the given
                        // authority, and the read-grant flag lets the receiving app open it.
                        Uri uri = FileProvider.getUriForFile(main, "com.lantenex.auth.fileprovider", shareFile);
                        Intent sendIntent = new Intent("android.intent.action.SEND").setType("application/octet-stream").putExtra("android.intent.extra.STREAM", uri).putExtra("android.intent.extra.TITLE", "保存加密备份").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // The reply is deferred with request code 34, as in the document cases.
                        main.pendingCallback = result;
                        main.pendingRequestCode = 34;
                        main.launchTime = SystemClock.elapsedRealtime();
                        Intent chooser = Intent.createChooser(sendIntent, "保存加密备份");
                        main.startActivityForResult(chooser, 34);
                        break;
                    }
                case "copySensitive":
                    {
                        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
                        String text = (String) call.argument("text");
                        ClipData clip = ClipData.newPlainText("code", text);
                        // The IS_SENSITIVE extra is put on the clip description before
                        // setPrimaryClip, so the clip is marked as sensitive when it reaches the
                        // system clipboard.
                        PersistableBundle extras = new PersistableBundle();
                        extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
                        clip.getDescription().setExtras(extras);
                        clipboard.setPrimaryClip(clip);
                        // copiedText and clipTimestamp record what was copied. The value -1 stands
                        // for an unknown timestamp and is kept below API 26 or when there is no
                        // description.
                        main.copiedText = text;
                        main.clipTimestamp = -1L;
                        if (Build.VERSION.SDK_INT >= 26) {
                            ClipDescription description = clipboard.getPrimaryClipDescription();
                            if (description != null) {
                                main.clipTimestamp = description.getTimestamp();
                            }
                        }
                        // the copied value is cleared again after 30 seconds
                        main.clipboardClearAt = System.currentTimeMillis() + 30000L;
                        // Removing the pending runnable first keeps only one clear scheduled, so a
                        // second copy restarts the window: copies at 0 s and 20 s clear at 50 s.
                        main.handler.removeCallbacks(main.clipboardClearRunnable);
                        main.handler.postDelayed(main.clipboardClearRunnable, 30000L);
                        result.success(null);
                        break;
                    }
                case "secureStoreSet":
                    {
                        String key = (String) call.argument("key");
                        String value = (String) call.argument("value");
                        SharedPreferences store = main.getSharedPreferences("lantenex_secure", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the encrypted value is stored before
                        // success is sent.
                        store.edit().putString(key, MainActivity.encrypt(value)).commit();
                        result.success(null);
                        break;
                    }
                case "secureStoreGet":
                    {
                        String key = (String) call.argument("key");
                        // Entries in this store hold the output of MainActivity.encrypt; a missing
                        // key yields null without calling decrypt.
                        String stored = main.getSharedPreferences("lantenex_secure", Context.MODE_PRIVATE).getString(key, null);
                        Object value;

                        if (stored == null) {
                            value = null;
                        } else {
                            value = MainActivity.decrypt(stored);
                        }

                        result.success(value);
                        break;
                    }
                case "secureStoreDelete":
                    {
                        String key = (String) call.argument("key");
                        // commit makes the removal synchronous, and removing a key that is not
                        // there is not an error.
                        main.getSharedPreferences("lantenex_secure", Context.MODE_PRIVATE).edit().remove(key).commit();
                        result.success(null);
                        break;
                    }
                case "legacySecureStoreDelete":
                    {
                        String key = (String) call.argument("key");
                        String service = (String) call.argument("keychainService");
                        SharedPreferences legacyStore = main.getSharedPreferences("SecureStore", Context.MODE_PRIVATE);
                        // Legacy entries may sit under service-key or under the bare key, so both
                        // names are removed; a null service yields the prefix null-.
                        String serviceKey = service + "-" + key;
                        legacyStore.edit().remove(serviceKey).remove(key).commit();
                        result.success(null);
                        break;
                    }
                case "legacySecureStoreHas":
                    {
                        SharedPreferences legacyStore = main.getSharedPreferences("SecureStore", Context.MODE_PRIVATE);
                        String key = (String) call.argument("key");
                        String service = (String) call.argument("keychainService");
                        String serviceKey = service + "-" + key;
                        // The service-prefixed name is checked first and then the bare key; either
                        // one counts as present.
                        boolean found = legacyStore.contains(serviceKey);
                        if (!found) {
                            found = legacyStore.contains(key);
                        }

                        result.success(found);
                        break;
                    }
                case "legacySecureStoreGet":
                    {
                        String key = (String) call.argument("key");
                        String service = (String) call.argument("keychainService");
                        // needsAuth is true only for Boolean.TRUE, so null or any other value
                        // means false. The result is passed on to readSecure and no reply is sent
                        // here.
                        main.readSecure(key, service, Boolean.TRUE.equals(call.argument("needsAuth")), result);
                        break;
                    }
                case "legacyStoreSeed":
                    // Seeding is refused unless FLAG_DEBUGGABLE is set in the app's
                    // ApplicationInfo.
                    if ((main.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
                        result.error("unavailable", "debug builds only", null);
                    } else {
                        String key = (String) call.argument("key");
                        String service = (String) call.argument("keychainService");
                        String value = (String) call.argument("value");
                        boolean needsAuth = Boolean.TRUE.equals(call.argument("needsAuth"));
                        main.saveSecure(key, service, value, needsAuth, result);
                    }
                    break;
                case "derivePbkdf2":
                    {
                        String password = (String) call.argument("password");
                        // salt arrives as a hex string and is converted to bytes; iterations is
                        // passed on as the boxed Integer from the call.
                        byte[] salt = MainActivity.hexToBytes((String) call.argument("salt"));
                        Integer iterations = (Integer) call.argument("iterations");
                        result.success(MainActivity.pbkdf2(password, salt, iterations));
                        break;
                    }
                case "gcmEncrypt":
                    {
                        byte[] key = (byte[]) call.argument("key");
                        byte[] nonce = (byte[]) call.argument("nonce");
                        byte[] aad = (byte[]) call.argument("aad");
                        byte[] data = (byte[]) call.argument("data");
                        // The first argument selects the direction, true here and false in
                        // gcmDecrypt; key, nonce, aad and data are passed on as raw byte arrays.
                        result.success(MainActivity.aesGcm(true, key, nonce, aad, data));
                        break;
                    }
                case "gcmDecrypt":
                    {
                        byte[] key = (byte[]) call.argument("key");
                        byte[] nonce = (byte[]) call.argument("nonce");
                        byte[] aad = (byte[]) call.argument("aad");
                        byte[] data = (byte[]) call.argument("data");
                        result.success(MainActivity.aesGcm(false, key, nonce, aad, data));
                        break;
                    }
                case "setSecureFlag":
                    {
                        Object enabled = call.argument("enabled");
                        if (Boolean.TRUE.equals(enabled)) {
                            int secureFlag = WindowManager.LayoutParams.FLAG_SECURE;
                            // setFlags with the same value as value and mask sets FLAG_SECURE; any
                            // value other than Boolean.TRUE, null included, clears it.
                            main.getWindow().setFlags(secureFlag, secureFlag);
                        } else {
                            main.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }

                        result.success(null);
                        break;
                    }
                case "readBiometricKey":
                    // The two version checks are complementary: below 28 only the error is sent,
                    // and from 28 only the prompt starts. A new handler is passed as the
                    // CipherCallback, so its onCipherUnlocked decodes the stored key with the
                    // cipher from getBiometricCipher(false).
                    if (Build.VERSION.SDK_INT < 28) {
                        result.error("unavailable", "此设备不支持生物识别。", null);
                    }

                    if (Build.VERSION.SDK_INT >= 28) {
                        main.authenticateWithBiometric(main.getBiometricCipher(false), result, new PluginMethodHandler(main));
                    }
                    break;
                case "writeBiometricKey":
                    // Writing needs both API 28 and isBiometricAvailable. The value travels in
                    // BiometricWriteCallback, and the cipher comes from getBiometricCipher(true).
                    if (Build.VERSION.SDK_INT >= 28 && main.isBiometricAvailable()) {
                        String value = (String) call.argument("value");
                        main.authenticateWithBiometric(main.getBiometricCipher(true), result, new BiometricWriteCallback(main, value));
                    } else {
                        result.error("unavailable", "请先在系统设置中录入受支持的指纹或面容。", null);
                    }
                    break;
                case "deleteBiometricKey":
                    {
                        SharedPreferences bioStore = main.getSharedPreferences("lantenex_bio_store", Context.MODE_PRIVATE);
                        // The stored blob is removed first. Keystore errors are ignored, so
                        // success is sent even when the entry was absent or could not be deleted.
                        bioStore.edit().remove("key").commit();

                        try {
                            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                            // load(null) must run before entries of the AndroidKeyStore can be
                            // accessed.
                            keyStore.load(null);
                            keyStore.deleteEntry("lantenex_bio_v1");
                        } catch (Exception ignored) {
                        }

                        result.success(null);
                        break;
                    }
                case "cancelBiometric":
                    {
                        // With no cancelSignal set, the call does nothing but still replies
                        // success.
                        CancellationSignal signal = main.cancelSignal;

                        if (signal != null) {
                            signal.cancel();
                        }

                        result.success(null);
                        break;
                    }
                case "prefSet":
                    {
                        String key = (String) call.argument("key");
                        String value = (String) call.argument("value");
                        // Values here are stored as plain strings, apart from the encrypted store,
                        // and a missing key reads back as null.
                        main.getSharedPreferences("lantenex_prefs", Context.MODE_PRIVATE).edit().putString(key, value).commit();
                        result.success(null);
                        break;
                    }
                case "prefGet":
                    {
                        String key = (String) call.argument("key");
                        String value = main.getSharedPreferences("lantenex_prefs", Context.MODE_PRIVATE).getString(key, null);
                        result.success(value);
                        break;
                    }
                case "filesDir":
                    {
                        // Replies with the absolute path of the app's internal files directory.
                        String path = main.getFilesDir().getAbsolutePath();
                        result.success(path);
                        break;
                    }
                default:
                    result.notImplemented();
            }
        } catch (Exception e) {
            // Each Exception from any case becomes one error reply with code error; when the
            // exception has no message, its toString is used instead.
            result.error("error", e.getMessage() == null ? String.valueOf(e) : e.getMessage(), null);
        }
    }

    /**
     * Decodes the blob stored under key, decrypts the bytes after its prefix with the given cipher
     * and returns them as a UTF-8 string.
     */
    @Override
    public Object onCipherUnlocked(Cipher cipher) throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException {
        // The stored blob must decode to at least 12 bytes; with a
        // missing or shorter entry, the array size below is negative and the call throws before
        // the cipher runs.
        String stored = activity.getSharedPreferences("lantenex_bio_store", Context.MODE_PRIVATE).getString("key", "");
        // The entry is stored as Base64 without line wraps.
        byte[] wrapped = Base64.decode(stored, Base64.NO_WRAP);
        // the ciphertext follows a 12-byte prefix
        byte[] encrypted = new byte[wrapped.length - 12];
        // Everything after the prefix is copied, so a 60-byte blob gives a 48-byte ciphertext.
        System.arraycopy(wrapped, 12, encrypted, 0, encrypted.length);
        // The prefix is not passed to doFinal, so the cipher must arrive already initialised; a
        // wrong key or a bad tag raises BadPaddingException to the caller.
        byte[] plain = cipher.doFinal(encrypted);
        return new String(plain, "UTF-8");
    }
}
