/*
 * Draws a circular press-and-hold button: a core circle with a microphone icon and an optional
 * label above it, plus rings that spread outward from the core while a recording runs. A touch
 * down inside the core's bounding square calls start, which builds an endless ValueAnimator whose
 * updates rewrite the shared rings array and curTolRadius and request a redraw. Lifting or
 * cancelling calls stop, which cancels the animator and clears the pressed state. All radii come
 * from onLayout, so start has no effect until the view has been laid out.
 */
package me.jaldavan.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;

public class RecordView extends View {

    private float rippleRadius;
    private int rippleColor = 0xffe8b866;
    private int textColor = 0x99000000;
    /**
     * Last touch position in view coordinates; drawContent pulls the shrinking press disc toward
     * it.
     */
    private float pressedTouchX;
    private float pressedTouchY;
    private String text;

    /**
     * rings holds each ring's current radius and is null while no animation runs; ringsDiff is the
     * spacing between rings, and curTolRadius is the largest animated value reached since start.
     */
    private int[] rings;
    private int ringsDiff, curTolRadius ;
    private float coreRadius;
    private ValueAnimator rippleAnim ;

    private Paint mPaint ;
    private RecordListener mRecordListener ;
    /**
     * True from a successful start until stop. It survives the window being hidden, so the rings
     * can resume.
     */
    private boolean isRecording = false ;

    private Bitmap mBitmapYellow, mBitmapWhite;
    private RectF mMicroRect;
    private float mCircleStrokeWidth;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Every ring sits at the same offset within its band, shifted by one spacing per index, so the
     * set moves outward together and wraps when the offset passes ringsDiff. E.g. ringsDiff 40,
     * five rings, value 130: offset 130 % 40 = 10, giving radii 10, 50, 90, 130, 170.
     */
    private void updateRings(ValueAnimator valueAnimator) {
        Integer animatedValue = (Integer) valueAnimator.getAnimatedValue();
        for (int i = 0; i < rings.length; i++) {
            rings[i] = animatedValue % ringsDiff + i * ringsDiff;
        }
        // Between starts curTolRadius only grows, so it records how far the first cycle has
        // spread; drawContent uses it to hide rings not yet reached and to shrink the press disc.
        if (animatedValue > curTolRadius) curTolRadius = animatedValue;
        invalidate();
    }

    /**
     * Tests the square that bounds the core circle, with strict edges, around the view centre; a
     * touch in a corner of that square counts as inside.
     */
    private boolean isInside(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        float cx = getWidth() / 2, cy = getHeight() / 2;
        float startX = cx - coreRadius;
        float endX   = cx + coreRadius;
        float startY = cy - coreRadius;
        float endY   = cy + coreRadius;
        return x < endX && x > startX && y < endY && y > startY;
    }

    private void init() {

        mCircleStrokeWidth = DensityUtils.dpToPx(getContext(), 0.5f) ;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setStyle(Paint.Style.STROKE);
        // Centre alignment lets drawContent place the label at x = 0, the view's horizontal centre
        // after onDraw's translate.
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(DensityUtils.spToPx(getContext(), 13));

        mBitmapYellow = BitmapFactory.decodeResource(getResources(), R.drawable.ic_micro_yellew);
        mBitmapWhite  = BitmapFactory.decodeResource(getResources(), R.drawable.ic_micro_white);

    }

    /**
     * Does nothing unless the animator is running; clearing rings stops drawContent from drawing
     * any ring.
     */
    private void stopAnimation() {
        if (rippleAnim != null && rippleAnim.isRunning()) {
            rippleAnim.cancel();
            rippleAnim = null;
            rings = null;
        }
    }

    public RecordView setText(@StringRes int res) {
        text = getContext().getResources().getString(res);
        invalidate();
        return this;
    }

    public RecordView setListener(RecordListener listener) {
        mRecordListener = listener;
        return this;
    }

