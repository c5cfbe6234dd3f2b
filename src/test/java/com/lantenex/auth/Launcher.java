/*
 * Replays a script against a running MainActivity, one line at a time, so that answers, calls to
 * the UI and started activities print under the line that caused them. A line starting with "!" is
 * a device event handled by device; any other line is a method name plus an optional JSON object,
 * which value converts into channel values. After each line the main looper is idled, the UI calls
 * that piled up are printed and cleared, and the queue of started activities is drained.
 * lastStarted is the state shared between lines, and a later !result answers it.
 */
package com.lantenex.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;

import unnamed.AndroidKeyStoreProvider;
import unnamed.ChannelCall;
import unnamed.ChannelResult;

/**
 * Starts the app under Robolectric, its Android host, and plays the UI side and the other apps:
 * it sends each call of the file named by -Dcalls through MainActivity's channel and prints the
 * replies, the calls the app sends to the UI side and the activities it starts.
 * Run: mvn -q test -Dtest=Launcher -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The last intent the app started while any line ran; !result delivers its activity result to
     * this one.
     */
    private Intent lastStarted;

    @Test
    public void run() throws Exception {
        // The keystore provider is added before setup, in the same order Reply.start uses.
        Security.addProvider(new AndroidKeyStoreProvider());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // the device has an enrolled fingerprint, which the !touch line plays
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        String calls = System.getProperty("calls");
        if (calls == null) {
            System.out.println("The app is started. Name a calls file with -Dcalls=FILE to send it calls.");
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            // Blank lines and # lines are not echoed and not sent.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("!")) {
                device(line);
            } else {
                // The method name ends at the first space and the rest must be one JSON object;
                // for example, secureStoreGet {"key":"token"} sends a map with key set to "token",
                // and a line with no space sends null arguments.
                int space = line.indexOf(' ');
                String method = space < 0 ? line : line.substring(0, space);
                Object arguments = space < 0 ? null : value(new JSONObject(line.substring(space + 1)));
                // A PrintedReply prints its answer whenever the answer comes, which can be under a
                // later line if the call waits for a result or a prompt.
                main.channel.listener.onMethodCall(new ChannelCall(method, arguments), new PrintedReply(method));
            }
            // Runs the work posted to the main thread, so answers posted there print before the
            // line's UI calls and intents.
            shadowOf(Looper.getMainLooper()).idle();
            for (ChannelCall call : main.channel.sent) {
                System.out.println("to UI: " + call.method + " " + text(call.arguments));
            }
            // Cleared so each UI call prints only once.
            main.channel.sent.clear();
            Intent started;
            // Drains every intent started during this line, so lastStarted ends up as the newest
            // one.
            while ((started = shadowOf(main).getNextStartedActivity()) != null) {
                lastStarted = started;
                System.out.println("started: " + started.getAction() + " " + started.getData() + " " + text(extras(started.getExtras())));
            }
        }
    }

    private void device(String line) throws Exception {
        // Splits only at the first space, so the rest of the line can hold spaces, such as a JSON
        // object.
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : null;
        switch (words[0]) {
            case "!touch":
                System.out.println(FingerprintSensor.touch() ? "sensor: accepted" : "sensor: no prompt is open");
                break;
            case "!permission": {
                ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
                // Any word other than "granted", or no word at all, denies.
                boolean granted = "granted".equals(rest);
                if (granted) {
                    // The shadow application is granted first, so a permission check made inside
                    // the callback agrees with the result it receives.
                    shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
                }
                int[] results = new int[request.requestedPermissions.length];
                // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; every permission in the
                // request gets the same answer.
                Arrays.fill(results, granted ? 0 : -1);
                main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "!result":
                if (rest == null) {
                    shadowOf(main).receiveResult(lastStarted, Activity.RESULT_CANCELED, null);
                } else {
                    shadowOf(main).receiveResult(lastStarted, Activity.RESULT_OK, new Intent().setData(Uri.parse(rest)));
                }
                break;
            case "!redirect": {
                Intent redirect = new Intent("com.lantenex.shengjian.action.OIDC_RESULT");
                Map<?, ?> extras = (Map<?, ?>) value(new JSONObject(rest));
                for (Map.Entry<?, ?> entry : extras.entrySet()) {
                    // Every extra is put as a string, so {"protocol":1} becomes the extra "1", the
                    // same as a real redirect carries.
                    redirect.putExtra((String) entry.getKey(), String.valueOf(entry.getValue()));
                }
                controller.newIntent(redirect);
                break;
            }
            case "!wait":
                // The argument is in seconds and may be fractional: "!wait 1.5" idles 1500 ms, and
                // the cast drops fractions of a millisecond.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                break;
            case "!clipboard": {
                ClipData clip = main.getSystemService(ClipboardManager.class).getPrimaryClip();
                // Prints null when the clipboard is empty or holds no items.
                System.out.println("clipboard: " + (clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText()));
                break;
            }
            default:
                System.out.println("unknown line: " + line);
        }
    }

    /** JSON to the values the channel carries: objects become Maps, "hex:…" a byte[]. */
    private static Object value(Object json) throws Exception {
        // Converts recursively, so nested objects and arrays become nested Maps and Lists.
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(value(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("hex:")) {
            // Strips the four-character "hex:" prefix and passes the rest to
            // MainActivity.hexToBytes.
            return MainActivity.hexToBytes(((String) json).substring(4));
        }
        // JSONObject.NULL becomes Java null; numbers, booleans and other strings pass through
        // unchanged.
        return json == JSONObject.NULL ? null : json;
    }

    private static Map<String, Object> extras(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        // A null bundle prints as an empty map, {}.
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                map.put(key, bundle.get(key));
            }
        }
        return map;
    }

    /**
     * Turns channel values back into one line of text: byte[] becomes "hex:" plus two lowercase
     * digits per byte, so {7, 8} prints "hex:0708", and a map becomes a JSON object whose values
     * are already text.
     */
    static String text(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("hex:");
            for (byte b : (byte[]) value) {
                // %x on a Byte treats it as unsigned, so -1 prints "ff" and every byte takes
                // exactly two digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    object.put(String.valueOf(entry.getKey()), text(entry.getValue()));
                } catch (Exception e) {
                    // JSONObject.put declares a checked JSONException, which the loop rethrows
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
            return object.toString();
        }
        // Arrays are spelled out element by element; a List and anything else use their own
        // toString, so null prints as "null".
        return value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value);
    }

    /** Prints a reply on one line that starts with its method, whenever it comes. */
    private static final class PrintedReply implements ChannelResult {
        private final String method;

        PrintedReply(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            System.out.println(method + " " + text(result));
        }

        @Override
        public void error(String code, String message, Object details) {
            System.out.println(method + " error " + code + " " + message);
        }

        @Override
        public void notImplemented() {
            System.out.println(method + " notImplemented");
        }
    }
}
