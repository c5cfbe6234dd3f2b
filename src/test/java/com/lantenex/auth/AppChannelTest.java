/*
 * Drives MainActivity's method channel under Robolectric through Reply.call, checking plain
 * answers, the timed clipboard clear and the secure-window flag. Reply.start gives an
 * ActivityController for lifecycle steps. Idling the main looper with virtual time runs posted
 * delays without real waiting.
 */
package com.lantenex.auth;

import static com.lantenex.auth.Reply.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import unnamed.PluginMethodHandler;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ClipboardManager clipboard;

    @Before
    public void startApp() {
        controller = Reply.start();
        main = controller.get();
        clipboard = main.getSystemService(ClipboardManager.class);
    }

    /**
     * Returns the text of the first clip item, or null when there is no clip.
     */
    private CharSequence clipText() {
        ClipData clip = clipboard.getPrimaryClip();
        return clip == null ? null : clip.getItemAt(0).getText();
    }

    @Test
    public void startAnswersPlainCallsThroughTheChannel() {
        // After startup, the channel's listener is a PluginMethodHandler.
        assertTrue(main.channel.listener instanceof PluginMethodHandler);
        assertEquals(Build.MODEL, call(main, "deviceName").value);
        assertEquals(main.getFilesDir().getAbsolutePath(), call(main, "filesDir").value);
        assertNull(call(main, "prefGet", "key", "theme").value);
        call(main, "prefSet", "key", "theme", "value", "dark");
        assertEquals("dark", call(main, "prefGet", "key", "theme").value);
        // An unknown method answers not implemented rather than an error.
        assertTrue(call(main, "noSuchMethod").notImplemented);
    }

    @Test
    public void copySensitiveIsClearedAfterThirtySeconds() {
        // A count of 1 means the call answers once, right away, while the clear is scheduled.
        assertEquals(1, call(main, "copySensitive", "text", "123456").count);
        assertEquals("123456", clipText());
        assertTrue(clipboard.getPrimaryClipDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE"));
        // At 29 of the 30 seconds the clip stays; the next second runs DispatchRunnable, which
        // clears the clip and sets clipboardClearAt to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("123456", clipText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(clipText());
        assertEquals(0L, main.clipboardClearAt);
    }

    @Test
    public void aClipTheUserCopiedSinceStays() {
        call(main, "copySensitive", "text", "123456");
        // The new clip's text differs from the copied text, so the clear leaves it in place.
        clipboard.setPrimaryClip(ClipData.newPlainText("note", "mine"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("mine", clipText());
    }

    @Test
    public void resumeAfterTheDeadlineClearsTheClip() {
        call(main, "copySensitive", "text", "123456");
        // the deadline passed while the delayed clear never ran, as when the device slept
        main.handler.removeCallbacks(main.clipboardClearRunnable);
        // Now only the resume path can clear, with the deadline one millisecond past; idle then
        // runs any work that resume queued.
        main.clipboardClearAt = System.currentTimeMillis() - 1;
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(clipText());
    }

    @Test
    public void setSecureFlagSetsAndClearsFlagSecure() {
        // FLAG_SECURE is checked on the window attributes in both directions.
        call(main, "setSecureFlag", "enabled", true);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        call(main, "setSecureFlag", "enabled", false);
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
