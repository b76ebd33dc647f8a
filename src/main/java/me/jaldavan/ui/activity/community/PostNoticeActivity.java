package me.jaldavan.ui.activity.community;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.api.MessageApi;
import me.jaldavan.app.EnterSource;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.fragment.CommunityNoticeFragment;
import me.jaldavan.ui.fragment.base.BaseFragment;
import me.jaldavan.ui.fragment.base.BaseStateListFragment;
import me.jaldavan.ui.fragment.base.PositionListener;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.FragmentTabAdapter;
import me.jaldavan.util.helper.PageSelectListener;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.font.TextView;

public class PostNoticeActivity extends BaseActivity implements View.OnClickListener, TitleBarHelper.ToTopListener {
    private View cursorView;
    private ViewPager viewPager;
    private View admireBadge;//赞我 新消息红点
    public int currentTab = 0;
    private BaseFragment[] fragments = new BaseFragment[2];
    private int tabWidth = DensityUtils.dp2px(68f);
    private int tabGap = DensityUtils.dp2px(2f);
    private int selectedColor = -1;
    private int normalColor = -1;
    private TextView[] tabViews = new TextView[2];

    /**
     * fraction 0 places the cursor under slideFrom and 1 under the next tab; with 68 dp tabs and a
     * 2 dp gap, slideFrom 0 at fraction 0.5 shifts it by 34 dp.
     */
    private void updateTabIndicator(float fraction, int slideFrom, int slideTo) {
        // -1 marks an unresolved color, so both colors are resolved only on first use.
        if (selectedColor == -1) {
            selectedColor = App.appContext.getResources().getColor(R.color.theme_color);
        }
        if (normalColor == -1) {
            normalColor = -5590337;
        }
        cursorView.setTranslationX((tabWidth + tabGap) * slideFrom + tabWidth * fraction);
        // Colors cross-fade: the tab being left moves from selected to normal while the target
        // moves the other way.
        tabViews[slideFrom].setTextColor(DensityUtils.evaluateColor(fraction, selectedColor, normalColor));
        tabViews[slideTo].setTextColor(DensityUtils.evaluateColor(fraction, normalColor, selectedColor));
    }

    private void initFragments(Bundle state) {
        CommunityNoticeFragment commend = null;
        CommunityNoticeFragment admire = null;
        // A non-null state means the activity was recreated, so the fragments already attached
        // must be reused instead of adding duplicates.
        if (state != null) {
            // 异常，页面被回收
            try {
                commend = (CommunityNoticeFragment) getSupportFragmentManager().getFragment(state, "COMMEND_FRAGMENT_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                admire = (CommunityNoticeFragment) getSupportFragmentManager().getFragment(state, "ADMIRE_FRAGMENT_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Falls back to fresh instances when no saved fragment exists or reading it failed.
        commend = commend == null ? CommunityNoticeFragment.newInstance(0) : commend;
        admire = admire == null ? CommunityNoticeFragment.newInstance(1) : admire;
        fragments[0] = commend;
        fragments[1] = admire;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        findViewById(R.id.btn_msg_box).setOnClickListener(this);
        ViewUtils.setSelectableBackground(findViewById(R.id.btn_msg_box), true);
        ViewUtils.setDefaultTouchFeedback(findViewById(R.id.btn_msg_box));
        TitleBarHelper.attachTopTouch(findViewById(R.id.title_bar), this);
        admireBadge = findViewById(R.id.view_admire_count);
        if (MessageApi.getUnreadUpMsgCount() > 0) {
            admireBadge.setVisibility(View.VISIBLE);
        } else {
            admireBadge.setVisibility(View.GONE);
        }
        // 光标线
        cursorView = findViewById(R.id.tab_cursor);
        // 评论回帖|赞新
        tabViews[0] = (TextView) findViewById(R.id.tab_comment);
        tabViews[1] = (TextView) findViewById(R.id.tab_admire);
        // viewPager
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // A limit of 1 keeps both of the two pages alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new PageSelectListener() {
            @Override
            public void onPageScrolled(int position, float fraction, int positionOffsetPixels) {
                int count = position + 1;
                // On the last page there is no page to its right, so the indicator stays fully on
                // that page.
                if (count >= tabViews.length) {
                    setScrollOffset(1.0f, position - 1, position);
                } else {
                    setScrollOffset(fraction, position, position + 1);
                }
            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                // Selecting any page hides the like badge.
                admireBadge.setVisibility(View.GONE);
            }
        });
        // Puts the indicator on the initial tab before the adapter is attached.
        if (currentTab != 0) {
            setScrollOffset(1.0f, currentTab - 1, currentTab);
        }
        // 以post的方式延迟设置适配器
        setupViewPagerDelayed();
    }

    /**
     * 延迟50毫秒设置ViewPager适配器
     */
    private void setupViewPagerDelayed() {
        // The adapter is attached 50 ms later, after the views are set up.
        ThreadUtils.runOnMainThread(this::setupViewPager, 50);
    }

    private void setupViewPager() {
        viewPager.setAdapter(new FragmentTabAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public Fragment getItem(int index) {
                return fragments[index];
            }
        });
        // The currentItem check in selectTab makes this a no-op when the initial tab is 0.
        selectTab(currentTab, false);
    }

