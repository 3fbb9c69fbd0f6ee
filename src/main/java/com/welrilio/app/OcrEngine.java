/*
 * Runs the ML Kit Latin text recognizer on bitmaps and blocks the calling thread until it answers
 * or times out. One entry point returns line bounding boxes, used to locate text regions; the
 * others return the full text plus fields from DemographicExtractor. Each call creates and closes
 * its own recognizer. Failures are printed and give empty results instead of exceptions.
 */
package com.welrilio.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OcrEngine {
    /**
     * Recognized text with the details extracted from it.
     */
    public static class OcrResult {
        public String text;
        public JSONObject details;

        public OcrResult(String text, JSONObject details) {
            this.text = text;
            this.details = details;
        }
    }

    // Extracts bounding boxes of individual text lines
    public static List<Rect> extractTextBounds(Bitmap bitmap) {
        List<Rect> lineRects = new ArrayList<>();
        if (bitmap == null) return lineRects;
        
        try {
            // Rotation 0 treats the bitmap as upright, so boxes are in its own pixel coordinates.
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            Task<Text> task = recognizer.process(image);
            // Waits at most 10 seconds; a timeout or recognition error lands in the catch and
            // yields an empty list.
            Text result = Tasks.await(task, 10, TimeUnit.SECONDS);
            recognizer.close();
            if (result != null) {
                for (Text.TextBlock block : result.getTextBlocks()) {
                    for (Text.Line line : block.getLines()) {
                        Rect rect = line.getBoundingBox();
                        // Null or zero-area boxes are dropped, so callers get only usable rects.
                        if (rect != null && rect.width() > 0 && rect.height() > 0) {
                            lineRects.add(rect);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lineRects;
    }

    /**
     * On any failure text stays empty, and the extractor still runs on it.
     */
    public static OcrResult processOcr(Bitmap bitmap, String documentHint) {
        String text = "";
        try {
            InputImage image = InputImage.fromBitmap(bitmap, 0);
            TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            Task<Text> task = recognizer.process(image);
            Text result = Tasks.await(task, 15, TimeUnit.SECONDS);
            recognizer.close();
            text = result != null ? result.getText() : "";
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONObject details = DemographicExtractor.extractDetails(text, documentHint);
        return new OcrResult(text, details);
    }

    public static OcrResult processOcr(byte[] imageBytes, String documentHint) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        if (bitmap == null) {
            // An undecodable image still returns a result with empty text; otherwise the decoded
            // bitmap is recycled after OCR, even if it throws.
            return new OcrResult("", DemographicExtractor.extractDetails("", documentHint));
        }
        try {
            return processOcr(bitmap, documentHint);
        } finally {
            bitmap.recycle();
        }
    }
}
