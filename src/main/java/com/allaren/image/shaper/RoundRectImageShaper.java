/*
 * Fills the bounds with a rounded rectangle, rebuilding one reused path and rect on each draw.
 */
package com.allaren.image.shaper;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A rounded rectangle, with one radius or one per corner (top left, top right, bottom right,
 * bottom left).
 */
public class RoundRectImageShaper implements ImageShaper {

    private final float[] radii;
    private final Path path = new Path();
    private final RectF rect = new RectF();

    public RoundRectImageShaper(float radius) {
        this(radius, radius, radius, radius);
    }

    public RoundRectImageShaper(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        // Path.addRoundRect takes an x and a y radius per corner, clockwise from top left, so each
        // radius is written twice to give circular corners.
        radii = new float[]{topLeft, topLeft, topRight, topRight, bottomRight, bottomRight, bottomLeft, bottomLeft};
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Rect bounds) {
        rect.set(bounds);
        // Without the reset each draw would add another rectangle to the reused path.
        path.reset();
        path.addRoundRect(rect, radii, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
