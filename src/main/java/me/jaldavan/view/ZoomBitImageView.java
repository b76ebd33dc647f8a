/*
 * Displays an image decoded into a vertical series of bitmap strips, scaling them to the screen
 * width and drawing each one below the previous. When no strips are loaded, it falls back to
 * normal image drawing. setImagePath loads the strips and clears the fitted state; onDraw then
 * builds the base matrix once per image and reuses the current image matrix, so zoom and pan
 * applied through it are kept between draws. Touches reach a GestureDetector first. Flings are
 * handed to the inherited fling, and a single tap that involved no second finger notifies
 * OnBackDownListener, depending on what stopFling returned at touch-down.
 */
package me.jaldavan.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.ViewUtils;

public class ZoomBitImageView extends ZoomImageView implements GestureDetector.OnGestureListener {
    boolean isSingleTap;
    private GestureDetector mGestureDetector;
    OnBackDownListener onBackDownListener;
    // 屏幕的宽
    private int screenW = 0;
    // 屏幕的高
    private int screenH = 0;
    // 是否已经执行过computeImageMatrix()
    private boolean isComputedImageMatrix = false;
    private int bitmapW;
    private int bitmapH;
    /**
     * Cached image matrix. It is filled from the parent on first read and replaced by
     * setImageMatrix, where null makes the next read fetch the parent's matrix again.
     */
    private Matrix matrix;
    /**
     * Kept so onDraw can recompute the screen size.
     */
    private Context context;
    public List<Bitmap> bitmaps = new ArrayList<>();


    public ZoomBitImageView(Context context) {
        super(context);
        init(context);
    }

