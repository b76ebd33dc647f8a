/*
 * Shows a paged list of recommended users that can be seeded from a cached list and then refreshed
 * from UserApi, 10 users per request. onViewCreated creates the api and calls initCache, which
 * subscribes to cached users; loadData then runs checkCache, which either keeps those rows or
 * schedules a refresh. Pull-to-refresh and load-more both go through loadPage, which edits the
 * shared users list the adapter draws and tracks the current page. HeartEvents from the event bus
 * update the matching row's heart state and count in place.
 */
package me.jaldavan.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.allaren.common.cache.CacheStore;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppBootstrap;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.event.HeartEvent;
import me.jaldavan.ui.adapter.UserAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.fragment.base.BaseStateListFragment;
import me.jaldavan.ui.fragment.base.ItemScrollListener;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;

import org.greenrobot.eventbus.Subscribe;

/**
 * 推荐列表
 */
public class RecommendFragment extends BaseStateListFragment implements ItemScrollListener {

    /**
     * The same list instance is handed to the adapter at construction, so rows change only by
     * mutating it and then notifying the adapter.
     */
    private final List<User> users = new ArrayList<>();
    private FragmentActivity activity;
    private UserApi api;
    /**
     * Index of the last requested page; it is set before the request goes out and rolled back if
     * the request fails.
     */
    private int page = 0;

    /**
     * Stays -1 when no cache entry was registered; any value of zero or more means a listener was
     * attached in initCache.
     */
    private int cacheId = -1;

    public static String getCacheKey() {
        // Includes the current uid, so each signed-in user has a separate staleness record.
        return "URecommendFragmentUserList" + UserSession.getUid();
    }

