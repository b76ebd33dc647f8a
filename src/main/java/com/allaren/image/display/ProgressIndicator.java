package com.allaren.image.display;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws download progress over a view: a dim mask and a ring in the centre. Subclasses may turn
 * the mask off.
 */
public class ProgressIndicator {

    private final View view;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();
    private float progress = -1;

    public ProgressIndicator(View view) {
        this.view = view;
        maskPaint.setColor(0x66000000);
        ringPaint.setColor(Color.WHITE);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(view.getResources().getDisplayMetrics().density * 3);
    }

    /**
     * Whether a dim mask covers the unloaded part of the view.
     */
    protected boolean isMaskEnabled() {
        return true;
    }

    /**
     * 0 to 1 while downloading, a negative value when there is nothing to show.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        view.postInvalidate();
    }

    public void draw(Canvas canvas) {
        if (progress < 0 || progress >= 1) {
            return;
        }
        int w = view.getWidth();
        int h = view.getHeight();
        if (isMaskEnabled()) {
            canvas.drawRect(0, h * progress, w, h, maskPaint);
        }
        float radius = Math.min(w, h) / 10f;
        ringRect.set(w / 2f - radius, h / 2f - radius, w / 2f + radius, h / 2f + radius);
        canvas.drawArc(ringRect, -90, 360 * progress, false, ringPaint);
    }
}
