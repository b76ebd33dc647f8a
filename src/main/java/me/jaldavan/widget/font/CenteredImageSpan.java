/*
 * Draws an image span vertically centred within the text line and reserves enough line height for
 * it. During layout, getSize widens the font metrics so the line covers the drawable's height.
 * Then draw uses the line's top and bottom to place the drawable midway between them.
 */
package me.jaldavan.widget.font;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    public CenteredImageSpan(Context context, Bitmap b) {
        super(b);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Centres the drawable's bounds height in the line's height. For example, top 0, bottom 60
        // and a drawable 40 high give (60 - 40) / 2 + 0 = 10, leaving 10 pixels above and 10
        // below.
        int transY = ((bottom - top) - b.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getDrawable();
        Rect rect = d.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int halfDrHeight = (rect.bottom - rect.top) / 2;
            int quarterFontHeight = fontHeight / 4;
            // For a drawable 40 high and a font 32 high, half is 20 and the quarter is 8. That
            // gives an ascent of -28 and a descent of 12, spanning exactly the drawable's 40
            // pixels.
            int below = halfDrHeight - quarterFontHeight;

            // shift the drawable's vertical extent relative to the text line
            fm.top = fm.ascent = -(halfDrHeight + quarterFontHeight);
            fm.bottom = below;
            fm.descent = below;
        }
        // The reported width is the bounds' right edge plus 3 pixels of trailing space.
        return rect.right + 3;
    }
}
