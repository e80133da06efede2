/* Stand-in for ML Kit's TextRecognition: gives a TextRecognizer that reads text with Debian's tesseract. */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    /**
     * The options are ignored here, unlike ML Kit.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
