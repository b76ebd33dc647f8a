/*
 * Reads at most twelve leading bytes of a file and matches them against the GIF, JPEG, PNG, WebP
 * and BMP signatures, checked in that order, with UNKNOWN when none fits.
 */
package com.allaren.image.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Tells an image's format from its header bytes.
 */
public class ImageTypeUtils {

    public static ImageType getImageType(File file) throws IOException {
        byte[] header = new byte[12];
        InputStream in = new FileInputStream(file);
        try {
            int n = 0;
            // A single read may return fewer bytes than asked, so reading loops until the header
            // is full or the stream ends; a file shorter than twelve bytes leaves the rest zero.
            while (n < header.length) {
                int r = in.read(header, n, header.length - n);
                if (r < 0) {
                    break;
                }
                n += r;
            }
        } finally {
            // Closed in finally so a failed read does not leave the file open.
            in.close();
        }
        return getImageType(header);
    }

    /**
     * Bytes past the end of a short header are taken as zero.
     */
    public static ImageType getImageType(byte[] h) {
        if (h == null || h.length < 4) {
            return ImageType.UNKNOWN;
        }
        if (h[0] == 'G' && h[1] == 'I' && h[2] == 'F') {
            return ImageType.GIF;
        }
        // Java bytes are signed, so masking with 0xFF is needed to compare against values above
        // 127.
        if ((h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8) {
            return ImageType.JPEG;
        }
        if ((h[0] & 0xFF) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') {
            return ImageType.PNG;
        }
        // Needs twelve bytes since the second tag sits at offset 8; the file overload always
        // passes twelve.
        if (h.length >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P') {
            return ImageType.WEBP;
        }
        if (h[0] == 'B' && h[1] == 'M') {
            return ImageType.BMP;
        }
        return ImageType.UNKNOWN;
    }
}
