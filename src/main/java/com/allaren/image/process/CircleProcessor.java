/*
 * Draws the largest centred circle of the bitmap into a new square ARGB_8888 bitmap whose side is
 * the shorter dimension, leaving the area outside the circle transparent.
 */
package com.allaren.image.process;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

/**
 * Crops the centre square of the bitmap to a circle, for images that are used outside a view.
 */
public class CircleProcessor implements ImageProcessor {

    @Override
    public Bitmap process(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifting by half the excess centres the square; a 300x200 bitmap gives size 200 and an x
        // shift of -50.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        // Anti-aliasing smooths the circle's edge against the transparent background.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return out;
    }

    @Override
    public String getKey() {
        return "Circle";
    }
}
