package me.jaldavan.widget.recyclerview.decoration;

/**
 * Grid spacing between the cells only, none along the outer edges.
 */
public class GridSpacingDecoration2 extends GridSpacingDecoration {

    public GridSpacingDecoration2(int spanCount, int spacing) {
        super(spanCount, spacing, false);
    }
}
