/*
 * Shows a paged list of users who match a UserFilterEvent, fetched with UserApi.searchUserList at
 * 10 users per request. The filter comes from the "filter" argument or a default built in preInit,
 * and a different filter arriving on the event bus replaces it, scrolls the list and schedules a
 * refresh. Pull-to-refresh and load-more share loadPage, which edits the users list that the
 * adapter draws and tracks the current page. HeartEvents update a matching row in place, and
 * unlike the recommend list there is no cache, so each loadData fetches from the network.
 */
package me.jaldavan.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.event.HeartEvent;
import me.jaldavan.model.event.UserFilterEvent;
import me.jaldavan.ui.adapter.UserAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.fragment.base.BaseStateListFragment;
import me.jaldavan.ui.fragment.base.ItemScrollListener;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;

import org.greenrobot.eventbus.Subscribe;

public class UserFilterFragment extends BaseStateListFragment implements ItemScrollListener {

    /**
     * Non-null after preInit; replaced only by a filter that differs from the current one.
     */
    private UserFilterEvent filterEvent;
    private UserApi api;
    private FragmentActivity activity;

    private final List<User> users = new ArrayList<>();
    /**
     * Index of the last requested page; rolled back when a request fails.
     */
    private int page = 0;

    private void refreshAfterScroll() {
        //决定什么时候刷新
        int scrollY = getRecyclerView().computeVerticalScrollOffset();
        if (scrollY < 0) {
            scrollY = 0;
        }

        // The refresh waits 1 ms for every 30 px of scroll offset; e.g. 900 px gives 30 ms.
        int delay = scrollY / 30;
        getRefreshLayout().postDelayed(this::startRefresh, delay);
    }

    /**
     * Each call builds a new adapter until the adapter field is set, and the new instance is not
     * stored here.
     */
    protected UserAdapter getAdapter() {
        if (adapter != null) {
            return (UserAdapter) adapter;
        }
        UserAdapter userAdapter = new UserAdapter(activity, getRecyclerView(), users, getClass());
        userAdapter.setLoadingText("正在为你加载更多");
        return userAdapter;
    }

    public void loadPage(final int pageIndex) {
        // With no filter, nothing is requested and page is left unchanged.
        if (filterEvent == null) {
            return;
        }

        final int old = page;
        page = pageIndex;
        // Uses the current filter, so a filter change only takes effect on the next request.
        ApiTask task = api.searchUserList(filterEvent, pageIndex, 10).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);

                List<User> list = result.getParcelableList("users");
                // A missing list ends the load with no error and clears the footer.
                if (list == null) {
                    onDataLoaded(0L, false);
                    ((UserAdapter) adapter).clearFooter();
                    return;
                } else {
                    // Page 0 replaces all rows with the new results.
                    if (pageIndex == 0) {
                        users.clear();
                        users.addAll(list);
                        getAdapter().notifyDataSetChanged();
                        getAdapter().clearFooter();
                        onDataLoaded(300L, false);
                    } else if (list.size() == 0) {
                        getAdapter().showNoMoreData("没有更多匹配数据了");
                    } else {
                        // Later pages add only users not already in the list, compared with
                        // equals; e.g. a page [C, D] where D is already shown adds only C.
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
                // A failed page is restored so load-more retries the same index.
                page = old;
                // A first-page failure shows the error state, while a later page offers a
                // load-more button.
                if (pageIndex == 0) {
                    onDataLoaded(0L, true);
                } else {
                    ((UserAdapter) adapter).showLoadMoreButton();
                }
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                // Stops tracking the finished request.
                tasks.remove(task);
            }
        });

        // Tracked until onFinish removes it.
        tasks.add(task);
    }

    @Override
    public void onItemScrolled(View view, int pos) {
        // Taps closer than 300 ms apart, or taps during a refresh, are ignored.
        if (getRefreshLayout() == null || ClickThrottle.isClickTooFast(this, 300L) || getRefreshLayout().isRefreshing()) {
            return;
        }

        toTop(3);

        getRecyclerView().postDelayed(this::refreshAfterScroll, 20L);
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("暂无符合该条件的人", "你可以尝试其他条件", R.drawable.ic_status_empty_white);
        statusView.setErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_white);
        statusView.setNetworkErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_white);
    }

    @Override
    protected void preInit() {
        super.preInit();

        activity = getActivity();

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Read from the "filter" argument key.
            filterEvent = bundle.getParcelable("filter");
        }

        if (filterEvent == null) {
            filterEvent = new UserFilterEvent();
        }
    }

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    @Override
    public int getLayoutId() {
        return R.layout.common_refresh_layout;
    }

    @Override
    protected boolean useAdapterItemCount() {
        return false;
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
    public void onDestroy() {
        super.onDestroy();

    }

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
        // Stops at the first uid match and redraws only that row.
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

    @Subscribe
    public void onUserFilterChangeEvent(UserFilterEvent event) {
        Logger.debug("onUserFilterChange:" + event.toString());
        // A filter equal to the current one is ignored, so sending the same filter again causes no
        // refetch.
        if (event.equals(this.filterEvent)) {
            return;
        }
        this.filterEvent = event;
        toTop(1);
        // The refresh starts 400 ms after the list is sent to the top.
        ThreadUtils.runOnMainThread(this::startRefresh, 400L);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (activity == null) {
            activity = getActivity();
        }

        api = new UserApi(activity);
        // Loading shows right away because no cached rows can fill the list.
        getStatusView().showLoading();

        // prefetch
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Four rows are laid out ahead of time, where the recommend list uses three.
        layoutManager.setInitialPrefetchItemCount(4);
        recyclerView.getLayoutManager().setItemPrefetchEnabled(true);

        RecyclerView recyclerView = getRecyclerView();

        recyclerView.setHasFixedSize(true);
        recyclerView.setScrollingTouchSlop(10);

        //底部留出tabbar的高度
        recyclerView.setClipToPadding(false);
        // With clipToPadding off, rows draw into the 10 dp top padding and the bottom padding
        // while scrolling.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), DensityUtils.dp(10), recyclerView.getPaddingRight(), (int) getActivity().getResources().getDimension(R.dimen.tab_height));
    }

    @Override
    public void onLoadMore() {
        loadPage(page + 1);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // Every loadData schedules a network refresh 100 ms later, since there is no cache to
        // check.
        ThreadUtils.runOnMainThread(this::startRefresh, 100L);
    }
}
