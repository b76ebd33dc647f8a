package me.jaldavan.component.picture.compress;

import android.graphics.Bitmap;

import java.io.File;

import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.ViewUtils;

/**
 * Writes an image file as a JPEG at outPath, scaled down to fit within a width and height box
 * (the screen size when none is given) and never scaled up. Returns the written file, or null when
 * the image cannot be decoded or saved.
 */
public class ImageCompressor {

    private static final int QUALITY = 80;

    public static File compress(File file, String outPath) {
        return compress(file, outPath, ViewUtils.getScreenWidthDefault(), ViewUtils.getScreenHeightDefault());
    }

    /**
     * For example, a 3000 by 4000 photo in a 1080 by 1920 box comes out 1080 by 1440.
     */
    public static File compress(File file, String outPath, int maxWidth, int maxHeight) {
        Bitmap bitmap = BitmapUtils.decodeBitmap(file.getAbsolutePath(), maxWidth, maxHeight);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
                (float) maxHeight / bitmap.getHeight()));
        Bitmap scaled = bitmap;
        if (scale < 1f) {
            scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        File out = new File(outPath);
        boolean saved = BitmapUtils.saveBitmap(scaled, out, QUALITY);
        if (scaled != bitmap) {
            BitmapUtils.recycle(scaled);
        }
        BitmapUtils.recycle(bitmap);
        return saved ? out : null;
    }
}
