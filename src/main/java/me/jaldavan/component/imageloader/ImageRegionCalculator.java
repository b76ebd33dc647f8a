/*
 * Turns an image's pixel width and height into a display rect at 0,0. The shorter side is raised
 * to at least minSize. The longer side is shrunk toward maxSize without pushing the shorter side
 * below minSize. Each side is then capped at maxSize.
 */
package me.jaldavan.component.imageloader;

import android.graphics.Rect;

import me.jaldavan.util.DensityUtils;

public class ImageRegionCalculator {

    public static final float MAX_SIZE = DensityUtils.dipToPx(150.0F);
    public static final float MIN_SIZE = DensityUtils.dipToPx(90.0F);
    private float scale = 1f;
    private Rect srcRect;
    private Rect dstRect;

    public ImageRegionCalculator(final int width, final int height) {
        this(width, height, MAX_SIZE, MIN_SIZE);
    }

    public ImageRegionCalculator(final int width, final int height, float maxSize, float minSize) {
        // A zero dimension gives a square whose side is the average of the 150 dp and 90 dp
        // constants, even when other bounds were passed.
        if (width == 0 || height == 0) {
            dstRect = new Rect(0, 0, (int) (MAX_SIZE + MIN_SIZE) / 2, (int) (MAX_SIZE + MIN_SIZE) / 2);
            return;
        }
        scale = 1f;
        if (width >= height) {
            if (height < minSize) {
                scale = minSize / height;
            } else if (width > maxSize) {
                // Example with bounds 150 and 90 in px: 600x200 gives max(0.25, 0.45) = 0.45,
                // which yields 270x90; the width cap then makes it 150x90.
                scale = Math.max(maxSize / width, minSize / height);
            } else if (height > maxSize) {
                scale = maxSize / height;
            }

        } else {
            if (width < minSize) {
                scale = minSize / width;
            } else if (height > maxSize) {
                scale = Math.max(maxSize / height, minSize / width);
            } else if (width > maxSize) {
                scale = maxSize / width;
            }
        }

        int newWidth = (int) (scale * width);
        int newHeight = (int) (scale * height);

        // The scale stays 1 only when no branch applied, for example 120x100 with those bounds.
        // The size is then divided by 3.375, treated as dp, and still capped below.
        if (scale == 1) {
            newWidth = DensityUtils.dipToPx((float) width / 3.375f);
            newHeight = DensityUtils.dipToPx((float) height / 3.375f);
        }

        newWidth = newWidth > maxSize ? (int) maxSize : newWidth;
        newHeight = newHeight > maxSize ? (int) maxSize : newHeight;

        dstRect = new Rect(0, 0, newWidth, newHeight);

    }

    public Rect getSrcRect() {
        return srcRect;
    }


    public Rect getDstRect() {
        return dstRect;
    }

    @Override
    public String toString() {
        return "ImageReginCalculate{" +
                "scale=" + scale +
                ", srcRect=" + srcRect +
                ", dstRect=" + dstRect +
                '}';
    }

}
