/*
 * Turns settings from the nested builder into a fixed gap and a drawn line. getItemOffsets
 * reserves size pixels after each item, and onDraw fills that same strip for every laid-out child.
 * Both use isLast, so they agree on which items have a gap. The paint is chosen once in the
 * constructor, and a null paint leaves the gaps empty.
 */
package me.jaldavan.widget.recyclerview.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item decoration of a linear list: a gap of {@code size} pixels after every item but the last,
 * filled with a line of {@code color} (nothing is drawn when the colour is fully transparent),
 * shortened by the start/end margins. Made with the nested {@link Builder}; orientation 0 is a
 * horizontal list (the default here), 1 a vertical one.
 */
public class ItemDecorationBuilder extends RecyclerView.ItemDecoration {

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private final int size;
    private final int marginStart;
    private final int marginEnd;
    private final Paint paint;

    public ItemDecorationBuilder(int orientation, int size, int color, int marginStart, int marginEnd) {
        this.orientation = orientation;
        this.size = size;
        this.marginStart = marginStart;
        this.marginEnd = marginEnd;
        // The top byte of an ARGB colour is its alpha. At zero nothing would show, so no Paint is
        // made: 0x00FF0000 gives null, while 0x80FF0000 gives a half-transparent red.
        if ((color >>> 24) != 0) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint = null;
        }
    }

    private boolean isLast(View view, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();
        // A missing adapter or a view with no adapter position counts as last, so such views get
        // no gap and no line. Otherwise the item at getItemCount()-1 is last, and >= also covers
        // positions beyond a count that has shrunk.
        return adapter == null || position == RecyclerView.NO_POSITION || position >= adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == VERTICAL) {
            // Vertical lists put the gap below the item. Any orientation other than 1 takes the
            // horizontal branch and puts the gap to the right.
            outRect.set(0, 0, 0, size);
        } else {
            outRect.set(0, 0, size, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (paint == null || size <= 0) {
            return;
        }
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == VERTICAL) {
                // The line starts right after the child's bottom margin and follows its
                // translation, so it moves with items while they animate. It spans the parent's
                // inner width, less marginStart and marginEnd.
                int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                c.drawRect(parent.getPaddingLeft() + marginStart, top,
                        parent.getWidth() - parent.getPaddingRight() - marginEnd, top + size, paint);
            } else {
                // Mirrors the vertical case: the line starts after the right margin and runs down
                // the inner height, less both margins.
                int left = child.getRight() + lp.rightMargin + Math.round(child.getTranslationX());
                c.drawRect(left, parent.getPaddingTop() + marginStart,
                        left + size, parent.getHeight() - parent.getPaddingBottom() - marginEnd, paint);
            }
        }
    }

    /**
     * Fluent builder; setters come in the two spellings the callers use.
     */
    public static class Builder {

        private int orientation = HORIZONTAL;
        private int size;
        private int color;
        private int marginStart;
        private int marginEnd;

        /**
         * The context is not kept.
         */
        public Builder(Context context) {
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder color(int color) {
            return setColor(color);
        }

        public Builder setSpace(int space) {
            this.size = space;
            return this;
        }

        public Builder setSpacing(int spacing) {
            return setSpace(spacing);
        }

        public Builder size(int size) {
            return setSpace(size);
        }

        public Builder margin(int start, int end) {
            this.marginStart = start;
            this.marginEnd = end;
            return this;
        }

        public ItemDecorationBuilder build() {
            return new ItemDecorationBuilder(orientation, size, color, marginStart, marginEnd);
        }
    }
}
