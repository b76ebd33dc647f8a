/*
 * A FrameLayout that repeatedly spawns meteor images and moves each in a straight line from a
 * random point in a region above and right of the view to one below and left of it. A Handler loop
 * drives spawning: it starts when the window gains focus, stops when focus is lost, and each run
 * reposts itself after a random delay. onSizeChanged defines both regions, and spawnMeteor does
 * nothing until they exist. Each meteor's animator is stored as its tag; the meteor is removed at
 * the end of the animation, and detaching from the window cancels the loop and all running
 * meteors.
 */
package me.jaldavan.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;

/**
 * 类说明：流星雨
 */
public class MeteorView extends FrameLayout {

    /**
     * Meteors whose animation has not ended; used by clearMeteors to cancel them.
     */
    private List<View> activeMeteors = new ArrayList<>();
    private RectF startArea;
    private RectF endArea;
    private int width;
    private int height;

    /**
     * The Handler is bound to the thread that constructs the view, so spawning runs there.
     */
    private Handler handler = new Handler();
    private Runnable spawnRunnable = new Runnable() {

        @Override
        public void run() {
            spawnMeteor();
            // Next spawn after a random delay from 800 ms up to just under 4800 ms.
            handler.postDelayed(this, (long) (Math.random() * 4000 + 800));
        }
    };

    public MeteorView(Context context) {
        this(context, null);
    }

    public MeteorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MeteorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void animateMeteor(View meteor) {
        // Parked off to the left so the new view is not seen at its default spot before the first
        // in-bounds update.
        meteor.setTranslationX(-1000);
        PointF start = DensityUtils.pointInRect(startArea);
        PointF end = DensityUtils.pointInRect(endArea);
        // Duration between 3000 and 5000 ms.
        long duration = (long) ((Math.random() * 2000) + 3000);
        //角度
        meteor.setRotation(DensityUtils.getAngle(start.x, start.y, end.x, end.y));
        //大小
        float scale = (float) ((Math.random() * 3 / 4) + 0.7);
        meteor.setScaleX(scale);
        meteor.setScaleY(scale);
        //流星所走的路径
        Path path = new Path();
        path.moveTo(start.x, start.y);
        path.lineTo(end.x, end.y);
        final PathMeasure measure = new PathMeasure(path, false);

        // Animates the distance travelled along the path; getPosTan turns that distance into a
        // point.
        ValueAnimator animator = ValueAnimator.ofFloat(0, measure.getLength());
        animator.setDuration(duration);
        //加速运动
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            final float[] position = new float[2];

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                //通过Path和差值获得运动路径的位置和切面正切
                measure.getPosTan(value, position, null);
                float x = position[0];
                float y = position[1];

                // Points right of, above or below the view are skipped, leaving the meteor where
                // it was; x below 0 is not checked.
                if (x > width || y < 0 || y > height) {
                    return;
                }
                meteor.setTranslationX(x);
                meteor.setTranslationY(y);
                // Alpha is 2x / width, so the meteor fades as it moves left. Example: x at a
                // quarter of the width gives 0.5; values from 1 upward, in the right half, or
                // under 0.1 leave the previous alpha unchanged.
                float alpha = 2 * x / width;
                if (alpha < 0.1 || alpha >= 1.0f) {
                    return;
                }
                meteor.setAlpha(alpha);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                //移除数据以及界面出现的View的回收
                activeMeteors.remove(meteor);
                removeView(meteor);
            }
        });
        animator.start();
        // Stored so clearMeteors can reach the animator through the view.
        meteor.setTag(animator);
    }

    private View createMeteorView() {
        ImageView view = new ImageView(getContext());
        view.setImageResource(R.drawable.ic_meteor);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        addView(view, layoutParams);
        return view;
    }

    /**
     * Cancelling an animator also fires onAnimationEnd, which removes the view; the iterator
     * removes each entry first, so the list remove in that callback finds nothing.
     */
    private void clearMeteors() {
        //停止下落
        handler.removeCallbacks(spawnRunnable);
        Iterator<View> iterator = activeMeteors.iterator();
        while (iterator.hasNext()) {
            View meteor = iterator.next();
            iterator.remove();
            if (meteor == null) {
                continue;
            }
            ValueAnimator animator = (ValueAnimator) meteor.getTag();
            if (animator != null && animator.isRunning()) {
                //停止动画
                animator.cancel();
            }
        }
        activeMeteors.clear();
    }

    /**
     * 发出流星
     */
    public void spawnMeteor() {
        // Before the first onSizeChanged both regions are null, so no meteor is created.
        if (startArea == null || endArea == null) return;
        View meteorView = createMeteorView();
        activeMeteors.add(meteorView);
        animateMeteor(meteorView);
    }

    /**
     * 停止下落
     */
    public void stopSpawning() {
        handler.removeCallbacks(spawnRunnable);
    }

    /**
     * 开始下落
     */
    public void startSpawning() {
        handler.removeCallbacks(spawnRunnable);
        // Removing first keeps only one spawn loop running; the first meteor comes after the
        // long-press timeout.
        handler.postDelayed(spawnRunnable, ViewConfiguration.getLongPressTimeout());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        clearMeteors();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = getHeight();
        width = getWidth();
        //右上角矩形区域
        startArea = new RectF(width, -height, width * 2, 0);
        //左下角矩形区域
        endArea = new RectF(-width, height, 0, height * 2);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Gaining window focus starts the spawn loop; losing focus stops new spawns while meteors
        // already in flight finish.
        if (hasWindowFocus) {
            startSpawning();
        } else {
            stopSpawning();
        }
    }
}
