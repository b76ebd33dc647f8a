/*
 * Builds a RecyclerView list with a CommonStatusView for loading, empty and content states, on top
 * of the refresh base. onViewCreated finds recycler_view and state_view, installs the layout
 * manager, decoration and the adapter from createAdapter, then registers an observer that switches
 * the status view between empty and content. startRefresh uses the refresh indicator when rows
 * exist and the full loading state when the list is empty; onDataLoaded ends either path and
 * re-enables pulling. loadingData blocks overlapping refreshes and pull gestures.
 */
package me.jaldavan.ui.fragment.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.helper.ScrollCallback;
import me.jaldavan.util.helper.SimpleDataObserver;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

/**
 * 基础列表界面
 */
public abstract class BaseStateListFragment<T extends HeaderFooterAdapter> extends BaseRefreshFragment implements LoadMoreAdapter.OnLoadMoreListener, TitleBarHelper.ToTopListener {
    protected RecyclerView recyclerView;
    protected T adapter;
    private ScrollCallback scrollCallback;
    private CommonStatusView statusView;
    /**
     * True from a successful startRefresh until onDataLoaded or onDestroyView. While it is set,
     * startRefresh returns false and isPullRefreshAllowed returns false.
     */
    private boolean loadingData;
    private RecyclerView.OnScrollListener recyclerScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
            // Any non-idle state, dragging or settling, counts as scrolling and blocks pull
            // refresh.
            scrolling = state != RecyclerView.SCROLL_STATE_IDLE;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (scrollCallback != null) {
                // Passes the vertical delta together with the list's total offset computed by
                // ViewUtils.
                scrollCallback.onScrolled(recyclerView, dy, ViewUtils.getRecyclerScrollOffset(recyclerView));
            }
        }
    };
    private boolean scrolling = false;
    private RecyclerView.AdapterDataObserver adapterDataObserver = new SimpleDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // The empty state is shown only when the status reads 0; the content state is shown
            // whenever rows exist and the status is not 0.
            int count = getStateCount();
            if (count == 0) {
                if (getStatusView().getViewStatus() == 0) {
                    getStatusView().showEmpty();
                }
            } else {
                if (getStatusView().getViewStatus() != 0) {
                    getStatusView().showContent();
                }
            }
        }
    };

    /**
     * 更新状态视图
     *
     * @param noMore 是否加载完毕
     */
    private void updateStatusView(boolean noMore) {
        statusView.updateState(getStateCount(), noMore);
    }

    /**
     * Pulling is disabled first. With an empty list, startRefresh shows the loading state and
     * calls onRefresh; onDataLoaded turns pulling back on.
     */
    private void onRetryClick(View view) {
        setRefreshEnabled(false);
        startRefresh();
    }

    private int getStateCount() {
        return useAdapterItemCount() ? adapter.getItemCount() : adapter.getDataCount();
    }

    @Override
    public boolean isPullRefreshAllowed() {
        return !scrolling && !loadingData;
    }

    /**
     * forceComplete also serves as the no-more flag for the status view. For example,
     * onDataLoaded(500, true) stops the indicator immediately, marks the list as complete,
     * re-enables pulling and clears loadingData.
     */
    @Override
    public void onDataLoaded(long millis, boolean forceComplete) {
        super.onDataLoaded(millis, forceComplete);
        updateStatusView(forceComplete);
        setRefreshEnabled(true);
        loadingData = false;
    }

    public BaseStateListFragment setScrollCallback(ScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
        return this;
    }

    protected abstract void bindStatusView(CommonStatusView statusView);

    /**
     * The count passed to statusView.updateState: true for adapter.getItemCount(), false for adapter.getDataCount()
     */
    protected abstract boolean useAdapterItemCount();

    protected RecyclerView.ItemDecoration getItemDecoration() {
        return null;
    }

    /**
     * create your own adapter
     */
    protected abstract T createAdapter();

    /**
     * 子类使用复写此方法添加数据
     */
    @Override
    public void onLoadMore() {
    }

    /**
     * 复写这个方法来自定义 recyclerView 的 LayoutManager
     * 默认是 {@link FixLinearLayoutManager}
     */
    protected RecyclerView.LayoutManager createLayoutManager() {
        return new FixLinearLayoutManager(App.appContext, RecyclerView.VERTICAL, false);
    }

    @Override
    public void onDestroyView() {
        // The adapter is told its data is cleared and the observer is detached before super
        // cancels tasks, so clearing does not switch the status view.
        if (adapter != null) {
            adapter.onDataCleared();
            if (adapter.hasObservers()) {
                adapter.unregisterAdapterDataObserver(adapterDataObserver);
            }
        }
        loadingData = false;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pulling stays off until the first onDataLoaded, so the user cannot pull during the
        // initial load.
        setRefreshEnabled(false);
        recyclerView = findViewById(R.id.recycler_view);
        if (recyclerView == null) {
            ErrorLogger.reportMessage("要使用BaseStateListFragment，必须在布局里面增加id为‘recycler_view’的RecyclerView");
            return;
        }
        // The cast relies on the default item animator. With change animations off,
        // notifyItemChanged rebinds rows without a cross-fade.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        RecyclerView.LayoutManager layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration decoration = getItemDecoration();
        if (decoration != null) {
            recyclerView.addItemDecoration(decoration);
        }
        statusView = findViewById(R.id.state_view);
        if (statusView == null) {
            ErrorLogger.reportMessage("要使用BaseStateListFragment，必须在布局里面增加id为‘state_view’的CommonStatusView");
            return;
        }
        // Each missing view or adapter is reported and ends setup early, because the later steps
        // depend on statusView and adapter.
        statusView.setOnRetryClickListener(this::onRetryClick);
        bindStatusView(statusView);
        adapter = createAdapter();
        if (adapter == null) {
            ErrorLogger.reportMessage("要使用BaseStateListFragment，请在getAdapter返回你的Adapter");
            return;
        }
        recyclerView.setAdapter(adapter);

        if (adapter instanceof LoadMoreAdapter) {
            ((LoadMoreAdapter) adapter).setOnLoadMoreListener(this);
        }
        adapter.registerAdapterDataObserver(adapterDataObserver);
        getRecyclerView().addOnScrollListener(recyclerScrollListener);
        // A subclass that implements ScrollCallback receives its own scroll events without calling
        // setScrollCallback.
        if (this instanceof ScrollCallback) {
            setScrollCallback((ScrollCallback) this);
        }
    }

    @Override
    public boolean startRefresh() {
        // Both a refresh already in progress and a destroyed fragment return false before any
        // state changes.
        if (loadingData) {
            return false;
        }
        if (isDestroyed()) {
            return false;
        }
        // With 3 rows, the refresh goes through the indicator, and loadingData is set only if it
        // actually started. With 0 rows, the status shows loading, onRefresh runs synchronously,
        // and the result is always true.
        if (getStateCount() > 0) {
            boolean started = super.startRefresh();
            if (started) {
                loadingData = true;
            }
            return started;
        } else {
            setRefreshEnabled(false);
            statusView.showLoading();
            loadingData = true;
            onRefresh();
            return true;
        }
    }

    @Override
    public void toTop(int action) {
        ViewUtils.scrollToTop(recyclerView, action);
    }

    /**
     * Looks the view up on demand for callers that run before onViewCreated has assigned
     * statusView.
     */
    protected final CommonStatusView getStatusView() {
        if (statusView == null && rootView != null) {
            statusView = findViewById(R.id.state_view);
        }
        return statusView;
    }

    protected final RecyclerView getRecyclerView() {
        if (recyclerView == null && rootView != null) {
            recyclerView = findViewById(R.id.recycler_view);
        }
        return recyclerView;
    }
}
