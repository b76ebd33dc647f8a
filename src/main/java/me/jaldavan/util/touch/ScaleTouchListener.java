/*
 * Gives a view press feedback by shrinking its target view while a finger is down and animating it
 * back to full size afterwards. ACTION_DOWN records the raw touch point and animates to the
 * configured scale; release, cancel, outside and scroll events restore it. A move of more than 20
 * pixels from the start point also restores it once, using the touching flag. onTouch always
 * returns false, so the view's own click and touch handling still runs.
 */
package me.jaldavan.util.touch;

import android.os.Build;
import android.support.annotation.FloatRange;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import me.jaldavan.util.ViewUtils;

public class ScaleTouchListener implements View.OnTouchListener {
    /**
     * Scale applied while pressed; 0.98 shrinks the view by two percent.
     */
    private float scale = 0.98F;
    private float startX;
    private float startY;
    private boolean touching;
    private View target;
    /**
     * Animation length in milliseconds, used for both shrinking and restoring.
     */
    private long duration = 250L;

    public ScaleTouchListener(View view) {
        this.target = view;
    }

    private void scaleBack() {
        // Cancelling first stops a running press animation from fighting the restore; the early
        // return skips work when the view is already at full width.
        this.target.animate().cancel();
        if (this.target.getScaleX() == 1.0F) {
            return;
        }
        ViewPropertyAnimator animator = this.target.animate().scaleX(1.0F).scaleY(1.0F).setInterpolator(ViewUtils.softOvershootInterpolator).setDuration(this.duration);
        // withLayer exists only from API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animator.withLayer();
        }
        animator.start();
    }

    /**
     * Chainable; the annotation expects a value between 0.1 and 1.0.
     */
    public ScaleTouchListener setScale(@FloatRange(from = 0.1D, to = 1.0D) float scale) {
        this.scale = scale;
        return this;
    }

    public ScaleTouchListener setDuration2(long duration) {
        this.duration = duration;
        return this;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                startY = event.getRawY();
                startX = event.getRawX();
                target.animate().cancel();
                ViewPropertyAnimator animator = target.animate().scaleX(scale).scaleY(scale).setInterpolator(ViewUtils.softOvershootInterpolator).setDuration(duration);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) animator.withLayer();
                animator.start();
                touching = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_SCROLL: {
                scaleBack();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Restore the scale once the finger has moved far enough
                if ((!touching || !((event.getRawY() - startY > 20.0F) || (event.getRawX() - startX > 20.0F))))
                    break;
                scaleBack();
                touching = false;
                break;
            }
            default:
                break;
        }
        return false;
    }
}