    /**
     * When rows are already present from a cache that is still fresh, only pull-to-refresh is
     * enabled and no fetch is made; in every other case a refresh is scheduled after 100 ms.
     */
    private void checkCache() {
        if (users.size() > 0 && !CacheManager.getInstance().isStale(getCacheKey())) {
            setRefreshEnabled(true);
        } else {
            ThreadUtils.runOnMainThread(this::startRefresh, 100L);
        }
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("暂无数据", "", R.drawable.ic_status_empty_white);
        statusView.setErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_white);
        statusView.setNetworkErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_white);
    }

    @Override
    protected void preInit() {
        super.preInit();
        activity = getActivity();
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_refresh_layout;
    }

    @Override
    protected boolean useAdapterItemCount() {
        return false;
    }

    /**
     * Until the adapter field is set, each call builds a new adapter; this method does not store
     * the instance it creates.
     */
    protected UserAdapter getAdapter() {
        if (adapter != null) {
            return (UserAdapter) adapter;
        }
        UserAdapter userAdapter = new UserAdapter(activity, getRecyclerView(), users, getClass());
        userAdapter.setLoadingText("正在为你加载更多");
        return userAdapter;
    }

    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DividerBuilder(App.appContext)
                .setSize(DensityUtils.dp(10))
                .setColor(getResources().getColor(R.color.transparent))
                .build();
    }

    @Override
    protected HeaderFooterAdapter createAdapter() {
        return getAdapter();
    }

    @Override
    public void lazyLoad() {
        super.lazyLoad();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Only the first user whose uid matches is updated, and only that row is redrawn, thanks to
     * the break.
     */
    @Subscribe
    public void onHearEvent(HeartEvent event) {
        if (event == null) {
            return;
        }
        // Events whose tag equals this class's name are skipped.
        if (getClass().getName().equals(event.getTag())) {
            return;
        }

        if (users.isEmpty() || adapter == null) {
            return;
        }
        for (int i = 0, size = users.size(); i < size; i++) {
            User user = users.get(i);
            if (event.getUid().equals(user.getUid())) {
                user.setHeartState(event.getHeartState());
                user.setHeartCount(event.getValue());
                ((UserAdapter) adapter).changeItem(i);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        loadPage(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is redrawn before the first lazy load, while the list is empty, or before an
        // adapter exists.
        if (!lazyLoaded || users.size() <= 0 || adapter == null) {
            return;
        }
        ((UserAdapter) adapter).refreshVisibleHolders();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * If page 2 fails, page is restored to 1, so the next onLoadMore asks for page 2 again.
     */
    public void loadPage(final int pageIndex) {
        final int old = page;
        page = pageIndex;
        // The task is tracked in tasks while it runs and removed in onFinish.
        ApiTask task = api.getUserList(pageIndex, 10).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);

                List<User> list = result.getParcelableList("users");

                // A missing list ends the load with no error state and clears the footer.
                if (list == null) {
                    onDataLoaded(0L, false);
                    ((UserAdapter) adapter).clearFooter();
                } else {
                    // Page 0 replaces all rows, and the cache entry from initCache is removed once
                    // fresh data has arrived.
                    if (pageIndex == 0) {

                        if (cacheId >= 0) {
                            CacheStore.remove(cacheId);
                        }

                        users.clear();
                        users.addAll(list);
                        getAdapter().notifyDataSetChanged();
                        getAdapter().clearFooter();
                        onDataLoaded(300L, false);
                    } else if (list.size() == 0) {
                        ((UserAdapter) adapter).showNoMoreData("没有更多匹配数据了");
                    } else {
                        // Later pages append only users not already present, compared with equals,
                        // so pages that overlap add no duplicate rows; e.g. with B already shown,
                        // a page [A, B] adds only A.
                        for (User user : list) {
                            if (!users.contains(user)) {
                                users.add(user);
                            }
                        }

                        getAdapter().notifyDataSetChanged();
                        getAdapter().resetFooter();
                    }
                }
            }

            @Override
            public void onFailure(ApiResult result, boolean isBizError) {
                super.onFailure(result, true);
                // Restoring page makes a retry ask for the same page again.
                page = old;
                // A first-page failure goes to the error state, while a later page shows a button
                // the user can tap to load more.
                if (pageIndex == 0) {
                    onDataLoaded(0L, true);
                } else {
                    ((UserAdapter) adapter).showLoadMoreButton();
                }
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                tasks.remove(task);
            }
        });

        tasks.add(task);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (activity == null) {
            activity = getActivity();
        }

        // loadPage calls into api, so no load may start before this line runs.
        api = new UserApi(activity);

        // prefetch
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Three rows are laid out ahead of time when the list first shows.
        layoutManager.setInitialPrefetchItemCount(3);
        recyclerView.getLayoutManager().setItemPrefetchEnabled(true);

        RecyclerView recyclerView = getRecyclerView();

        recyclerView.setHasFixedSize(true);
        recyclerView.setScrollingTouchSlop(10);

        //底部留出tabbar的高度
        recyclerView.setClipToPadding(false);
        // With clipToPadding off, rows draw into the 10 dp top padding and the bottom padding
        // while scrolling.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), DensityUtils.dp(10), recyclerView.getPaddingRight(), (int) getActivity().getResources().getDimension(R.dimen.tab_height));

        // Runs last because it needs the status view and the list view to be ready.
        initCache();
    }

    @Override
    public void onLoadMore() {
        loadPage(page + 1);
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Decides whether cached rows are enough or whether a network refresh is needed.
        checkCache();
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
    }

    private void initCache() {
        // A negative result means no cache entry exists for this class, so no listener is added.
        cacheId = AppBootstrap.getCachedCount(RecommendFragment.class);
        if (cacheId >= 0) {
            CacheStore.<ArrayList<User>>addListener(cacheId, users -> {
                // Cached users reach the list only through appendUsers.
                appendUsers(users);
            });
        }
        if (users.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    private void appendUsers(List<User> users) {
        // Cached users fill the list only while it is empty. If page 0 has already loaded 10
        // users, a late cache delivery is ignored.
        if (users != null && users.size() > 0 && this.users.size() == 0) {
            this.users.addAll(users);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // The status view shows loading while the list is empty and content otherwise, whether or
        // not anything was added.
        if (this.users.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    @Override
    public void onItemScrolled(View view, int pos) {
        // Taps closer than 300 ms apart, or taps during a refresh, are ignored.
        if (getRefreshLayout() == null || ClickThrottle.isClickTooFast(this, 300) || getRefreshLayout().isRefreshing()) {
            return;
        }

        toTop(3);

        // The refresh is scheduled 20 ms later rather than run straight away.
        getRecyclerView().postDelayed(this::scrollToTopDelayed, 20);
    }

    /**
     * 决定什么时候刷新
     */
    private void scrollToTopDelayed() {
        int scrollY = getRecyclerView().computeVerticalScrollOffset();
        if (scrollY < 0) {
            scrollY = 0;
        }

        // The refresh waits 1 ms for every 30 px of scroll offset; e.g. an offset of 1500 px gives
        // a 50 ms delay, and a negative offset is clamped to 0 first.
        int delay = scrollY / 30;
        getRefreshLayout().postDelayed(this::startRefresh, delay);
    }

}
