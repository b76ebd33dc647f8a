package me.jaldavan.widget.image;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import me.jaldavan.view.ZoomImageView;

/**
 * The zoomable image of the crop screen: ZoomImageView's pinch zoom, pan and fling, plus reading
 * back the current image matrix and the image's on-screen bounds.
 */
public class PinchImageView extends ZoomImageView {

    public PinchImageView(Context context) {
        super(context);
    }

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Whether the image may be zoomed out below its fitted size without limit; false keeps the
     * fitted size as the lower bound and the image inside the view.
     */
    public void setInfiniteNarrow(boolean infiniteNarrow) {
        setLimited(!infiniteNarrow);
    }

    /**
     * A copy of the matrix the image is drawn with, written into matrix when one is given.
     */
    public Matrix getCurrentImageMatrix(Matrix matrix) {
        if (matrix == null) {
            matrix = new Matrix();
        }
        matrix.set(getImageMatrix());
        return matrix;
    }

    /**
     * The image's rectangle in view coordinates, with zoom and pan applied, written into bound
     * when one is given; empty without a drawable.
     */
    public RectF getImageBound(RectF bound) {
        if (bound == null) {
            bound = new RectF();
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            bound.setEmpty();
            return bound;
        }
        bound.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        getImageMatrix().mapRect(bound);
        bound.offset(-getScrollX(), -getScrollY());
        return bound;
    }
}
