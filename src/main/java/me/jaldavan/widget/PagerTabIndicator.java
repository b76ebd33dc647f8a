/*
 * Shows one text tab per ViewPager page above a rounded highlight view that slides under the
 * selected tab as pages scroll. setViewPager must come first: it registers the page and adapter
 * listeners and calls populateTabs, which rebuilds the tabs from the adapter's page titles. Scroll
 * callbacks pass through scrollIndicator, which clamps the fraction, to updateIndicator, which
 * moves the highlight and blends the text colors of the two tabs involved. A tab click goes to the
 * optional TabClickListener or else switches the pager's page.
 */
package me.jaldavan.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.widget.font.TextView;

public class PagerTabIndicator extends FrameLayout {

    public interface TabClickListener {
        /**
         * Returning true consumes the click; returning false lets the indicator switch the pager
         * to that index.
         */
        boolean onTabClick(View view, int index);
    }

    private ViewPager viewPager;
    private LinearLayout tabContainer;
    private View indicatorView;
    private int tabWidth = DensityUtils.dpToPx(70);
    private int tabGap = DensityUtils.dpToPx(2);
    private int indicatorWidth = tabWidth - tabGap;
    /**
     * Only unselectedColor has an initializer here; selectedColor is read from the theme color in
     * initViews.
     */
    private int selectedColor, unselectedColor = 0xFFAAB2BF;
    private TabClickListener onTabClickListener;
    /**
     * Both listeners are kept in fields so setViewPager can remove the exact instances it added
     * earlier.
     */
    private TabPageChangeListener pageListener = new TabPageChangeListener();
    private ViewPager.OnAdapterChangeListener adapterListener = this::onAdapterChanged;

    public PagerTabIndicator(@NonNull Context context) {
        this(context, null);
    }

    public PagerTabIndicator(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerTabIndicator(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundResource(R.drawable.bg_tab_gray_corner);
        initViews(context);
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int index = tabContainer.indexOfChild(v);
            // Ignores views that are not tab children and indices beyond the adapter's current
            // page count.
            if (index < 0 || index >= viewPager.getAdapter().getCount()) {
                return;
            }
            if (onTabClickListener == null || !onTabClickListener.onTabClick(v, index)) {
                viewPager.setCurrentItem(index);
            }
        }
    };

    private void initViews(Context context) {
        selectedColor = getResources().getColor(R.color.theme_color);
        indicatorView = new View(context);
        LayoutParams llParams = new LayoutParams(tabWidth, android.widget.LinearLayout.LayoutParams.FILL_PARENT);
        final int gap = DensityUtils.dpToPx(1);
        llParams.setMargins(gap, gap, gap, gap);
        indicatorView.setBackgroundResource(R.drawable.bg_white_corner_5);
        indicatorView.setClickable(false);
        indicatorView.setLongClickable(false);
        // Added before the tab row, so the FrameLayout draws it beneath the tab text; it is one
        // tab wide, inset by 1 dp margins.
        addView(indicatorView, llParams);

        tabContainer = new LinearLayout(context);
        LayoutParams tabParams = new LayoutParams(android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.FILL_PARENT);
        tabParams.gravity = Gravity.CENTER;
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabContainer, tabParams);
    }

    private View createTabView(int index, CharSequence text) {
        TextView view = new TextView(getContext());
        view.setLayoutParams(new android.widget.LinearLayout.LayoutParams(tabWidth, android.widget.LinearLayout.LayoutParams.MATCH_PARENT));
        view.setTextAppearance(App.appContext, R.style.font_black_small);
        // The tab matching the pager's current item starts in the selected color; updateIndicator
        // overrides these colors while scrolling.
        view.setTextColor(index == viewPager.getCurrentItem() ? selectedColor : unselectedColor);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(tabClickListener);
        return view;
    }

    private void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter,
                                  PagerAdapter newAdapter) {
        // Removing the adapter leaves no tabs, and any new adapter triggers a full rebuild.
        if (newAdapter == null) {
            tabContainer.removeAllViews();
            return;
        }
        populateTabs();
    }

    public PagerTabIndicator setOnTabClickListener(TabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
        return this;
    }

    public void populateTabs() {
        tabContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        final int count = adapter.getCount();
        // With fewer than two pages the message is logged and the container stays empty, so no
        // tabs are shown.
        if (count < 2) {
            ErrorLogger.reportMessage("viewpager数量不能小于2，否则不能用PagerTabIndicator");
            return;
        }
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            tabContainer.addView(createTabView(i, title));
        }
        int targetIndex = viewPager.getCurrentItem();
        int nextIndex;
        // A current item past the new count is clamped to the last tab with next set to count;
        // count 3 and item 5 give positions 2 and 3, so updateIndicator only moves the highlight
        // because index 3 has no tab.
        if (targetIndex >= count) {
            targetIndex = count - 1;
            nextIndex = count;
        } else {
            nextIndex = targetIndex + 1;
        }
        scrollIndicator(0, targetIndex, nextIndex);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
            viewPager.removeOnAdapterChangeListener(adapterListener);
        }
        viewPager = pager;
        // An adapter is required because populateTabs reads its count and titles at once.
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        // Removing before adding keeps a single registration of each listener when the same pager
        // is set again.
        viewPager.removeOnPageChangeListener(pageListener);
        viewPager.addOnPageChangeListener(pageListener);
        viewPager.removeOnAdapterChangeListener(adapterListener);
        viewPager.addOnAdapterChangeListener(adapterListener);

        populateTabs();
    }

    private void scrollIndicator(float offset, int currentPosition, int nextPosition) {
        // Keeps the fraction within 0 to 1 so the highlight stays between the two tabs it spans.
        if (offset < 0) {
            offset = 0;
        } else if (offset > 1) {
            offset = 1;
        }
        updateIndicator(offset, currentPosition, nextPosition);
    }

    private class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int curPosition = position;
            int nextPosition = curPosition + 1;
            // The last tab has no next tab, so the highlight is placed there at offset 1 from the
            // previous tab; with 3 tabs and position 2 this calls scrollIndicator(1, 1, 2), moving
            // it to 2 × 70 dp.
            if (nextPosition >= tabContainer.getChildCount()) {
                scrollIndicator(1, curPosition - 1, curPosition);
                return;
            }
            scrollIndicator(positionOffset, curPosition, nextPosition);
        }
    }

    private void updateIndicator(float offset, int currentPosition, int nextPosition) {
        // indicatorWidth + tabGap equals tabWidth (70 dp). For example, position 1 at offset 0.5
        // gives 70 × 1.5 = 105 dp.
        indicatorView.setTranslationX((indicatorWidth + tabGap) * (currentPosition + offset));
        // The highlight has already moved; color blending is skipped when the next index has no
        // tab.
        if (tabContainer.getChildCount() <= nextPosition) {
            return;
        }
        // The casts rely on every child being a TextView from createTabView; the two blend calls
        // swap their color arguments, so the current and next tabs change color in opposite
        // directions as offset grows.
        TextView curView = (TextView) tabContainer.getChildAt(currentPosition);
        curView.setTextColor(DensityUtils.blendColor(offset, selectedColor, unselectedColor));
        TextView nextView = (TextView) tabContainer.getChildAt(nextPosition);
        nextView.setTextColor(DensityUtils.blendColor(offset, unselectedColor, selectedColor));
    }
}
