package com.allaren.image.shaper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * The outline an image is drawn in. The paint is already filled with the image.
 */
public interface ImageShaper {

    void draw(Canvas canvas, Paint paint, Rect bounds);
}
