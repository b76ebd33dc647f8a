/*
 * Follows a left-edge drag by hand, moving the wrapped content with translationX; unlike the
 * library, it draws no edge shadow or dimming scrim behind the content and offers no swipe
 * listeners.
 */
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stands in for SwipeBackLayout's layout of the same name (me.imid.swipebacklayout.lib), which no
 * registry serves. It wraps an activity's content: a drag that starts at the left edge moves the
 * content to the right, and letting go past a third of the width (or with a fast fling) slides it
 * out and finishes the activity; otherwise the content slides back.
 */
public class SwipeBackLayout extends FrameLayout {

    /** Edge flag for a drag from the left edge, the only edge this layout tracks. */
    public static final int EDGE_LEFT = 1;

    private static final float FINISH_THRESHOLD = 0.3f;
    private static final int DEFAULT_EDGE_SIZE_DP = 20;
    private static final int FLING_VELOCITY_DP = 400;
    private static final long SETTLE_DURATION = 200L;

    private Activity activity;
    private View content;
    private boolean enableGesture = true;
    private int edgeFlags = EDGE_LEFT;
    private final int edgeSize;
    private final int touchSlop;
    private final float flingVelocity;

    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;

    public SwipeBackLayout(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        edgeSize = (int) (DEFAULT_EDGE_SIZE_DP * density + 0.5f);
        flingVelocity = FLING_VELOCITY_DP * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /**
     * @param edgeFlags a combination of the EDGE_* flags; only EDGE_LEFT starts a drag here
     */
    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    /**
     * Moves the activity's content (the decor view's first child) into this layout and puts this
     * layout in its place.
     */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        if (decorChild == null || decorChild == this) {
            return;
        }
        decor.removeView(decorChild);
        // Unlike the library, which first gives the moved content the theme's window background,
        // this stub moves the content over with whatever background it already had.
        addView(decorChild, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        content = decorChild;
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private boolean canTrack(MotionEvent ev) {
        return enableGesture && content != null && activity != null
                && (edgeFlags & EDGE_LEFT) != 0 && ev.getX() <= edgeSize;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = canTrack(ev);
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                if (tracking) {
                    trackVelocity(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tracking && !dragging) {
                    trackVelocity(ev);
                    float dx = ev.getX() - downX;
                    float dy = ev.getY() - downY;
                    if (dx > touchSlop && dx > Math.abs(dy)) {
                        dragging = true;
                    } else if (Math.abs(dy) > touchSlop) {
                        tracking = false;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    tracking = false;
                    recycleVelocity();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!tracking) {
            return super.onTouchEvent(ev);
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && dx > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    content.setTranslationX(Math.max(0f, dx));
                }
                return true;
            case MotionEvent.ACTION_UP:
                float velocity = 0f;
                if (velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000);
                    velocity = velocityTracker.getXVelocity();
                }
                settle(velocity);
                return true;
            case MotionEvent.ACTION_CANCEL:
                settleBack();
                return true;
            default:
                return true;
        }
    }

    private void settle(float velocity) {
        float offset = content.getTranslationX();
        int width = getWidth();
        if (dragging && width > 0 && (offset > width * FINISH_THRESHOLD || velocity > flingVelocity)) {
            scrollToFinishActivity();
        } else {
            settleBack();
        }
    }

    private void settleBack() {
        tracking = false;
        dragging = false;
        recycleVelocity();
        content.animate().translationX(0f).setDuration(SETTLE_DURATION).start();
    }

    /**
     * Slides the content out to the right and then finishes the activity without a window
     * animation.
     */
    private void scrollToFinishActivity() {
        tracking = false;
        dragging = false;
        recycleVelocity();
        if (content == null || activity == null) {
            return;
        }
        content.animate().translationX(Math.max(getWidth(), 1)).setDuration(SETTLE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isFinishing()) {
                            activity.finish();
                            activity.overridePendingTransition(0, 0);
                        }
                    }
                }).start();
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void recycleVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
