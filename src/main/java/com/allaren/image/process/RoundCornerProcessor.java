/*
 * Draws the whole bitmap through a rounded rectangle into a new ARGB_8888 bitmap of the same size,
 * so the area outside the corner arcs is transparent. The radius is part of the key, so each
 * radius is cached apart.
 */
package com.allaren.image.process;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Cuts the bitmap's corners round, for images that are used outside a view.
 */
public class RoundCornerProcessor implements ImageProcessor {

    private final float radius;

    public RoundCornerProcessor(float radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap process(Bitmap bitmap) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The rectangle matches the bitmap bounds, so the unshifted shader covers it exactly and
        // CLAMP never repeats edge pixels.
        new Canvas(out).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return out;
    }

    @Override
    public String getKey() {
        return "RoundCorner(" + radius + ")";
    }
}
