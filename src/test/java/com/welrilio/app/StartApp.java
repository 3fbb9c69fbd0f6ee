package com.welrilio.app;

import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The app's start here (not part of the test run): Robolectric launches MainActivity, and each
 * call in -Dcalls goes to the bridge it registered, as the page makes it. -Dcalls is a JSON array
 * of [method, arg...]; "$id" stands for the last answered document id, and a payload's
 * "base64": "@PATH" for that file's bytes.
 *   mvn -q test -Dtest=StartApp -Dcalls='[["get_folders"]]'
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("MainActivity loaded " + shadowOf(webView).getLastLoadedUrl() + " with VaultNative = " + bridge);
        JSONArray calls = new JSONArray(System.getProperty("calls", "[[\"get_folders\"]]"));
        String lastId = null;
        for (int i = 0; i < calls.length(); i++) {
            JSONArray call = calls.getJSONArray(i);
            String shown = call.toString();
            Method method = find(call.getString(0), call.length() - 1);
            Object[] args = new Object[call.length() - 1];
            for (int a = 0; a < args.length; a++) {
                Object value = call.get(a + 1);
                Class<?> type = method.getParameterTypes()[a];
                if (type == int.class) {
                    args[a] = call.getInt(a + 1);
                } else if (type == boolean.class) {
                    args[a] = call.getBoolean(a + 1);
                } else if (value instanceof JSONObject && ((JSONObject) value).optString("base64").startsWith("@")) {
                    JSONObject payload = (JSONObject) value;
                    byte[] bytes = Files.readAllBytes(Paths.get(payload.getString("base64").substring(1)));
                    args[a] = payload.put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP)).toString();
                } else {
                    args[a] = "$id".equals(value) ? lastId : value == JSONObject.NULL ? null : value.toString();
                }
            }
            Object answer = onBridgeThread(() -> method.invoke(bridge, args));
            System.out.println("> " + shown + "\n" + (answer == null ? "(no answer)" : new JSONObject((String) answer).toString(2)));
            JSONObject document = answer == null ? null : new JSONObject((String) answer).optJSONObject("document");
            if (document != null) lastId = document.getString("id");
        }
    }

    private static Method find(String name, int argCount) {
        for (Method method : VaultNativeBridge.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == argCount) return method;
        }
        throw new IllegalArgumentException("No bridge method " + name + " with " + argCount + " arguments");
    }
}
