/* Stand-in for the image picker library (not served here): builds the intent that lets the user pick a picture. */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ImagePicker {
    public static Builder with(Activity activity) {
        return new Builder();
    }

    public static class Builder {
        /**
         * The intent here is the system content picker for images, not the library's own picker
         * screen.
         */
        private final Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");

        public Builder crop() {
            intent.putExtra("extra.crop", true);
            return this;
        }
        public Builder compress(int maxSize) {
            intent.putExtra("extra.image_max_size", maxSize);
            return this;
        }
        public Builder maxResultSize(int width, int height) {
            intent.putExtra("extra.max_width", width).putExtra("extra.max_height", height);
            return this;
        }
        public void createIntent(Function1<? super Intent, Unit> onResult) {
            onResult.invoke(intent);
        }
    }
}
