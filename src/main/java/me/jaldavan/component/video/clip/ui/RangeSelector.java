package me.jaldavan.component.video.clip.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.util.DensityUtils;

/**
 * The range bar laid over the thumbnail strip. Its inner width, between two margins of
 * VideoClipActivity.thumbnailPadding, stands for absoluteMinMs to absoluteMaxMs; the MIN handle
 * sits in front of the selection start and the MAX handle behind its end, and the selection never
 * gets shorter than the minimum duration. The listener hears action 0 when a handle is pressed,
 * 2 while it moves and 1 when it is released.
 */
public class RangeSelector extends View {

    public enum Handle {
        MIN, MAX
    }

    public interface RangeListener {
        void onRangeChanged(RangeSelector rangeBar, long startMs, long endMs, int action, boolean isMin, Handle pressedThumb);
    }

    private static final int COLOR_HANDLE = 0xFFFFC107;
    private static final int COLOR_HANDLE_PRESSED = 0xFFFF6F00;
    private static final int COLOR_OUTSIDE = 0x99000000;

    private final long absoluteMinMs;
    private final long absoluteMaxMs;
    private final int margin = VideoClipActivity.thumbnailPadding;
    private final int lineWidth = DensityUtils.dpToPx(2f);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private long startMs;
    private long endMs;
    private long minDuration;
    private Handle pressedHandle;
    /**
     * Distance from the finger to the pressed handle's edge, kept so the handle does not jump
     * under the finger when the drag starts.
     */
    private float touchOffset;
    private RangeListener rangeListener;

    public RangeSelector(Context context, long absoluteMinMs, long absoluteMaxMs, int height) {
        super(context);
        this.absoluteMinMs = absoluteMinMs;
        this.absoluteMaxMs = absoluteMaxMs;
        this.startMs = absoluteMinMs;
        this.endMs = absoluteMaxMs;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    public long getStartMs() {
        return startMs;
    }

    public void setStartMs(long startMs) {
        this.startMs = Math.max(absoluteMinMs, Math.min(startMs, endMs));
        invalidate();
    }

    public long getEndMs() {
        return endMs;
    }

    public void setEndMs(long endMs) {
        this.endMs = Math.min(absoluteMaxMs, Math.max(endMs, startMs));
        invalidate();
    }

    public void setMinDuration(int minDuration) {
        // A minimum longer than the whole range could never be met, so it is capped to the range.
        this.minDuration = Math.min(minDuration, absoluteMaxMs - absoluteMinMs);
    }

    public void setRangeListener(RangeListener rangeListener) {
        this.rangeListener = rangeListener;
    }

    private float innerWidth() {
        return Math.max(1, getWidth() - margin * 2);
    }

    private float timeToX(long ms) {
        long range = Math.max(1, absoluteMaxMs - absoluteMinMs);
        return margin + (ms - absoluteMinMs) * innerWidth() / range;
    }

    private long xToTime(float x) {
        long range = Math.max(1, absoluteMaxMs - absoluteMinMs);
        return absoluteMinMs + (long) ((x - margin) * range / innerWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float startX = timeToX(startMs);
        float endX = timeToX(endMs);
        int height = getHeight();

        // The parts of the strip left out of the clip are dimmed.
        paint.setColor(COLOR_OUTSIDE);
        canvas.drawRect(margin, 0, startX, height, paint);
        canvas.drawRect(endX, 0, getWidth() - margin, height, paint);

        // The selection's frame: a line along the top and bottom and a handle on each side.
        paint.setColor(COLOR_HANDLE);
        canvas.drawRect(startX, 0, endX, lineWidth, paint);
        canvas.drawRect(startX, height - lineWidth, endX, height, paint);
        paint.setColor(pressedHandle == Handle.MIN ? COLOR_HANDLE_PRESSED : COLOR_HANDLE);
        canvas.drawRect(startX - margin, 0, startX, height, paint);
        paint.setColor(pressedHandle == Handle.MAX ? COLOR_HANDLE_PRESSED : COLOR_HANDLE);
        canvas.drawRect(endX, 0, endX + margin, height, paint);
    }

    /**
     * The handle whose area, widened by half a handle on each side, holds x; when both do, the
     * nearer one wins. Null when x is on neither.
     */
    private Handle findHandle(float x) {
        float startX = timeToX(startMs) - margin / 2f;
        float endX = timeToX(endMs) + margin / 2f;
        float startDistance = Math.abs(x - startX);
        float endDistance = Math.abs(x - endX);
        if (startDistance <= margin && startDistance <= endDistance) {
            return Handle.MIN;
        }
        if (endDistance <= margin) {
            return Handle.MAX;
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedHandle = findHandle(event.getX());
                if (pressedHandle == null) {
                    return false;
                }
                touchOffset = event.getX() - timeToX(pressedHandle == Handle.MIN ? startMs : endMs);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                notifyRangeChanged(MotionEvent.ACTION_DOWN);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedHandle == null) {
                    return false;
                }
                long time = xToTime(event.getX() - touchOffset);
                if (pressedHandle == Handle.MIN) {
                    startMs = Math.max(absoluteMinMs, Math.min(time, endMs - minDuration));
                } else {
                    endMs = Math.min(absoluteMaxMs, Math.max(time, startMs + minDuration));
                }
                invalidate();
                notifyRangeChanged(MotionEvent.ACTION_MOVE);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedHandle == null) {
                    return false;
                }
                notifyRangeChanged(MotionEvent.ACTION_UP);
                pressedHandle = null;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void notifyRangeChanged(int action) {
        if (rangeListener != null) {
            rangeListener.onRangeChanged(this, startMs, endMs, action, pressedHandle == Handle.MIN, pressedHandle);
        }
    }
}
