/*
 * Draws a decoded bitmap either as a plain BitmapDrawable or, when withShaper sets a shaper,
 * through a BitmapShader that centre-crops the bitmap into the bounds while the shaper paints its
 * outline. It also reports the source image's original size, which can differ from the bitmap's.
 */
package com.allaren.image.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

import com.allaren.image.shaper.ImageShaper;

/**
 * A decoded bitmap with its source attributes. With a shaper it is drawn centre-cropped into the
 * shaper's outline, at the shape size when one is given.
 */
public class ImageBitmapDrawable extends BitmapDrawable implements SizedDrawable {

    private final ImageSourceInfo sourceInfo;
    private ImageShaper shaper;
    private int shapeWidth;
    private int shapeHeight;
    private Paint shaderPaint;
    private final Matrix shaderMatrix = new Matrix();

    public ImageBitmapDrawable(Resources res, Bitmap bitmap, ImageSourceInfo sourceInfo) {
        super(res, bitmap);
        this.sourceInfo = sourceInfo;
    }

    /**
     * A copy sharing the bitmap, drawn through the given shaper.
     */
    public ImageBitmapDrawable withShaper(Resources res, ImageShaper shaper, int shapeWidth, int shapeHeight) {
        // The copy gets its own shader paint, built on its first shaped draw.
        ImageBitmapDrawable copy = new ImageBitmapDrawable(res, getBitmap(), sourceInfo);
        copy.shaper = shaper;
        copy.shapeWidth = shapeWidth;
        copy.shapeHeight = shapeHeight;
        return copy;
    }

    public ImageSourceInfo getSourceInfo() {
        return sourceInfo;
    }

    @Override
    public int getImageWidth() {
        return sourceInfo != null ? sourceInfo.getWidth() : getBitmap().getWidth();
    }

    @Override
    public int getImageHeight() {
        return sourceInfo != null ? sourceInfo.getHeight() : getBitmap().getHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        // With a shaper and a positive shape size, that size replaces the bitmap's; 0 keeps the
        // bitmap size.
        return shaper != null && shapeWidth > 0 ? shapeWidth : super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return shaper != null && shapeHeight > 0 ? shapeHeight : super.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        // With no shaper, or with a missing or recycled bitmap, drawing falls back to
        // BitmapDrawable.
        if (shaper == null || bitmap == null || bitmap.isRecycled()) {
            super.draw(canvas);
            return;
        }
        Rect bounds = getBounds();
        if (shaderPaint == null) {
            shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            shaderPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
        // centre crop of the bitmap into the bounds
        float scale = Math.max((float) bounds.width() / bitmap.getWidth(), (float) bounds.height() / bitmap.getHeight());
        // Example: bounds 200x100 and a 400x400 bitmap give scale max(0.5, 0.25) = 0.5, a 200x200
        // image shifted up by 50 so its middle shows.
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2f,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2f);
        shaderPaint.getShader().setLocalMatrix(shaderMatrix);
        // Copies alpha and colour filter from the base paint on each draw, so setAlpha and
        // setColorFilter still reach the shaped image.
        shaderPaint.setAlpha(getPaint().getAlpha());
        shaderPaint.setColorFilter(getPaint().getColorFilter());
        shaper.draw(canvas, shaderPaint, bounds);
    }
}
