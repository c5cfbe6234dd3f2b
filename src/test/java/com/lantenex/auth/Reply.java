/*
 * Collects the answer to one channel call in public fields, and holds the two helpers the tests
 * share. start builds and sets up MainActivity after adding the keystore provider. call packs
 * alternating keys and values into an argument map, sends it, and idles the main looper. count
 * rises with every kind of answer, so tests use 1 for "answered exactly once" and 0 for "still
 * waiting".
 */
package com.lantenex.auth;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import unnamed.AndroidKeyStoreProvider;
import unnamed.ChannelCall;
import unnamed.ChannelResult;

/** Records the answers to one call, sent through MainActivity's channel as the UI side sends it. */
public final class Reply implements ChannelResult {
    public int count;
    public Object value;
    public String code;
    public String message;
    public boolean notImplemented;

    public static ActivityController<MainActivity> start() {
        Security.addProvider(new AndroidKeyStoreProvider());
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends method with arguments given as key, value, key, value… and runs the main looper. */
    static Reply call(MainActivity main, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Needs an even number of varargs, because an odd trailing key reads past the end; a
        // repeated key keeps the later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        main.channel.listener.onMethodCall(new ChannelCall(method, arguments), reply);
        // Idling delivers answers the app posts to the main thread before call returns; answers
        // that wait on a result or a prompt still leave count at 0.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Override
    public void success(Object result) {
        count++;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        count++;
        this.code = code;
        this.message = message;
    }

    @Override
    public void notImplemented() {
        count++;
        notImplemented = true;
    }
}
