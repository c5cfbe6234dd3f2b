/*
 * Drives the MainActivity channel methods that reach other apps and the system, and checks the
 * intents they start and the answers they record. Each test starts a fresh activity and sends
 * calls through Reply.call, which idles the main looper. An answer that waits on another activity
 * or on a permission callback stays at count 0 until the test supplies it with receiveResult or
 * onRequestPermissionsResult. The shadow activity queues every intent the app starts, and
 * getNextStartedActivity takes them off one at a time.
 */
package com.lantenex.auth;

import static com.lantenex.auth.Reply.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
    /**
     * The action the sign-in intent carries, and the action tongchengAvailable resolves against.
     */
    private static final String AUTHORIZE = "com.lantenex.shengjian.action.OIDC_AUTHORIZE";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startApp() {
        // A new controller in every test, so a pending launch result or picker answer from one
        // test never reaches the next.
        controller = Reply.start();
        main = controller.get();
        // FileProvider keeps its roots for the life of the process; here each test has its own data folder
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void tongchengAuthorizeStartsTheSignInWithAllowedParamsOnly() {
        Map<String, Object> params = new HashMap<>();
        params.put("client_id", "auth-app");
        params.put("state", "xyz");
        // A count of 1 shows that the call answers as soon as it starts the activity, without
        // waiting for the other app to come back.
        assertEquals(1, call(main, "tongchengAuthorize", "params", params).count);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AUTHORIZE, started.getAction());
        assertEquals("com.lantenex.shengjian", started.getPackage());
        // protocol is always "1" and caller_package is the app's own package; neither comes from
        // params.
        assertEquals("1", started.getStringExtra("protocol"));
        assertEquals("com.lantenex.auth", started.getStringExtra("caller_package"));
        assertEquals("xyz", started.getStringExtra("state"));

        // With login_hint added, the whole call answers code "error" and starts nothing, so the
        // disallowed key is refused, not dropped.
        params.put("login_hint", "me");
        assertEquals("error", call(main, "tongchengAuthorize", "params", params).code);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void tongchengAvailableOnceAnActivityHandlesTheAction() {
        // With no activity registered for the action and package, the probe answers false;
        // registering one turns it true, so availability comes from intent resolution alone.
        assertFalse((Boolean) call(main, "tongchengAvailable").value);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.lantenex.shengjian";
        info.activityInfo.name = "com.lantenex.shengjian.AuthorizeActivity";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(AUTHORIZE).setPackage("com.lantenex.shengjian"), info);
        assertTrue((Boolean) call(main, "tongchengAvailable").value);
    }

    @Test
    public void redirectGoesToTheUiAndIsConsumedOnce() {
        // The redirect has no "state" extra, and the result reports "" for it; error_description
        // arrives under the key errorDescription.
        Intent redirect = new Intent("com.lantenex.shengjian.action.OIDC_RESULT").putExtra("protocol", "1").putExtra("code", "abc").putExtra("error_description", "none");
        // newIntent delivers the redirect to the activity that is already running, as a second
        // launch would.
        controller.newIntent(redirect);
        assertEquals("authorizeResult", main.channel.sent.get(0).method);
        Map<?, ?> result = (Map<?, ?>) main.channel.sent.get(0).arguments;
        assertEquals("abc", result.get("code"));
        assertEquals("", result.get("state"));
        assertEquals("none", result.get("errorDescription"));
        // The first consumeLaunchResult answers the same map that was sent to the UI; the second
        // answers null, so the result is held until it is read once.
        assertEquals(result, call(main, "consumeLaunchResult").value);
        assertNull(call(main, "consumeLaunchResult").value);
    }

    @Test
    public void openUrlStartsAView() {
        call(main, "openUrl", "url", "https://example.com/help");
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
    }

    @Test
    public void pickerAnswersItsUriAndACancelledCreateAnswersNull() {
        // Count 0: the answer waits for the picker's activity result.
        Reply picked = call(main, "pickOpenDocument");
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals(0, picked.count);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/backup.bin")));
        assertEquals("content://docs/backup.bin", picked.value);

        Reply created = call(main, "createDocument", "name", "backup.bin");
        Intent creator = shadowOf(main).getNextStartedActivity();
        assertEquals("backup.bin", creator.getStringExtra(Intent.EXTRA_TITLE));
        // A cancelled create answers success with null, not an error, and it answers exactly once.
        shadowOf(main).receiveResult(creator, Activity.RESULT_CANCELED, null);
        assertEquals(1, created.count);
        assertNull(created.value);
    }

    @Test
    public void writeThenReadADocumentUpToTheCap() throws Exception {
        // A file URI under the cache folder is enough for writeDocument and readDocument to reach
        // real bytes.
        String uri = Uri.fromFile(new File(main.getCacheDir(), "doc.bin")).toString();
        byte[] data = {1, 2, 3};
        assertEquals(1, call(main, "writeDocument", "uri", uri, "data", data).count);
        assertArrayEquals(data, (byte[]) call(main, "readDocument", "uri", uri).value);
        // 2000002 bytes is past the read cap, so the read answers success with null instead of
        // data; the cap lies somewhere between 3 and 2000002 bytes.
        call(main, "writeDocument", "uri", uri, "data", new byte[2000002]);
        Reply tooLarge = call(main, "readDocument", "uri", uri);
        assertEquals(1, tooLarge.count);
        assertNull(tooLarge.value);
    }

    @Test
    public void shareFileOpensTheChooserWithTheProviderUri() throws Exception {
        // The bytes go to cache/share/<name>, and the chooser's inner intent carries the
        // FileProvider URI for that same path.
        Reply shared = call(main, "shareFile", "name", "backup.bin", "data", new byte[] {7, 8});
        File file = new File(main.getCacheDir(), "share/backup.bin");
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(file.toPath()));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Uri.parse("content://com.lantenex.auth.fileprovider/share/backup.bin"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The call is answered only when the chooser's result arrives, and the answer is null.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(1, shared.count);
        assertNull(shared.value);

        // A name containing "../" is refused with the message "invalid file name", and nothing is
        // written outside share/.
        Reply escaping = call(main, "shareFile", "name", "../x", "data", new byte[] {1});
        assertEquals("invalid file name", escaping.message);
        assertFalse(new File(main.getCacheDir(), "x").exists());
    }

    @Test
    public void shareFileAnswersOnTheNextResumeWhenTheChooserNeverReturns() {
        Reply shared = call(main, "shareFile", "name", "backup.bin", "data", new byte[] {7});
        // No activity result is ever delivered here; the pause, the one-second clock advance and
        // the resume are what settle the pending call with null.
        controller.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        controller.resume();
        assertEquals(1, shared.count);
        assertNull(shared.value);
    }

    @Test
    public void ensureCameraPermissionAsksUnlessGranted() {
        // Without the permission, the call requests it with code 33 and does not answer yet.
        Reply asked = call(main, "ensureCameraPermission");
        assertEquals(0, asked.count);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(33, request.requestCode);
        assertEquals("android.permission.CAMERA", request.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED, so the pending call answers false.
        main.onRequestPermissionsResult(33, request.requestedPermissions, new int[] {-1});
        assertEquals(Boolean.FALSE, asked.value);

        // Once the permission is granted, the call answers true at once and makes no request.
        shadowOf(main.getApplication()).grantPermissions("android.permission.CAMERA");
        assertEquals(Boolean.TRUE, call(main, "ensureCameraPermission").value);
    }
}
