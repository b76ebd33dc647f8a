/*
 * Backs a ViewPager with page views that a subclass creates and binds, and keeps every created
 * view in a pool for reuse by later pages of the same type. instantiateItem goes through
 * obtainView. On first use it records the pager's current item and registers a page listener. That
 * listener and notifyDataSetChanged call onItemDeselected on the page that loses selection.
 * destroyItem detaches a view and calls onItemDetached but leaves the view in the pool for
 * findRecycledView. Because getItemPosition returns POSITION_NONE, a data change destroys and
 * rebuilds every page.
 */
package me.jaldavan.ui.adapter.base;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;

import me.jaldavan.util.helper.PageSelectListener;

public abstract class ViewPagerItemAdapter extends PagerAdapter {

    /**
     * This pool holds every view ever created. It is never shrunk.
     */
    protected ArrayList<View> items;

    protected ViewPager viewPager;
    protected Context context;
    protected LayoutInflater inflater;
    protected OnItemClickListener listener;
    private int currentPosition;
    /**
     * Only attached pages stay in viewsByPosition. positionByView maps each pooled view to its
     * item type, not to a position.
     */
    private SparseArray<View> viewsByPosition;
    private ArrayMap<View, Integer> positionByView;
    private boolean initialized;
    private PageSelectListener pageChangeListener = new PageSelectListener() {

        @Override
        public void onPageSelected(int position) {
            if (currentPosition != position) {
                // This runs before currentPosition is updated, so the page losing selection is
                // deselected with its old position. If that page was already destroyed, no
                // callback fires.
                View current = viewsByPosition.get(currentPosition);
                if (current != null) {
                    onItemDeselected(current, currentPosition);
                }
            }
            currentPosition = position;
            super.onPageSelected(position);
        }
    };

    public ViewPagerItemAdapter(ViewPager pager) {
        this.currentPosition = 0;
        this.items = new ArrayList<>();
        this.viewsByPosition = new SparseArray<>();
        this.positionByView = new ArrayMap<>();
        viewPager = pager;
        context = viewPager.getContext();
        inflater = LayoutInflater.from(pager.getContext());
    }

    private void dispatchItemClick(int position, View view) {
        if (listener != null) {
            listener.onItemClick(view, position);
        }

    }

    // Long clicks on pages are always consumed
    private static boolean consumeLongClick(View view) {
        return true;
    }

    protected int getItemType(int position) {
        return 0;
    }

    protected abstract View createItemView(ViewGroup parent, int position);

    protected abstract void bindItemView(View view, int position);

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    protected View getCachedView(int position) {
        return viewsByPosition.get(position);
    }

    /**
     * Returns the first pooled view whose recorded type matches, that has no parent and that is
     * not a child of parent. A null result sends obtainView to createItemView.
     */
    private View findRecycledView(ViewGroup parent, int type) {
        Iterator iterator = items.iterator();

        View view;
        do {
            do {
                do {
                    if (!iterator.hasNext()) {
                        return null;
                    }

                    view = (View) iterator.next();
                } while (positionByView.get(view).intValue() != type);
            } while (view.getParent() != null);
        } while (parent.indexOfChild(view) >= 0);

        return view;
    }

    public final View obtainView(ViewGroup viewGroup, int position) {
        // Setup waits for the first page, so the listener is added only once and the starting
        // selection matches the pager.
        if (!initialized && viewPager != null) {
            initialized = true;
            this.currentPosition = viewPager.getCurrentItem();
            viewPager.addOnPageChangeListener(pageChangeListener);
        }

        View view = findRecycledView(viewGroup, getItemType(position));
        if (view == null) {
            view = createItemView(viewGroup, position);
            items.add(view);
        }

        viewsByPosition.put(position, view);
        // The lambda below captures this position, so clicks report the page index that the view
        // was last bound for.
        positionByView.put(view, getItemType(position));
        viewGroup.addView(view);
        bindItemView(view, position);
        view.setOnClickListener(view1 -> ViewPagerItemAdapter.this.dispatchItemClick(position, view1));
        // Returning true marks the long press as handled, so it never also fires the click
        // listener.
        view.setOnLongClickListener(ViewPagerItemAdapter::consumeLongClick);
        return view;
    }

    protected abstract void onItemDeselected(View view, int position);

    protected abstract void onItemDetached(View view, int position);

    @Override
    public final void destroyItem(ViewGroup viewGroup, int position, Object object) {
        // The lookup goes by position, not by the object. A view that is no longer in the
        // container gets no detach callback, but its mapping is still cleared.
        View view = viewsByPosition.get(position);
        if (view != null) {
            int index = viewGroup.indexOfChild(view);
            if (index >= 0) {
                viewGroup.removeView(view);
                onItemDetached(view, position);
            }
            viewsByPosition.remove(position);
        }

    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes ViewPager treat every existing page as gone on a data change and
        // instantiate it again.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int position) {
        return obtainView(viewGroup, position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        // Deselects the shown page and replays the current selection before the pages rebuild.
        View current = viewsByPosition.get(this.currentPosition);
        if (current != null) {
            onItemDeselected(current, this.currentPosition);
        }
        // currentPosition already equals the argument, so the listener skips its deselect branch
        // and only forwards the selection.
        pageChangeListener.onPageSelected(this.currentPosition);
        super.notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
