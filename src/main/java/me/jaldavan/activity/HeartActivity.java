/*
 * Shows a three-tab screen in which a TabContent pager hosts three HeartFragment instances, each
 * in its own container and each told its tab index through a "type" argument. initLayout collects
 * the three tab views and adds the three fragments in one transaction. After that, page changes
 * reported by TabContent and taps on the tab views (which go through scrollToPage) all end in
 * changeTab, which checks the matching tab and shows the matching fragment. The tabs and fragments
 * lists share the same index order 0 to 2, and every lookup depends on it.
 */
package me.jaldavan.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.fragment.HeartFragment;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.TabContent;
import me.jaldavan.view.font.CheckedTextView;

/**
 * @effect 心动列表
 */
public class HeartActivity extends BaseActivity {
    /**
     * Tab views in page order: index 0 is heart_toMe, 1 is heart_both and 2 is heart_fromMe, the
     * same indices the click handlers pass to scrollToPage.
     */
    private ArrayList<CheckedTextView> tabs = new ArrayList<>();
    /**
     * Filled by addFragment in the order it is called, so a fragment's position here equals its
     * type.
     */
    private List<HeartFragment> fragments = new ArrayList<>();
    private TabContent tabContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(2130903082);
        initLayout();
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();
        // Selects the first page once the window is visible, after onCreate has queued the
        // fragments.
        changeTab(0);
    }

    private void initLayout() {
        tabContent = (TabContent) findViewById(R.id.heart_tabContent);
        tabs.add((CheckedTextView) findViewById(R.id.heart_toMe));
        tabs.add((CheckedTextView) findViewById(R.id.heart_both));
        tabs.add((CheckedTextView) findViewById(R.id.heart_fromMe));

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        addFragment(transaction, 0);
        addFragment(transaction, 1);
        addFragment(transaction, 2);
        // commitAllowingStateLoss lets the add go through even if state was already saved; the
        // commit runs asynchronously, so the fragments attach after this method returns.
        transaction.commitAllowingStateLoss();

        tabContent.setOnTabContentChangeListener(new TabContent.OnTabPageChangeListener() {
            @Override
            public void onTabPageChange(int index) {
                changeTab(index);
            }

            @Override
            public void onTabPageSlide(int distanceX) {

            }
        });
    }

    /**
     * Checks only the tab at index and unchecks the others, then asks the fragment at the same
     * index to show; index must be 0 to 2, or fragments.get throws.
     */
    private void changeTab(int index) {
        for (int i = 0; i < tabs.size(); i++) {
            CheckedTextView tab = tabs.get(i);
            tab.setChecked(i == index);
        }
        fragments.get(index).show();
    }

    private void addFragment(FragmentTransaction transaction, int type) {
        HeartFragment fragment = new HeartFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);

        // Each type gets its own container, so the three fragments sit side by side instead of
        // replacing one another; whatever the type, the fragment is still appended to the list
        // below.
        switch (type) {
            case 0:
                transaction.add(R.id.heart_container0, fragment);
                break;
            case 1:
                transaction.add(R.id.heart_container1, fragment);
                break;
            case 2:
                transaction.add(R.id.heart_container2, fragment);
                break;
        }
        fragments.add(fragment);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(2131624048), statusBarH);
    }

    /**
     * Tab click handlers only scroll the pager; the checked state changes later, when TabContent
     * reports the page change to changeTab.
     */
    public void onTabBoth(View v) {
        ViewUtils.preventMultipleClicks(v);
        tabContent.scrollToPage(1);
    }

    public void onTabFromMe(View v) {
        ViewUtils.preventMultipleClicks(v);
        tabContent.scrollToPage(2);
    }

    public void onTabToMe(View v) {
        ViewUtils.preventMultipleClicks(v);
        tabContent.scrollToPage(0);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
