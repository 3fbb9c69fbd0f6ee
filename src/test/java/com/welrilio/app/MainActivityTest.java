/*
 * Tests activity start-up: the WebView loads the bundled index.html with JavaScript on and
 * registers the bridge, the status bar is set dark, and three folders are seeded with the first
 * one immutable. It also covers switching the system bar theme, saving app settings, and the
 * minimize and exit calls. Calls that return nothing go through runOnBridgeThread.
 */
package com.welrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsThePageWithTheBridgeAndTheSeededFolders() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        assertEquals(Color.parseColor("#07070a"), activity.getWindow().getStatusBarColor());

        JSONObject answer = call(bridge::get_folders);
        assertTrue(answer.getBoolean("success"));
        JSONArray folders = answer.getJSONArray("folders");
        // Three seeded folders: the first is "Original Documents" and is immutable, the second is
        // not.
        assertEquals(3, folders.length());
        assertEquals("Original Documents", folders.getJSONObject(0).getString("name"));
        assertTrue(folders.getJSONObject(0).getBoolean("is_immutable"));
        assertFalse(folders.getJSONObject(1).getBoolean("is_immutable"));
    }

    @Test
    public void themeAndSettings() throws Exception {
        // The light theme recolors the status bar and the navigation bar with two different
        // colors.
        runOnBridgeThread(() -> bridge.set_system_bars_theme("light"));
        assertEquals(Color.parseColor("#fafaf7"), activity.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#f2f2eb"), activity.getWindow().getNavigationBarColor());

        // Settings are null until saved; after saving, the stored JSON comes back as given.
        assertTrue(call(bridge::get_app_settings).isNull("settings"));
        assertTrue(call(() -> bridge.save_app_settings("{\"theme\":\"light\"}")).getBoolean("success"));
        assertEquals("light", call(bridge::get_app_settings).getJSONObject("settings").getString("theme"));
    }

    @Test
    public void minimizeMovesTheTaskBackAndExitFinishes() throws Exception {
        // Minimizing moves the task to the back without finishing the activity; exiting finishes
        // it.
        runOnBridgeThread(() -> bridge.minimize_app());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        runOnBridgeThread(() -> bridge.exit_app());
        assertTrue(activity.isFinishing());
    }
}
