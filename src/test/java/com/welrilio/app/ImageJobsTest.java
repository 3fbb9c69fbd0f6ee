/*
 * Tests image edits. process_image and apply_watermark each save a new document, and
 * ImageProcessingService can also be called directly, returning bytes and a MIME type without
 * storing anything. The options JSON carries crop_*, resize_*, target_format, quality and
 * target_size_kb. The AADHAAR test image is 900×360, which makes the asserted sizes below easy to
 * derive.
 */
package com.welrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;

public class ImageJobsTest extends AppTestBase {
    private JSONObject process(String id, String options) throws Exception {
        return call(() -> bridge.process_image(id, options));
    }

    /**
     * Reads the decrypted bytes of the new document named in an edit answer.
     */
    private byte[] data(JSONObject answer) throws Exception {
        String id = answer.getJSONObject("document").getString("id");
        return Base64.decode(call(() -> bridge.get_document(id)).getString("data"), Base64.DEFAULT);
    }

    private static Bitmap decode(byte[] bytes) {
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Runs the service on the bridge thread without the bridge, so nothing is saved and size
     * limits can be checked on the raw result.
     */
    private ImageProcessingService.ProcessedImageResult processDirect(byte[] image, String options) throws Exception {
        return onBridgeThread(() -> ImageProcessingService.processImage(image, new JSONObject(options)));
    }

    @Test
    public void processImageSavesEditedCopies() throws Exception {
        String originals = folderId("Original Documents");
        // The upload goes into the immutable originals folder, so edited copies are placed in
        // "Processed & Exported". Their filename gets "_edited" plus the extension of the target
        // format.
        String id = upload(textPng(AADHAAR), "card.png", "image/png", originals).getString("id");

        JSONObject cropped = process(id, "{\"crop_x\":10,\"crop_y\":20,\"crop_width\":400,\"crop_height\":150,\"target_format\":\"PNG\"}");
        JSONObject doc = cropped.getJSONObject("document");
        assertEquals("image/png", doc.getString("content_type"));
        assertEquals("card_edited.png", doc.getString("original_filename"));
        assertEquals(folderId("Processed & Exported"), doc.getString("folder_id"));
        Bitmap crop = decode(data(cropped));
        assertEquals(400, crop.getWidth());
        assertEquals(150, crop.getHeight());

        // Giving only a width keeps the aspect ratio: 360 × 450 / 900 = 180.
        Bitmap resized = decode(data(process(id, "{\"resize_width\":450,\"target_format\":\"JPEG\"}")));
        assertEquals(450, resized.getWidth());
        assertEquals(180, resized.getHeight());
        // Re-encoded bytes are kept even when larger than the original: a PNG turned JPEG, an enlarged copy
        assertEquals((byte) 0xFF, data(process(id, "{\"target_format\":\"JPEG\"}"))[0]);
        // Enlarging to 1800, twice the source width, is allowed.
        assertEquals(1800, decode(data(process(id, "{\"resize_width\":1800,\"target_format\":\"PNG\"}"))).getWidth());

        JSONObject pdf = process(id, "{\"target_format\":\"PDF\"}");
        String pdfId = pdf.getJSONObject("document").getString("id");
        JSONObject opened = call(() -> bridge.get_document(pdfId));
        assertTrue(opened.getBoolean("is_pdf"));
        assertEquals(1, opened.getInt("total_pages"));

        // target_size_kb wins over quality 95: the result is at most 12 × 1024 = 12,288 bytes and
        // still decodes.
        byte[] small = data(process(id, "{\"target_format\":\"JPEG\",\"quality\":95,\"target_size_kb\":12}"));
        assertTrue(small.length <= 12 * 1024);
        assertTrue(decode(small) != null);

        String text = upload("not an image".getBytes("UTF-8"), "a.txt", "text/plain", null).getString("id");
        assertFalse(process(text, "{}").getBoolean("success"));
    }

    @Test
    public void watermarkDrawsTheTextOnANewJpeg() throws Exception {
        JSONObject original = upload(textPng(AADHAAR), "card.png", "image/png", null);
        JSONObject answer = call(() -> bridge.apply_watermark(original.getString("id"), "{\"watermark_text\":\"COPY\",\"opacity\":0.8}"));
        JSONObject doc = answer.getJSONObject("document");
        assertEquals("image/jpeg", doc.getString("content_type"));
        assertTrue(doc.getString("title").endsWith("(Watermarked)"));
        assertTrue(doc.isNull("folder_id"));

        Bitmap before = textBitmap(AADHAAR);
        Bitmap after = decode(data(answer));
        int redBefore = 0;
        int redAfter = 0;
        // Samples every third pixel in x 300–599 and y 100–259, 100 × 54 = 5,400 points. A point
        // counts when its red exceeds its green by more than 80. The original has none, and the
        // watermarked copy has over 50.
        for (int x = 300; x < 600; x += 3) {
            for (int y = 100; y < 260; y += 3) {
                if (Color.red(before.getPixel(x, y)) - Color.green(before.getPixel(x, y)) > 80) redBefore++;
                if (Color.red(after.getPixel(x, y)) - Color.green(after.getPixel(x, y)) > 80) redAfter++;
            }
        }
        assertEquals(0, redBefore);
        assertTrue(redAfter > 50);
    }

    @Test
    public void cropPastTheEdgeIsSkippedAndResizeKeepsTheRatio() throws Exception {
        byte[] image = textPng(AADHAAR);
        // Crop x 2000 lies beyond the 900-pixel width, so the crop is skipped and the full 900×360
        // image returns; 500 KB is large enough that no shrinking happens.
        Bitmap skipped = decode(processDirect(image, "{\"crop_x\":2000,\"crop_y\":0,\"crop_width\":100,\"crop_height\":100,\"target_format\":\"PNG\",\"target_size_kb\":500}").bytes);
        assertEquals(900, skipped.getWidth());
        assertEquals(360, skipped.getHeight());

        // A height-only resize keeps the ratio: 900 × 90 / 360 = 225.
        Bitmap byHeight = decode(processDirect(image, "{\"resize_height\":90,\"target_format\":\"PNG\",\"target_size_kb\":500}").bytes);
        assertEquals(225, byHeight.getWidth());
        assertEquals(90, byHeight.getHeight());
    }

    @Test
    public void targetSizeLoopsStopWhenTheTargetCannotBeMet() throws Exception {
        byte[] withText = encode(textBitmap(AADHAAR), Bitmap.CompressFormat.JPEG);
        // A 1 KB target can't be met. The loop stops anyway, leaving a result above 1,024 bytes
        // that has been scaled below 900 wide. The PNG case keeps its format and shrinks the same
        // way.
        ImageProcessingService.ProcessedImageResult jpeg = processDirect(withText, "{\"target_format\":\"JPEG\",\"target_size_kb\":1}");
        assertTrue(jpeg.bytes.length > 1024);
        assertTrue(decode(jpeg.bytes).getWidth() < 900);

        ImageProcessingService.ProcessedImageResult png = processDirect(withText, "{\"target_format\":\"PNG\",\"target_size_kb\":1}");
        assertEquals("image/png", png.mimeType);
        assertTrue(decode(png.bytes).getWidth() < 900);
    }
}
