package me.jaldavan.component.imageloader.transform;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.allaren.image.shaper.ImageShaper;

/**
 * Shapes a chat image like a message bubble: a rounded rectangle with a small tail near the top,
 * on the left for received messages and on the right for sent ones.
 */
public class ChatBubbleTransform implements ImageShaper {

    private final float density = Resources.getSystem().getDisplayMetrics().density;
    private final Path path = new Path();
    private final RectF body = new RectF();
    private boolean left;

    public ChatBubbleTransform setLeft(boolean left) {
        this.left = left;
        return this;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, Rect bounds) {
        float tail = 6 * density;
        float radius = 6 * density;
        float tailTop = bounds.top + 12 * density;
        path.reset();
        if (left) {
            body.set(bounds.left + tail, bounds.top, bounds.right, bounds.bottom);
            path.moveTo(body.left, tailTop);
            path.lineTo(bounds.left, tailTop + tail / 2);
            path.lineTo(body.left, tailTop + tail);
        } else {
            body.set(bounds.left, bounds.top, bounds.right - tail, bounds.bottom);
            path.moveTo(body.right, tailTop);
            path.lineTo(bounds.right, tailTop + tail / 2);
            path.lineTo(body.right, tailTop + tail);
        }
        path.close();
        path.addRoundRect(body, radius, radius, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
