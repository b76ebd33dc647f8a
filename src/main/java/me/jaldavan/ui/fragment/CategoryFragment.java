/*
 * Shows a refreshable list of category entries, filling it first from a cache slot and then from a
 * network request. onViewCreated sets up the list, the title bar and the API object, then defers
 * cache restoration until the main looper is idle. restoreCache registers a CacheStore listener
 * whose values reach onCategoriesLoaded, which only fills the list while it is still empty.
 * loadData either just enables pull-to-refresh, when cached content exists and is not stale, or
 * schedules startRefresh, which reaches loadCategories through onRefresh. A successful load
 * replaces the shared categories list that the adapter renders, and drops the cache listener so no
 * further cache callbacks arrive.
 */
package me.jaldavan.ui.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allaren.common.cache.CacheStore;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.ClassApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppBootstrap;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.discover.CarefullyCategoryBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.adapter.CategoryLabelAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.fragment.base.BaseStateListFragment;
import me.jaldavan.ui.fragment.base.ItemScrollListener;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.analytics.Tracker;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;

public class CategoryFragment extends BaseStateListFragment implements View.OnClickListener, ItemScrollListener {
    /**
     * Passed by reference to CategoryLabelAdapter in getAdapter, so every change made here must be
     * followed by a notify call on the adapter.
     */
    private final List<CarefullyCategoryBean> categories = new ArrayList<>();

    private ClassApi requestManager;

    private BaseActivity activity;

    /**
     * Slot index reported by AppBootstrap for this class; -1 means there is no slot, and both
     * adding and removing the CacheStore listener are then skipped.
     */
    private int cacheIndex = -1;

    boolean darkStatusBar = true;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * The bottom padding equals the tab height and clipToPadding is off, so the last row can
     * scroll above the tab bar while rows still draw through the padding.
     */
    private void configureList() {
        RecyclerView list = getRecyclerView();
        list.setHasFixedSize(true);
        list.setScrollingTouchSlop(10);
        list.setClipToPadding(false);
        int horizontalPadding = DensityUtils.dpToPx(6.0F);
        int bottomPadding = (int) getActivity().getResources().getDimension(R.dimen.tab_height);
        list.setPadding(horizontalPadding, DensityUtils.dpToPx(10.0F), horizontalPadding, bottomPadding);
        ((LinearLayoutManager) list.getLayoutManager()).setInitialPrefetchItemCount(5);
        list.getLayoutManager().setItemPrefetchEnabled(true);
    }

