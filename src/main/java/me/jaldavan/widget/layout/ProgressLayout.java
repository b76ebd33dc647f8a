/*
 * A frame layout that draws a progress overlay over its children while progress is strictly
 * between 0 and 100. dispatchDraw draws the children into an offscreen layer and then hands the
 * canvas, its size, progress as a fraction and a lazily created shared paint to a ProgressDrawer.
 * The default drawer shades the unfinished top part and prints the percentage.
 */
package me.jaldavan.widget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.AttrRes;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;

public class ProgressLayout extends FrameLayout {

    private ProgressDrawer drawer;

    /**
     * Starting at 100 means no overlay is drawn until setProgress is given a lower value.
     */
    private int progress = 100;

    private Paint paint;

    public ProgressLayout(@NonNull Context context) {
        this(context, null);
    }

    public ProgressLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        drawer = new PercentProgressDrawer();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x44292929);
        paint.setTextSize(DensityUtils.sp2px(16));
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (progress <= 0 || progress >= 100 || drawer == null) {
            super.dispatchDraw(canvas);
            return;
        }

        // The offscreen layer lets the SRC_ATOP paint affect only pixels that the children drew,
        // not the area behind the layout.
        int save = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        super.dispatchDraw(canvas);

        if (paint == null) {
            initPaint();
        }

        drawer.drawProgress(canvas, getWidth(), getHeight(), progress / 100f, paint);
        canvas.restoreToCount(save);
    }

    public void setOnDrawProgress(ProgressDrawer drawer) {
        this.drawer = drawer;
    }

    public void setProgress(@IntRange(from = 1, to = 100) int progress) {
        Logger.log("setProgress " + progress);

        // Setting the same value again is skipped, which avoids an extra invalidate.
        if (this.progress == progress) {
            return;
        }

        this.progress = progress;
        ViewCompat.postInvalidateOnAnimation(this);
    }

    public interface ProgressDrawer {

        void drawProgress(Canvas canvas, int width, int height, float progress, Paint paint);
    }

    public static class PercentProgressDrawer implements ProgressDrawer {

        protected float offsetX;
        /**
         * -1 marks the offsets as not yet set. initOffsets sets offsetY to 0, so it runs only once
         * per drawer.
         */
        protected float offsetY = -1;

        private void initOffsets(Paint paint) {
            offsetY = 0;
            offsetX = -DensityUtils.dp2px(10);
        }

        @Override
        public void drawProgress(Canvas canvas, int width, int height, float progress, Paint paint) {
            // The same paint is shared between calls, and the text pass below leaves a shadow and
            // a white colour on it, so both are reset first.
            paint.clearShadowLayer();
            paint.setColor(0x44292929);
            int save = canvas.save();
            // Only the unfinished top part is shaded. For example, with height 200 and progress
            // 0.3, the clip covers rows 0 to 140.
            canvas.clipRect(0, 0, width, height * (1 - progress));
            canvas.drawRect(0, 0, width, height, paint);
            canvas.restoreToCount(save);

            if (offsetY < 0) {
                initOffsets(paint);
            }

            paint.setShadowLayer(10, 2, 2, 0xff000000);
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.CENTER);
            // Continuing that example, (int) (100 * 0.3) gives the text "30%", centred 10dp left
            // of the middle of the view.
            canvas.drawText(String.valueOf((int) (100 * progress)) + '%', offsetX + width / 2, offsetY + height / 2, paint);
        }
    }
}
