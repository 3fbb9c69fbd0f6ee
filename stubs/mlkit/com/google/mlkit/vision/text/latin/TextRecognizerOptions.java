// Stand-in for ML Kit's Latin TextRecognizerOptions: only the member OcrEngine calls.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
