/*
 * Draws a blurred copy of another view behind an overlay color. onDraw renders the target into a
 * small bitmap through a canvas scaled down by downSample, blurs it, and draws it scaled back up
 * at the target's offset. prepareBitmaps rebuilds only when the target's size changes, and
 * onDetachedFromWindow frees the bitmaps so the next draw rebuilds them. When drawing is skipped
 * or the render came out empty, redrawWhenAlive keeps invalidating every 10 ms while the attached
 * BaseActivity's isPageEnabled() returns false.
 */
package me.jaldavan.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.IntRange;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.BlurUtils;
import me.jaldavan.util.ViewUtils;

public class BlurBgView extends View {

    private View targetView;
    private Canvas canvas;
    private int lastWidth;
    private int lastHeight;
    private Bitmap sourceBitmap;
    private Bitmap blurredBitmap;

    private int radius = 15;

    /**
     * The scale factor between the target and the bitmaps. The two-argument constructor lowers it
     * until the scaled screen width is at least 80 px.
     */
    private int downSample = 15;

    private int overlayColor = 0x99_ffffff;
    private int fallbackColor = 0xfcfcfcfc;
    private BaseActivity activity;

    private boolean enabled = true;
    private Paint paint;

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();


        if (blurredBitmap != null) {
            BitmapUtils.recycle(blurredBitmap);
            blurredBitmap = null;
        }
        if (sourceBitmap != null) {
            BitmapUtils.recycle(sourceBitmap);
            sourceBitmap = null;
        }
        canvas = null;
    }

    public BlurBgView(Context context) {
        // This constructor leaves paint null and downSample at 15.
        super(context, null);
    }

    public BlurBgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setTextSize(80);
        paint.setColor(Color.RED);
        paint.setFlags(Paint.FILTER_BITMAP_FLAG);

        if (!isInEditMode()) {
            int screenWidth = ViewUtils.getScreenWidth(getContext());
            // For example, a 1080 px screen gives 72 at 15, 77 at 14 and 83 at 13, so downSample
            // ends at 13.
            while (screenWidth / downSample < 80) {
                downSample--;
            }
        }
    }

    private void redrawWhenAlive() {
        // Keeps redrawing every 10 ms only while isPageEnabled() returns false. Otherwise the
        // activity reference is dropped, which ends the loop.
        if (activity != null && !activity.isPageEnabled()) {
            postDelayed(this::invalidateView, 10);
        } else {
            activity = null;
        }
    }

    private void invalidateView() {
        invalidate();
    }

    protected boolean prepareBitmaps() {
        int width = targetView.getWidth();
        int height = targetView.getHeight();
        // A null canvas (first draw or after detach) or a new target size rebuilds the canvas. The
        // bitmaps are replaced only when the scaled size differs; for example, 1080 x 1920 at 13
        // gives 83 x 147.
        if (canvas == null || lastWidth != width || lastHeight != height) {
            lastWidth = width;
            lastHeight = height;
            int scaledWidth = width / downSample;
            int scaledHeight = height / downSample;
            if (blurredBitmap == null || blurredBitmap.getWidth() != scaledWidth || blurredBitmap.getHeight() != scaledHeight) {
                sourceBitmap = BitmapUtils.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
                blurredBitmap = BitmapUtils.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
            }

            canvas = new Canvas(sourceBitmap);
            // Scaling by 1/downSample lets targetView.draw paint in full-size coordinates into the
            // small bitmap.
            canvas.scale(1.0f / downSample, 1.0f / downSample);
        }
        return true;
    }

    protected void blurBitmap() {
        Bitmap bitmap = BlurUtils.blur(sourceBitmap, radius, false);
        if (bitmap != null) {
            Bitmap oldBitmap = blurredBitmap;
            // The blur result replaces blurredBitmap and the previous one is recycled. A null
            // result keeps the old bitmap.
            blurredBitmap = bitmap;
            BitmapUtils.recycle(oldBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (targetView == null) {
            return;
        }

        if (!enabled || !prepareBitmaps() || sourceBitmap == null || blurredBitmap == null) {
            redrawWhenAlive();
        } else {
            if (targetView.getBackground() != null && targetView.getBackground() instanceof ColorDrawable) {
                // Starts from the target's solid background color, or from transparent, because
                // draw() may not paint every pixel.
                sourceBitmap.eraseColor(((ColorDrawable) targetView.getBackground()).getColor());
            } else {
                sourceBitmap.eraseColor(Color.TRANSPARENT);
            }
            targetView.draw(BlurBgView.this.canvas);

            // Only two opposite corners are tested, each against 0, which is fully transparent.
            if (sourceBitmap.getPixel(0, 0) == 0 && sourceBitmap.getPixel(sourceBitmap.getWidth() - 1, sourceBitmap.getHeight() - 1) == 0) {
                // nothing drawn yet: show the fallback color and try again later
                canvas.drawColor(fallbackColor);
                redrawWhenAlive();
                return;
            } else {
                blurBitmap();
                canvas.save();
                // Offsets by the difference of the two views' positions in their parents, then
                // scales by downSample so the small bitmap covers the target again; for example,
                // 83 px times 13 is 1079 px.
                canvas.translate(targetView.getX() - getX(), targetView.getY() - getY());
                canvas.scale(downSample, downSample);
                canvas.drawBitmap(blurredBitmap, 0, 0, paint);
                canvas.restore();
            }
        }
        canvas.drawColor(overlayColor);
    }

    public void setOverlayColor(int color) {
        this.overlayColor = color;
    }

    public void setRadius(@IntRange(from = 1, to = 25) int radius) {
        this.radius = radius;
    }

    public void setTargetView(Activity activity) {
        if (activity == null) {
            return;
        }
        // The target is the first child of the activity's content frame. Only a BaseActivity
        // starts the redraw loop.
        this.targetView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        if (targetView == null) {
            return;
        }
        if (activity instanceof BaseActivity) {
            this.activity = (BaseActivity) activity;
            redrawWhenAlive();
        }
    }

    public void setTargetView(View view) {
        this.targetView = view;
    }

}
