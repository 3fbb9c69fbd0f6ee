// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): only the member OcrEngine
// calls. It holds the bitmap that the tesseract-backed TextRecognizer stand-in reads.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }
}