    // Tab选择标记重置
    public void setScrollOffset(float fraction, int slideFrom, int slideTo) {
        // Clamps fraction to the range 0 to 1 before moving the indicator.
        if (fraction < 0) {
            fraction = 0;
        } else if (fraction > 1) {
            fraction = 1;
        }
        updateTabIndicator(fraction, slideFrom, slideTo);
    }

    public void selectTab(int position, boolean smoothScroll) {
        // Tab clicks before the pager exists are ignored.
        if (viewPager == null) return;
        if (viewPager.getCurrentItem() == position) return;
        viewPager.setCurrentItem(position, smoothScroll);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle state) {
        int unreadComplaintCount = MessageApi.getUnreadCommentMsgCount();
        int unreadAdmiredCount = MessageApi.getUnreadUpMsgCount();
        // Opens on the like tab only when there are unread likes and no unread comments; otherwise
        // it opens on comments.
        currentTab = unreadAdmiredCount != 0 && unreadComplaintCount == 0 ? 1 : 0;
        return super.shouldAbortCreate(state);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_post_notice;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // init fragment
        initFragments(savedInstanceState);
        initViews();
    }

    @Override
    public void onBackPressed() {
        if (!isSwipeBackEnabled()) {
            // When the swipe-back path is not used, the main screen is opened at index 2 instead
            // of just closing.
            MainActivity.startWithIndex(this, 2, true);
        } else {
            super.onBackPressed();
        }
        enterFromLeft();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_msg_box:
                // The modulo keeps the index within the two fragments.
                BaseFragment currentFragment = fragments[currentTab % fragments.length];
                if (currentFragment instanceof PositionListener) {
                    ((PositionListener) currentFragment).onPositionChanged(currentTab);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 拦截返回
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            BaseFragment fragment = fragments[currentTab % fragments.length];
            // A fragment that wants to stay consumes the first back press.
            if (fragment.isKeepAlive()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        BaseFragment commend = fragments[0];
        BaseFragment admire = fragments[1];
        // Only attached fragments can be stored; initFragments then recreates the missing one.
        if (commend != null && commend.isAdded()) {
            getSupportFragmentManager().putFragment(state, "COMMEND_FRAGMENT_KEY", commend);
        }
        if (admire != null && admire.isAdded()) {
            getSupportFragmentManager().putFragment(state, "ADMIRE_FRAGMENT_KEY", admire);
        }
    }

    public void onTabAdmire(View view) {
        ViewUtils.disableClickTemporarily(view);
        selectTab(1, true);
    }

    public void onTabComment(View view) {
        ViewUtils.disableClickTemporarily(view);
        selectTab(0, true);
    }

    @Override
    public void toTop(int msg) {
        BaseFragment fragment = fragments[currentTab % fragments.length];
        if (fragment instanceof BaseStateListFragment) {
            ((BaseStateListFragment) fragment).toTop(16);
        }
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        // Entries from a notification or shortcut check whether the main screen is the previous
        // activity.
        if (fromSource == EnterSource.FROM_NOTIFICATION.getValue()||fromSource == EnterSource.FROM_SHORTCUT.getValue()) {
            Activity activity = AppManager.getInstance().getLastActivity();
            // 特殊流程，关闭后回退到MainActivity
            if (activity != null && activity.getClass() == MainActivity.class) {
                // Calling this has a side effect: it navigates the back stack to MainActivity, not
                // just reporting a flag.
                AppManager.getInstance().backTo(getClass(), MainActivity.class);
                return true;
            }else{
                // 直接关闭，没有back流程
                return false;
            }
        }
        return true;
    }
}
