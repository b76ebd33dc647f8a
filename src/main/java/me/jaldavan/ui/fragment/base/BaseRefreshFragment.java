/*
 * Connects a refresh layout with id swipe_refresh to onRefresh and provides helpers to start and
 * stop refreshing. When hasRefresh returns false, getRefreshLayout returns null, so startRefresh
 * posts onRefresh directly instead of showing the refresh indicator. Subclasses report the end of
 * a load through onDataLoaded.
 */
package me.jaldavan.ui.fragment.base;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.refresh.SwipeRefreshLayout;

public abstract class BaseRefreshFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
    private SwipeRefreshLayout refreshLayout;

    /**
     * With forceComplete the indicator stops at once; otherwise setRefreshComplete(millis) is
     * called, but only while a refresh is showing.
     */
    protected void onDataLoaded(long millis, boolean forceComplete) {
        if (forceComplete) {
            stopRefresh();
        } else {
            SwipeRefreshLayout rl = getRefreshLayout();
            if (rl != null && rl.isRefreshing()) {
                rl.setRefreshComplete(millis);
            }
        }
    }

    protected void setRefreshEnabled(boolean enabled) {
        SwipeRefreshLayout layout = getRefreshLayout();
        if (layout != null) {
            layout.setEnabled(enabled);
        }
    }

    /**
     * 下拉刷新
     */
    @Override
    public abstract void onRefresh();

    protected boolean hasRefresh() {
        return true;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Looked up even when hasRefresh is false, so that a layout present in the XML can be
        // disabled.
        refreshLayout = findViewById(R.id.swipe_refresh);
        if (hasRefresh()) {
            if (refreshLayout == null) {
                ErrorLogger.reportMessage("要使用BaseRefreshFragment，必须在布局里面增加id为‘swipe_refresh’的SwipeRefreshLayout");
                return;
            }
            refreshLayout.setOnRefreshListener(this);
        } else if (refreshLayout != null) {
            refreshLayout.setEnabled(false);
        }
    }

    @CallSuper
    public boolean startRefresh() {
        SwipeRefreshLayout rl = getRefreshLayout();
        if (rl != null) {
            if (!rl.isRefreshing()) {
                rl.startRefreshing();
                return true;
            }
        } else {
            ThreadUtils.post(this::onRefresh);
            return true;
        }
        return false;
    }

    void stopRefresh() {
        SwipeRefreshLayout refreshLayout = getRefreshLayout();
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.stopRefreshing();
        }
    }

    /**
     * Looks the layout up on demand for callers that run before onViewCreated. It returns null
     * whenever hasRefresh is false, even if the view exists.
     */
    protected SwipeRefreshLayout getRefreshLayout() {
        if (!hasRefresh()) {
            return null;
        }
        if (refreshLayout == null && rootView != null) {
            refreshLayout = findViewById(R.id.swipe_refresh);
        }
        return refreshLayout;
    }
}
