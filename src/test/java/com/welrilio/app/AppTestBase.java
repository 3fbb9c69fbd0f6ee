/*
 * Shared base for tests that drive the real app under Robolectric. Each test starts MainActivity
 * and takes the WebView it built and the bridge object it registered. Bridge methods are then
 * called on a separate single thread while the main looper is idled, as a page's JavaScript would
 * call them. Helpers build upload payloads, find folders by name, and make PNG images and
 * optionally password-locked PDFs with printed text for OCR.
 */
package com.welrilio.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as a device does and calls the bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Lines for a card that detection reads as Aadhaar: the government words and a 12-digit
     * number, with the name on the line just above the DOB line.
     */
    static final String[] AADHAAR = {"Government of India", "Rahul Kumar Sharma", "DOB: 15/08/1990", "Male", "1234 5678 9012"};

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected WebView webView;
    protected VaultNativeBridge bridge;
    /**
     * One thread, so bridge calls run in order and off the main thread, as JavaScript interface
     * calls do on a device.
     */
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();

    @Before
    public void startApp() {
        // As on a device, the public Downloads folder lies inside external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // setup runs the lifecycle through to a visible activity, so onCreate has already built
        // the WebView and registered the bridge.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // setContentView makes the WebView the only child of the content frame.
        webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The cast fails if anything else is registered under VaultNative.
        bridge = (VaultNativeBridge) shadowOf(webView).getJavascriptInterface("VaultNative");
    }

    @After
    public void stopBridgeThread() {
        // shutdownNow interrupts a still-running call so that it does not outlive the test.
        bridgeThread.shutdownNow();
    }

    /** Runs a bridge call on the bridge thread, as the page does, idling the UI thread meanwhile. */
    protected <T> T onBridgeThread(Callable<T> call) throws Exception {
        Future<T> future = bridgeThread.submit(call);
        // Tasks posted to the main looper run only when a test idles it, so a call that waits on
        // one would never finish unless this loop keeps idling.
        while (!future.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        // A last idle runs anything the call posted just before it finished.
        shadowOf(Looper.getMainLooper()).idle();
        return future.get();
    }

    protected void runOnBridgeThread(Runnable call) throws Exception {
        onBridgeThread(() -> {
            call.run();
            return null;
        });
    }

    protected JSONObject call(Callable<String> call) throws Exception {
        return new JSONObject(onBridgeThread(call));
    }

    /** upload_file as the page sends it; answers the stored document. */
    protected JSONObject upload(byte[] bytes, String filename, String contentType, Object folderId) throws Exception {
        // A null folderId leaves folder_id out of the payload, since org.json's put drops a key
        // given null.
        JSONObject payload = new JSONObject()
                .put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("filename", filename)
                .put("content_type", contentType)
                .put("title", filename)
                .put("document_type", "Uncategorized")
                .put("folder_id", folderId);
        return call(() -> bridge.upload_file(payload.toString())).getJSONObject("document");
    }

    protected String folderId(String name) throws Exception {
        JSONArray folders = call(bridge::get_folders).getJSONArray("folders");
        for (int i = 0; i < folders.length(); i++) {
            // Returns the first folder whose name matches exactly, or null when none does.
            if (name.equals(folders.getJSONObject(i).getString("name"))) return folders.getJSONObject(i).getString("id");
        }
        return null;
    }

    /** A white image with the given lines printed in black, large enough for OCR. */
    static Bitmap textBitmap(String... lines) {
        // Each line takes 60 pixels plus a 60-pixel margin: five lines give 360 rows, with
        // baselines from 70 to 310.
        Bitmap bitmap = Bitmap.createBitmap(900, 60 + 60 * lines.length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 40, 70 + 60 * i, paint);
        return bitmap;
    }

    static byte[] encode(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value only matters for JPEG.
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    static byte[] textPng(String... lines) {
        return encode(textBitmap(lines), Bitmap.CompressFormat.PNG);
    }

    /** A PDF with one page for each array of lines, printed in 24 pt; a user password locks it. */
    static byte[] pdf(String userPassword, String[]... pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (String[] lines : pages) {
                // A PDFBox page defaults to US Letter, 612 by 792 points.
                PDPage page = new PDPage();
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    // Text starts 700 points up from the bottom, and each line moves 40 points
                    // down.
                    content.newLineAtOffset(50, 700);
                    for (String line : lines) {
                        content.showText(line);
                        content.newLineAtOffset(0, -40);
                    }
                    content.endText();
                }
            }
            if (userPassword != null) {
                // A reader must supply the user password to open the result; the owner password is
                // fixed.
                document.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }
}
