/*
 * Adapter data observer that funnels every kind of change into onChanged. Each range callback is
 * final and calls the superclass version, then onChanged. A subclass overrides only onChanged to
 * react to inserts, removals, moves and updates alike, without seeing positions or counts.
 */
package me.jaldavan.util.helper;

import android.support.v7.widget.RecyclerView;

public class SimpleDataObserver extends RecyclerView.AdapterDataObserver {

    @Override
    public void onChanged(){
        super.onChanged();
    }

    @Override
    public final void onItemRangeChanged(int positionStart, int itemCount) {
        super.onItemRangeChanged(positionStart, itemCount);
        onChanged();
    }

    @Override
    public final void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
        super.onItemRangeChanged(positionStart, itemCount, payload);
        onChanged();
    }

    @Override
    public final void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        onChanged();
    }

    @Override
    public final void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
        super.onItemRangeMoved(fromPosition, toPosition, itemCount);
        onChanged();
    }

    @Override
    public final void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        onChanged();
    }
}
