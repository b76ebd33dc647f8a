/*
 * Draws a vertical column of index letters and reports which letter a finger is over. The height
 * is split into one slot per letter plus an empty slot above and below. Letters are drawn in slots
 * 1..n, and touch positions map back to slots with the same itemHeight. setEtters and
 * onSizeChanged both recompute itemHeight, so whichever runs last with a real height decides the
 * spacing. Touches are consumed only once a listener is set.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;

public class QuickIndexBar extends View {

    private Paint paint;
    private List<String> letters = new ArrayList<>();
    private float viewWidth;
    /**
     * The height of one slot, equal to the view height divided by the letter count plus 2.
     */
    private float itemHeight;
    private int viewHeight;
    private Rect textBounds = new Rect();
    private OnLetterChangeListener listener;

    public QuickIndexBar(Context context) {
        this(context, null);
    }

    public QuickIndexBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuickIndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(getResources().getColor(R.color.black));
        paint.setTextSize(DensityUtils.spToPx(getContext(), 10f));
        Typeface typeface = ViewUtils.getCustomFont(getContext());
        if (typeface != null && !typeface.equals(paint.getTypeface())) {
            paint.setTypeface(typeface);
        }
    }

    public OnLetterChangeListener getListener() {
        return listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < letters.size(); i++) {
            // The view width is truncated to whole pixels before halving, so the column centre
            // lands on a whole or half pixel.
            float cx = (int) viewWidth / 2f;
            String letter = letters.get(i);
            paint.getTextBounds(letter, 0, letter.length(), textBounds);
            int height = textBounds.height();

            // The baseline is the centre of slot i + 1 shifted down by half the glyph height,
            // which centres the glyph in its slot. For example, with itemHeight 10 the first
            // letter is centred at y = 15.
            float cy = height / 2f + itemHeight / 2f + (i + 1) * itemHeight;
            canvas.drawText(letter, cx, (int) cy, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();

        // Before any letters exist, itemHeight keeps its previous value.
        if (letters.size() > 0) {
            itemHeight = viewHeight * 1.0f / (letters.size() + 2);
        }
    }

    /**
     * Index of the last letter reported in the current gesture, or -1 when no gesture is active;
     * it suppresses repeat callbacks while the finger stays in one slot.
     */
    int lastIndex = -1;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return false;
        }
        int action = MotionEventCompat.getActionMasked(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // For example, with itemHeight 10, y = 35 falls in slot 3 and maps to letter index
                // 2, while y = 5 maps to -1 and is ignored.
                int downIndex = (int) (event.getY() / itemHeight) - 1; // 减1避免在上下没有内容区域点击报错
                if (downIndex < 0 || downIndex >= letters.size() || lastIndex == downIndex) {
                    return true;
                }
                listener.onLetterUpdate(letters.get(downIndex));
                lastIndex = downIndex;
                break;
            case MotionEvent.ACTION_MOVE: // 手指在移动过程中经过的字母
                int moveIndex = (int) (event.getY() / itemHeight) - 1;
                if (moveIndex < 0 || moveIndex >= letters.size() || lastIndex == moveIndex) {
                    return true;
                }
                listener.onLetterUpdate(letters.get(moveIndex));
                lastIndex = moveIndex;
                break;
            case MotionEvent.ACTION_UP:
                int upIndex = (int) (event.getY() / itemHeight) - 1;
                // Lifting the finger reports its letter even if it matches lastIndex, then ends
                // the gesture.
                if (upIndex >= 0 && upIndex < letters.size()) {
                    listener.onLetterUpdate(letters.get(upIndex));
                }
                lastIndex = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                lastIndex = -1;
                break;
        }
        return true;
    }

    /**
     * Copies the elements into the view's own list, so later changes to the caller's list are not
     * seen.
     */
    public void setEtters(List<String> letters) {
        this.letters.clear();
        this.letters.addAll(letters);
        // Before layout viewHeight is 0, so itemHeight stays 0 until onSizeChanged recomputes it.
        itemHeight = viewHeight * 1.0f / (letters.size() + 2);  // 根据letters数量确定itemHeight
        invalidate();
    }

    public void setListener(OnLetterChangeListener listener) {
        this.listener = listener;
    }

    public interface OnLetterChangeListener {
        void onLetterUpdate(String letter);
    }

}
