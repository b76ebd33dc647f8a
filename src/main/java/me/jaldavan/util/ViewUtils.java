/*
 * Static helpers for Android views: click debouncing, property animations on translation, alpha,
 * scale, size and padding, tag chips built from profile data, screen metrics, themed backgrounds,
 * RecyclerView scrolling, and a save-image flow. Many animation helpers store their ValueAnimator
 * in the view tag R.id.anim. A later call reads that tag to cancel the animator, resume from its
 * current value, or return it unchanged. Click debouncing keeps a timestamp in tag
 * R.id.last_click_time, and temporary disabling goes through one main-looper Handler that holds
 * views weakly. Saving an image runs from a bottom sheet, through a storage permission request, to
 * a file copy and a MediaStore insert.
 */
package me.jaldavan.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.AnimRes;
import android.support.annotation.AttrRes;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import com.allaren.image.ImageEngine;
import com.allaren.image.cache.disk.DiskCacheEntry;
import com.allaren.image.request.ImageError;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.LoadListener;
import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.LoadResult;
import com.allaren.image.request.Priority;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.RequestExecutor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.model.bean.HobbyBean;
import me.jaldavan.model.bean.MateStandardBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.event.PostChangeEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.view.center.CenterFlowInfoEditItem;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.AnimationEndListener;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.util.touch.ScaleTouchListener;
import me.jaldavan.widget.FlowLayout;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.font.CenteredImageSpan;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

public class ViewUtils {

