/*
 * Plays a shine effect in two phases over an inflated star image and a ShineBgView. playShine
 * resets both children and this layout, then runs the star pop-in and the background burst
 * together. When the burst ends without being cancelled, startMoveToLocal does one of two things:
 * it flies the whole layout toward the view given to setGoneLocalView, shrinking it and then
 * pulsing that view, or, with no target, it fades the star and hides the layout. The three
 * animator fields are shared across phases and cancelAnimators stops them all. Becoming visible
 * restarts the sequence, while any other visibility cancels it.
 */
package me.jaldavan.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.jaldavan.R;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.AnimationEndListener;

/**
 * 闪光效果：星标弹出、背景扩散，然后移向目标视图或淡出
 */
public class ShineLayoutView extends FrameLayout {

    private static final Interpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
    private static final Interpolator overshootInterpolator = new OvershootInterpolator(3);
    private static final Interpolator linearInterpolator = new LinearInterpolator();
    private static final Interpolator decel = new DecelerateInterpolator();

    ShineBgView  bgView;
    ImageView    starImage;
    private ImageView         localView;
    /**
     * Holds either the fade-out from startFadeOut or the star dim from startMoveToLocal, whichever
     * was created last, so cancelling it stops either one.
     */
    private ValueAnimator     fadeAnimator;
    /**
     * The first phase: the star pop-in and the background burst, played together.
     */
    private AnimatorSet       animatorSet;
    private ValueAnimator     moveAnimator;

    public ShineLayoutView(Context context) {
        super(context);

        findViews();
    }

