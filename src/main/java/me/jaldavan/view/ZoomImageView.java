/*
 * Shows an image that can be dragged, pinch-zoomed and flung. Zoom is done by rewriting the
 * ImageView's image matrix, and panning by moving the view's own scroll offset. onTouchEvent first
 * hands each event to a GestureDetector, whose listener stops or starts a Scroller fling and
 * forwards taps and long presses to the listeners set here. It then runs a small state machine in
 * mode that drags, or scales a copy of the current matrix. The first matrix seen on touch is saved
 * as the baseline that bounds zoom and triggers snap-back, and Scroller animations reach the
 * screen through computeScroll.
 */
package me.jaldavan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Scroller;

public class ZoomImageView extends ImageView {
    /**
     * 0 means idle, 1 dragging with one finger, 2 pinch zooming; cleared again on ACTION_UP and
     * ACTION_POINTER_UP.
     */
    private int mode;// 表示拖拉或者缩放
    private PointF start;// 记录手指触点开始的位置
    private PointF mid;// 记录双指中点的位置
    /**
     * Overwritten after every applied pinch step, so each step scales by the ratio of the current
     * finger distance to the previous one.
     */
    private float oldDistance;// 记录两指第一次距离
    /**
     * Taken from the matrix saved by setInitMatrix; while limited, dragging is skipped below this
     * scale and a pinch ending below it snaps back.
     */
    private float initScaleX;// 记录初始缩放比例
    protected Matrix initMatrix;// 记录初始的imagematrix
    protected boolean isInitMatrix;// 是否已保存当前matrix到initMatrix
    private GestureDetector gestureDetector;
    /**
     * Read at construction, after super has applied the XML attributes, so restore can return to
     * it once onTouchEvent has switched to MATRIX.
     */
    private ScaleType initScaleType;
    /**
     * Drives both flings and the post-pinch correction; its positions become the view's scroll
     * offset in computeScroll.
     */
    protected Scroller scroller;
    /**
     * Zero means not yet read; filled lazily from the drawable in onTouchEvent and fling, and
     * zeroed again by initVariable.
     */
    protected int intrinsicHeight;// 图片原高度
    protected int intrinsicWidth;// 图片原宽度
    /**
     * When false, dragging scrolls by the raw finger delta with no clamping, and no correction
     * runs after a pinch.
     */
    protected boolean isLimited = true;// 是否限定边界

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * 是否限制边界范围
     *
     * @param isLimited
     */
    public void setLimited(boolean isLimited) {
        this.isLimited = isLimited;
    }

    /**
     * 点击事件通过手势回调触发
     * @param l
     */
    View.OnClickListener onClickListener;
    /**
     * Replaces the View click handling: onTouchEvent never calls the superclass, so this listener
     * runs only from the gesture listener's single tap.
     */
    public void setOnClickListener(View.OnClickListener l) {
        this.onClickListener = l;
    }

    View.OnLongClickListener onLongClickListener;

    /**
     * Likewise only reached through the gesture listener's long press.
     */
    public void setOnLongClickListener(View.OnLongClickListener l) {
        this.onLongClickListener = l;
    }

