package com.allaren.image.util;

/**
 * Data that arrived but could not be decoded as an image, for example a cut-off download.
 */
public class DecodeException extends Exception {

    public DecodeException(String message) {
        super(message);
    }
}
