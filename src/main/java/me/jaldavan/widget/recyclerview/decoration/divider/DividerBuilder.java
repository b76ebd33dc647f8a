/*
 * Collects divider settings through chained setters and hands them to ItemDecorationBuilder.
 * Unlike that class's own builder, it defaults to a vertical list. Colour starts at zero, which
 * has zero alpha, so without setColor a gap of size appears but no line is drawn.
 */
package me.jaldavan.widget.recyclerview.decoration.divider;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import me.jaldavan.widget.recyclerview.decoration.ItemDecorationBuilder;

/**
 * Builds the divider of a vertical list (orientation 1 unless set): a line of the given size and
 * colour between items, with optional margins at both ends.
 */
public class DividerBuilder {

    private int orientation = ItemDecorationBuilder.VERTICAL;
    private int size;
    private int color;
    private int marginStart;
    private int marginEnd;

    /**
     * The context is not kept.
     */
    public DividerBuilder(Context context) {
    }

    public DividerBuilder setOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    /**
     * size, height and setDividerHeight all route here, so each one sets the same gap thickness.
     */
    public DividerBuilder setSize(int size) {
        this.size = size;
        return this;
    }

    public DividerBuilder size(int size) {
        return setSize(size);
    }

    public DividerBuilder height(int height) {
        return setSize(height);
    }

    public DividerBuilder setDividerHeight(int height) {
        return setSize(height);
    }

    public DividerBuilder setColor(int color) {
        this.color = color;
        return this;
    }

    public DividerBuilder color(int color) {
        return setColor(color);
    }

    /**
     * Uses one value for both ends: setMargin(16) equals margin(16, 16).
     */
    public DividerBuilder setMargin(int margin) {
        return margin(margin, margin);
    }

    public DividerBuilder margin(int start, int end) {
        this.marginStart = start;
        this.marginEnd = end;
        return this;
    }

    public RecyclerView.ItemDecoration build() {
        return new ItemDecorationBuilder(orientation, size, color, marginStart, marginEnd);
    }
}
