package com.allaren.image.util;

/**
 * Image formats told apart by their first bytes.
 */
public enum ImageType {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), WEBP("image/webp"), BMP("image/bmp"), UNKNOWN(null);

    private final String mimeType;

    ImageType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
