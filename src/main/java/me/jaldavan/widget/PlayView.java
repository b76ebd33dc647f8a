/*
 * Draws a round play/pause button with a progress arc, with all its state pushed in through
 * setPlaying and setProgress. onSizeChanged derives the radius, the arc bounds and the icon
 * rectangle. onDraw then moves the origin to the view centre so drawButton can draw everything
 * around (0, 0). onMeasure keeps the view square with a 40 dp floor and caps it at the screen
 * width.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;

public class PlayView extends View {

    private Paint paint;
    private int color = 0xFFE8B866;
    private RectF arcRect = new RectF();
    private Bitmap playBitmap;
    private Bitmap pauseBitmap;

    private float radius;
    private float strokeWidth;

    /**
     * A fraction from 0 to 1 of a full circle; values above 1 are clamped by drawButton.
     */
    private float progress;
    private boolean playing;

    private RectF bitmapRect;

    public PlayView(Context context) {
        this(context, null);
    }

    public PlayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        strokeWidth = DensityUtils.dpToPx(getContext(), 1);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(DensityUtils.spToPx(getContext(), 13));
        paint.setColor(color);

        playBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play);
        pauseBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause);
    }

    public PlayView setProgress(float percent) {
        if (progress == percent) {
            return this;
        }
        progress = percent;
        invalidate();
        return this;
    }

    /**
     * A change of state restarts the arc from zero; setting the same state again leaves the
     * progress alone.
     */
    public PlayView setPlaying(boolean playing) {
        if (this.playing == playing) {
            return this;
        }
        this.playing = playing;
        progress = 0;
        invalidate();
        return this;
    }

    /**
     * Assumes the canvas origin is already at the button centre, as set up by onDraw.
     */
    public void drawButton(Canvas canvas, Paint paint) {
        this.paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawCircle(0, 0, radius, paint);

        if (progress > 0) {
            if (progress > 1) {
                // The clamp writes back to the field, so getProgress returns at most 1 after a
                // draw.
                progress = 1;
            }
            paint.setStrokeWidth(strokeWidth * 3);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // The arc starts at 12 o'clock and sweeps clockwise; for example, progress 0.25 draws
            // a 90° arc ending at 3 o'clock.
            canvas.drawArc(arcRect, -90, progress * 360, false, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        // Shows the pause icon while playing and the play icon otherwise.
        canvas.drawBitmap(playing ? pauseBitmap : playBitmap, null, bitmapRect, paint);
    }

    public boolean isPlaying() {
        return playing;
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2);
        drawButton(canvas, paint);
        canvas.restore();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minSize = DensityUtils.dpToPx(getContext(), 40);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int desiredWidth = widthSize;
        int desiredHeight = heightSize;

        //Measure Width
        if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.EXACTLY && widthSize < minSize) {
            desiredWidth = 0;
        }

        //Measure Height
        if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.EXACTLY && heightSize < minSize) {
            desiredHeight = 0;
        }

        // The larger surviving side sets both sides; if neither survives, both sides use the 40 dp
        // minimum. For example, width EXACTLY 120 px with height AT_MOST 500 px gives 120 × 120.
        if (desiredHeight != 0 || desiredWidth != 0) {
            desiredWidth = desiredHeight = Math.max(desiredWidth, desiredHeight);
        } else {
            desiredWidth = desiredHeight = minSize;
        }
        desiredWidth = desiredHeight = Math.min(ViewUtils.getScreenWidth(getContext()), desiredHeight);
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state == null) {
            return;
        }
        // Assumes the state was produced by onSaveInstanceState below; the cast fails for any
        // other Parcelable.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        playing = savedState.playing;
        progress = savedState.progress;
        invalidate();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState state = new SavedState(parcelable);
        state.playing = playing;
        state.progress = progress;
        return state;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Horizontal padding and one stroke width come off the smaller side. For example, a 100 ×
        // 100 view with no padding and a 2 px stroke gives radius 49.
        radius = (Math.min(w, h) - getPaddingLeft() - getPaddingRight() - strokeWidth) / 2f;
        // The arc sits two stroke widths inside the outline circle; with radius 49 and stroke 2
        // its radius is 45.
        float r = radius - 2 * strokeWidth;
        arcRect = new RectF(-r, -r, r, r);
        final float iconHeight = radius * 3 / 4f;
        // The icon is three quarters of the radius tall, and its width follows the play bitmap's
        // aspect ratio; the pause bitmap is drawn into the same box.
        final float iconWidth = iconHeight / playBitmap.getHeight() * playBitmap.getWidth();

        bitmapRect = new RectF(-iconWidth / 2, -iconHeight / 2, iconWidth / 2, iconHeight / 2);
    }

    private static class SavedState extends BaseSavedState {
        boolean playing;
        float progress;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            playing = (Boolean) in.readValue(null);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeValue(playing);
        }

    }

}
