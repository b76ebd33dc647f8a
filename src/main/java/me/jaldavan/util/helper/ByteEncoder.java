/*
 * Base64-encodes bytes into one line with no line breaks.
 */
package me.jaldavan.util.helper;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
public class ByteEncoder {

    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }
}
