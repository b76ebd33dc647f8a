/*
 * Blurs by shrinking the bitmap so its longer side is at most MAX_SIZE, then running three rounds
 * of a horizontal and a vertical box blur of radius RADIUS over its ARGB pixel array. The result
 * is written into a mutable bitmap at the reduced size, so it is smaller than the input whenever
 * the input's longer side exceeds 100.
 */
package com.allaren.image.process;

import android.graphics.Bitmap;

/**
 * A box blur (three passes, close to a gaussian) on a copy scaled down to at most 100 pixels, so
 * it stays cheap.
 */
public class BlurProcessor implements ImageProcessor {

    private static final BlurProcessor instance = new BlurProcessor();
    private static final int MAX_SIZE = 100;
    private static final int RADIUS = 4;

    public static BlurProcessor getInstance() {
        return instance;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        // Capped at 1, so small images are never enlarged; e.g. 400x200 gives 0.25 and a 100x50
        // copy.
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        // The floor of 1 keeps a very thin image from rounding to zero width or height.
        int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            // The horizontal pass writes into tmp and the vertical pass writes back, so each round
            // ends with the result in pixels.
            boxBlur(pixels, tmp, w, h, true);
            boxBlur(tmp, pixels, w, h, false);
        }
        // createScaledBitmap may hand back the input itself, and writing there would change the
        // caller's bitmap, so a mutable copy is made in that case.
        Bitmap out = small.isMutable() && small != bitmap ? small : small.copy(Bitmap.Config.ARGB_8888, true);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    private static void boxBlur(int[] in, int[] out, int w, int h, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clamped to the line, and n counts only pixels inside it; at i = 0
                // with radius 4, n is 5.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(length - 1, i + RADIUS); k++) {
                    int p = horizontal ? in[line * w + k] : in[k * w + line];
                    // The unsigned shift keeps alpha from being sign-extended into a negative sum.
                    a += p >>> 24;
                    r += (p >> 16) & 0xFF;
                    g += (p >> 8) & 0xFF;
                    b += p & 0xFF;
                    n++;
                }
                int index = horizontal ? line * w + i : i * w + line;
                out[index] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }

    @Override
    public String getKey() {
        return "Blur";
    }
}