    public ShineLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);

        findViews();
    }

    public ShineLayoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        findViews();
    }

    /**
     * Moves the layout by the animated fraction of the precomputed offset and sets its scale to 1
     * - progress, but only while that is still above the target scale. With a target half the
     * star's height, scale is 0.25, so shrinking halts once progress reaches 0.75 and the layout
     * keeps the last size set before that.
     */
    private void applyMoveFrame(int dx, int dy, float scale, ValueAnimator valueAnimator) {
        Float progress = (Float) valueAnimator.getAnimatedValue();

        ShineLayoutView.this.setTranslationX(dx * progress);
        ShineLayoutView.this.setTranslationY(dy * progress);

        float scaleProgress = 1f - progress;
        if (scaleProgress > scale) {
            ShineLayoutView.this.setScaleX(scaleProgress);
            ShineLayoutView.this.setScaleY(scaleProgress);
        }
    }

    /**
     * Used by the star dim in startMoveToLocal; the animated value goes straight into the star's
     * alpha.
     */
    private void applyStarFadeFrame(ValueAnimator valueAnimator) {
        Float progress = (Float) valueAnimator.getAnimatedValue();
        starImage.setAlpha(progress);
    }

    /**
     * Inflates view_shine as a child of this layout before looking up the children, so every
     * constructor calls it before any animation method touches bgView or starImage.
     */
    private void findViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.view_shine, this, true);

        bgView = findViewById(R.id.sb_view);
        starImage = findViewById(R.id.ivStar);
    }

    /**
     * Drives the fade-out in startFadeOut by setting the star image's alpha; bgView was already
     * made invisible when the burst ended.
     */
    private void applyBgFadeFrame(ValueAnimator valueAnimator) {
        Float progress = (Float) valueAnimator.getAnimatedValue();
        starImage.setAlpha(progress);
    }

    /**
     * Taken when there is no target view. After an 800 ms delay the star's alpha falls from 1 to 0
     * over 800 ms, and the end listener hides this whole layout. Older animators are cancelled
     * first so they stop changing alpha in the meantime.
     */
    private void startFadeOut() {

        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }

        cancelAnimators();

        fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        fadeAnimator.setDuration(800);
        fadeAnimator.setStartDelay(800);
        fadeAnimator.setInterpolator(linearInterpolator);
        fadeAnimator.addUpdateListener(this::applyBgFadeFrame);
        fadeAnimator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(View.INVISIBLE);
            }
        });
        fadeAnimator.start();
    }

    /**
     * Feeds the 0..1 progress to bgView and fades it in over the first half. The doubled value
     * becomes the alpha only while it is at most 1: 0.25 gives 0.5, and from 0.5 on the alpha
     * keeps the last value set.
     */
    private void applyBgProgress(ValueAnimator valueAnimator) {
        Float progress = (Float) valueAnimator.getAnimatedValue();
        bgView.setCurrentProgress(progress);
        progress *= 2;
        if (progress <= 1) {
            bgView.setAlpha(progress);
        }
    }

    /**
     * Flies the layout so the star lands over localView. The move waits 800 ms and travels for
     * 1200 ms, ending at 2000 ms. Meanwhile the star dims from 1.0 to 0.1 between 1500 and 1800
     * ms.
     */
    private void startMoveToLocal() {

        if (localView == null) {
            startFadeOut();
            return;
        }

        cancelAnimators();

        // Restores full star alpha in case an earlier fade left it lower.
        starImage.setAlpha(1.0f);

        int bgViewHeight = starImage.getHeight();
        int localViewHeight = localView.getHeight();

        int[] localOnScreen = new int[2];
        int[] starOnScreen = new int[2];
        localView.getLocationOnScreen(localOnScreen);
        starImage.getLocationOnScreen(starOnScreen);

        // Half the ratio of target height to star height: a 40px target and an 80px star give 40 /
        // 80 / 2 = 0.25. dx and dy are the screen gap between the two views' top-left corners,
        // reduced by scale times the layout's extra size beyond the star.
        float scale = localViewHeight * 1.0f / bgViewHeight / 2;
        int dx = (int) (localOnScreen[0] - starOnScreen[0] - scale * (getWidth() - starImage.getWidth()));
        int dy = (int) (localOnScreen[1] - starOnScreen[1] - scale * (getHeight() - starImage.getHeight()));

        moveAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        moveAnimator.setDuration(1200);
        moveAnimator.setStartDelay(800);

        moveAnimator.setInterpolator(accelerateInterpolator);
        // dx, dy and scale are captured once here, so layout changes during the flight do not
        // adjust the path.
        moveAnimator.addUpdateListener(valueAnimator -> applyMoveFrame(dx, dy, scale, valueAnimator));
        // On completion, hides this layout, pulses the target and clears localView, so a later run
        // without a new target takes the fade-out path.
        moveAnimator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ShineLayoutView.this.setVisibility(INVISIBLE);
                if (localView != null) {
                    ViewUtils.pulseView(localView);
                    localView = null;
                }
            }
        });
        moveAnimator.start();

        //开始下面的效果
        fadeAnimator = ValueAnimator.ofFloat(1.0f, 0.1f);
        fadeAnimator.setDuration(300);
        fadeAnimator.setStartDelay(1500);

        fadeAnimator.setInterpolator(decel);
        fadeAnimator.addUpdateListener(this::applyStarFadeFrame);
        fadeAnimator.start();
    }

    /**
     * The overshoot value starts at 0.2 and rises past 1 before settling. Alpha follows it only
     * while it is at most 1, so the star fades in as it grows and its alpha is not driven above 1.
     */
    private void applyStarScale(ValueAnimator valueAnimator) {
        Float valueAnimatorVal = (Float) valueAnimator.getAnimatedValue();
        starImage.setScaleX(valueAnimatorVal);
        starImage.setScaleY(valueAnimatorVal);

        if (valueAnimatorVal <= 1) {
            starImage.setAlpha(valueAnimatorVal);
        }
    }

    /**
     * Uses isStarted rather than isRunning so that animators still waiting out a start delay, such
     * as the 800 ms move or fade, are cancelled too. Cancelling also delivers their end callbacks,
     * so listeners that hide the layout still run.
     */
    private void cancelAnimators() {
        if (animatorSet != null && animatorSet.isStarted()) {
            animatorSet.cancel();
        }

        if (moveAnimator != null && moveAnimator.isStarted()) {
            moveAnimator.cancel();
        }

        if (fadeAnimator != null && fadeAnimator.isStarted()) {
            fadeAnimator.cancel();
        }
    }

    /**
     * Removes the move and fade listeners before cancelling. Otherwise cancel would run their end
     * callbacks, which hide this layout and pulse the target in the middle of a restart.
     */
    public void playShine() {

        if (animatorSet != null && animatorSet.isRunning()) {
            animatorSet.cancel();
        }

        if (moveAnimator != null) {
            moveAnimator.removeAllListeners();
        }
        if (fadeAnimator != null) {
            fadeAnimator.removeAllListeners();
        }
        cancelAnimators();

        // Starting state: the background is transparent at progress 0, the star is at zero size
        // and transparent, and the layout is back in place at full size after any earlier move.
        bgView.setAlpha(0.0f);
        bgView.setCurrentProgress(0.0f);
        starImage.setScaleX(0.0f);
        starImage.setScaleY(0.0f);
        starImage.setAlpha(0.0f);

        setTranslationX(0);
        setTranslationY(0);
        setScaleX(1.0f);
        setScaleY(1.0f);

        animatorSet = new AnimatorSet();

        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(0.2f, 1f);
        scaleAnimator.setDuration(400);
        scaleAnimator.setStartDelay(0);
        scaleAnimator.setInterpolator(overshootInterpolator);
        scaleAnimator.addUpdateListener(this::applyStarScale);
        scaleAnimator.addListener(new AnimationEndListener() {
            // Makes bgView visible when the pop-in starts, because the previous burst's end
            // listener hid it.
            @Override
            public void onAnimationStart(Animator animation) {
                bgView.setVisibility(VISIBLE);
            }
        });

        ValueAnimator progressAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        progressAnimator.setDuration(900);
        progressAnimator.setInterpolator(accelerateInterpolator);
        progressAnimator.addUpdateListener(this::applyBgProgress);
        // On Android animators, cancel is followed by end, so this flag keeps a cancelled burst
        // from starting the move phase. A new listener is built on each playShine, so the flag
        // starts false every run.
        progressAnimator.addListener(new AnimationEndListener() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                bgView.setVisibility(INVISIBLE);
                if (!canceled) {
                    startMoveToLocal();
                }
            }
        });

        animatorSet.playTogether(scaleAnimator, progressAnimator);
        // The pop-in (0.2 to 1 over 400 ms) and the burst (0 to 1 over 900 ms) both begin 100 ms
        // after this call.
        animatorSet.setStartDelay(100);
        animatorSet.start();
    }

    /**
     * Called for changes of this view or an ancestor. Any change to VISIBLE replays the shine from
     * the start. Hiding cancels whatever remains, including when the layout hides itself at the
     * end of a phase.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility != View.VISIBLE) {
            cancelAnimators();
        } else {
            playShine();
        }
    }

    /**
     * When the window stops being visible, only the burst set and the move are cancelled, and only
     * if running. Cancelling the set marks the burst as cancelled, so no move follows.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            if (animatorSet != null && animatorSet.isRunning()) {
                animatorSet.cancel();
            }

            if (moveAnimator != null && moveAnimator.isRunning()) {
                moveAnimator.cancel();
            }
        }
    }

    /**
     * Target the star flies to. It is read when the burst ends and cleared after the move
     * completes, so it must be set again before each playShine that should use it.
     */
    public void setGoneLocalView(ImageView view) {
        localView = view;
    }
}
