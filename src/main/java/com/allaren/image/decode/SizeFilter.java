package com.allaren.image.decode;

/**
 * Size rules of decoding: which images are long or wide (sampled against their short side only),
 * when a resize is skipped, and how far over the maximum size a decode may stay.
 */
public class SizeFilter {

    private float maxSizeFactor = 1f;

    public boolean isLongImage(int width, int height) {
        return height > width * 3;
    }

    public boolean isWideImage(int width, int height) {
        return width > height * 3;
    }

    /**
     * True to keep the decoded image as it is instead of resizing it to resizeWidth x resizeHeight.
     */
    public boolean shouldSkipResize(int resizeWidth, int resizeHeight, int imageWidth, int imageHeight) {
        return imageWidth <= resizeWidth && imageHeight <= resizeHeight;
    }

    public void setMaxSizeFactor(float maxSizeFactor) {
        this.maxSizeFactor = maxSizeFactor;
    }

    public float getMaxSizeFactor() {
        return maxSizeFactor;
    }
}
