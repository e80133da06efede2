/* Stand-in for ML Kit's InputImage (not served here): the bytes of a picture, read through the ContentResolver. */
package com.google.mlkit.vision.common;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class InputImage {
    private final byte[] bytes;

    private InputImage(byte[] bytes) {
        this.bytes = bytes;
    }
    public static InputImage fromFilePath(Context context, Uri imageUri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            if (in == null)
                throw new IOException("Cannot open " + imageUri);
            // Keeps raw bytes; ML Kit decodes a bitmap.
            return new InputImage(in.readAllBytes());
        }
    }
    public byte[] getBytes() {
        return bytes;
    }
}
