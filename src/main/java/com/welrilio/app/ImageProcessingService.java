/*
 * Decodes image bytes, optionally crops and resizes them, then either wraps a JPEG of the result
 * in a PDF or re-encodes it as PNG or JPEG. For PNG and JPEG output, OCR line boxes decide the
 * path: with text, a composite keeps sharpened text regions over a background that went through a
 * lossy JPEG round trip. Without text, the page is re-encoded plainly. With a byte target, loops
 * lower quality and then scale until the output fits or a floor is reached. Each step recycles the
 * bitmap it replaces, so one working bitmap is carried through. applyWatermark is a separate path
 * that stamps rotated text and always returns JPEG.
 */
package com.welrilio.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ImageProcessingService {
    /**
     * Result holder; extension carries its leading dot, as in ".jpg".
     */
    public static class ProcessedImageResult {
        public byte[] bytes;
        public String mimeType;
        public String extension;

        public ProcessedImageResult(byte[] bytes, String mimeType, String extension) {
            this.bytes = bytes;
            this.mimeType = mimeType;
            this.extension = extension;
        }
    }

    /**
     * Needs non-null rawBytes and options; throws IllegalArgumentException when the bytes do not
     * decode, and getInt can throw JSONException for a non-numeric option.
     */
    public static ProcessedImageResult processImage(byte[] rawBytes, JSONObject options) throws Exception {
        // Kept so that outMimeType, filled in by the decode, can be compared with the requested
        // type at the end.
        BitmapFactory.Options source = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length, source);
        if (bitmap == null) {
            throw new IllegalArgumentException("Failed to decode image bytes.");
        }
        // Identity reference to the first decoded bitmap; crop and resize only reassign bitmap
        // when they produce a new instance, so bitmap == decoded later means neither changed the
        // image.
        Bitmap decoded = bitmap;

        // 1. Crop if requested
        if (options.has("crop_x") && options.has("crop_y") && options.has("crop_width") && options.has("crop_height") && !options.isNull("crop_x")) {
            // Negative offsets clamp to 0 and the size is clipped to what remains, e.g. a 1000 px
            // wide image with crop_x 900 and crop_width 300 gets width 100; an offset past the
            // edge gives a non-positive size and the crop is skipped.
            int x = Math.max(0, options.getInt("crop_x"));
            int y = Math.max(0, options.getInt("crop_y"));
            int width = Math.min(bitmap.getWidth() - x, options.getInt("crop_width"));
            int height = Math.min(bitmap.getHeight() - y, options.getInt("crop_height"));
            if (width > 0 && height > 0) {
                Bitmap cropped = Bitmap.createBitmap(bitmap, x, y, width, height);
                // createBitmap can hand back the same instance when the region is the whole
                // bitmap; recycling it then would destroy the image still in use.
                if (cropped != bitmap) {
                    bitmap.recycle();
                    bitmap = cropped;
                }
            }
        }

        // 2. Apply Resize if requested; a missing dimension keeps the aspect ratio
        int resizeWidth = options.optInt("resize_width", 0);
        int resizeHeight = options.optInt("resize_height", 0);
        if (resizeWidth > 0 || resizeHeight > 0) {
            int currentWidth = bitmap.getWidth();
            int currentHeight = bitmap.getHeight();
            // Example: 2000x1000 with only resize_width 500 gives targetHeight = 1000 * (500 /
            // 2000) = 250.
            int targetWidth = resizeWidth > 0 ? resizeWidth : (int) (currentWidth * ((float) resizeHeight / currentHeight));
            int targetHeight = resizeHeight > 0 ? resizeHeight : (int) (currentHeight * ((float) resizeWidth / currentWidth));
            // A derived side can truncate to 0 for extreme ratios; such a resize is skipped
            // instead of creating an empty bitmap.
            if (targetWidth > 0 && targetHeight > 0) {
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                if (resized != bitmap) {
                    bitmap.recycle();
                    bitmap = resized;
                }
            }
        }

        // 3. Convert to PDF if requested
        String targetFormat = options.optString("target_format", "JPEG").toUpperCase();
        if ("PDF".equals(targetFormat)) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The PDF path always embeds JPEG at quality 90 and returns before the quality, size
            // target and OCR steps.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            byte[] imageBytes = baos.toByteArray();
            byte[] pdfBytes = PdfService.convertImageToPdf(imageBytes);
            bitmap.recycle();
            return new ProcessedImageResult(pdfBytes, "application/pdf", ".pdf");
        }

        Bitmap.CompressFormat compFormat = "PNG".equals(targetFormat) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        String mimeType = "PNG".equals(targetFormat) ? "image/png" : "image/jpeg";
        String ext = "PNG".equals(targetFormat) ? ".png" : ".jpg";

        // Target size in bytes (the option is given in kB)
        int targetSizeBytes = 0;
        if (options.has("target_size_kb") && !options.isNull("target_size_kb")) {
            targetSizeBytes = options.getInt("target_size_kb") * 1024;
        }
        int quality = options.optInt("quality", 85);

        // Run ML Kit OCR to get the bounding boxes of all text lines
        List<Rect> textLinesRaw = OcrEngine.extractTextBounds(bitmap);
        List<Rect> textBounds = new ArrayList<>();
        int bmW = bitmap.getWidth();
        int bmH = bitmap.getHeight();
        for (Rect r : textLinesRaw) {
            // Each line box grows by 5% of its width (at least 8 px) and 14% of its height (at
            // least 5 px), clipped to the bitmap; a 400x30 line gets padX 20 and padY 5.
            int padX = Math.max(8, (int) (r.width() * 0.05f));
            int padY = Math.max(5, (int) (r.height() * 0.14f));
            textBounds.add(new Rect(
                Math.max(0, r.left - padX),
                Math.max(0, r.top - padY),
                Math.min(bmW, r.right + padX),
                Math.min(bmH, r.bottom + padY)
            ));
        }
        
        byte[] finalBytes = null;
        
        if (!textBounds.isEmpty()) {
            // Compress the whole document step by step until it fits the target size
            if (targetSizeBytes > 0) {
                // PNG loop: only the scale changes, shrinking by 12% per pass (1, 0.88, 0.774, ...
                // 0.359, 0.316); it stops when the bytes fit or after encoding at a scale at or
                // below 0.35, so at most ten encodes.
                if (compFormat == Bitmap.CompressFormat.PNG) {
                    float scaleFactor = 1.0f;
                    while (true) {
                        Bitmap currentSrcBm = bitmap;
                        List<Rect> currentSrcBounds = textBounds;
                        // The 0.99 threshold treats the first pass as unscaled; each side keeps at
                        // least 80 px.
                        if (scaleFactor < 0.99f) {
                            int sw = Math.max(80, (int) (bitmap.getWidth() * scaleFactor));
                            int sh = Math.max(80, (int) (bitmap.getHeight() * scaleFactor));
                            currentSrcBm = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
                            currentSrcBounds = new ArrayList<>();
                            // Boxes are scaled by the actual ratios after the 80 px floor, not by
                            // scaleFactor, so they stay aligned with the scaled bitmap.
                            float rx = (float) sw / bitmap.getWidth();
                            float ry = (float) sh / bitmap.getHeight();
                            for (Rect tb : textBounds) {
                                currentSrcBounds.add(new Rect(
                                    (int) (tb.left * rx),
                                    (int) (tb.top * ry),
                                    (int) (tb.right * rx),
                                    (int) (tb.bottom * ry)
                                ));
                            }
                        }
                        // Stronger sharpening on downscaled passes, where resampling softens the
                        // text.
                        float sharpness = (scaleFactor < 0.99f) ? 1.45f : 1.35f; 
                        // With isJpeg false the background is a plain copy, so the 80 has no
                        // effect and only the text regions change.
                        Bitmap compositeBm = createTextAwareComposite(currentSrcBm, currentSrcBounds, false, 80, sharpness);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        compositeBm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        finalBytes = baos.toByteArray();
                        compositeBm.recycle();
                        // Only the per-pass scaled copy is recycled; bitmap is reused as the
                        // source of every pass.
                        if (currentSrcBm != bitmap) currentSrcBm.recycle();
                        
                        if (finalBytes.length <= targetSizeBytes || scaleFactor <= 0.35f) break;
                        scaleFactor *= 0.88f;
                    }
                } else {
                    // JPEG loop escalates in three stages: background quality drops by 6 while
                    // above 60 (76, 70, 64, 58), then text quality by 5 while above 76 (e.g. 86,
                    // 81, 76), then the scale shrinks by 10% and both qualities reset to 72 and 86
                    // for another cycle. It ends when the bytes fit or everything is exhausted
                    // below scale 0.35, leaving the last attempt in finalBytes even if still too
                    // large.
                    int bgQuality = 76;
                    int textQuality = Math.max(86, quality);
                    float scaleFactor = 1.0f;
                    while (true) {
                        Bitmap currentSrcBm = bitmap;
                        List<Rect> currentSrcBounds = textBounds;
                        if (scaleFactor < 0.99f) {
                            int sw = Math.max(80, (int) (bitmap.getWidth() * scaleFactor));
                            int sh = Math.max(80, (int) (bitmap.getHeight() * scaleFactor));
                            currentSrcBm = Bitmap.createScaledBitmap(bitmap, sw, sh, true);
                            currentSrcBounds = new ArrayList<>();
                            float rx = (float) sw / bitmap.getWidth();
                            float ry = (float) sh / bitmap.getHeight();
                            for (Rect tb : textBounds) {
                                currentSrcBounds.add(new Rect(
                                    (int) (tb.left * rx),
                                    (int) (tb.top * ry),
                                    (int) (tb.right * rx),
                                    (int) (tb.bottom * ry)
                                ));
                            }
                        }
                        float sharpness = (scaleFactor < 0.99f) ? 1.5f : 1.35f; 
                        Bitmap compositeBm = createTextAwareComposite(currentSrcBm, currentSrcBounds, true, bgQuality, sharpness);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // The whole composite is encoded at textQuality; its background pixels
                        // already carry the artifacts of the lower bgQuality round trip.
                        compositeBm.compress(Bitmap.CompressFormat.JPEG, textQuality, baos);
                        finalBytes = baos.toByteArray();
                        compositeBm.recycle();
                        if (currentSrcBm != bitmap) currentSrcBm.recycle();
                        
                        if (finalBytes.length <= targetSizeBytes) {
                            break; // Target size achieved
                        }
                        
                        if (bgQuality > 60) {
                            bgQuality -= 6;
                        } else if (textQuality > 76) {
                            textQuality -= 5;
                        } else if (scaleFactor > 0.35f) {
                            scaleFactor *= 0.90f;
                            bgQuality = 72; // Reset qualities for the downscaled pass
                            textQuality = 86;
                        } else {
                            break; // Failsafe
                        }
                    }
                }
            } else {
                // Without a target size, still use the text-aware compression: sharp text, smaller background
                if (compFormat == Bitmap.CompressFormat.PNG) {
                    // No target: one PNG composite at full scale.
                    Bitmap compositeBm = createTextAwareComposite(bitmap, textBounds, false, 80, 1.35f);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    compositeBm.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    finalBytes = baos.toByteArray();
                    compositeBm.recycle();
                } else {
                    // Clamped so text stays in 82..94 and background in 60..80; quality 85 gives
                    // 91 and 79, quality 50 gives 82 and 60.
                    int textQuality = Math.min(94, Math.max(82, quality + 6)); // Higher text quality
                    int bgQuality = Math.min(80, Math.max(60, quality - 6)); // Stronger background compression
                    Bitmap compositeBm = createTextAwareComposite(bitmap, textBounds, true, bgQuality, 1.35f);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    compositeBm.compress(Bitmap.CompressFormat.JPEG, textQuality, baos);
                    finalBytes = baos.toByteArray();
                    compositeBm.recycle();
                }
            }
        } else {
            // Standard fallback if no text was detected on the page
            if (compFormat == Bitmap.CompressFormat.PNG) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                finalBytes = baos.toByteArray();
                if (targetSizeBytes > 0 && finalBytes.length > targetSizeBytes) {
                    float scaleFactor = 0.9f;
                    while (scaleFactor >= 0.35f && finalBytes.length > targetSizeBytes) {
                        int reducedWidth = Math.max(80, (int) (bitmap.getWidth() * scaleFactor));
                        int reducedHeight = Math.max(80, (int) (bitmap.getHeight() * scaleFactor));
                        Bitmap reducedBitmap = Bitmap.createScaledBitmap(bitmap, reducedWidth, reducedHeight, true);
                        ByteArrayOutputStream reducedBaos = new ByteArrayOutputStream();
                        reducedBitmap.compress(Bitmap.CompressFormat.PNG, 100, reducedBaos);
                        finalBytes = reducedBaos.toByteArray();
                        reducedBitmap.recycle();
                        scaleFactor *= 0.88f;
                    }
                }
            } else {
                // Starts at max(65, quality) and drops by 6 while over target and above 55;
                // quality 85 tries 85, 79, 73, 67, 61, 55. Without a target the loop runs once.
                int currentQuality = Math.max(65, quality);
                while (true) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, currentQuality, baos);
                    finalBytes = baos.toByteArray();
                    if (targetSizeBytes > 0 && finalBytes.length > targetSizeBytes && currentQuality > 55) {
                        currentQuality -= 6;
                        continue;
                    }
                    break;
                }
                // Scaled attempts use a fixed quality of 72, independent of the quality reached
                // above.
                if (targetSizeBytes > 0 && finalBytes.length > targetSizeBytes) {
                    float scaleFactor = 0.9f;
                    while (scaleFactor >= 0.35f && finalBytes.length > targetSizeBytes) {
                        int reducedWidth = Math.max(80, (int) (bitmap.getWidth() * scaleFactor));
                        int reducedHeight = Math.max(80, (int) (bitmap.getHeight() * scaleFactor));
                        Bitmap reducedBitmap = Bitmap.createScaledBitmap(bitmap, reducedWidth, reducedHeight, true);
                        ByteArrayOutputStream reducedBaos = new ByteArrayOutputStream();
                        reducedBitmap.compress(Bitmap.CompressFormat.JPEG, 72, reducedBaos);
                        finalBytes = reducedBaos.toByteArray();
                        reducedBitmap.recycle();
                        scaleFactor *= 0.88f;
                    }
                }
            }
        }

        // Without a size target, the original bytes are returned when re-encoding did not make
        // them smaller, if they were neither cropped nor resized and are in the requested format.
        if (targetSizeBytes <= 0 && finalBytes != null && finalBytes.length >= rawBytes.length
                && bitmap == decoded && mimeType.equals(source.outMimeType)) {
            // Example: a JPEG input with no crop or resize, requested as JPEG, whose re-encode is
            // not smaller comes back byte for byte; a PNG request for a JPEG input keeps the
            // re-encoded bytes.
            finalBytes = rawBytes;
        }

        // finalBytes is a separate array, so the working bitmap can be released here.
        bitmap.recycle();
        return new ProcessedImageResult(finalBytes, mimeType, ext);
    }

    /**
     * Returns a new ARGB_8888 bitmap the caller must recycle; sourceBm is left untouched. With
     * null or empty textBounds it returns what applyUnsharpToTextRegions gives back, which is
     * sourceBm itself.
     */
    private static Bitmap createTextAwareComposite(Bitmap sourceBm, List<Rect> textBounds, boolean isJpeg, int bgJpegQuality, float textSharpness) {
        int w = sourceBm.getWidth();
        int h = sourceBm.getHeight();

        // 1. Create a sharpened version of the text regions
        Bitmap sharpenedSourceBm = applyUnsharpToTextRegions(sourceBm, textBounds, textSharpness);

        if (textBounds == null || textBounds.isEmpty()) {
            return sharpenedSourceBm;
        }

        // 2. Prepare the background bitmap (compressed for small size)
        Bitmap bgBitmap;
        if (isJpeg) {
            // Compress the entire page as a JPEG at bgJpegQuality (clamped)
            try {
                ByteArrayOutputStream bgBaos = new ByteArrayOutputStream();
                // Clamped to 55..82, so 76 stays 76 and 90 becomes 82.
                int safeBgQuality = Math.max(55, Math.min(bgJpegQuality, 82));
                sourceBm.compress(Bitmap.CompressFormat.JPEG, safeBgQuality, bgBaos);
                byte[] bgBytes = bgBaos.toByteArray();
                // Decoding the JPEG gives a background with that quality's artifacts baked in,
                // which the final encode then stores more cheaply.
                bgBitmap = BitmapFactory.decodeByteArray(bgBytes, 0, bgBytes.length);
            } catch (Exception e) {
                // An encode or decode failure falls back to a full-quality copy of the page.
                bgBitmap = sourceBm.copy(Bitmap.Config.ARGB_8888, true);
            }
        } else {
            bgBitmap = sourceBm.copy(Bitmap.Config.ARGB_8888, true);
        }

        if (bgBitmap == null) {
            // decodeByteArray returns null on undecodable data; the copy keeps the canvas step
            // supplied.
            bgBitmap = sourceBm.copy(Bitmap.Config.ARGB_8888, true);
        }

        // 3. Compose matching Canvas
        Bitmap composite = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composite);

        // Draw the compressed background page first
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        if (bgBitmap != sourceBm) {
            // Its pixels are already on the canvas, so it is no longer needed.
            bgBitmap.recycle();
        }

        // 4. Blit the sharpened text on top
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Source and destination rects are the same, so sharpened pixels land 1:1 in place,
        // replacing the background wherever a text box covers it.
        for (Rect r : textBounds) {
            int sl = Math.max(0, r.left);
            int st = Math.max(0, r.top);
            int sr = Math.min(w, r.right);
            int sb = Math.min(h, r.bottom);
            Rect drawRegion = new Rect(sl, st, sr, sb);
            if (drawRegion.width() > 0 && drawRegion.height() > 0) {
                canvas.drawBitmap(sharpenedSourceBm, drawRegion, drawRegion, paint);
            }
        }

        // Guards against recycling sourceBm, which applyUnsharpToTextRegions returns when it makes
        // no copy.
        if (sharpenedSourceBm != sourceBm) {
            sharpenedSourceBm.recycle();
        }
        return composite;
    }

    /**
     * Applies a 4-neighbour Laplacian sharpen inside each box on a mutable copy. Pixels are always
     * read from src, never from output, so overlapping boxes are not sharpened twice. Returns src
     * itself when there is nothing to do or the copy fails.
     */
    private static Bitmap applyUnsharpToTextRegions(Bitmap src, List<Rect> bounds, float unsharpAmount) {
        if (src == null || bounds == null || bounds.isEmpty()) return src;
        int w = src.getWidth();
        int h = src.getHeight();
        
        // Return a mutable copy
        Bitmap output = src.copy(Bitmap.Config.ARGB_8888, true);
        if (output == null) return src;

        // Strength is 0.25 * amount clamped to 0.18..0.45; amount 1.35 gives 0.3375 and a centre
        // weight of 2.35. The weights sum to 1 (centre 1 + 4f, each neighbour -f), so flat areas
        // keep their colour.
        float sharpenFactor = Math.min(0.45f, Math.max(0.18f, 0.25f * unsharpAmount)); // enhancement strength
        float centerCoef = 1.0f + 4.0f * sharpenFactor;

        for (Rect r : bounds) {
            // Boxes are clipped to 1..w-2 and 1..h-2 so every pixel has all four neighbours inside
            // the bitmap; right and bottom are treated as inclusive, and boxes of two or fewer
            // rows or columns are skipped.
            int left = Math.max(1, r.left);
            int top = Math.max(1, r.top);
            int right = Math.min(w - 2, r.right);
            int bottom = Math.min(h - 2, r.bottom);
            int rw = right - left + 1;
            int rh = bottom - top + 1;
            if (rw <= 2 || rh <= 2) continue;

            // Load pixels along with a 1-pixel buffer from source
            int bufLeft = left - 1;
            int bufTop = top - 1;
            int bufW = rw + 2;
            int bufH = rh + 2;

            int[] srcBufPixels = new int[bufW * bufH];
            // Reads the box plus a 1 px ring into a buffer with row stride bufW, hence the +1
            // offsets below.
            src.getPixels(srcBufPixels, 0, bufW, bufLeft, bufTop, bufW, bufH);
            int[] outPixels = new int[rw * rh];

            for (int y = 0; y < rh; y++) {
                int by = y + 1; // offset in buffer
                for (int x = 0; x < rw; x++) {
                    int bx = x + 1; // offset in buffer

                    int center = srcBufPixels[by * bufW + bx];
                    // Alpha is passed through unchanged; only RGB is sharpened.
                    int a = (center >> 24) & 0xFF;

                    // Fetch 4 neighbors
                    int n = srcBufPixels[(by - 1) * bufW + bx];
                    int s = srcBufPixels[(by + 1) * bufW + bx];
                    int wLeft = srcBufPixels[by * bufW + (bx - 1)];
                    int e = srcBufPixels[by * bufW + (bx + 1)];

                    int rC = (center >> 16) & 0xFF;
                    int gC = (center >> 8) & 0xFF;
                    int bC = center & 0xFF;

                    int rN = (n >> 16) & 0xFF;
                    int gN = (n >> 8) & 0xFF;
                    int bN = n & 0xFF;

                    int rS = (s >> 16) & 0xFF;
                    int gS = (s >> 8) & 0xFF;
                    int bS = s & 0xFF;

                    int rW = (wLeft >> 16) & 0xFF;
                    int gW = (wLeft >> 8) & 0xFF;
                    int bW = wLeft & 0xFF;

                    int rE = (e >> 16) & 0xFF;
                    int gE = (e >> 8) & 0xFF;
                    int bE = e & 0xFF;

                    // Compute neighbors sum to determine edge response
                    int neighborRSum = rN + rS + rW + rE;
                    int neighborGSum = gN + gS + gW + gE;
                    int neighborBSum = bN + bS + bW + bE;

                    // Apply unsharp convolution formula
                    int resR = (int) (rC * centerCoef - neighborRSum * sharpenFactor);
                    int resG = (int) (gC * centerCoef - neighborGSum * sharpenFactor);
                    int resB = (int) (bC * centerCoef - neighborBSum * sharpenFactor);

                    // Clamp to bounds 0 - 255
                    resR = Math.max(0, Math.min(255, resR));
                    resG = Math.max(0, Math.min(255, resG));
                    resB = Math.max(0, Math.min(255, resB));

                    outPixels[y * rw + x] = (a << 24) | (resR << 16) | (resG << 8) | resB;
                }
            }

            // Writes back only the box interior; pixels outside every box keep their copied
            // values.
            output.setPixels(outPixels, 0, rw, left, top, rw, rh);
        }

        return output;
    }

    /**
     * Decodes, makes a mutable ARGB_8888 copy, draws semi-transparent red text rotated -30 degrees
     * about the image centre, and always returns JPEG at quality 90; the default opacity 0.35
     * gives alpha 89.
     */
    public static ProcessedImageResult applyWatermark(byte[] rawBytes, JSONObject options) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.length);
        if (bitmap == null) {
            throw new IllegalArgumentException("Invalid image bytes for watermark.");
        }
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();

        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String text = options.optString("watermark_text", "CONFIDENTIAL");
        float opacity = (float) options.optDouble("opacity", 0.35);
        paint.setColor(Color.argb((int) (opacity * 255), 255, 0, 0));
        // Text height scales with width, e.g. 1500 px wide gives 100 px, with a 24 px minimum.
        paint.setTextSize(Math.max(24, mutableBitmap.getWidth() / 15f));
        paint.setStyle(Paint.Style.FILL);
        paint.setFakeBoldText(true);

        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // The rotation is scoped by save/restore; x and y centre the unrotated text bounds, with y
        // as the baseline, so adding half the height centres the text vertically.
        canvas.save();
        canvas.rotate(-30f, mutableBitmap.getWidth() / 2f, mutableBitmap.getHeight() / 2f);
        float x = (mutableBitmap.getWidth() - bounds.width()) / 2f;
        float y = (mutableBitmap.getHeight() + bounds.height()) / 2f;
        canvas.drawText(text, x, y, paint);
        canvas.restore();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        mutableBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        byte[] res = baos.toByteArray();
        mutableBitmap.recycle();
        return new ProcessedImageResult(res, "image/jpeg", ".jpg");
    }
}
