/*
 * Hosts three HeartFragment tabs in a ViewPager with a tab indicator, giving each fragment the
 * heart type 0, 1 or 2 that matches its position. shouldAbortCreate restores the fragments from
 * saved state, or creates them, before the views exist; initData then builds the pager around the
 * fragments array, and onSaveInstanceState stores them under the same three keys. The starting tab
 * comes from the "initFragmentIndex" extra, both at launch and on a new intent. Choosing the tab
 * that is already showing scrolls its fragment to the top instead. Back goes either to
 * MainActivity's tab 3 or through the normal back path, depending on isSwipeBackEnabled.
 */
package me.jaldavan.ui.activity.msg;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.app.EnterSource;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.fragment.HeartFragment;
import me.jaldavan.ui.fragment.base.BaseFragment;
import me.jaldavan.util.helper.FragmentTabAdapter;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.PagerTabIndicator;

public class HeartActivity extends BaseActivity {

    /**
     * Tab to show first; overwritten by the intent extra when present.
     */
    private int initFragmentIndex = 0;
    /**
     * Order is fixed: 0 to-me, 1 both, 2 from-me. It matches titleResIds and the three saved-state
     * keys.
     */
    private HeartFragment[] fragments = new HeartFragment[3];
    private ViewPager viewPager;

    /**
     * tabIndex is ignored; the page currently shown is scrolled, and the modulo keeps the index
     * within 0..2.
     */
    private void scrollToTop(int tabIndex) {
        fragments[viewPager.getCurrentItem() % fragments.length].toTop(16);
    }

    private void initFragment(HeartFragment fragment, int index) {
        // Heart type equals tab position, and is applied to restored fragments too.
        fragment.setHeartType(index);
    }

    private void restoreFragments(Bundle savedInstanceState) {
        HeartFragment toMeFragment = null;
        HeartFragment bothFragment = null;
        HeartFragment fromMeFragment = null;
        if (savedInstanceState != null) {
            // Each lookup has its own try, so one failed restore does not stop the others. Any
            // fragment still null is then created fresh.
            try {
                toMeFragment = (HeartFragment) getSupportFragmentManager().getFragment(savedInstanceState, "FRAGMENT_TOME_KEY");
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            try {
                bothFragment = (HeartFragment) getSupportFragmentManager().getFragment(savedInstanceState, "FRAGMENT_BOTH_KEY");
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            try {
                fromMeFragment = (HeartFragment) getSupportFragmentManager().getFragment(savedInstanceState, "FRAGMENT_FROM_ME_KEY");
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        if (toMeFragment == null) {
            toMeFragment = new HeartFragment();
        }
        if (bothFragment == null) {
            bothFragment = new HeartFragment();
        }
        if (fromMeFragment == null) {
            fromMeFragment = new HeartFragment();
        }
        initFragment(toMeFragment, 0);
        initFragment(bothFragment, 1);
        initFragment(fromMeFragment, 2);
        fragments[0] = toMeFragment;
        fragments[1] = bothFragment;
        fragments[2] = fromMeFragment;
        // viewPager is still null here, so this call returns without doing anything. The initial
        // page is set in initViews.
        selectTab(initFragmentIndex, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        TitleBarHelper.attachTopTouch(findViewById(R.id.title_bar), this::scrollToTop);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 3 covers the two other pages, so all three fragments stay attached.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager()) {
            private int[] titleResIds = {
                    R.string.heart_sub_to_me,
                    R.string.heart_sub_both,
                    R.string.heart_sub_from_me};

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getResources().getString(titleResIds[position]);
            }
        });
        PagerTabIndicator indicator = (PagerTabIndicator) findViewById(R.id.pager_indicator);
        indicator.setViewPager(viewPager);
        // Jumps straight to the starting tab without animation once the indicator is bound.
        viewPager.setCurrentItem(initFragmentIndex, false);
        indicator.setOnTabClickListener(new PagerTabIndicator.TabClickListener() {
            @Override
            public boolean onTabClick(View view, int position) {
                // Goes through selectTab, so tapping the current tab scrolls that list to the top.
                selectTab(position, true);
                return false;
            }
        });
    }

    public void selectTab(int index, boolean smooth) {
        // Does nothing until initViews has created the pager, including the call made from
        // restoreFragments.
        if (viewPager == null) {
            return;
        }
        if (viewPager.getCurrentItem() == index) {
            fragments[index].toTop(16);
            return;
        }
        viewPager.setCurrentItem(index, smooth);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // Runs before the layout is set: it reads the starting tab and prepares the fragments.
        // Returning false lets creation continue.
        initFragmentIndex = getIntent().getIntExtra("initFragmentIndex", initFragmentIndex);
        restoreFragments(savedInstanceState);
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_heart;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        initViews();
    }

    @Override
    public void onBackPressed() {
        if (!isSwipeBackEnabled()) {
            // When swipe-back is disabled, back opens MainActivity at index 3 instead of just
            // finishing. Either way, the enter-from-left animation is played afterwards.
            MainActivity.startWithIndex(this, 3, true);
        } else {
            super.onBackPressed();
        }
        enterFromLeft();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An initFragmentIndex extra in the new intent replaces the stored index, which is kept
        // when the extra is absent.
        initFragmentIndex = intent.getIntExtra("initFragmentIndex", initFragmentIndex);
        // Switches pages without animation, or scrolls to the top if that tab is already shown.
        selectTab(initFragmentIndex, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        BaseFragment toMeFragment = fragments[0];
        BaseFragment bothFragment = fragments[1];
        BaseFragment fromMeFragment = fragments[2];
        // putFragment throws for fragments that are not in the manager, so only fragments already
        // added are saved.
        if (toMeFragment != null) {
            if (toMeFragment.isAdded()) {
                getSupportFragmentManager().putFragment(outState, "FRAGMENT_TOME_KEY", toMeFragment);
            }
        }
        if (bothFragment != null) {
            if (bothFragment.isAdded()) {
                getSupportFragmentManager().putFragment(outState, "FRAGMENT_BOTH_KEY", bothFragment);
            }
        }
        if (fromMeFragment != null) {
            if (fromMeFragment.isAdded()) {
                getSupportFragmentManager().putFragment(outState, "FRAGMENT_FROM_ME_KEY", fromMeFragment);
            }
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        // For shortcut launches, if MainActivity is currently on top, every other activity except
        // this one and MainActivity is finished and true is returned. Otherwise false is returned
        // so back opens MainActivity. Every call in this case repeats that check and its side
        // effect.
        if (fromSource == EnterSource.FROM_SHORTCUT.getValue()) {
            Activity activity = AppManager.getInstance().currentActivity();
            if (activity != null && activity.getClass() == MainActivity.class) {
                AppManager.getInstance().finishAllExcept(this.getClass(), MainActivity.class);
                return true;
            }
            return false;
        }
        return true;
    }
}
