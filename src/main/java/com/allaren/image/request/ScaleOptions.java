package com.allaren.image.request;

import android.widget.ImageView;

/**
 * Target size of a decoded image and how the image is fitted into it; a null scale type crops
 * the centre.
 */
public class ScaleOptions {

    private final int width;
    private final int height;
    private final ImageView.ScaleType scaleType;

    public ScaleOptions(int width, int height, ImageView.ScaleType scaleType) {
        this.width = width;
        this.height = height;
        this.scaleType = scaleType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    @Override
    public String toString() {
        return width + "x" + height + (scaleType != null ? scaleType.name() : "");
    }
}
