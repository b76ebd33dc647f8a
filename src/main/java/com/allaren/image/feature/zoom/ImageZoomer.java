/*
 * Keeps three matrices: a resting one fitted to the view by update(), the user's zoom and pan, and
 * their product, which apply() hands to the ImageView after holding the image within the view.
 * Touch events fed through onTouchEvent drive a pinch detector (scaling about the focus) and a
 * gesture detector (tap, double-tap toggle, long press, and drag while zoomed). Animations
 * interpolate the user matrix value by value. update() must run once the view has a size and a
 * drawable, and it does work only while zoom is enabled.
 */
package com.allaren.image.feature.zoom;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Pinch, double-tap and drag zoom for an ImageView, through its image matrix. The image rests at
 * fit-centre (in read mode a tall image fills the width from its top); the user's zoom and pan
 * sit on top of that and can be animated to a given matrix. Zoom is off until enabled.
 */
public class ImageZoomer {

    public interface ZoomDragListener {
        void onViewTap(View view, float x, float y);
    }

    public interface LongPressListener {
        void onViewLongPress(View view, float x, float y);
    }

    /**
     * Largest user zoom a pinch can reach, relative to the resting size.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * Factor a double tap applies to an unzoomed image.
     */
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final ImageView view;
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and pan; identity means the resting state.
     */
    private final Matrix suppMatrix = new Matrix();
    /**
     * The resting matrix followed by the user matrix, as set on the view.
     */
    private final Matrix drawMatrix = new Matrix();
    private final RectF rect = new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private boolean zoomEnabled;
    private boolean readMode;
    private float minZoomScale = 1f;
    private ZoomDragListener zoomDragListener;
    private LongPressListener longPressListener;
    private Runnable scaleChangeListener;
    private ValueAnimator animator;

