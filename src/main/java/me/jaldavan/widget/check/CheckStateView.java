/*
 * A FrameLayout that inflates a checked icon and an unchecked icon and implements Checkable by
 * cross-animating them. Four ValueAnimators are created lazily and reused, and their update
 * callbacks drive each icon's scale and alpha. Starting one direction first cancels the animators
 * of the other direction, so a quick toggle does not leave two animators writing to the same icon.
 * setChecked cancels all four and jumps to the final look. The change listener fires only from
 * setCheckedAnimated when the state changes with animate true.
 */
package me.jaldavan.widget.check;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.jaldavan.R;
import me.jaldavan.util.helper.AnimationEndListener;

public class CheckStateView extends FrameLayout implements Checkable {
    private ImageView checkIcon;
    private ImageView uncheckIcon;
    private boolean checked;
    private OnCheckedChangeListener checkedChangeListener;
    /**
     * Base duration in ms: check scale-in runs 400, uncheck scale-out 300, check alpha-out 300,
     * uncheck scale-in 300 / 3 * 2 = 200.
     */
    private int animDuration = 300;
    private ValueAnimator checkScaleInAnimator;
    private ValueAnimator uncheckScaleOutAnimator;
    private ValueAnimator checkAlphaOutAnimator;
    private ValueAnimator uncheckScaleInAnimator;

    public CheckStateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void applyAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    private void cancelAnimator(ValueAnimator animator) {
        if (animator != null) {
            animator.cancel();
        }
    }

    /**
     * Alpha follows scale, so an icon fades as it shrinks and reappears as it grows.
     */
    private void applyScale(View view, float scale) {
        view.setScaleY(scale);
        view.setScaleX(scale);
        applyAlpha(view, scale);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Turned off so that an icon scaled past 1 by the overshoot can draw outside its own
        // bounds.
        setClipChildren(false);
        inflate(getContext(), R.layout.view_check_view, this);
        checkIcon = (ImageView) findViewById(R.id.check);
        uncheckIcon = (ImageView) findViewById(R.id.uncheck);
    }

    private void onUncheckScaleInUpdate(ValueAnimator animation) {
        applyScale(uncheckIcon, (float) animation.getAnimatedValue());
    }

    private void onCheckScaleInUpdate(ValueAnimator animation) {
        applyScale(checkIcon, (float) animation.getAnimatedValue());
    }

    private void onCheckAlphaOutUpdate(ValueAnimator animation) {
        applyAlpha(checkIcon, (float) animation.getAnimatedValue());
    }

    private void onUncheckScaleOutUpdate(ValueAnimator animation) {
        applyScale(uncheckIcon, (float) animation.getAnimatedValue());
    }

