/*
 * Holds a source image's uri, mime type, width and height, all fixed at construction.
 */
package com.allaren.image.drawable;

/**
 * Attributes of a source image: its uri, mime type and original size.
 */
public class ImageSourceInfo {

    private final String uri;
    private final String mimeType;
    /**
     * Original size, which drawables report even when their bitmap was sampled smaller.
     */
    private final int width;
    private final int height;

    public ImageSourceInfo(String uri, String mimeType, int width, int height) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public String getUri() {
        return uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
