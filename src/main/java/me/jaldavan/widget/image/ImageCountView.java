/*
 * An image view that counts how many non-empty images it has been given and reports each one to an
 * optional listener. Bitmap and drawable setters also pick a hardware or software layer, depending
 * on whether the image is larger than the canvas limits. Those limits are static, so they are
 * shared by every instance, and they stay at Integer.MAX_VALUE until some instance's onDraw
 * records them. Before any instance has drawn, every image therefore counts as within limits and
 * gets a hardware layer.
 */
package me.jaldavan.widget.image;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 识别图片尺寸，超出画布上限时使用 LAYER_TYPE_SOFTWARE，否则使用 LAYER_TYPE_HARDWARE
 */
@SuppressLint("AppCompatCustomView")
public class ImageCountView extends ImageView {

    /**
     * The limits start at the largest int so that exceedsMaxSize returns false until onDraw
     * replaces them with the canvas's real maximums.
     */
    private static int maxBitmapWidth = Integer.MAX_VALUE;
    private static int maxBitmapHeight = Integer.MAX_VALUE;

    /**
     * Counts only non-null bitmaps and drawables and non-zero resource ids, and is never reset.
     */
    private int imageSetCount;
    private OnSetImageListener listener;

    public ImageCountView(Context context) {
        super(context);
    }

    public ImageCountView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageCountView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static boolean exceedsMaxSize(int width, int height) {
        return height > maxBitmapHeight || width > maxBitmapWidth;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        applyBitmap(bm, true);
    }

    /**
     * When force is false, or the view is in edit mode, the current layer type is kept and only
     * the image and the count are updated.
     */
    public void applyBitmap(Bitmap bm, boolean force) {
        if (force && bm != null && !isInEditMode()) {
            int layerType = LAYER_TYPE_HARDWARE;

            int width = bm.getWidth(), height = bm.getHeight();
            if (exceedsMaxSize(width, height)) {
                layerType = LAYER_TYPE_SOFTWARE;
            }

            setLayerType(layerType, null);
        }

        super.setImageBitmap(bm);

        if (bm != null) {
            imageSetCount++;

            if (listener != null) {
                listener.onImageSet(SetImageSource.BITMAP, imageSetCount, bm.getWidth(), bm.getHeight());
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        applyDrawable(drawable, true);
    }

    public void applyDrawable(Drawable drawable, boolean force) {
        if (force && drawable != null && !isInEditMode()) {
            int layerType = LAYER_TYPE_HARDWARE;

            // A drawable with no intrinsic size reports -1, which is never over a limit, so it
            // gets a hardware layer.
            int width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
            if (exceedsMaxSize(width, height)) {
                layerType = LAYER_TYPE_SOFTWARE;
            }

            setLayerType(layerType, null);
        }

        super.setImageDrawable(drawable);

        if (drawable != null) {
            imageSetCount++;

            if (listener != null) {
                listener.onImageSet(SetImageSource.DRAWABLE,
                        imageSetCount, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
        }
    }

    public int getSetImageCount() {
        return imageSetCount;
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        if (resId != 0) {
            imageSetCount++;

            if (listener != null) {
                // No size is reported for a resource, so -1 is passed for both width and height.
                listener.onImageSet(SetImageSource.RES, imageSetCount, -1, -1);
            }
        }
    }

    public void setOnSetImageListener(OnSetImageListener listener) {
        this.listener = listener;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The check succeeds while the limits still hold their starting value, so the canvas
        // maximums are read on the first draw. After that, they are read again only if the
        // recorded width is above 10000.
        if (maxBitmapWidth > 10000) {
            maxBitmapWidth = canvas.getMaximumBitmapWidth();
            maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
    }

    public enum SetImageSource {
        BITMAP, DRAWABLE, RES
    }

    public interface OnSetImageListener {

        void onImageSet(SetImageSource source, int imageSetCount, int inWidth, int inHeight);
    }
}
