/*
 * Adds thumbnailPadding-sized space before the first thumbnail and, for strips of more than ten
 * items, after the last one; every other side gets zero. An item whose adapter position is unknown
 * (-1) falls through to the zero case.
 */
package me.jaldavan.component.video.clip.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ThumbnailSpacingDecoration extends RecyclerView.ItemDecoration {

    private int edgeSpacing;
    private int itemCount;

    public ThumbnailSpacingDecoration(int edgeSpacing, int itemCount) {
        this.edgeSpacing = edgeSpacing;
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        if (itemPosition == 0) {
            outRect.left = edgeSpacing;
        } else if (itemCount > 10 && itemPosition == itemCount - 1) {
            // With more than ten thumbnails the last one gets the end padding.
            outRect.left = 0;
            outRect.right = edgeSpacing;
            // Returns early so the right padding just set is not reset to zero below.
            return;
        } else {
            outRect.left = 0;
        }

        outRect.right = 0;
    }
}