    public ImageZoomer(ImageView imageView) {
        this.view = imageView;
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event lets the detector see the taps, scrolls and long presses
                // that follow.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (zoomDragListener != null) {
                    zoomDragListener.onViewTap(view, e.getX(), e.getY());
                    return true;
                }
                // With no tap listener, the tap becomes the view's normal click.
                return view.performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A zoomed image animates back to rest; otherwise it zooms by 2.5 about the tap
                // point, both over 200 ms.
                if (isZoomed()) {
                    animateToMatrix(new Matrix(), 200);
                } else {
                    Matrix target = new Matrix(suppMatrix);
                    target.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.getX(), e.getY());
                    animateToMatrix(target, 200);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPressListener != null) {
                    longPressListener.onViewLongPress(view, e.getX(), e.getY());
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Drags on an unzoomed image are left unused so that a parent can take them.
                if (!isZoomed()) {
                    return false;
                }
                // Scroll distances are the previous position minus the current one, so they are
                // negated to follow the finger.
                suppMatrix.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    public void setZoomDragListener(ZoomDragListener listener) {
        this.zoomDragListener = listener;
    }

    public void setLongPressListener(LongPressListener listener) {
        this.longPressListener = listener;
    }

    /**
     * Told whenever the zoom scale changes.
     */
    public void setScaleChangeListener(Runnable listener) {
        this.scaleChangeListener = listener;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        update();
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public void setReadMode(boolean readMode) {
        this.readMode = readMode;
        update();
    }

    /**
     * The smallest scale a pinch may reach, relative to the resting size.
     */
    public void setMinZoomScale(float minZoomScale) {
        this.minZoomScale = minZoomScale;
    }

    public float getZoomScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        // The x scale of the user matrix is the zoom relative to the resting size.
        return values[Matrix.MSCALE_X];
    }

    public boolean isZoomed() {
        // Scales within 0.01 of 1 count as unzoomed, so tiny round-off from interpolation does not
        // count as zoom.
        return Math.abs(getZoomScale() - 1f) > 0.01f;
    }

    public void resetZoom() {
        if (animator != null) {
            animator.cancel();
        }
        suppMatrix.reset();
        apply();
    }

    /**
     * A copy of the matrix the image is drawn with.
     */
    public Matrix getDrawMatrix() {
        return new Matrix(drawMatrix);
    }

    /**
     * Moves the user's zoom to the target (identity is the resting state) over the duration.
     */
    public void animateToMatrix(Matrix target, long duration) {
        // Cancels a running animation so that two never write the user matrix at once.
        if (animator != null) {
            animator.cancel();
        }
        // A zero or negative duration jumps straight to the target.
        if (duration <= 0) {
            suppMatrix.set(target);
            apply();
            return;
        }
        final float[] from = new float[9];
        final float[] to = new float[9];
        suppMatrix.getValues(from);
        target.getValues(to);
        final float[] now = new float[9];
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(duration);
        // Each frame blends all nine values linearly; for example, a scale going from 1 to 2.5 is
        // 1.75 halfway through.
        animator.addUpdateListener(animation -> {
            float f = (Float) animation.getAnimatedValue();
            for (int i = 0; i < 9; i++) {
                now[i] = from[i] + (to[i] - from[i]) * f;
            }
            suppMatrix.setValues(now);
            apply();
        });
        animator.start();
    }

    /**
     * Feeds a touch event; true when the zoomer used it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        // With zoom disabled or an empty view, every event is left to the view's own handling.
        if (!zoomEnabled || view.getDrawable() == null) {
            return false;
        }
        // Both detectors see every event, and the pinch detector's part in the result comes only
        // through isInProgress.
        scaleDetector.onTouchEvent(event);
        boolean handled = gestureDetector.onTouchEvent(event);
        if (isZoomed() && view.getParent() != null) {
            // a zoomed image keeps the drag from the pager around it
            view.getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Lifting a finger below the resting scale springs the image back to rest.
            if (getZoomScale() < 1f) {
                animateToMatrix(new Matrix(), 200);
            }
        }
        return handled || scaleDetector.isInProgress();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        float scale = getZoomScale();
        // Example: scale 3.5 times factor 1.5 gives 5.25, clamped to 4, so the matrix scales by
        // 4/3.5 about the focus; the floor is three quarters of minZoomScale, so a pinch can go
        // below it and then spring back.
        float next = Math.max(minZoomScale * 0.75f, Math.min(MAX_SCALE, scale * factor));
        suppMatrix.postScale(next / scale, next / scale, focusX, focusY);
        apply();
    }

    /**
     * Recomputes the resting matrix for the current drawable and view size.
     */
    public void update() {
        Drawable drawable = view.getDrawable();
        int vw = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        int vh = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // With zoom off, no drawable or no positive sizes, the previous resting matrix stays.
        if (!zoomEnabled || drawable == null || vw <= 0 || vh <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        baseMatrix.reset();
        float fit = Math.min((float) vw / dw, (float) vh / dh);
        // Read mode, for an image taller than the view once fitted to its width, fills the width
        // from the top; example: a 1000x2000 view and a 500x3000 image scale by 2 to 1000x6000
        // with no offset, where fit-centre would use 0.667.
        if (readMode && dh * ((float) vw / dw) > vh) {
            float scale = (float) vw / dw;
            baseMatrix.postScale(scale, scale);
        } else {
            baseMatrix.postScale(fit, fit);
            baseMatrix.postTranslate((vw - dw * fit) / 2f, (vh - dh * fit) / 2f);
        }
        // The MATRIX scale type makes the view draw with the image matrix that apply() sets.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        apply();
    }

    private void apply() {
        // Correcting the user matrix first means the view never gets an out-of-bounds matrix.
        keepInBounds();
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        view.setImageMatrix(drawMatrix);
        // Runs after every change, including each animation frame.
        if (scaleChangeListener != null) {
            scaleChangeListener.run();
        }
    }

    private void keepInBounds() {
        Drawable drawable = view.getDrawable();
        // No correction is made below rest scale, so a pinch-out can spring back, nor during an
        // animation, so its path is not bent.
        if (drawable == null || getZoomScale() < 1f || (animator != null && animator.isRunning())) {
            return;
        }
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The rect becomes the image's on-screen area within the view's padded content area.
        m.mapRect(rect);
        float vw = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float vh = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        float dx = 0;
        float dy = 0;
        // A narrower image is centred, and a wider one is pulled so no gap shows at its left or
        // right edge; example: view width 1000 and an image from 50 to 2050 give dx -50.
        if (rect.width() <= vw) {
            dx = (vw - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < vw) {
            dx = vw - rect.right;
        }
        if (rect.height() <= vh) {
            // In read mode a shorter image sits at the top instead of the centre.
            dy = readMode ? -rect.top : (vh - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < vh) {
            dy = vh - rect.bottom;
        }
        suppMatrix.postTranslate(dx, dy);
    }
}
