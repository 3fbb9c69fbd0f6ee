package com.welrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsThePageWithTheBridgeAndTheSeededFolders() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);

        JSONObject answer = call(bridge::get_folders);
        assertTrue(answer.getBoolean("success"));
        JSONArray folders = answer.getJSONArray("folders");
        assertEquals(3, folders.length());
        assertEquals("Original Documents", folders.getJSONObject(0).getString("name"));
        assertTrue(folders.getJSONObject(0).getBoolean("is_immutable"));
    }
}
