/* Stand-in for ML Kit's TextRecognizer: hands the picture to the tesseract command, off the main thread. */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TextRecognizer {
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public Task<Text> process(InputImage image) {
        return Tasks.call(executor, () -> {
            File picture = File.createTempFile("picture", null);
            try {
                Files.write(picture.toPath(), image.getBytes());
                // Runs the tesseract command on a temporary copy of the picture, where ML Kit
                // reads text with its own on-device model; a non-zero exit fails the task.
                Process tesseract = new ProcessBuilder("tesseract", picture.getPath(), "stdout").start();
                String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                String error = new String(tesseract.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
                if (tesseract.waitFor() != 0)
                    throw new IOException("tesseract: " + error.trim());
                return new Text(text.trim());
            } finally {
                picture.delete();
            }
        });
    }
}