    public void start() {
        if (rippleAnim != null && rippleAnim.isRunning()) {
            return;
        }
        if (getVisibility() != View.VISIBLE) {
            return;
        }
        // Both values stay 0 until onLayout runs, so a start before layout neither animates nor
        // sets isRecording.
        if (rippleRadius != 0 && ringsDiff != 0) {

            isRecording = true ;

            // init rings
            rings = new int[(int) (rippleRadius / ringsDiff)];

            // Resetting restarts the ring reveal and the press disc in drawContent from the
            // beginning.
            curTolRadius = 0 ;

            // The ring count is rippleRadius / ringsDiff rounded down, and the animator spans
            // exactly that many spacings; e.g. rippleRadius 300 and ringsDiff 40 give 7 rings and
            // values 0 to 280 in each 4-second loop.
            rippleAnim = ValueAnimator.ofInt(0, rings.length * ringsDiff);
            rippleAnim.setRepeatCount(ValueAnimator.INFINITE);
            rippleAnim.setDuration(4000);
            rippleAnim.setInterpolator(new LinearInterpolator());
            rippleAnim.setRepeatMode(ValueAnimator.RESTART);
            rippleAnim.addUpdateListener(this::updateRings);
            rippleAnim.start();

            // The pressed state switches drawContent to the filled core, the shrinking disc and
            // the icon swap.
            setPressed(true);
        }
    }