    /**
     * Called once from the idle handler; the status view shows loading until some data has
     * arrived.
     */
    private void restoreCache() {
        cacheIndex = AppBootstrap.getCachedCount(CategoryFragment.class);

        if (cacheIndex >= 0) {
            CacheStore.addListener(cacheIndex, (value) -> onCategoriesLoaded((List) value));
        }

        if (categories.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    /**
     * With data already shown and a fresh cacheKey() entry, no request is made; otherwise a
     * refresh starts 100 ms later on the main thread.
     */
    private void refreshIfNeeded() {
        if (categories.size() > 0 && !CacheManager.getInstance().isStale(cacheKey())) {
            setRefreshEnabled(true);
        } else {
            ThreadUtils.runOnMainThread(this::startRefresh, 100);
        }
    }

    private void applyStatusBar() {
        if (StatusBarUtils.isDarkTheme()) {
            StatusBarUtils.setStatusBarColor(getActivity(), 0xFF1F2435);
        } else {
            StatusBarUtils.setDarkStatusBar(getActivity(), darkStatusBar);
        }
    }

    /**
     * The delay grows with the remaining scroll offset, for example 900 px gives 900 / 30 = 30 ms
     * before startRefresh; a negative offset is clamped to 0.
     */
    private void scrollToTopThenRefresh() {
        int scrollTop = getRecyclerView().computeVerticalScrollOffset();
        if (scrollTop < 0) {
            scrollTop = 0;
        }

        int delay = scrollTop / 30;
        getRefreshLayout().postDelayed(this::startRefresh, delay);
    }

    /**
     * Returning false removes this idle handler from the queue after its first run, so the cache
     * is restored only once per view.
     */
    private boolean loadCacheOnIdle() {
        restoreCache();
        return false;
    }

    /**
     * The key includes the signed-in uid, so each user has a separate staleness entry.
     */
    public static String cacheKey() {
        return "DiscoverFragment" + UserSession.getUid();
    }

    /**
     * Cache data is accepted only while the list is empty, so it never replaces a network result
     * that arrived first; the status view is updated either way.
     */
    private void onCategoriesLoaded(List data) {
        if (data != null && data.size() > 0 && categories.size() == 0) {
            categories.addAll(data);
            if (adapter != null) {
                //noinspection unchecked
                ((CategoryLabelAdapter) adapter).notifyDataSetChanged();
            }
        }

        if (categories.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTitleBar() {
        TextView title = findViewById(R.id.tv_title);
        title.setText(R.string.str_discover);
        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 8);
    }

    /**
     * Ignored within 300 ms of the previous call or during a refresh; otherwise it scrolls toward
     * the top, then 20 ms later times the refresh from the offset that remains.
     */
    @Override
    public void onItemScrolled(View view, int position) {
        if (ClickThrottle.isClickTooFast(this, 300)) {
            return;
        }

        if (getRefreshLayout().isRefreshing()) {
            return;
        }

        toTop(3);

        getRecyclerView().postDelayed(this::scrollToTopThenRefresh, 20);
    }

    @Override
    protected void bindStatusView(CommonStatusView view) {
        view.setEmptyContent("暂无数据", "", R.drawable.ic_status_empty_white);
        view.setErrorContent(getString(R.string.status_error), getString(R.string.status_error_subtitle), R.drawable.ic_status_error_white);
        view.setNetworkErrorContent(getString(R.string.status_no_network), getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_white);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_common_refresh_list;
    }

    /**
     * Returns the base class's adapter once one exists; otherwise it builds a new one that is not
     * stored here, and createAdapter is how the base class receives it.
     */
    protected CategoryLabelAdapter getAdapter() {
        if (adapter != null) {
            return (CategoryLabelAdapter) adapter;
        }

        CategoryLabelAdapter adapter = new CategoryLabelAdapter(recyclerView, getActivity(), categories);
        adapter.setHasStableIds(AppFlags.isFlagThree());
        return adapter;
    }

    @Override
    protected boolean useAdapterItemCount() {
        return false;
    }

    @Override
    protected void initData() {
        View mainView = findViewById(R.id.title_bar);
        hideSoftInput(mainView);
    }

    @Override
    public boolean isKeepAlive() {
        return super.isKeepAlive();
    }

    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DividerBuilder(App.appContext)
                .setSize(DensityUtils.dpToPx(8.0F))
                .setColor(0xFFFFFFFF)
                .build();
    }

    @Override
    protected HeaderFooterAdapter createAdapter() {
        return getAdapter();
    }

    /**
     * Closes the page tracking that onLazyLoad opens with Tracker.onPageStart.
     */
    @Override
    public void resetLazyLoad() {
        super.resetLazyLoad();
        Tracker.onPageEnd(activity, "发现");
    }

    /**
     * Every request is held in tasks from start until onFinish. A null "data" list leaves the
     * current categories untouched; success passes 300 to onDataLoaded, while a null list or a
     * failure passes 0.
     */
    public void loadCategories() {
        ApiTask task = requestManager.getClassList()
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        ArrayList resultData = result.getParcelableList("data");
                        if (resultData == null) {
                            onDataLoaded(0, false);
                            return;
                        }

                        // 注销缓存监听器
                        if (cacheIndex >= 0) {
                            CacheStore.removeListener(cacheIndex);
                        }

                        categories.clear();
                        categories.addAll(resultData);
                        getAdapter().notifyDataSetChanged();

                        onDataLoaded(300, false);
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean networkError) {
                        // The failure is always forwarded to the base listener as a network error.
                        super.onFailure(result, true);
                        onDataLoaded(0, true);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        tasks.remove(task);
                    }
                });
        tasks.add(task);
    }

    /**
     * The listener is removed before the view is torn down, so cache callbacks cannot reach the
     * status view of a destroyed view.
     */
    @Override
    public void onDestroyView() {
        if (cacheIndex >= 0) {
            CacheStore.removeListener(cacheIndex);
        }
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        loadCategories();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The activity reference is captured only once, but a new ClassApi is created each time
        // the view is created.
        if (activity == null) {
            activity = (BaseActivity) getActivity();
        }

        requestManager = new ClassApi(activity);
        configureList();
        initTitleBar();
        Looper.myQueue().addIdleHandler(this::loadCacheOnIdle);
    }

    @Override
    protected void loadData() {
        super.loadData();
        refreshIfNeeded();
    }

    /**
     * Each lazy load reapplies the status bar style, records an analytics event and starts page
     * tracking.
     */
    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        applyStatusBar();
        EventTracker.trackEvent(EventTracker.AnalyticsEvent.COMMUNITY_ENTER);
        Tracker.onPageStart(activity, "发现");
    }
}
