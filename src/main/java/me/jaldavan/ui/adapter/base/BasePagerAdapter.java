/*
 * Page adapter for a ViewPager in which getCount delegates to the subclass's getPageCount and page
 * widths come from ViewPagerItemAdapter.
 */
package me.jaldavan.ui.adapter.base;

import android.support.v4.view.ViewPager;

public abstract class BasePagerAdapter extends ViewPagerItemAdapter {
    public BasePagerAdapter(ViewPager viewPager) {
        super(viewPager);
    }

    protected abstract int getPageCount();

    @Override
    public int getCount() {
        return getPageCount();
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }
}