    public void drawContent(Canvas canvas, Paint paint) {
        mPaint.setStrokeWidth(2f);

        if (rings != null) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mCircleStrokeWidth) ;
            for (int i = 0; i < rings.length; i++) {
                int y = rings[i];
                // Rings more than one spacing inside the core are skipped, since the core circle
                // is drawn over that area afterwards.
                if (y < coreRadius - ringsDiff) {
                    continue;
                }
                // 尚未扩散到的圆环不画
                if (y > curTolRadius + coreRadius + ringsDiff) {
                    continue;
                }

                // The opacity factor falls linearly to zero at the outer edge and is cut to a
                // third; e.g. rippleRadius 300, ringsDiff 40, ring at 110: 1 - 150/300 = 0.5, then
                // about 0.167. A factor of 0 or less draws nothing.
                float f = 1.0f - (y + ringsDiff) / rippleRadius;
                f = f / 3f;

                if (f > 0) {
                    int color = DensityUtils.blendColor(rippleColor, f);
                    mPaint.setColor(color);
                    canvas.drawCircle(0, 0, y, mPaint);
                }
            }
        }
        // The label is centred above the core, with its baseline the core radius, the stroke and
        // 40 dp above the centre.
        if (text != null) {
            mPaint.setColor(textColor);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawText(text, 0, -coreRadius - mCircleStrokeWidth - DensityUtils.dpToPx(40F), mPaint);
        }
        // Filled while pressed and outlined otherwise; the stroke set next makes its border twice
        // as thick as a ring.
        mPaint.setStyle(isPressed() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        mPaint.setColor(rippleColor);

        // 画圆出的线更粗
        mPaint.setStrokeWidth(2 * mCircleStrokeWidth);
        // 画一个中心圆
        canvas.drawCircle(0, 0, coreRadius + mCircleStrokeWidth, mPaint);

        Bitmap currBitmap;
        if (isPressed()) {
            // A disc inside the core starts at the core's radius and shrinks by five pixels per
            // unit of curTolRadius, and s is its radius as a fraction of coreRadius. E.g.
            // coreRadius 100 and curTolRadius 10 give f = 50 and s = 0.5.
            float f = coreRadius - curTolRadius*5;
            float s = 0;
            if (f > 0 && f <= coreRadius) {
                mPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                s = f/coreRadius;
                int color = DensityUtils.blendColor(Color.WHITE, s);
                mPaint.setColor(color);
                // As s falls from 1, (1 - s) rises from 0, so the disc's centre slides from the
                // view centre toward the touch point; subtracting the centre turns view
                // coordinates into canvas coordinates.
                canvas.drawCircle(
                        (1 - s) * (pressedTouchX - getWidth() / 2),
                        (1 - s) * (pressedTouchY - getHeight() / 2),
                        f,
                        mPaint);
            }

            // s stays 0 once the disc has vanished, so from then on the white icon is drawn; the
            // yellow icon shows while the disc is at least half the core radius.
            if(s < 0 || s > 1) {
                mPaint.setColor(Color.WHITE);
                return;
            }else if (s < 0.5){
                int color = DensityUtils.blendColor(Color.WHITE, 1 - s*2);
                mPaint.setColor(color);
                currBitmap = mBitmapWhite ;
            }else {
                int color = DensityUtils.blendColor(Color.WHITE, s*2 - 1);
                mPaint.setColor(color);
                currBitmap = mBitmapYellow ;
            }

        } else {
            // Unpressed, the yellow icon is used; either bitmap is then scaled into mMicroRect,
            // which is centred on the origin.
            mPaint.setColor(Color.WHITE);
            currBitmap = mBitmapYellow ;
        }

        // 绘制麦克风图片
        canvas.drawBitmap(currBitmap, null, mMicroRect, paint);
    }


    /**
     * Clearing isRecording first keeps onWindowVisibilityChanged from resuming the rings after an
     * explicit stop.
     */
    public void stop() {
        isRecording = false ;
        stopAnimation();
        setPressed(false);
    }

    public float getRadius() {
        return rippleRadius;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching ends the animation and the pressed state without notifying the listener.
        stop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        // drawContent draws everything relative to this centred origin.
        canvas.translate(getWidth()/2, getHeight()/2);
        drawContent(canvas, mPaint);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Recomputed on every layout. E.g. a 600-pixel square with no padding and a 1.5-pixel
        // stroke gives rippleRadius (600 - 1.5) / 2 = 299.25, and coreRadius is 3/8 of that minus
        // the stroke, about 110.7.
        rippleRadius = (Math.min(getWidth(), getHeight()) - getPaddingLeft() - getPaddingRight() - mCircleStrokeWidth) / 2f;
        ringsDiff = DensityUtils.dpToPx(getContext(), 20);

        // 中心圆的半径
        coreRadius = 3 * rippleRadius / 8 - mCircleStrokeWidth ;
        float microHeight = 3 * coreRadius / 4f ;
        // The icon is 3/4 of the core radius tall, and its width keeps the yellow bitmap's aspect
        // ratio.
        float microWidth = microHeight / mBitmapYellow.getHeight() * mBitmapYellow.getWidth() ;
        mMicroRect = new RectF(-microWidth/2, -microHeight/2, microWidth/2, microHeight/2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always yields a square. An exact size under 40 dp, or a zero size on either axis, falls
        // back to 40 dp per side; otherwise the smaller side is used, then capped at the screen
        // width. E.g. exact 300 by 500 pixels yields 300 by 300.
        int desiredWidth = DensityUtils.dpToPx(getContext(), 40);
        int desiredHeight = desiredWidth;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY && widthSize < desiredWidth) {
            widthSize = 0;
        }
        if (heightMode == MeasureSpec.EXACTLY && heightSize < desiredHeight) {
            heightSize = 0;
        }
        if (heightSize == 0 || widthSize == 0) {
            heightSize = desiredHeight;
            widthSize = desiredWidth;
        } else {
            heightSize = Math.min(widthSize, heightSize);
            widthSize = heightSize;
        }

        heightSize = Math.min(ViewUtils.getScreenWidth(getContext()), heightSize);
        widthSize = heightSize;

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the core's bounding square goes to the default View handling and
                // starts nothing.
                if (!isInside(event)) {
                    break;
                }

                pressedTouchX = event.getX();
                pressedTouchY = event.getY();
                start();
                // onRecordStart fires for every accepted down, even when start returned early
                // because the view was hidden or not laid out.
                if (mRecordListener != null) {
                    mRecordListener.onRecordStart();
                }
                // Returning true keeps the rest of the gesture coming to this view.
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Stop is reported only when start actually began a recording.
                if (isRecording && mRecordListener != null) {
                    mRecordListener.onRecordStop();
                }
                stop();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the position is stored; the running animator's next frame redraws the disc
                // toward it.
                pressedTouchX = event.getX();
                pressedTouchY = event.getY();
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A hidden window pauses the animator but keeps isRecording, so the rings restart with a
        // fresh array and curTolRadius once the window is shown again during a recording.
        if (isRecording && visibility == VISIBLE) {
            start();
        } else {
            stopAnimation();
        }
    }

    public interface RecordListener {
        void onRecordStart();
        void onRecordStop();
    }

}
