/*
 * Reuses ViewPager page views by type, so a pager only ever holds as many views of a type as it
 * has attached at once. instantiateItem takes a detached view of the needed type from the pool or
 * asks the subclass for a new one, records which view sits at which position and of which type,
 * attaches it, binds it and sets its click listener. destroyItem detaches and unbinds. A
 * page-change listener, added to the pager the first time a page is built, rebinds the newly
 * selected page and tells the subclass the previously selected page is hidden. Because every page
 * reports POSITION_NONE, notifyDataSetChanged makes the pager tear down and rebuild all pages
 * through this same path.
 */
package me.jaldavan.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

import me.jaldavan.util.helper.BaseOnPageChangeListener;

/**
 * 对Viewpager的视图做一下回收
 *
 */
public abstract class RecyclerPageAdapter extends PagerAdapter {

    private ViewPager                     viewPager;
    private boolean                       isAddOnPageChangeListener;
    /**
     * Position the adapter last treated as selected; onViewHide is sent to the view at this
     * position when the selection moves.
     */
    private int                           curIndex       = 0;
    /**
     * Every view ever created; views are added and never removed, and form the pool that
     * getRecyclerView searches.
     */
    protected ArrayList<View>             views          = new ArrayList<>();
    /**
     * Last view placed at each position; destroyItem leaves the entry in place, so a lookup can
     * return a view that is no longer attached.
     */
    private HashMap<Integer, View>        viewMap        = new HashMap<>();
    /**
     * Type each view was last bound with, used to match views to positions in the pool.
     */
    private HashMap<View, Integer>        viewTypeMap    = new HashMap<>();
    protected OnPageClickListener onPageClickListener;

    private BaseOnPageChangeListener onPageChangeListener = new BaseOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            View v = viewMap.get(position);
            if (v != null) {
                // The rebind only happens if the view at this position was built for the type the
                // position has now, e.g. after the data changed the item type there.
                int type = viewTypeMap.get(v);
                if (type == getItemType(position)) {
                    onBindView(v, position);
                    // onViewHide is called only when the selection really moved to another
                    // position.
                    if (curIndex != position) {
                        v = viewMap.get(curIndex);
                        if (v != null) {
                            onViewHide(v, curIndex);
                        }
                    }
                }
            }
            // Updated even when no view is known for the position, so the next selection compares
            // against the right page.
            curIndex = position;
            super.onPageSelected(position);
        }
    };

    public RecyclerPageAdapter(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void notifyDataSetChanged() {
        // The current page is rebound first, then the pager is told, which with POSITION_NONE
        // rebuilds every page.
        onPageChangeListener.onPageSelected(curIndex);
        super.notifyDataSetChanged();
    }

    /** 得到某个item的view, 可能为null */
    protected View getItemView(int position) {
        return viewMap.get(position);
    }

    /** 得到item的类型 */
    protected int getItemType(int position) {
        return 0;
    }

    @Override
    public final View instantiateItem(ViewGroup container, final int position) {
        // Registered only once, on the first page built, with curIndex taken from the pager's
        // current item so the first selection change hides the correct page.
        if (!isAddOnPageChangeListener && viewPager != null) {
            isAddOnPageChangeListener = true;
            curIndex = viewPager.getCurrentItem();
            viewPager.addOnPageChangeListener(onPageChangeListener);
        }
        View v = getRecyclerView(container, getItemType(position));
        // No free view of this type exists, so a new one is made and joins the pool.
        if (v == null) {
            v = onCreateView(container, position);
            views.add(v);
        }
        viewMap.put(position, v);
        viewTypeMap.put(v, getItemType(position));
        container.addView(v);
        onBindView(v, position);

        // A new listener is set on every instantiation so the captured position matches the page
        // the view now shows.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onPageClickListener != null) {
                    onPageClickListener.onClick(v, position);
                }
            }
        });
        return v;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View v = viewMap.get(position);
        // Only a view that is still a child of the container is removed and unbound.
        if (v != null && container.indexOfChild(v) >= 0) {
            container.removeView(v);
            onUnBindView(v, position);
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Telling the pager no page keeps its position is what forces every page through
        // destroyItem and instantiateItem on a data change.
        return POSITION_NONE;
    }

    /** 得到可重复利用的view
     * @param container 容器
     * @param type 类型
     * */
    private final View getRecyclerView(ViewGroup container, int type) {
        for (View v : views) {
            int viewType = viewTypeMap.get(v);
            // A view is free only when it has no parent and is not in this container; the first
            // such match in creation order is returned.
            if (viewType == type && v.getParent() == null && container.indexOfChild(v) < 0) {
                return v;
            }
        }
        return null;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is the page view itself, as returned by instantiateItem.
        return view == object;
    }

    public void setOnPageClickListener(OnPageClickListener onPageClickListener) {
        this.onPageClickListener = onPageClickListener;
    }

    /** 创建view */
    protected abstract View onCreateView(ViewGroup container, int position);

    /** 当滑动到去时，触发加载大图. 也可能是当重新显示的时候触发
     * @param v
     * @param position 页面index
     * */
    protected abstract void onBindView(View v, int position);

    /** 当隐藏时时触发 */
    protected abstract void onViewHide(View v, int position);

    /** 当滑动离开时触发，用来回收 */
    protected abstract void onUnBindView(View v, int position);

    public static interface OnPageClickListener {
        public void onClick(View view, int position);
    }
}