    /**
     * These interpolators are shared by every animation started here instead of being allocated
     * per call; they hold no per-animation state, so one instance can drive many animators at
     * once.
     */
    public static final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    /**
     * Tension 2.0 overshoots farther past the end value before settling than the 1.2 variant
     * below, so animated values briefly exceed 1 when driving a 0..1 range.
     */
    public static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(2.0f);
    public static final OvershootInterpolator softOvershootInterpolator = new OvershootInterpolator(1.2f);
    /**
     * Reused buffer that refreshDisplayMetrics overwrites on every screen-size query, so the width
     * and height read from it always come from the most recent call and context.
     */
    private static DisplayMetrics displayMetrics = new DisplayMetrics();
    /**
     * Bound to the main looper so setClickable runs on the UI thread wherever
     * disableClickTemporarily was called from. Messages carry a WeakReference, so a pending
     * re-enable does not keep a removed view alive, and a view collected before the delay ends is
     * simply skipped.
     */
    private static Handler clickResetHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 1000 is the message code disableClickTemporarily stamps on its messages; messages
            // with any other code are left to the base Handler.
            if (msg.what == 1000) {
                Object obj = msg.obj;
                if (obj instanceof WeakReference) {
                    View v = (View) ((WeakReference) obj).get();
                    if (v != null) v.setClickable(true);
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The animator is recorded under R.id.anim so cancelViewAnimation and the other tag-aware
     * helpers can find it later.
     */
    private static void startTagAnimator(View view, ValueAnimator animator) {
        view.setTag(R.id.anim, animator);
        animator.start();
    }

    /**
     * Acts only on animators that stored themselves under R.id.anim; a finished animator or an
     * empty tag is ignored. ValueAnimator.cancel fires onAnimationCancel and then onAnimationEnd,
     * so end-of-animation visibility changes in those listeners still run.
     */
    public static void cancelViewAnimation(View view) {
        Object tag = view.getTag(R.id.anim);
        if (tag != null && tag instanceof ValueAnimator) {
            ValueAnimator anim = (ValueAnimator) tag;
            if (anim.isRunning()) {
                anim.cancel();
            }
        }
    }

    /**
     * 判断view是否是最近被点击了，距离为300
     */
    public static boolean isRecentlyClicked(View v) {
        return isRecentlyClickedWithin(v, 300);
    }

    /**
     * 判断view是否在指定时间clickDuration内被点击了
     */
    public static boolean isRecentlyClickedWithin(View v, long clickDuration) {
        long now = System.currentTimeMillis();
        // A duration of zero or less disables the check: the click is always accepted and the
        // timestamp is refreshed.
        if (clickDuration > 0) {
            Long lastClickTime = (Long) v.getTag(R.id.last_click_time);
            // The timestamp is refreshed only when a click is accepted, so rejected taps do not
            // extend the window. With 300 ms, taps at 0, 200 and 350 ms give false, true, false,
            // because 350 - 0 exceeds 300 while 200 - 0 does not.
            if (lastClickTime != null && now - lastClickTime <= clickDuration) return true;
        }
        v.setTag(R.id.last_click_time, now);
        return false;
    }

    /**
     * 暂时禁止点击，300ms后恢复
     */
    public static void disableClickTemporarily(View v) {
        disableClickTemporarily(v, 300L);
    }

    /**
     * 暂时禁止点击
     *
     * @param duration 恢复可点击前的时间
     */
    public static void disableClickTemporarily(View v, long duration) {
        // A null view is ignored, so callers may pass the result of findViewById directly.
        if (v == null) return;
        // Each call posts its own message. Overlapping calls therefore re-enable at the earliest
        // deadline: a 300 ms call at t=0 and another at t=100 both end with the view clickable at
        // t=300.
        v.setClickable(false);
        Message m = Message.obtain();
        m.obj = new WeakReference<>(v);
        m.what = 1000;
        clickResetHandler.sendMessageDelayed(m, duration);
    }

    @Deprecated
    public static ValueAnimator slideTo(View view, float xTo, float yTo, boolean appear) {
        // Same as slideToWithListener with no listener attached.
        return slideToWithListener(view, xTo, yTo, appear, null);
    }

    @Deprecated
    public static ValueAnimator slideToWithListener(final View view, float xTo, float yTo, final boolean appear, Animator.AnimatorListener listener) {
        // A running animator from an earlier call is cancelled first. The new listener is also
        // added to that old animator before the cancel, so the caller receives the interrupted
        // animation's cancel and end callbacks as well.
        Object tag = view.getTag(R.id.anim);
        if (tag != null && tag instanceof ValueAnimator) {
            ValueAnimator anim = (ValueAnimator) tag;
            if (anim.isRunning()) {
                if (listener != null) {
                    anim.addListener(listener);
                }
                anim.cancel();
            }
        }
        // The run starts from the current translation, not from zero. Interrupting a slide mid-way
        // therefore continues smoothly from where the view stopped.
        float xFrom = view.getTranslationX();
        float yFrom = view.getTranslationY();
        float xAmount = xTo - xFrom;
        float yAmount = yTo - yFrom;
        // Animates a 0..1 progress value that updateTranslationAndAlpha maps onto the offsets, so
        // alpha can follow the same progress as the movement.
        ValueAnimator winAnim = ValueAnimator.ofFloat(0f, 1f);
        if (listener != null) {
            winAnim.addListener(listener);
        }
        winAnim.setDuration(200);
        winAnim.setInterpolator(decelerateInterpolator);
        // setFrameDelay is static on ValueAnimator and changes the requested frame delay for every
        // animator in the process, not just this one.
        ValueAnimator.setFrameDelay(10);
        // Alpha is set before start so an appearing view does not flash at full opacity before the
        // first update frame.
        view.setAlpha(appear ? 0f : 1f);
        winAnim.addUpdateListener((animation) -> updateTranslationAndAlpha(view, xFrom, xAmount, yFrom, yAmount, appear, animation));
        winAnim.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // Visibility switches to VISIBLE when the animator starts, so a GONE view can
                // slide in. The end listener hides the view only for a disappearing slide, and
                // because cancel also fires onAnimationEnd, an interrupted slide-out still ends
                // GONE.
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!appear) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        winAnim.start();
        view.setTag(R.id.anim, winAnim);
        return winAnim;
    }

    /**
     * Linear mapping of progress onto both axes. Example: xFrom 0, xTo 100 and factor 0.25 give
     * translationX 25, with alpha 0.25 when appearing or 0.75 when disappearing.
     */
    private static void updateTranslationAndAlpha(View view, float xFrom, float xAmount, float yFrom, float yAmount, boolean appear, ValueAnimator animation) {
        Float factor = (Float) animation.getAnimatedValue();
        view.setTranslationX(xFrom + xAmount * factor);
        view.setTranslationY(yFrom + yAmount * factor);
        view.setAlpha(appear ? factor : 1 - factor);
    }

    @Deprecated
    public static ValueAnimator translateTo(View view, int xTo, int yTo) {
        Object tag = view.getTag(R.id.anim);
        if (tag != null && tag instanceof ValueAnimator) {
            ValueAnimator anim = (ValueAnimator) tag;
            if (anim.isRunning()) {
                anim.cancel();
            }
        }
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
        float xFrom = view.getTranslationX();
        float yFrom = view.getTranslationY();
        float xAmount = xTo - xFrom;
        float yAmount = yTo - yFrom;
        ValueAnimator winAnim = ValueAnimator.ofFloat(0f, 1f);
        winAnim.setInterpolator(decelerateInterpolator);
        ValueAnimator.setFrameDelay(10);
        winAnim.addUpdateListener((animation) -> updateTranslationXY(view, xFrom, xAmount, yFrom, yAmount, animation));
        winAnim.start();
        view.setTag(R.id.anim, winAnim);
        return winAnim;
    }

    private static void updateTranslationXY(View view, float xFrom, float xAmount, float yFrom, float yAmount, ValueAnimator animation) {
        Float factor = (Float) animation.getAnimatedValue();
        view.setTranslationX(xFrom + xAmount * factor);
        view.setTranslationY(yFrom + yAmount * factor);
    }

    @Deprecated
    public static ValueAnimator animateTranslationAxis(View view, int axis, float from, float to, int duration) {
        cancelViewAnimation(view);
        if (duration == 0 || from == to) {
            if (axis == 0) {
                view.setTranslationX(to);
            } else {
                view.setTranslationY(to);
            }
            return null;
        }
        // clearAnimation stops only a legacy view Animation that could overlay the transform;
        // property animators were already cancelled by cancelViewAnimation above.
        view.clearAnimation();
        ValueAnimator animation = ValueAnimator.ofFloat(from, to);
        animation.setDuration(duration);
        animation.addUpdateListener(animation1 -> updateTranslation(axis, view, animation1));
        startTagAnimator(view, animation);
        return animation;
    }

    private static void updateTranslation(int axis, View view, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        if (axis == 0) {
            view.setTranslationX(value);
        } else {
            view.setTranslationY(value);
        }
    }

    public static void setDefaultTouchFeedback(View view) {
        // Shrinks the view to 95% while pressed, using the 250 ms timing from scaleDownTo.
        scaleDownTo(view, 0.95f);
    }

    public static void scaleDownTo(View view, float scale) {
        setTouchFeedback(view, scale, 250);
    }

    /**
     * Installing the ScaleTouchListener replaces any OnTouchListener the view already had; a null
     * view is ignored.
     */
    public static void setTouchFeedback(View view, float scale, long duration) {
        if (view == null) return;
        view.setOnTouchListener(new ScaleTouchListener(view)
                .setScale(scale)
                .setDuration2(duration));
    }

    /**
     * Runs for a fixed 500 ms and uses the strong overshoot interpolator by default, so progress
     * passes 1 near the end. The view `from` grows and fades in while `to` shrinks and fades out.
     */
    public static ValueAnimator crossFade(final View from, final View to, Interpolator interpolator) {
        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(500);
        animator.setInterpolator(interpolator != null ? interpolator : overshootInterpolator);
        ValueAnimator.setFrameDelay(10);
        animator.addUpdateListener((animation) -> updateCrossFade(from, to, animation));
        animator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // At start, `from` is made transparent before it becomes visible, and the first
                // update scales it from 0, so it never appears at full size first.
                from.setAlpha(0);
                from.setVisibility(View.VISIBLE);
                to.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // At the end `to` is hidden and its alpha and scale are reset to 1, so it can be
                // shown again later without stale values; `from` finishes at full opacity.
                from.setAlpha(1.0f);
                to.setVisibility(View.INVISIBLE);
                to.setAlpha(1.0f);
                to.setScaleX(1.0f);
                to.setScaleY(1.0f);
            }
        });
        animator.start();
        return animator;
    }

    /**
     * Scale of `from` follows the raw value, including overshoot above 1. The other properties
     * change only while the value is at most 1. Example: 0.4 gives `from` scale and alpha 0.4 and
     * `to` alpha and scale 0.6. At 1.1 only `from` grows, to 1.1, so alpha never goes above 1 and
     * `to`'s scale never goes negative.
     */
    private static void updateCrossFade(View from, View to, ValueAnimator animation) {
        Float val = (Float) animation.getAnimatedValue();
        from.setScaleX(val);
        from.setScaleY(val);
        if (val <= 1.0f) {
            from.setAlpha(val);
            to.setAlpha(1 - val);
            to.setScaleX(1 - val);
            to.setScaleY(1 - val);
        }
    }

    @Deprecated
    public static void slideInFromRight(final View view, int duration) {
        Object tag = view.getTag(R.id.anim);
        // The slide starts one view width to the right of its resting place, unless a tagged
        // animator is running. In that case it resumes from that animator's current value, which
        // must be a Float.
        float start = view.getWidth();
        if (tag != null && tag instanceof ValueAnimator) {
            ValueAnimator anim = (ValueAnimator) tag;
            if (anim.isRunning()) {
                // Cancelling fires the old animator's end listener first, for example
                // slideOutToLeft setting INVISIBLE. This animator's start listener runs afterwards
                // and sets VISIBLE, so the view ends up shown.
                start = (Float) anim.getAnimatedValue();
                anim.cancel();
            }
        }
        ValueAnimator winAnim = ValueAnimator.ofFloat(start, 0);
        // Zero or a negative duration keeps ValueAnimator's default duration.
        if (duration > 0) {
            winAnim.setDuration(duration);
        }
        winAnim.setInterpolator(decelerateInterpolator);
        winAnim.addUpdateListener((animation) -> updateTranslationXReverse(view, animation));
        winAnim.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // A view resting at translation 0 is pushed to its width before it is made
                // visible, so it is not drawn in its final spot before the first frame.
                if (view.getTranslationX() == 0) {
                    view.setTranslationX(view.getWidth());
                }
                view.setVisibility(View.VISIBLE);
            }
        });
        winAnim.start();
        view.setTag(R.id.anim, winAnim);
    }

    /**
     * Writes the animated value straight into translationX; used by slideOutToLeft.
     */
    private static void updateTranslationX(View view, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        view.setTranslationX(value);
    }

    /**
     * Writes the animated value straight into translationX; used by slideInFromRight.
     */
    private static void updateTranslationXReverse(View view, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        view.setTranslationX(value);
    }

    public static void popInThenFadeOut(final View view, int duration, int delay, final int fadeOutDelay) {
        // A view that is already VISIBLE is left alone, so repeated calls while the tag is showing
        // do nothing. Otherwise the view stays GONE through the start delay.
        if (view.getVisibility() == View.VISIBLE) return;
        view.setVisibility(View.GONE);
        ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
        animation.setDuration(duration);
        animation.setStartDelay(delay);
        // The overshoot makes the view grow past full size before settling, while
        // updateAlphaAndScale caps alpha at 1.
        animation.setInterpolator(overshootInterpolator);
        animation.addUpdateListener(animation1 -> updateAlphaAndScale(view, animation1));
        animation.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Once the pop-in ends, the fade-out is chained with a fixed 200 ms duration after
                // fadeOutDelay, ending with the view GONE.
                fadeOutAndHide(view, 200, fadeOutDelay);
            }
        });
        animation.start();
    }

    /**
     * Example: an overshoot value of 1.15 gives alpha 1 and scale 1.15 on both axes.
     */
    private static void updateAlphaAndScale(View view, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        view.setAlpha(value > 1 ? 1 : value);
        view.setScaleX(value);
        view.setScaleY(value);
    }

    @Deprecated
    public static void slideOutToLeft(final View view, int duration) {
        Object tag = view.getTag(R.id.anim);
        float start = 0;
        if (tag != null && tag instanceof ValueAnimator) {
            ValueAnimator anim = (ValueAnimator) tag;
            if (anim.isRunning()) {
                start = (Float) anim.getAnimatedValue();
                anim.cancel();
            }
        }
        ValueAnimator animation = ValueAnimator.ofFloat(start, view.getWidth());
        if (duration > 0) {
            animation.setDuration(duration);
        }
        animation.setInterpolator(decelerateInterpolator);
        animation.addUpdateListener((animation1) -> updateTranslationX(view, animation1));
        animation.addListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.INVISIBLE);
            }
        });
        animation.start();
        view.setTag(R.id.anim, animation);
    }

    @Deprecated
    public static void expandFromZero(final View view, final int axis, int duration) {
        if (view.getVisibility() == View.VISIBLE) return;
        // Alpha 0 hides the view until the animator starts and the first update has set its size
        // near zero, so it does not show at full size for a frame.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int width = params.width;
        final int height = params.height;
        ValueAnimator animation = ValueAnimator.ofFloat(0.f, axis == 0 ? width : height);
        animation.setDuration(duration);
        animation.addUpdateListener(animation1 -> updateSizeReverse(axis, params, view, animation1));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                view.setAlpha(1f);
            }
        });
        animation.start();
    }

    /**
     * Truncates the float to an int and writes it into the shared params object. Re-applying the
     * params with setLayoutParams is what triggers the relayout.
     */
    private static void updateSizeReverse(int axis, ViewGroup.LayoutParams params, View view, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        if (axis == 0) {
            params.width = (int) value;
        } else {
            params.height = (int) value;
        }
        view.setLayoutParams(params);
    }

    @Deprecated
    public static void collapseToZero(final View view, final int axis, int duration) {
        if (view.getVisibility() == View.GONE) return;
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int width = params.width;
        final int height = params.height;
        ValueAnimator animation = ValueAnimator.ofFloat(axis == 0 ? width : height, 0.f);
        animation.setDuration(duration);
        animation.addUpdateListener(animation1 -> updateSize(axis, params, view, animation1));
        animation.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                view.setVisibility(View.GONE);
                if (axis == 0) {
                    params.width = width;
                } else {
                    params.height = height;
                }
                view.setLayoutParams(params);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End delegates to the cancel handler, so completion and cancellation leave the
                // same state. On a cancel both callbacks fire, and the restore simply runs twice
                // with the same values.
                onAnimationCancel(animation);
            }
        });
        animation.start();
    }

    private static void updateSize(int axis, ViewGroup.LayoutParams params, View view, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        if (axis == 0) {
            params.width = (int) value;
        } else {
            params.height = (int) value;
        }
        view.setLayoutParams(params);
    }

    @Deprecated
    public static void animateHeight(@NonNull View view, int from, int to, @Nullable Animator.AnimatorListener listener, int delay) {
        // Uses a 300 ms duration.
        animateHeightWithDuration(view, from, to, listener, delay, 300L);
    }

    @Deprecated
    public static void animateHeightWithDuration(@NonNull View view, int from, int to,
                                                 @Nullable Animator.AnimatorListener listener, int delay, long duration) {
        // A running tagged animator is cancelled first, which fires its end listener; for a
        // collapse in progress that hides the view.
        Object tag = view.getTag(R.id.anim);
        if (tag != null && tag instanceof ValueAnimator) {
            ValueAnimator anim = (ValueAnimator) tag;
            if (anim.isRunning()) {
                anim.cancel();
            }
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // When the params already hold the target height, nothing is animated. Only visibility is
        // set: VISIBLE for a positive target, GONE for zero or a negative one.
        if (params.height == to) {
            if (to > 0) {
                view.setVisibility(View.VISIBLE);
            } else {
                view.setVisibility(View.GONE);
            }
            return;
        }
        // The larger endpoint drives a negative top padding, so content is shifted up by the part
        // not yet revealed. Example: 0 to 200 at value 50 gives height 50 and paddingTop -150,
        // showing the bottom 50 px of the content.
        int maxHeight = Math.max(from, to);
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(duration);
        // Expanding from zero overrides both the interpolator and the duration argument with a 400
        // ms decelerate curve.
        if (from == 0 && to > 0) {
            animator.setInterpolator(new DecelerateInterpolator(2));
            animator.setDuration(400);
        }
        animator.setStartDelay(delay);
        animator.addUpdateListener(animation -> updatePaddedHeight(params, view, maxHeight, animation));
        animator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                if (to > 0) {
                    view.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (to <= 0) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        // The caller's listener is added after the internal one, so its onAnimationEnd runs after
        // the internal listener has set the view GONE.
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
        view.setTag(R.id.anim, animator);
    }

    /**
     * Left, right and bottom padding are overwritten with 0 on every frame; only the top padding
     * carries the offset.
     */
    private static void updatePaddedHeight(ViewGroup.LayoutParams params, View view, int maxHeight, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        params.height = (int) value;
        view.setPadding(0, -(int) (maxHeight - value), 0, 0);
        view.setLayoutParams(params);
    }

    @Deprecated
    public static void fadeInWithListener(View view, int duration, Animator.AnimatorListener listener) {
        // An already visible view only gets its alpha forced to 1. The listener is neither
        // attached nor called in that case.
        if (view.getVisibility() == View.VISIBLE) {
            view.setAlpha(1f);
            return;
        }
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);

        ValueAnimator animation = ValueAnimator.ofFloat(0.f, 1.f);
        animation.setDuration(duration);
        animation.addUpdateListener((alphaAnimation) -> updateAlphaFromAnimator(view, alphaAnimation));
        if (listener != null) {
            animation.addListener(listener);
        }
        animation.start();
    }

    private static void updateAlphaFromAnimator(View view, ValueAnimator alphaAnimation) {
        float value = (Float) alphaAnimation.getAnimatedValue();
        view.setAlpha(value);
    }

    @Deprecated
    public static void fadeIn(final View view, int duration) {
        // Same as fadeInWithListener with no listener.
        fadeInWithListener(view, duration, null);
    }

    /**
     * Replaces only the top padding and keeps the other three sides as they are at each frame.
     */
    private static void updatePaddingTop(View view, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        view.setPadding(view.getPaddingLeft(),
                (int) value, view.getPaddingRight(), view.getPaddingBottom());
    }

    @Deprecated
    public static ValueAnimator animatePaddingTop(View view, int from, int to, int duration) {
        view.clearAnimation();
        if (duration == 0) {
            view.setPadding(view.getPaddingLeft(), to, view.getPaddingRight(), view.getPaddingBottom());
            return null;
        }
        ValueAnimator animation = ValueAnimator.ofFloat(from, to);
        animation.setDuration(duration);
        animation.addUpdateListener(animation1 -> updatePaddingTop(view, animation1));
        animation.start();
        return animation;
    }

    /**
     * Same contract as animatePaddingTop for the bottom side. The other sides are re-read on every
     * frame, so changes made to them during the animation are kept.
     */
    public static ValueAnimator animatePaddingBottom(View view, int from, int to, int duration) {
        view.clearAnimation();
        if (duration == 0) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), to);
            return null;
        }
        ValueAnimator animation = ValueAnimator.ofFloat(from, to);
        animation.setDuration(duration);
        animation.addUpdateListener(animation1 -> view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                view.getPaddingRight(), (int) (float) (Float) animation1.getAnimatedValue()));
        animation.start();
        return animation;
    }

    /**
     * Slides the view distance pixels to the right over duration ms, after delay ms, then hides it.
     */
    public static ValueAnimator slideOutToRight(final View view, int distance, int delay, int duration) {
        // Starts from the current translation, so the slide adds to any existing offset. Because
        // cancel also fires onAnimationEnd, a cancelled slide still hides the view.
        ValueAnimator animator = ValueAnimator.ofFloat(view.getTranslationX(), view.getTranslationX() + distance);
        animator.setStartDelay(delay);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> view.setTranslationX((Float) animation.getAnimatedValue()));
        animator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(View.GONE);
            }
        });
        animator.start();
        return animator;
    }

    /**
     * Makes the view react to touches up to 12dp outside its bounds, through its parent.
     */
    public static void expandTouchArea(final View view) {
        // A view whose parent is not a View, such as the root of a hierarchy, has no parent to
        // receive the delegate, so the call does nothing.
        if (view == null || !(view.getParent() instanceof View)) return;
        final View parent = (View) view.getParent();
        // Posted to the parent so the hit rect is read after layout, since before layout it is
        // empty. A parent holds only one TouchDelegate, so calling this for a second child of the
        // same parent replaces the first child's enlarged area.
        parent.post(() -> {
            android.graphics.Rect bounds = new android.graphics.Rect();
            view.getHitRect(bounds);
            int extra = DensityUtils.dp2px(12f);
            // A negative inset grows the rect by `extra` on every side. Example: a 100 px wide
            // rect with extra 30 becomes 160 px wide.
            bounds.inset(-extra, -extra);
            parent.setTouchDelegate(new android.view.TouchDelegate(bounds, view));
        });
    }

    @Deprecated
    public static ValueAnimator animateHeightBetween(View view, int from, int to, int duration) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        ValueAnimator animation = ValueAnimator.ofInt(from, to);
        animation.setDuration(duration);
        animation.addUpdateListener(animation1 -> updateFixedHeight(params, view, animation1));
        animation.start();
        return animation;
    }

    /**
     * Casts to Integer because the animators using this helper are built with ofInt.
     */
    private static void updateFixedHeight(ViewGroup.LayoutParams params, View view, ValueAnimator animation) {
        params.height = (Integer) animation.getAnimatedValue();
        view.setLayoutParams(params);
    }

    private static void updateHeight(ViewGroup.LayoutParams params, View view, ValueAnimator animation) {
        params.height = (Integer) animation.getAnimatedValue();
        view.setLayoutParams(params);
    }

    /**
     * 展开或收起group，indicator随之翻转
     */
    @Deprecated
    public static ValueAnimator toggleExpand(@NonNull ViewGroup group, @Nullable View indicator, int height) {
        // A running tagged animator is returned unchanged, so taps during the animation do not
        // start a second one.
        Object tag = group.getTag(R.id.anim);
        if (tag != null && tag instanceof ValueAnimator) {
            ValueAnimator anim = (ValueAnimator) tag;
            if (anim.isRunning()) {
                return anim;
            }
        }
        ViewGroup.LayoutParams params = group.getLayoutParams();
        int start;
        // Direction comes from the current params height. A positive height collapses, animating
        // from height to |height - height| = 0. Zero, or a negative constant such as WRAP_CONTENT,
        // expands from 0 to |height|. No duration is set, so the default applies.
        if (params.height > 0) {
            start = height;
        } else {
            start = 0;
        }
        ValueAnimator animation = ValueAnimator.ofFloat(start, Math.abs(height - start));
        animation.addUpdateListener(animation1 -> updateHeightWithRotation(params, group, height, indicator, animation1));
        animation.start();
        group.setTag(R.id.anim, animation);
        return animation;
    }

    /**
     * Uses the same negative top padding trick as updatePaddedHeight. The indicator's rotationX
     * follows the progress: with height 200, a value of 100 gives 90 degrees and a fully open
     * group gives 180.
     */
    private static void updateHeightWithRotation(ViewGroup.LayoutParams params,
                                                 ViewGroup group, int maxHeight, View view, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        params.height = (int) value;
        group.setPadding(0, -(int) (maxHeight - value), 0, 0);
        group.setLayoutParams(params);
        float rotation = value / maxHeight * 180;
        if (view != null) {
            view.setRotationX(rotation);
        }
    }

    @Deprecated
    public static ValueAnimator animateHeightTo(View view, int to, int duration) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        ValueAnimator animation = ValueAnimator.ofInt(params.height, to);
        animation.setDuration(duration);
        animation.addUpdateListener(animation1 -> updateHeight(params, view, animation1));
        animation.start();
        return animation;
    }

    private static void updateAlpha(View fadingView, ValueAnimator animation) {
        fadingView.setAlpha((Float) animation.getAnimatedValue());
    }

    @Deprecated
    public static void fadeView(final View view, final long duration, final boolean appear) {
        // Returns early when appearing onto a fully visible, opaque view, or when fading out a
        // view that is already INVISIBLE. A GONE view still runs the fade-out and ends INVISIBLE.
        if (appear && view.getVisibility() == View.VISIBLE && view.getAlpha() == 1.0f) return;
        if (!appear && view.getVisibility() == View.INVISIBLE) return;
        // Zero or a negative duration selects 300 ms.
        final long activeDuration = duration <= 0 ? 300 : duration;
        // view.animate() returns the view's single ViewPropertyAnimator, so a new call replaces
        // the earlier alpha animation. The listener set here stays on that animator for later
        // animate() calls on the view until it is replaced.
        view.animate().alpha(appear ? 1.0f : 0.f).setDuration(activeDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        if (appear) view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (!appear) view.setVisibility(View.INVISIBLE);
                    }
                }).start();
    }

    @Deprecated
    public static void fadeViewNoDelay(View v, boolean appear) {
        // -1 makes fadeView fall back to its 300 ms default.
        fadeView(v, -1, appear);
    }

    @Deprecated
    public static void fadeOutView(View view, int duration) {
        // Fades out at once, with no start delay.
        fadeOutAndHide(view, duration, 0);
    }

    @Deprecated
    public static void fadeOutAndHide(View view, int duration, int delay) {
        // Null and GONE views are ignored, but an INVISIBLE view still runs and ends GONE. Alpha
        // is left at 0 afterwards, so showing the view again requires restoring alpha, as
        // fadeInWithListener does.
        if (view == null) return;
        if (view.getVisibility() == View.GONE) return;
        ValueAnimator animation = ValueAnimator.ofFloat(1, 0);
        animation.setDuration(duration);
        animation.setStartDelay(delay);
        animation.addUpdateListener((alphaAnimation) -> updateAlpha(view, alphaAnimation));
        animation.addListener(new AnimationEndListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End delegates to the cancel handler, so a finished or an interrupted fade both
                // leave the view GONE.
                onAnimationCancel(animation);
            }
        });
        animation.start();
    }

    @Deprecated
    public static ValueAnimator pulseView(View view) {
        // A running tagged animator is returned as is, so repeated calls while it runs do not
        // restart the pulse.
        Object tag = view.getTag(R.id.anim);
        if (tag != null && tag instanceof ValueAnimator) {
            ValueAnimator anim = (ValueAnimator) tag;
            if (anim.isRunning()) {
                return anim;
            }
        }
        // The three keyframes scale the view up to 1.2 halfway through the 400 ms and back to 1.
        ValueAnimator growAnim = ValueAnimator.ofFloat(1, 1.2f, 1);
        growAnim.setDuration(400);
        growAnim.setInterpolator(decelerateInterpolator);
        ValueAnimator.setFrameDelay(10);
        growAnim.addUpdateListener((anim) -> updateScale(view, anim));
        growAnim.start();
        view.setTag(R.id.anim, growAnim);
        return growAnim;
    }

    private static void updateScale(View view, ValueAnimator anim) {
        Float cur = (Float) anim.getAnimatedValue();
        view.setScaleX(cur);
        view.setScaleY(cur);
    }

    public static CharSequence getBadgedString(Context context, @StringRes int id) {
        // The string resource is passed through buildBadgedText so a {V} marker in it is drawn as
        // an icon.
        return buildBadgedText(context.getResources().getString(id));
    }

    /**
     * Null input gives an empty string. Only the first "{V}" is covered by the icon span, spanning
     * its three characters, and the underlying text still contains them. Example: "Name{V}" gets
     * the span over 4..7; text without the marker is returned unchanged as a plain String.
     */
    public static CharSequence buildBadgedText(String pre) {
        if (pre == null) {
            return "";
        }
        String badge = "{V}";
        int badgeIndex = pre.indexOf(badge);
        if (badgeIndex >= 0) {
            SpannableString span = new SpannableString(pre);
            span.setSpan(new CenteredImageSpan(App.appContext, R.drawable.ic_plus_v_new),
                    badgeIndex,
                    badgeIndex + badge.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return span;
        } else {
            return pre;
        }
    }

    @Nullable
    public static TextView addTagView(FlowLayout container, String s, int type) {
        // Empty text gives null and adds nothing, so callers must check the result before using
        // it.
        if (StringUtils.isEmpty(s)) return null;
        TextView textView = new TextView(App.appContext);
        textView.setText(s);
        // Types 1 to 5 each pick a text style, background and padding; any other value falls
        // through to the last branch.
        if (type == 1) {
            textView.setTextAppearance(App.appContext, R.style.font_black_small);
            textView.setBackgroundColor(0xFFF6F6F7);
            textView.setPadding(DensityUtils.dpToPx(6), DensityUtils.dpToPx(4), DensityUtils.dpToPx(6), DensityUtils.dpToPx(4));
        } else if (type == 2) {
            textView.setTextAppearance(App.appContext, R.style.font_black_small);
            textView.setBackgroundColor(0xFFEDEDED);
            textView.setPadding(DensityUtils.dpToPx(6), DensityUtils.dpToPx(3), DensityUtils.dpToPx(6), DensityUtils.dpToPx(3));
        } else if (type == 3) {
            textView.setTextAppearance(App.appContext, R.style.font_black_light_middle);
            textView.setBackgroundResource(R.drawable.btn_bg_red_stroke_big_corner);
            // The color is set after setTextAppearance so it overrides the color coming from the
            // style.
            textView.setTextColor(0xFFFF7C8B);
            textView.setPadding(DensityUtils.dpToPx(10), DensityUtils.dpToPx(5), DensityUtils.dpToPx(10), DensityUtils.dpToPx(5));
        } else if (type == 4) {
            textView.setTextAppearance(App.appContext, R.style.font_black_light_middle);
            textView.setBackgroundResource(R.drawable.btn_bg_theme_stroke_big_corner);
            textView.setPadding(DensityUtils.dpToPx(10), DensityUtils.dpToPx(5), DensityUtils.dpToPx(10), DensityUtils.dpToPx(5));
        } else if (type == 5) {
            textView.setTextAppearance(App.appContext, R.style.font_select_small);
            textView.setBackgroundResource(R.drawable.bg_black_stroke_corner_small);
            textView.setPadding(DensityUtils.dpToPx(10), DensityUtils.dpToPx(5), DensityUtils.dpToPx(10), DensityUtils.dpToPx(5));
        } else {
            textView.setTextAppearance(App.appContext, R.style.font_gray_small);
            textView.setBackgroundResource(R.drawable.bg_info_tag);
            textView.setPadding(DensityUtils.dpToPx(10), DensityUtils.dpToPx(5), DensityUtils.dpToPx(10), DensityUtils.dpToPx(5));
        }
        container.addView(textView);
        return textView;
    }

    public static void playLayoutAnimation(@NonNull ViewGroup group) {
        // Uses the layout_anim animation resource for each child.
        playLayoutAnimationWith(group, R.anim.layout_anim);
    }

    public static void playLayoutAnimationWith(@NonNull ViewGroup group, @AnimRes int animId) {
        // Null checks guard callers that ignore the NonNull annotation.
        if (group == null) return;
        final Context context = group.getContext();
        if (context == null) return;
        Animation animation = AnimationUtils.loadAnimation(context, animId);
        LayoutAnimationController controller = new LayoutAnimationController(animation);
        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
        // The delay is a fraction of the child animation's duration. With a 300 ms animation, each
        // child starts 90 ms after the one before, in child order.
        controller.setDelay(0.3f);
        group.setLayoutAnimation(controller);
        group.startLayoutAnimation();
    }

    public static void startAnimatorWithLayer(ViewPropertyAnimator animator) {
        if (animator == null) return;
        // withLayer exists from API 16. It renders the view in a hardware layer for the run and
        // removes the layer afterwards; older devices start without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animator = animator.withLayer();
        }
        animator.start();
    }

    public static void addClearButton(final EditText editText) {
        // The right compound drawable works as a clear button. Clearing the text triggers the
        // watcher below, which then removes the icon.
        editText.setOnCompoundRightClickListener((editText1) -> clearText(editText1));
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Index 2 is the right drawable in the left, top, right, bottom order. The icon is
                // added only when missing and removed only when present, so each edit avoids
                // resetting the drawables.
                Drawable[] drawables = editText.getCompoundDrawables();
                if (s.length() > 0) {
                    if (drawables[2] == null) {
                        drawables[2] = App.appContext.getResources().getDrawable(R.drawable.ic_reg_edit_clear);
                        editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0],
                                drawables[1],
                                drawables[2],
                                drawables[3]);
                    }

                } else if (s.length() == 0) {
                    if (drawables[2] != null) {
                        drawables[2] = null;
                        editText.setCompoundDrawablesWithIntrinsicBounds(drawables[0],
                                drawables[1],
                                drawables[2],
                                drawables[3]);
                    }
                }
            }
        });
    }

    private static void clearText(EditText editText) {
        editText.setText("");
    }

    public static int getScreenHeightDefault() {
        return getScreenHeight(App.appContext);
    }

    /**
     * Refreshes the shared metrics from this context's default display and returns its pixel
     * height. That height depends on the current orientation.
     */
    public static int getScreenHeight(Context ctx) {
        refreshDisplayMetrics(ctx);
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidthDefault() {
        return getScreenWidth(App.appContext);
    }

    public static int getScreenWidth(Context ctx) {
        refreshDisplayMetrics(ctx);
        return displayMetrics.widthPixels;
    }

    private static void refreshDisplayMetrics(Context ctx) {
        Display display = ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
        }
        // From API 17, getRealMetrics reports the full display including system decorations; older
        // devices use getMetrics, which can exclude them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }
    }

    /**
     * Missing params always count as needing an update, so setViewSize can create them. Otherwise
     * an update is needed only when width or height differs.
     */
    public static boolean canUpdateSize(ViewGroup.LayoutParams params, int w, int h) {
        if (params == null) return true;
        boolean canUpdate = params.width != w || params.height != h;
        Logger.debug("canUpdate " + canUpdate);
        return canUpdate;
    }

    /**
     * Skips setLayoutParams when the size is unchanged, which avoids a needless relayout. A view
     * without params gets plain ViewGroup.LayoutParams of the given size.
     */
    public static void setViewSize(View view, int w, int h) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (canUpdateSize(params, w, h)) {
            if (params == null) {
                params = new ViewGroup.LayoutParams(w, h);
            } else {
                params.width = w;
                params.height = h;
            }
            view.setLayoutParams(params);
        }
    }

    public static boolean isSmallScreen() {
        // Compares the real pixel width with 700. The result can change with orientation because
        // the width is read fresh on each call.
        return getScreenWidthDefault() < 700;
    }

    public static void fillHobbyTags(FlowLayout container, List<HobbyBean> hobbyList) {
        // The container is cleared first, so refilling it does not duplicate tags. Every tag uses
        // style 5, and selected hobbies are marked selected.
        container.removeAllViews();
        if (hobbyList != null) {
            for (HobbyBean hb : hobbyList) {
                TextView tv = addTagView(container, hb.getName(), 5);
                if (tv != null && hb.isSelected()) {
                    tv.setSelected(true);
                }
            }
        }
    }

    public static void fillMateStandardTags(FlowLayout container, MateStandardBean info) {
        container.removeAllViews();
        // Range tags need both bounds positive. The single-value criteria are shown only when they
        // are 0 or more, and birthplace only from 1000 up. info must not be null, since it is read
        // without a check.
        if (info.getMinAge() > 0 && info.getMaxAge() > 0) {
            addTagView(container, info.getMinAge() + "岁-" + info.getMaxAge() + "岁", 5);
        }
        if (info.getMinHeight() > 0 && info.getMaxHeight() > 0) {
            addTagView(container, info.getMinHeight() + "cm-" + info.getMaxHeight() + "cm", 5);
        }
        if (info.getMinWeight() > 0 && info.getMaxWeight() > 0) {
            addTagView(container, info.getMinWeight() + "kg-" + info.getMaxWeight() + "kg", 5);
        }
        if (info.getIncome() >= 0) {
            addTagView(container, UserDataUtils.getIncomeName(info.getIncome()), 5);
        }
        if (info.getBirthPlace() >= 1000) {
            addTagView(container, "籍贯" + UserDataUtils.getProvinceName(info.getBirthPlace()), 5);
        }
        if (info.getDegree() >= 0) {
            addTagView(container, UserDataUtils.getDegreeName(info.getDegree()) + "及以上", 5);
        }
        if (info.getDrink() >= 0) {
            addTagView(container, UserDataUtils.getDrinkName(info.getDrink()) + "饮酒", 5);
        }
        if (info.getSmoke() >= 0) {
            addTagView(container, UserDataUtils.getDrinkName(info.getSmoke()) + "吸烟", 5);
        }
        if (info.getSingleChild() >= 0) {
            addTagView(container, UserDataUtils.getOnlyChildText(info.getSingleChild()), 5);
        }
    }

    public static void fillMateStandardTags(CenterFlowInfoEditItem container, MateStandardBean info) {
        // After refilling, the edit item recomputes whether its flow area should show.
        fillMateStandardTags(container.getFlowLayout(), info);
        container.refreshFlowVisibility();
    }

    public static void fillHobbyTags(CenterFlowInfoEditItem container, List<HobbyBean> hobbyList) {
        fillHobbyTags(container.getFlowLayout(), hobbyList);
        container.refreshFlowVisibility();
    }

    public static void fillUserTags(FlowLayout container, User user) {
        container.removeAllViews();
        if (user == null) return;
        // Age and height are always added, even when zero. The other fields are skipped when
        // negative.
        addTagView(container, user.getAge() + "岁", 5);
        addTagView(container, user.getHeight() + "cm", 5);
        if (user.getConstellation() >= 0)
            addTagView(container, UserDataUtils.getConstellationName(user.getConstellation()), 5);
        if (user.getIncome() >= 0)
            addTagView(container, "年薪 " + UserDataUtils.getIncomeName(user.getIncome()), 5);
        if (user.getWeight() > 0) {
            addTagView(container, user.getWeight() + "kg", 5);
        }
        if (user.getNation() >= 0) {
            addTagView(container, UserDataUtils.getNationName(user.getNation()), 5);
        }
        if (user.getAddress() >= 0) {
            // The first two district names are joined with a space, so the lookup must return at
            // least two entries.
            String[] locs = UserDataUtils.getDistrictNames(user.getAddress());
            addTagView(container, locs[0] + " " + locs[1], 5);
        }
        // A birthplace below 1000 produces no tag and is logged with the user's id and nickname. A
        // valid code whose province name is empty is skipped silently.
        if (user.getBirthPlace() >= 1000) {
            String nativePlace = UserDataUtils.getProvinceName(user.getBirthPlace());
            if (!TextUtils.isEmpty(nativePlace)) {
                addTagView(container, "籍贯 " + nativePlace, 5);
            }
        } else {
            Logger.debug("籍贯错误：" + user.getUid() + "  昵称：" + user.getNick());
        }

        if (user.getExpectMarryTime() >= 0)
            addTagView(container, "期望" + UserDataUtils.getExpectMarryTimeName(user.getExpectMarryTime()) + "结婚", 5);

        if (user.getMarriage() >= 0) {
            addTagView(container, UserDataUtils.getMarriageName(user.getMarriage()), 5);
            // The children tag appears only for marriage values of 1 or more, nested inside the
            // check for a known marriage value.
            if (user.getMarriage() >= 1)
                addTagView(container, UserDataUtils.getHasOrNoName(user.getHasChild()) + "子女", 5);
        }

        if (user.getSingleChild() >= 0)
            addTagView(container, UserDataUtils.getOnlyChildText(user.getSingleChild()), 5);

        if (user.getDrink() >= 0)
            addTagView(container, UserDataUtils.getDrinkName(user.getDrink()) + "饮酒", 5);

        if (user.getSmoke() >= 0)
            addTagView(container, UserDataUtils.getDrinkName(user.getSmoke()) + "抽烟", 5);

        if (user.getFaith() >= 0)
            addTagView(container, UserDataUtils.getFaithName(user.getFaith()), 5);
    }

    public static void showSaveImageSheet(FragmentActivity context, String image, boolean showEdit, @StringRes int btn) {
        // An empty image reference opens nothing. A btn of 0 selects the default save label.
        if (TextUtils.isEmpty(image)) return;
        if (btn == 0) btn = R.string.photo_save_btn_to_phone;
        BottomListDialog sheet = new BottomListDialog(context);
        sheet.setItems(new String[]{context.getString(btn)});
        // The sheet has one item, and its position is passed on; only position 0 starts the save.
        sheet.setItemClickListener((position) -> requestSavePermission(context, image, position));
        sheet.show();
    }

    private static void requestSavePermission(FragmentActivity context, String image, int position) {
        switch (position) {
            case 0:
                // AndPermission routes the request three ways: the rationale goes to a confirm
                // dialog that resumes or cancels the request, a denial goes to
                // showPermissionSettingsPrompt, and a grant goes on to copy the image.
                AndPermission.with(context).runtime()
                        .permission("android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE")
                        .rationale((context1, permissions, executor) -> showStorageRationale(context, context1, permissions, executor))
                        .onDenied((permissions1) -> showPermissionSettingsPrompt(context, permissions1))
                        .onGranted((permissions) -> onStoragePermissionGranted(context, image, permissions))
                        .start();
                break;
            default:
                break;
        }
    }

    private static void onStoragePermissionGranted(FragmentActivity context, String image, List permissions) {
        // The FragmentActivity is passed on as a plain Activity for the copy.
        copyImageToGallery((Activity) context, image);
    }

    private static void showStorageRationale(FragmentActivity activity, Context context, List permissions, RequestExecutor callback) {
        ViewUtils.showConfirmDialog(activity, "需要存储卡读取权限才能保存照片", callback);
    }

    private static void showPermissionSettingsPrompt(FragmentActivity context, List s) {
        // Permanently denied permissions cannot be requested again, so the user is sent to the
        // settings dialog; otherwise only an error toast is shown.
        if (AndPermission.hasAlwaysDeniedPermission(context, s)) {
            showPermissionSettingsDialog(context, "需要存储卡权限才能保存照片，去设置一下？", false);
        } else {
            ToastManager.showError("需要存储卡权限才能保存照片！");
        }
    }

    public static void showPermissionSettingsDialog(FragmentActivity context, String message, boolean shouldFinish) {
        // The dialog cannot be cancelled, so it closes only through a button. Either button
        // finishes the activity when shouldFinish is set.
        new AlertDialog.Builder(context)
                .setPositiveButton("确定", (dialog1, which) -> finishIfRequested(context, shouldFinish, dialog1, which))
                .setNegativeButton("取消", (dialog1, which) -> finishIfRequestedOnCancel(shouldFinish, context, dialog1, which)).setCancelable(false)
                .setMessage(message)
                .show();
    }

    private static void finishIfRequested(FragmentActivity context, boolean shouldFinish, DialogInterface dialog1, int i) {
        // The app's permission settings screen is opened before the activity is finished.
        // clearTransition is called only for BaseActivity instances.
        AndPermission.with(context).runtime().setting().start();
        if (shouldFinish) {
            context.finish();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).clearTransition();
            }
        }
    }

    private static void finishIfRequestedOnCancel(boolean shouldFinish, FragmentActivity context, DialogInterface dialog, int which) {
        if (shouldFinish) {
            context.finish();
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).clearTransition();
            }
        }
    }

    /**
     * Declining the rationale cancels the pending permission request.
     */
    private static void onRationaleCancel(RequestExecutor executor, DialogInterface dialog, int which) {
        executor.cancel();
    }

    /**
     * Accepting the rationale continues the pending permission request.
     */
    private static void onRationaleConfirm(RequestExecutor executor, DialogInterface dialog, int which) {
        executor.execute();
    }

    /**
     * With no activity the pending request is resolved through cancel() at once instead of waiting on a
     * dialog that cannot be shown.
     */
    public static void showConfirmDialog(Activity context, String message, RequestExecutor executor) {
        if (context == null) {
            executor.cancel();
            return;
        }
        // With setCancelable(false), back presses and outside taps do not dismiss the dialog, so
        // it closes through a button that calls execute or cancel.
        new AlertDialog.Builder(context)
                .setPositiveButton("确定", (dialog1, which) -> onRationaleConfirm(executor, dialog1, which))
                .setNegativeButton("取消", (dialog1, which) -> onRationaleCancel(executor, dialog1, which)).setCancelable(false)
                .setMessage(message)
                .show();
    }

    public static void showDeletePostDialog(final Activity ac, final PostBean p) {
        // ac must be a BaseActivity, because the request is cast to it for registration and
        // removal.
        new ConfirmDialog(ac, "删除后将无法恢复，确定删除吗？") {
            @Override
            public void onConfirmClick(View v) {
                super.onConfirmClick(v);
                // The delete request is started and then registered with the activity. onFinish
                // removes it again whether the call succeeded or failed.
                ApiTask t = new PostRequestFactory(ac).deleteForum(p.getId());
                t.startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult r) {
                        super.onSuccess(r);
                        // Success broadcasts a PostChangeEvent on the default EventBus so other
                        // screens can react to the removal, then shows a toast and logs an
                        // analytics event.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new PostChangeEvent(p, 0, ""));
                        ToastManager.show("删除成功");
                        EventTracker.trackEvent(EventTracker.AnalyticsEvent.COMMUNITY_CLICK_DELETE_POST);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        ((BaseActivity) ac).removeRequest(task);
                    }
                });
                ((BaseActivity) ac).addRequest(t);
            }
        }.show();
    }

    @Keep
    @Nullable
    private static Typeface getAssetFont(Context ctx, String path) {
        // Any exception, such as a missing asset, is printed and turned into null, so every caller
        // must handle a null Typeface.
        try {
            return Typeface.createFromAsset(ctx.getAssets(), path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Caches the custom font once it has loaded. A null result is not kept, so a failed load is
     * retried on the next call.
     */
    public static Typeface customFont;

    @Keep
    public static Typeface getCustomFont(Context ctx) {
        if (customFont == null) {
            customFont = getAssetFont(ctx, "fonts/custom.ttf");
        }
        return customFont;
    }

    @Keep
    public static Typeface getFontBaskerville(Context ctx) {
        // Loaded fresh from assets on each call, with no caching.
        return getAssetFont(ctx, "fonts/font_baskerville.ttf");
    }

    @Keep
    public static Typeface getNumberFont(Context ctx) {
        // Loaded fresh from assets on each call, with no caching.
        return getAssetFont(ctx, "fonts/number.ttf");
    }

    public static void setRippleFadeDurations(Drawable d, int enter, int exit) {
        try {
            // A StateListDrawable is set directly. A RippleDrawable on API 21 and up is expected
            // to hold a StateListDrawable as layer 0; other drawable types are left alone. Any
            // exception, such as a ClassCastException for another layer type, is printed and
            // swallowed.
            if (d instanceof StateListDrawable) {
                ((StateListDrawable) d).setEnterFadeDuration(enter);
                ((StateListDrawable) d).setExitFadeDuration(exit);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && d instanceof RippleDrawable) {
                ((StateListDrawable) ((RippleDrawable) d).getDrawable(0)).setEnterFadeDuration(enter);
                ((StateListDrawable) ((RippleDrawable) d).getDrawable(0)).setExitFadeDuration(exit);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Drawable getThemeDrawable(@NonNull Context context, @AttrRes int attr) {
        // The attribute is resolved from R.style.Theme_Base, not from the context's current theme.
        // The TypedArray is recycled after the drawable is read.
        TypedArray typedArray = context.obtainStyledAttributes(R.style.Theme_Base, new int[]{attr});
        Drawable drawable = typedArray.getDrawable(0);
        typedArray.recycle();
        return drawable;
    }

    public static void setActionBarItemBackground(View view, boolean onlyForLollipop) {
        if (view == null) return;
        // View.setBackground needs API 16, hence this guard. onlyForLollipop narrows the call
        // further to API 21 and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
        if (onlyForLollipop && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Drawable drawable = getThemeDrawable(view.getContext(), android.R.attr.actionBarItemBackground);
        if (drawable != null) {
            view.setBackground(drawable);
        }
    }

    public static void setBorderlessBackground(View view, boolean onlyForLollipop) {
        if (view == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
        if (onlyForLollipop && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        // Same version guards as setActionBarItemBackground, using the borderless selectable
        // background from the base theme.
        Drawable drawable = getThemeDrawable(view.getContext(), android.R.attr.selectableItemBackgroundBorderless);
        if (drawable != null) {
            view.setBackground(drawable);
        }
    }

    public static void setSelectableBackground(View view, boolean onlyForLollipop) {
        if (view == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
        if (onlyForLollipop && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        // Same version guards, using the bounded selectable background from the base theme.
        Drawable drawable = getThemeDrawable(view.getContext(), android.R.attr.selectableItemBackground);
        if (drawable != null) {
            view.setBackground(drawable);
        }
    }

    public static int getRecyclerScrollOffset(RecyclerView recyclerView) {
        if (recyclerView == null) return 0;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm == null || !(lm instanceof LinearLayoutManager)) return 0;
        final LinearLayoutManager llm = (LinearLayoutManager) lm;
        int firstItemPosition = llm.findFirstVisibleItemPosition();
        View item = llm.findViewByPosition(firstItemPosition);
        if (item == null) return 0;
        // Estimates the offset by assuming every item is as tall as the first visible one.
        // Example: position 3, height 100, top -40 and paddingTop 0 give 300 + 40 + 0 = 340.
        // Layout managers that are not linear return 0.
        return firstItemPosition * item.getHeight() - item.getTop() + recyclerView.getPaddingTop();
    }

    public static void scrollToTop(RecyclerView recyclerView, int jumpPosition) {
        // Scrolls to position 0, jumping close to the top first when the list is far down.
        smoothScrollWithJump(recyclerView, jumpPosition, 0);
    }

    /**
     * 平滑滚动到position，距离过远时先跳到jumpPosition（网格布局按行数计算）
     */
    public static void smoothScrollWithJump(RecyclerView recyclerView, int jumpPosition, int position) {
        if (recyclerView == null) return;
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm == null) return;
        // Calls made while a smooth scroll is in progress are ignored.
        if (lm.isSmoothScrolling()) return;
        if (lm instanceof LinearLayoutManager) {
            if (lm instanceof GridLayoutManager) {
                // For grids the jump is given in rows. It becomes an item index through the span
                // count: 5 rows with 3 spans give item 15.
                jumpPosition *= ((GridLayoutManager) lm).getSpanCount();
            }
            // The jump happens only when the first visible item is farther away than the
            // jump-to-target distance. Example: jump 15, target 0 and first visible 40 jump to 15,
            // then smooth-scroll to 0. With first visible 10 there is only the smooth scroll.
            if (((LinearLayoutManager) lm).findFirstVisibleItemPosition() > Math.abs(jumpPosition - position)) {
                lm.scrollToPosition(jumpPosition);
            }
            recyclerView.smoothScrollToPosition(position);
        } else if (lm instanceof StaggeredGridLayoutManager) {
            ((StaggeredGridLayoutManager) lm).scrollToPositionWithOffset(position, 0);
        }
    }

    private static void copyImageToGallery(final Activity context, final String img) {
        try {
            // The destination path comes from the image cache location for this reference.
            String path = CacheUtil.getImageCachePath(img);

            // A case-insensitive "http" prefix marks a remote image, which is downloaded through
            // the image loader. Anything else is treated as a local file path and copied directly.
            // Any exception shows the failure toast.
            if (img.toLowerCase().startsWith("http")) {
                loadAndSaveImage(img, path, context);
            } else {
                File destFile = new File(path);

                File srcFile = new File(img);

                boolean copy = FileUtils.copyFile(srcFile, destFile);
                if (copy) {
                    insertImageToGallery(destFile, context);
                } else {
                    ToastManager.showErrorRes(R.string.photo_save_fail);
                }
            }
        } catch (Exception e) {
            ToastManager.showErrorRes(R.string.photo_save_fail);
        }
    }

    private static void insertImageToGallery(File file, Context context) {
        // An empty or missing file shows the failure toast. The success toast is shown before the
        // MediaStore insert, so a failed insert is only printed.
        if (!FileUtils.isEmptyFile(file)) {
            ToastManager.showRes(R.string.photo_save_success);
            try {
                // The row points at the copied file's absolute path through the DATA column, with
                // an empty title and a MIME type worked out from the file.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "");
                values.put(MediaStore.Images.Media.MIME_TYPE, BitmapUtils.getMimeType(file));
                values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ToastManager.showErrorRes(R.string.photo_save_fail);
        }
    }

    public static void setImageOptionsSize(@NonNull AdoreImageView imageView, int w, int h) {
        // An existing resize option is never overwritten.
        if (imageView.getOptions().getResize() != null) return;
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // Sets a resize to w×h only when both layout dimensions are fixed positive sizes smaller
        // than w and h. Negative MATCH_PARENT or WRAP_CONTENT values leave the options unchanged.
        if (params.width > 0 && params.width < w
                && params.height > 0 && params.height < h) {
            imageView.getOptions().setResize(w, h);
        }
    }

    public static void saveImage(FragmentActivity context, String image) {
        // Opens the save sheet with its default button label.
        saveImageDefault(context, image, false);
    }

    public static void saveImageDefault(FragmentActivity context, String image, boolean showEdit) {
        // Always opens the sheet with the default label and no edit option.
        showSaveImageSheet(context, image, false, 0);
    }

    private static void loadAndSaveImage(final String img, final String path, final Activity context) {
        // The activity must be a BaseActivity, because both completion paths cast it to hide the
        // loading indicator. The indicator is hidden only while the activity is not destroyed.
        LoadRequest req = ImageEngine.with(context)
                .load(img, new LoadListener() {
                    @Override
                    public void onError(ImageError e) {
                        // A load error goes through the same failure path as a failed copy.
                        onFailed(null);
                    }

                    @Override
                    public void onCompleted(LoadResult img) {
                        // The loader's disk cache file is the copy source. A result without a
                        // cache entry, or with an empty file, falls through to onFailed.
                        DiskCacheEntry ff = img.getDiskCacheEntry();
                        if (ff != null && !FileUtils.isEmptyFile(ff.getFile())) {
                            File destFile = new File(path);
                            boolean copyResult = FileUtils.copyFile(ff.getFile(), destFile);
                            if (copyResult) {
                                insertImageToGallery(destFile, context);
                                if (!((BaseActivity) context).isDestroyed()) {
                                    ((BaseActivity) context).hideLoading();
                                }
                                // Returning here skips the onFailed call below after a successful
                                // copy.
                                return;
                            }
                        }
                        onFailed(null);
                    }

                    @Override
                    public void onFailed(ImageLoadFailure reason) {
                        ToastManager.showErrorRes(R.string.photo_save_fail);
                        if (!((BaseActivity) context).isDestroyed()) {
                            ((BaseActivity) context).hideLoading();
                        }
                    }

                    @Override
                    public void onStarted() {

                    }
                });
        // The priority is set before commit, which submits the configured request.
        req.setPriority(Priority.IMMEDIATE);
        req.commit();
    }
}
