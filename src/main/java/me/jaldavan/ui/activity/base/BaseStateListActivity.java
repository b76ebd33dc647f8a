/*
 * Builds a RecyclerView list screen whose CommonStatusView switches between loading, empty and
 * content, on top of the pull-to-refresh base. setupActivity wires recycler_view, state_view, the
 * adapter from createListAdapter, a data observer and a scroll listener, and stops with a reported
 * message if any of them is missing. refresh shows the full loading view and calls onRefresh
 * directly when the list is empty, and otherwise uses the swipe indicator. Subclasses end each
 * load with finishRefresh, which updates the status view, re-enables pull-to-refresh and clears
 * the refreshing flag. The scrolling and refreshing flags together decide isPageEnabled.
 */
package me.jaldavan.ui.activity.base;

import android.os.Bundle;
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

public abstract class BaseStateListActivity<T extends HeaderFooterAdapter>
        extends BaseRefreshActivity<RecyclerView>
        implements LoadMoreAdapter.OnLoadMoreListener, TitleBarHelper.ToTopListener {

    protected RecyclerView recyclerView;
    private CommonStatusView statusView;
    protected T adapter;
    /**
     * True while the list is being dragged or settling; kept current by scrollListener.
     */
    private boolean scrolling = false;
    /**
     * Set by refresh and cleared only in finishRefresh, so a subclass that never calls
     * finishRefresh leaves every later refresh returning false.
     */
    private boolean refreshing;
    private ScrollCallback scrollCallback;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrolling = newState != RecyclerView.SCROLL_STATE_IDLE;
        }

        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            super.onScrolled(rv, dx, dy);
            if (scrollCallback != null) {
                // Passes the vertical delta together with the list's total scroll offset.
                scrollCallback.onScrolled(rv, dy, ViewUtils.getRecyclerScrollOffset(rv));
            }
        }

    };

    /**
     * Turning pull-to-refresh off first means the retry shows as the status view's loading state
     * rather than as a swipe indicator.
     */
    private void onRetryClick(View v) {
        setRefreshEnabled(false);
        refresh();
    }

    /**
     * hasCustomItemCount switches to every item the adapter reports instead of only its data
     * items; refresh, updateStatus and the observer all use this count.
     */
    private int getDataCount() {
        if (hasCustomItemCount()) {
            return adapter.getItemCount();
        }
        return adapter.getDataCount();
    }

    @Override
    public boolean isPageEnabled() {
        // Paging is allowed only when the list is not scrolling and no refresh is running.
        return !scrolling && !refreshing;
    }

    public BaseStateListActivity setScrollCallback(ScrollCallback callback) {
        scrollCallback = callback;
        return this;
    }

    @Override
    public void finishRefresh(long delay, boolean immediately) {
        super.finishRefresh(delay, immediately);
        updateStatus(immediately);
        setRefreshEnabled(true);
        refreshing = false;
    }

    protected abstract void initStatusView(CommonStatusView statusView);

    @Override
    protected void setupActivity(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState);
        // Pull-to-refresh stays off until the first finishRefresh, so the first load shows through
        // the status view instead of the swipe indicator.
        setRefreshEnabled(false);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        if (recyclerView == null) {
            ErrorLogger.reportMessage("要使用BaseStateListActivity，必须在布局里面增加id为‘recycler_view’的RecyclerView");
            return;
        }
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        recyclerView.setLayoutManager(createLayoutManager());
        RecyclerView.ItemDecoration itemDecoration = createItemDecoration();
        if (itemDecoration != null) {
            recyclerView.addItemDecoration(itemDecoration);
        }
        statusView = (CommonStatusView) findViewById(R.id.state_view);
        if (statusView == null) {
            ErrorLogger.reportMessage("要使用BaseStateListActivity，必须在布局里面增加id为‘state_view’的CommonStatusView");
            return;
        }
        if (isRetryEnabled()) {
            statusView.setOnRetryClickListener(this::onRetryClick);
        }
        initStatusView(statusView);
        adapter = createListAdapter();
        if (adapter == null) {
            ErrorLogger.reportMessage("要使用BaseStateListActivity，请在getAdapter返回你的Adapter");
            return;
        }
        recyclerView.setAdapter(adapter);
        if (adapter instanceof LoadMoreAdapter) {
            ((LoadMoreAdapter) adapter).setOnLoadMoreListener(this);
        }
        adapter.registerAdapterDataObserver(adapterObserver);
        getRecyclerView().addOnScrollListener(scrollListener);
        // A subclass that implements ScrollCallback receives its own scroll events without
        // registering itself.
        if (this instanceof ScrollCallback) {
            this.setScrollCallback((ScrollCallback) this);
        }
    }

    protected void updateStatus(boolean immediately) {
        statusView.updateState(getDataCount(), immediately);
    }

    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    protected abstract T createListAdapter();

    @Override
    public boolean refresh() {
        // A second call during a running refresh, or any call after destroy, returns false and
        // starts nothing.
        if (refreshing) {
            return false;
        }
        if (isDestroyed()) {
            return false;
        }
        // With 5 items, the base swipe path runs and refreshing is set only if the indicator
        // actually started; with 0 items, the loading view is shown, refreshing is set and
        // onRefresh runs synchronously, returning true.
        if (getDataCount() > 0) {
            boolean refresh = super.refresh();
            if (refresh)
                refreshing = true;
            return refresh;
        }
        setRefreshEnabled(false);
        statusView.showLoading();
        refreshing = true;
        onRefresh();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Data is cleared first; the observer is then unregistered only if the adapter still
            // reports observers.
            adapter.onDataCleared();
            if (adapter.hasObservers())
                adapter.unregisterAdapterDataObserver(adapterObserver);
        }
    }

    protected boolean isRetryEnabled() {
        return true;
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new FixLinearLayoutManager(App.appContext, RecyclerView.VERTICAL, false);
    }

    protected boolean hasCustomItemCount() {
        return false;
    }

    // Switches the status view between empty and content as the adapter data changes
    private RecyclerView.AdapterDataObserver adapterObserver = new SimpleDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // The same count as refresh and updateStatus, so the empty and content decisions
            // follow hasCustomItemCount too.
            if (getDataCount() == 0) {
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
     * Empty by default; subclasses using a LoadMoreAdapter override it to fetch the next page.
     */
    @Override
    public void onLoadMore() {

    }

    @Override
    public void toTop(int totalHeight) {
        ViewUtils.scrollToTop(recyclerView, totalHeight);
    }

    /**
     * Re-finds the view if the field is null and the activity is not destroyed; can still return
     * null.
     */
    protected final CommonStatusView getStatusView() {
        if (statusView == null && !isDestroyed()) {
            statusView = (CommonStatusView) findViewById(R.id.state_view);
        }
        return statusView;
    }

    protected final RecyclerView getRecyclerView() {
        if (recyclerView == null && !isDestroyed()) {
            recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        }
        return recyclerView;
    }

}