    private void playCheckAnimation() {
        // Built once and reused; later calls cancel the running instance before restarting it from
        // 0.
        if (checkScaleInAnimator == null) {
            checkScaleInAnimator = ValueAnimator.ofFloat(0, 1);
            checkScaleInAnimator.setDuration(animDuration + 100);
            checkScaleInAnimator.setInterpolator(new OvershootInterpolator(2f));
            checkScaleInAnimator.addUpdateListener(animation -> onCheckScaleInUpdate(animation));
            checkScaleInAnimator.addListener(new AnimationEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    // Made visible at start because an earlier uncheck animation's end callback
                    // leaves it GONE.
                    checkIcon.setVisibility(View.VISIBLE);
                }
            });
        } else {
            checkScaleInAnimator.cancel();
        }
        // Cancelling fires the alpha-out's end callback, which sets the check icon GONE; the
        // scale-in's start callback right after shows it again, so this order must be kept.
        cancelAnimator(checkAlphaOutAnimator);
        checkScaleInAnimator.start();

        if (uncheckScaleOutAnimator == null) {
            // Shrinks the unchecked icon from 1 to 0 while the check icon grows.
            uncheckScaleOutAnimator = ValueAnimator.ofFloat(1, 0);
            uncheckScaleOutAnimator.setDuration(animDuration);
            uncheckScaleOutAnimator.setInterpolator(new AccelerateInterpolator());
            uncheckScaleOutAnimator.addUpdateListener(animation -> onUncheckScaleOutUpdate(animation));
            uncheckScaleOutAnimator.addListener(new AnimationEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    uncheckIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    uncheckIcon.setVisibility(View.GONE);
                }
            });
        } else {
            uncheckScaleOutAnimator.cancel();
            // The uncheck scale-in also writes the unchecked icon's scale, so it is stopped before
            // the scale-out takes over.
            if (uncheckScaleInAnimator != null) {
                uncheckScaleInAnimator.cancel();
            }
        }
        uncheckScaleOutAnimator.start();
    }

    private void playUncheckAnimation() {
        if (checkAlphaOutAnimator == null) {
            checkAlphaOutAnimator = ValueAnimator.ofFloat(1, 0);
            checkAlphaOutAnimator.setDuration(animDuration);
            // The check icon only fades here; its scale is left at whatever value it had.
            checkAlphaOutAnimator.setInterpolator(new DecelerateInterpolator());
            checkAlphaOutAnimator.addUpdateListener(animation -> onCheckAlphaOutUpdate(animation));
            checkAlphaOutAnimator.addListener(new AnimationEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    checkIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    checkIcon.setVisibility(View.GONE);
                }
            });
        } else {
            checkAlphaOutAnimator.cancel();
            // The check scale-in is stopped so it cannot keep raising the alpha that this animator
            // is lowering.
            if (checkScaleInAnimator != null) {
                checkScaleInAnimator.cancel();
            }
        }
        checkAlphaOutAnimator.start();

        if (uncheckScaleInAnimator == null) {
            // Starts at 0.95 rather than 0, giving a small pop; because alpha follows scale, the
            // icon also starts at alpha 0.95.
            uncheckScaleInAnimator = ValueAnimator.ofFloat(0.95f, 1);
            uncheckScaleInAnimator.setDuration(animDuration / 3 * 2);
            uncheckScaleInAnimator.setInterpolator(new AccelerateInterpolator());
            uncheckScaleInAnimator.addUpdateListener(animation -> onUncheckScaleInUpdate(animation));
            uncheckScaleInAnimator.addListener(new AnimationEndListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    uncheckIcon.setVisibility(View.VISIBLE);
                }
            });
        } else {
            uncheckScaleInAnimator.cancel();
        }
        // Cancelling fires the scale-out's end callback (unchecked icon GONE) before the
        // scale-in's start callback makes it visible again.
        cancelAnimator(uncheckScaleOutAnimator);

        uncheckScaleInAnimator.start();
    }

    public void setCheckedAnimated(boolean checked, boolean animate) {
        // No change in state: snaps the icons and stops animations through setChecked, with no
        // listener call.
        if (checked == this.checked) {
            setChecked(checked);
            return;
        }

        if (animate) {
            // The flag is set before the animations start, so isChecked reports the target state
            // while they run.
            this.checked = checked;
            if (checked) {
                playCheckAnimation();
            } else {
                playUncheckAnimation();
            }

            if (checkedChangeListener != null) {
                checkedChangeListener.onCheckedChanged(this, this.checked);
            }
        } else {
            setChecked(checked);
        }

    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // The cancels can fire end callbacks that change visibility, so visibility is set only
        // after all four have stopped.
        cancelAnimator(checkScaleInAnimator);
        cancelAnimator(checkAlphaOutAnimator);
        cancelAnimator(uncheckScaleOutAnimator);
        cancelAnimator(uncheckScaleInAnimator);
        this.checked = checked;
        if (this.checked) {
            // Restores scale and alpha to 1 in case an animation was cancelled midway.
            applyScale(checkIcon, 1);
            checkIcon.setVisibility(View.VISIBLE);
            uncheckIcon.setVisibility(View.GONE);
        } else {
            checkIcon.setVisibility(View.GONE);
            applyScale(uncheckIcon, 1);
            uncheckIcon.setVisibility(View.VISIBLE);
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    @Override
    public void toggle() {
        // Not animated and does not notify the listener, unlike setCheckedAnimated.
        setChecked(!checked);
    }

    public interface OnCheckedChangeListener {
        /**
         * Called when the checked state of a Button has changed.
         *
         * @param checkable The button view whose state has changed.
         * @param isChecked The new checked state of checkable button.
         */
        void onCheckedChanged(Checkable checkable, boolean isChecked);
    }

}