    public ZoomBitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ZoomBitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mGestureDetector = new GestureDetector(context, this);
        computeScreenWAndH(context);
        this.context = context;
    }


    public void setImagePath(String path) {
        int[] wh = new int[2];
        // The returned list replaces the old strips, and wh comes back holding the width and
        // height that the fitting below scales against.
        ArrayList<Bitmap> bitmapList = BitmapUtils.decodeBitmaps(getContext(), path, wh);
        bitmaps.clear();
        bitmaps.addAll(bitmapList);
        bitmapW = wh[0];
        bitmapH = wh[1];
        // A new image is measured and fitted again on the next draw.
        intrinsicWidth = 0;
        intrinsicHeight = 0;
        isComputedImageMatrix = false;
        invalidate();
    }

    /**
     * 计算屏幕的高、宽
     */
    private void computeScreenWAndH(Context context) {
        screenW = ViewUtils.getScreenWidth(context);
        Rect frame = new Rect();
        getWindowVisibleDisplayFrame(frame);
        // frame.top is where the visible window area starts, so screenH is the height below it;
        // for example, 1920 minus a top of 63 gives 1857.
        screenH = ViewUtils.getScreenHeight(context) - frame.top;
    }

    public OnBackDownListener getOnBackDownListener() {
        return onBackDownListener;
    }

    public void setOnBackDownListener(OnBackDownListener onBackDownListener) {
        this.onBackDownListener = onBackDownListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmaps.size() > 0){
            final Paint paint = new Paint();
            paint.setFilterBitmap(true);
            if (intrinsicHeight==0) {
                intrinsicHeight = bitmapH;
            }
            if (intrinsicWidth == 0) {
                intrinsicWidth = bitmapW;
            }

            // Screen size is read again on each draw so the fit follows the current window frame
            // rather than the one seen at construction.
            computeScreenWAndH(context);
            // Passing false means the base matrix is built only once per image; later calls keep
            // the user's zoom and pan.
            computeImageMatrix(false);
            Matrix widthMatrix = getImageMatrix();
            final float widthMatrixValues[] = new float[9];
            widthMatrix.getValues(widthMatrixValues);
            // 每段位图高1000像素，依次向下平移绘制
            for (int i = 0; i < bitmaps.size(); i++) {
                final Matrix matrix = new Matrix();
                matrix.set(widthMatrix);
                // Each strip is shifted by 1000 source pixels times the current vertical scale; at
                // scale 2 the second strip starts 2000 px below the first.
                matrix.postTranslate(0, i * 1000 * widthMatrixValues[Matrix.MSCALE_Y]);
                canvas.drawBitmap(bitmaps.get(i), matrix, paint);
            }
        }else {
            super.onDraw(canvas);
        }
    }

    private void computeImageMatrix(boolean recompute) {
        // Returns early only when recompute is false and a fit already exists.
        if (!(recompute || !isComputedImageMatrix)) {
            return;
        }
        Matrix matrix = new Matrix();
        // Fit to width: screenW 1080 and bitmapW 540 give scale 2, and the height is scaled by the
        // same factor.
        float originScale = (float) screenW / bitmapW;
        float scale = Math.min(originScale, originScale);
        matrix.postScale(scale, scale, 0, 0);
        isComputedImageMatrix = true;
        // Centres horizontally only when the scaled image is narrower than the screen; at an exact
        // width fit, as in the example above, no shift is added.
        if (screenW > bitmapW * scale) {
            int x = (int) ((screenW - intrinsicWidth * scale) / 2);
            matrix.postTranslate(x, 0);
        }
        // The same rule applies to height: with screenH 1800, bitmapH 600 and scale 2 the image is
        // 1200 tall, so it moves down (1800 - 1200) / 2 = 300.
        if (screenH > bitmapH * scale) {
            int y = (int) ((screenH - intrinsicHeight * scale) / 2);
            matrix.postTranslate(0, y);
        }
        setInitMatrix(matrix);
        // Writes into the cached matrix in place, so the getImageMatrix call in onDraw sees the
        // new fit.
        getImageMatrix().set(matrix);
    }

    @Override
    public Matrix getImageMatrix() {
        if (matrix == null) {
            matrix = super.getImageMatrix();
        }
        return matrix;
    }

    @Override
    public void setImageMatrix(Matrix matrix) {
        this.matrix = matrix;
        super.setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable d) {
        // When isInitMatrix is set, the current zoom and pan relative to initMatrix are carried
        // onto the new drawable's fit-centre matrix. Example: with base scale 1 and x 0, current
        // scale 2 and x -100, and new fit scale 0.5 and x 20, scale1 is 2. The post-scale moves x
        // to 40, and translateX is -100 - 20 = -120, ending at scale 1 and x -80, which is the new
        // fit's 20 plus the old pan of -100.
        if (isInitMatrix) {
            // 获得imageView要缩放的比例和平移数量
            float[] v1 = new float[9];
            Matrix matrix1 = getImageMatrix();
            matrix1.getValues(v1);
            float[] v2 = new float[9];
            initMatrix.getValues(v2);
            // Clearing the cache and switching to FIT_CENTER lets the parent compute a fresh fit
            // for the new drawable, which is read back just after.
            setImageMatrix(null);
            setScaleType(ScaleType.FIT_CENTER);
            super.setImageDrawable(d);
            Matrix matrix = getImageMatrix();
            // The new fit becomes the base for later comparisons.
            initMatrix.set(matrix);
            float[] v3 = new float[9];
            matrix.getValues(v3);
            float scale1 = v1[Matrix.MSCALE_X] / v2[Matrix.MSCALE_X];
            float scale2 = v1[Matrix.MSCALE_Y] / v2[Matrix.MSCALE_Y];
            matrix.postScale(scale1, scale2);
            float translateX = (v1[Matrix.MTRANS_X] - v2[Matrix.MTRANS_X])
                    - (scale1 - 1) * v3[Matrix.MTRANS_X];
            float translateY = (v1[Matrix.MTRANS_Y] - v2[Matrix.MTRANS_Y])
                    - (scale2 - 1) * v3[Matrix.MTRANS_Y];
            matrix.postTranslate(translateX, translateY);
            setScaleType(ScaleType.MATRIX);
            setImageMatrix(matrix);
        } else {
            setScaleType(ScaleType.FIT_CENTER);
            super.setImageDrawable(d);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // A second finger going down marks the gesture as not a single tap, so a pinch never
        // triggers onBackDown.
        int action = (event.getAction() & MotionEvent.ACTION_MASK);
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                isSingleTap = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Whether the tap can count as single depends only on what the inherited stopFling returns
        // at touch-down.
        isSingleTap = stopFling();
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        OnBackDownListener onBackDownListener1;
        // Fires only while the view is visible and a listener is set.
        if (isSingleTap && getVisibility() == VISIBLE && (onBackDownListener1 = getOnBackDownListener()) != null) {
            onBackDownListener1.onBackDown();
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        fling(-(int) velocityX, -(int) velocityY);
        return false;
    }

    public interface OnBackDownListener {
        void onBackDown();
    }

}
