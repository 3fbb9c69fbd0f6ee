// Stand-in for ML Kit's on-device TextRecognizer, whose native recogniser does not load on this
// JVM: only the members OcrEngine calls. It recognises the bitmap for real with Debian's tesseract
// (packages tesseract-ocr, tesseract-ocr-eng) and answers a completed Task, as ML Kit does.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
    public Task<Text> process(InputImage image) {
        try {
            return Tasks.forResult(new Text(tesseractTsv(image.getBitmapInternal())));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    // Each process call runs its own tesseract process, so nothing is held between calls.
    public void close() {
    }

    private static String tesseractTsv(Bitmap bitmap) throws Exception {
        File png = File.createTempFile("ocr_", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new Exception("tesseract exited with " + process.exitValue());
            return tsv;
        } finally {
            png.delete();
        }
    }
}
