/*
 * Binds a row of caller-supplied tab views to a ViewPager and paints an indicator, an underline
 * and dividers under them. setViewPager moves each tab into the inner horizontal LinearLayout,
 * makes a tap on it select the page at the same index, and registers a scroll listener. On each
 * pager scroll, the listener stores the page and fraction in currentPosition and currentOffset,
 * scrolls the strip to follow that tab and calls invalidate. onDraw reads those two fields to
 * place the indicator. Until setViewPager adds tabs, onDraw paints nothing.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Horizontally scrolling row of tab views bound to a ViewPager: tapping a tab shows its page, and
 * a filled indicator (of indicator height, from the bottom) follows the pager's scroll under the
 * tabs. An underline runs along the bottom and thin dividers separate the tabs. The tab views
 * sit in the LinearLayout that is child 0.
 */
public class PagerSlidingTab extends HorizontalScrollView {

    /**
     * The only child of the scroll view. It holds the tabs in order, so a child's index equals its
     * page position.
     */
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dividerWidth;
    private final int dividerPadding;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Page index and fraction (0 up to 1) toward the next page, from the last onPageScrolled call.
     * onDraw interpolates the indicator from these two values.
     */
    private int currentPosition;
    private float currentOffset;
    private int indicatorColor = 0xFFECEDF2;
    private int indicatorHeight;
    private int underlineColor = 0x1A000000;
    private int underlineHeight;
    private int dividerColor = 0x1A000000;

    public PagerSlidingTab(Context context) {
        this(context, null);
    }

    public PagerSlidingTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        // Makes onDraw run for this ViewGroup, since that is where the indicator, underline and
        // dividers are painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        // Sizes in pixels from density; for example, density 3 gives a 6 px indicator, a 3 px
        // underline, 3 px dividers and 30 px divider padding. The divider width is floored at 1 so
        // that a density below 1 still leaves a visible line.
        float density = getResources().getDisplayMetrics().density;
        indicatorHeight = (int) (2 * density);
        underlineHeight = (int) density;
        dividerWidth = Math.max(1, (int) density);
        dividerPadding = (int) (10 * density);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the given tab views, one per page of pager, in order.
     */
    public void setViewPager(ViewPager pager, List<View> tabs) {
        // Unhooks the previous pager, so its scrolling no longer moves this strip.
        if (this.pager != null && pageChangeListener != null) {
            this.pager.removeOnPageChangeListener(pageChangeListener);
        }
        this.pager = pager;
        tabsContainer.removeAllViews();
        for (int i = 0; i < tabs.size(); i++) {
            // Captures a per-iteration copy of i for the lambda, so tapping tab i selects page i.
            final int position = i;
            View tab = tabs.get(i);
            // A view can have only one parent, and addView throws if the tab is still attached
            // elsewhere.
            if (tab.getParent() instanceof ViewGroup) {
                ((ViewGroup) tab.getParent()).removeView(tab);
            }
            tab.setOnClickListener(v -> onTabClick(position));
            tabsContainer.addView(tab);
        }
        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                currentPosition = position;
                currentOffset = positionOffset;
                scrollToTab(position, positionOffset);
                invalidate();
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        // Places the indicator on the pager's current item with no offset until the first scroll
        // callback arrives.
        currentPosition = pager.getCurrentItem();
        currentOffset = 0;
        invalidate();
    }

    private void onTabClick(int position) {
        if (pager != null) {
            pager.setCurrentItem(position);
        }
    }

    public View getTab(int position) {
        return tabsContainer.getChildAt(position);
    }

    /**
     * Centres the tab, shifted by offset times its width. For example, left 300, width 100, offset
     * 0.5 and a view width of 400 give 300 + 50 - 150 = 200. Math.max stops the scroll from going
     * negative for tabs near the start.
     */
    private void scrollToTab(int position, float offset) {
        View tab = tabsContainer.getChildAt(position);
        // When there are more pages than tabs, a position past the last tab leaves the scroll
        // unchanged.
        if (tab == null) {
            return;
        }
        int x = tab.getLeft() + (int) (tab.getWidth() * offset) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(Math.max(0, x), 0);
    }

    public void setIndicatorColor(int color) {
        indicatorColor = color;
        invalidate();
    }

    public void setIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setUnderlineHeight(int height) {
        underlineHeight = height;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = tabsContainer.getChildCount();
        if (count == 0 || isInEditMode()) {
            return;
        }
        int height = getHeight();
        // Math.min keeps the lookup on the last tab when currentPosition is beyond the number of
        // tabs.
        View current = tabsContainer.getChildAt(Math.min(currentPosition, count - 1));
        float left = current.getLeft();
        float right = current.getRight();
        // Slides both edges toward the next tab. For example, current 0–100, next 100–250 and
        // offset 0.4 give 40–160. This is skipped on the last tab, which has no next tab.
        if (currentOffset > 0 && currentPosition < count - 1) {
            View next = tabsContainer.getChildAt(currentPosition + 1);
            left = left + (next.getLeft() - left) * currentOffset;
            right = right + (next.getRight() - right) * currentOffset;
        }
        paint.setColor(indicatorColor);
        // The canvas is already shifted by the scroll, so child coordinates can be used directly.
        // The indicator sits flush with the bottom.
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
        if (underlineHeight > 0) {
            paint.setColor(underlineColor);
            // Spans the container's width, not the view's, so the underline follows the whole
            // scrolled strip. It is drawn after the indicator and covers its lowest pixels.
            canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
        }
        paint.setColor(dividerColor);
        // Draws count - 1 dividers at each tab's right edge except the last, inset by
        // dividerPadding at the top and bottom.
        for (int i = 0; i < count - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawRect(tab.getRight(), dividerPadding, tab.getRight() + dividerWidth, height - dividerPadding, paint);
        }
    }
}
