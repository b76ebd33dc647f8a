/*
 * Computes where a scaled image sits inside a view and the matrix that maps one rect onto another,
 * writing both into objects the caller supplies.
 */
package com.allaren.image.util;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * Matrix arithmetic for moving an image between a thumbnail and the full-screen viewer.
 */
public class MatrixUtils {

    /**
     * The rect an image of imageWidth x imageHeight occupies in viewRect under the scale type.
     */
    public static void computeImageRect(RectF viewRect, int imageWidth, int imageHeight, ImageView.ScaleType scaleType, RectF out) {
        // Without a positive image size no scale can be found, so the image is taken to fill the
        // view.
        if (imageWidth <= 0 || imageHeight <= 0) {
            out.set(viewRect);
            return;
        }
        float vw = viewRect.width();
        float vh = viewRect.height();
        float sx = vw / imageWidth;
        float sy = vh / imageHeight;
        float w;
        float h;
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            out.set(viewRect);
            return;
        } else if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            // The larger scale covers the view on both axes: a 100x100 image in a 200x100 view
            // gives s 2, a 200x200 rect whose top is at -50.
            float s = Math.max(sx, sy);
            w = imageWidth * s;
            h = imageHeight * s;
        } else if (scaleType == ImageView.ScaleType.CENTER) {
            w = imageWidth;
            h = imageHeight;
        } else if (scaleType == ImageView.ScaleType.CENTER_INSIDE) {
            // Shrinks like the fit case but never enlarges past the image's own size.
            float s = Math.min(1f, Math.min(sx, sy));
            w = imageWidth * s;
            h = imageHeight * s;
        } else {
            // FIT_CENTER, FIT_START, FIT_END and any other type, null included, fit the whole
            // image inside the view.
            float s = Math.min(sx, sy);
            w = imageWidth * s;
            h = imageHeight * s;
        }
        float left = viewRect.left + (vw - w) / 2f;
        float top = viewRect.top + (vh - h) / 2f;
        // Start and end fits pin the fitted rect to a corner instead of centring it.
        if (scaleType == ImageView.ScaleType.FIT_START) {
            left = viewRect.left;
            top = viewRect.top;
        } else if (scaleType == ImageView.ScaleType.FIT_END) {
            left = viewRect.right - w;
            top = viewRect.bottom - h;
        }
        out.set(left, top, left + w, top + h);
    }

    public static void recycle(Matrix matrix) {
        if (matrix != null) {
            matrix.reset();
        }
    }

    /**
     * Sets out to the matrix that maps end onto start, after the optional startMatrix.
     */
    public static void computeTransform(RectF end, RectF start, Matrix out, Matrix startMatrix) {
        // Starts from identity or a copy of startMatrix, so an empty end rect returns just that.
        out.reset();
        if (startMatrix != null) {
            out.set(startMatrix);
        }
        if (end.isEmpty()) {
            return;
        }
        Matrix map = new Matrix();
        // FILL scales each axis on its own: end 0,0,100,100 onto start 10,10,60,60 gives scale 0.5
        // then a shift by 10, applied after startMatrix.
        map.setRectToRect(end, start, Matrix.ScaleToFit.FILL);
        out.postConcat(map);
    }
}