    public void setImageBitmap(Bitmap bm) {
        // Either side above 2000 pixels selects the software layer: 2400x1200 goes software,
        // 1800x1800 hardware.
        if (bm.getHeight() > 2000 || bm.getWidth() > 2000) {
            // 大图使用软件层，否则开启硬件加速
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        super.setImageBitmap(bm);
    }

    /**
     * 初始化
     *
     * @param context
     */
    private void init(Context context) {
        scroller = new Scroller(context);
        initVariable();
        // getScaleType here already reflects the XML scaleType, since super has finished.
        initScaleType = getScaleType();
    }

    /**
     * 初始化各个变量的值
     */
    private void initVariable() {
        // Also run by restore, so it rebuilds the detector and forgets the saved baseline and
        // cached sizes; the next touch captures them again.
        mode = 0;
        start = new PointF();
        mid = new PointF();
        oldDistance = 0f;
        initScaleX = 1f;
        initMatrix = new Matrix();
        isInitMatrix = false;
        intrinsicHeight = 0;
        intrinsicWidth = 0;
        // gestureListener is already set here because field initializers run right after the super
        // constructor, before init.
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    /**
     * Called by the framework during drawing; each call copies the Scroller position into the
     * scroll offset and asks for another frame until the animation ends.
     */
    public void computeScroll() {
        // 判断Scroller是否执行完毕：
        if (scroller.computeScrollOffset()) {
            // 通过不断的重绘来调用computeScroll
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    /**
     * 图片恢复初始瞬时的状态
     */
    public void restore(int delayed) {
        // new Handler() binds to the calling thread's Looper, so restore must be called on a
        // thread that has one, normally the UI thread.
        Handler handle = new Handler();
        handle.postDelayed(new Runnable() {

            @Override
            public void run() {
                initVariable();
                scrollTo(0, 0);
                // Clearing the matrix and restoring the old scale type lets ImageView lay the
                // drawable out as before any touch.
                setImageMatrix(null);
                setScaleType(initScaleType);
                isInitMatrix = false;
            }
        }, delayed);
    }

    GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        /**
         * 按下,不松手,onLongPress
         */
        @Override
        public void onLongPress(MotionEvent e) {
            super.onLongPress(e);
            if (onLongClickListener != null)
                onLongClickListener.onLongClick(ZoomImageView.this);
        }

        /**
         * 点击，然后在松手
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (onClickListener != null)
                onClickListener.onClick(ZoomImageView.this);
            return super.onSingleTapUp(e);
        }

        /**
         * 按下时停止惯性滑动
         */
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch cancels a running fling so the image stops under the finger.
            stopFling();
            return super.onDown(e);
        }

        /**
         * 惯性
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Negated because the scroll offset moves opposite to the finger: a swipe to the right
            // must decrease scrollX.
            fling(-(int) velocityX, -(int) velocityY);
            return false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the detector first, even if the matrix work below throws.
        gestureDetector.onTouchEvent(event);
        boolean returnValue = true;
        // try...catch是为了防止图片未加载完成时对imageview进行缩放出错,中止本次onTouch操作
        try {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                // A drawable with no intrinsic size reports -1, which is stored and then kept
                // because it is not zero.
                if (intrinsicHeight == 0) {
                    intrinsicHeight = drawable.getIntrinsicHeight();
                }
                if (intrinsicWidth == 0) {
                    intrinsicWidth = drawable.getIntrinsicWidth();
                }
            }
            Matrix matrixO = getImageMatrix();
            float[] matrixOriginValues = new float[9];
            matrixO.getValues(matrixOriginValues);
            // The first touch saves the matrix ImageView computed from its scale type as the
            // baseline for limits and snap-back.
            if (!isInitMatrix) {
                setInitMatrix(matrixO);
            }
            // Changes go to this copy, which is written back with setImageMatrix after the switch;
            // cases that leave it alone rewrite the same values.
            Matrix matrix = new Matrix();
            matrix.set(matrixO);
            // ACTION_MASK strips the pointer index so the pointer cases match whichever finger
            // changed.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    start.set(event.getX(), event.getY());
                    mode = 1;
                    break;
                case MotionEvent.ACTION_UP:
                    mode = 0;
                    // After the finger lifts, the parent is allowed to intercept again.
                    returnValue = false;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    mode = 1;
                    // Fingers 10 px or less apart stay in drag mode, keeping later divisions by
                    // oldDistance away from tiny or zero values.
                    oldDistance = (float) Math.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1))
                            + (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1)));
                    if (oldDistance > 10) {
                        mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                        mode = 2;
                    }
                    // 继续按移动处理
                case MotionEvent.ACTION_MOVE:
                    if (mode == 1) {
                        float[] initMatrixValues = new float[9];
                        initMatrix.getValues(initMatrixValues);
                        if (isLimited) {
                            // 当imageView的图片缩放倍大于初始化的值时
                            if (matrixOriginValues[0] >= initScaleX) {
                                float y = 0, x = 0;
                                // In the Matrix value array, indexes 0 and 4 are the X and Y scale
                                // and 2 and 5 the X and Y translation, so these are the on-screen
                                // image sizes.
                                float height = intrinsicHeight * matrixOriginValues[4];
                                float width = intrinsicWidth * matrixOriginValues[0];

                                // Pans on an axis only when the scaled image is at least as big as
                                // the view on that axis. Scroll is clamped so the image edge does
                                // not cross the view edge: minY is the top offset, maxY is the
                                // overflow beyond the view plus that offset.
                                if (height >= getHeight()) {
                                    // 向上移动，不能超过图底端部
                                    y = start.y - event.getY();
                                    // Example: intrinsicHeight 1000 at scale 2 gives height 2000;
                                    // with a view 800 high and translation 0 the scroll range is
                                    // 0..1200, so at scrollY 1150 an upward drag of 100 is cut to
                                    // 50.
                                    int maxY = (int) (height - getHeight() + matrixOriginValues[5]);
                                    int minY = (int) (matrixOriginValues[5]);
                                    if (getScrollY() + y > maxY)
                                        y = maxY - getScrollY();
                                    if (getScrollY() + y < minY)
                                        y = minY - getScrollY();
                                }

                                if (width >= getWidth()) {
                                    x = start.x - event.getX();
                                    int maxX = (int) (width - getWidth() + matrixOriginValues[2]);
                                    int minX = (int) (matrixOriginValues[2]);
                                    if (getScrollX() + x > maxX)
                                        x = maxX - getScrollX();
                                    if (getScrollX() + x < minX)
                                        x = minX - getScrollX();
                                }
                                // Vertical movement is applied even when the event is then
                                // released to the parent below.
                                scrollBy(0, (int) y);
                                // 确定是否需要拦截触摸事件
                                if (x == 0) {
                                    // With no horizontal movement, from a purely vertical drag, a
                                    // side edge, or an image narrower than the view, the parent
                                    // may take over the gesture.
                                    returnValue = false;
                                }
                                // Reset on each move so the next delta is measured from this
                                // event.
                                start.set(event.getX(), event.getY());
                                scrollBy((int) x, 0);
                            }
                        } else {
                            float y = start.y - event.getY();
                            float x = start.x - event.getX();
                            scrollBy(0, (int) y);
                            // 确定是否需要拦截触摸事件
                            if (x == 0) {
                                returnValue = false;
                            }
                            start.set(event.getX(), event.getY());
                            scrollBy((int) x, 0);
                        }
                    } else if (mode == 2) {
                        // In the pass that falls through from ACTION_POINTER_DOWN this equals
                        // oldDistance, so a new pinch first applies a scale of 1.
                        float newDistance = (float) Math.sqrt((event.getX(0) - event.getX(1))
                                * (event.getX(0) - event.getX(1)) + (event.getY(0) - event.getY(1))
                                * (event.getY(0) - event.getY(1)));
                        if (newDistance > 10f) {
                            float scale = newDistance / oldDistance;
                            final int maxScale = 4;
                            // 图片的总大小不能超过初始大小的maxScale倍.
                            if (matrixOriginValues[0] * scale > initScaleX * maxScale
                                    && matrixOriginValues[0] * scale > maxScale) {
                                // scale不能过大,固定在可缩放的scale上限
                                if (initScaleX * maxScale > maxScale) {
                                    // Both checks must pass, so the cap is the larger of 4 and 4
                                    // times initScaleX. Example: initScaleX 0.5, current scale 3
                                    // and step 1.5 give 4.5, above both 2 and 4, so scale becomes
                                    // 4/3 and the result is exactly 4.
                                    scale = initScaleX * maxScale / matrixOriginValues[0];
                                } else {
                                    scale = maxScale / matrixOriginValues[0];
                                }
                            }
                            // The pivot adds the scroll offset because the matrix works in
                            // unscrolled content coordinates, while the midpoint is in view
                            // coordinates.
                            matrix.postScale(scale, scale, mid.x + getScrollX(), mid.y + getScrollY()); // 缩放
                            oldDistance = newDistance;
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // Corrections need a saved baseline and limits on; mode is cleared regardless,
                    // so the finger still down does nothing until a new ACTION_DOWN.
                    if (isInitMatrix && isLimited) {
                        if (matrixOriginValues[0] < initScaleX) {
                            // 缩放过小时
                            scrollTo(0, 0);
                            // Below the baseline scale the view jumps straight back to the
                            // baseline matrix and zero scroll, with no animation.
                            matrix.set(initMatrix);
                        } else {
                            // 整个Imageview的宽高
                            int viewWidth = getWidth();
                            int viewHeight = getHeight();
                            // 计算缩放后图片宽高
                            float scaleW = intrinsicWidth * matrixOriginValues[0];
                            float scaleH = intrinsicHeight * matrixOriginValues[4];
                            // 图片自身坐标与整个ImageView的左上角的差距
                            float mTransX = matrixOriginValues[2];
                            float mTransY = matrixOriginValues[5];

                            int dy = 0;
                            // Example: view 800 high, image 600 high, translation 0, scrollY 50:
                            // dy = (0 - 100) - 50 = -150, ending at scrollY -100, which shifts the
                            // image down 100 so it sits centred.
                            if (viewHeight >= scaleH) {
                                // viewHeight > scaleH 居中
                                dy = (int) (mTransY - (viewHeight - scaleH) / 2) - getScrollY();
                            } else if (scaleH - viewHeight < Math.abs(mTransY - getScrollY())) {
                                // 图片底部超出边界
                                dy = (int) (scaleH - viewHeight + mTransY - getScrollY());
                            } else if (mTransY - getScrollY() > 0) {
                                // 顶部非贴边
                                dy = (int) (mTransY - getScrollY());
                            }

                            int dx = 0;
                            if (viewWidth >= scaleW) {
                                // 左右居中
                                dx = (int) (mTransX - (viewWidth - scaleW) / 2) - getScrollX();
                            } else if (scaleW - viewWidth < Math.abs(mTransX - getScrollX())) {
                                // 图片右侧超出边界
                                dx = (int) (scaleW - viewWidth + mTransX - getScrollX());
                            } else if (mTransX - getScrollX() > 0) {
                                // 左侧非贴边
                                dx = (int) (mTransX - getScrollX());
                            }

                            // A 200 ms animation of the scroll offset; postInvalidate starts the
                            // drawing that calls computeScroll.
                            scroller.startScroll(getScrollX(), getScrollY(), dx, dy, 200);
                            postInvalidate();
                        }
                    }
                    mode = 0;
                    break;
                default:
                    break;
            }
            // ImageView applies the image matrix only in MATRIX scale type, so it is forced on
            // every event.
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        } catch (Exception e) {
        }
        // 按处理结果决定是否让parent拦截事件
        getParent().requestDisallowInterceptTouchEvent(returnValue);
        return returnValue;// true--就消费了事件false--就传递下去了
    }

    /**
     * 设置初始值
     *
     * @param matrixO
     */
    protected void setInitMatrix(Matrix matrixO) {
        // Stores a copy of the given matrix and takes its X scale as the zoom floor; being
        // protected, subclasses can call it to set a different baseline.
        float[] matrixOriginValues = new float[9];
        matrixO.getValues(matrixOriginValues);
        initMatrix.set(matrixO);
        isInitMatrix = true;
        initScaleX = matrixOriginValues[0];
    }

    /* 处理惯性滑动*/
    public void fling(int velocityX, int velocityY) {
        // Bounds match limited dragging, from the image translation to the overflow beyond the
        // view; width 2000, view 800 and translation 0 give 0..1200.
        int maxY, minY, maxX, minX;
        float height, width;
        try {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                if (intrinsicHeight == 0) {
                    intrinsicHeight = drawable.getIntrinsicHeight();
                }
                if (intrinsicWidth == 0) {
                    intrinsicWidth = drawable.getIntrinsicWidth();
                }
            }

            float[] matrixOriginValues = new float[9];
            getImageMatrix().getValues(matrixOriginValues);

            height = intrinsicHeight * matrixOriginValues[4];
            width = intrinsicWidth * matrixOriginValues[0];
            maxY = (int) (height - getHeight() + matrixOriginValues[5]);
            minY = (int) (matrixOriginValues[5]);
            maxX = (int) (width - getWidth() + matrixOriginValues[2]);
            minX = (int) (matrixOriginValues[2]);
            // When the image fits on an axis, both bounds collapse to the current offset, so the
            // fling moves along the other axis only.
            if (height <= getHeight()) {
                maxY = getScrollY();
                minY = getScrollY();
            }
            if (width <= getWidth()) {
                maxX = getScrollX();
                minX = getScrollX();
            }
            isFling = true;
            // Recorded for the 500 ms check in stopFling.
            startFlingTime = System.currentTimeMillis();
            scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, minX, maxX, minY, maxY);
        } catch (Exception e) {
        }
    }

    /**
     * Set by fling and cleared by stopFling, which force-finishes the scroller only while this is
     * set.
     */
    boolean isFling = false;
    long startFlingTime = 0;

    /**
     * 停止图片滑动,返回是否已停止
     */
    public boolean stopFling() {
        // Computed before the forced finish below: true only when the scroller had already stopped
        // and the last fling started over 500 ms ago.
        boolean isStop = scroller.isFinished() && System.currentTimeMillis() - startFlingTime > 500;
        if (isFling) {
            isFling = false;
            scroller.forceFinished(true);
        }
        return isStop;
    }
}
