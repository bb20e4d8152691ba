// Stand-in for Google Play services' vision Frame (play-services-vision needs Play services at run time): one camera image.
package com.google.android.gms.vision;

import android.graphics.Bitmap;

/**
 * One image from the camera, as a bitmap.
 */
public class Frame {
    private Bitmap bitmap;

    private Frame() {
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Builder {
        private final Frame frame = new Frame();

        public Builder setBitmap(Bitmap bitmap) {
            frame.bitmap = bitmap;
            return this;
        }

        public Frame build() {
            if (frame.bitmap == null) {
                throw new IllegalStateException("Missing image data");
            }
            return frame;
        }
    }
}
