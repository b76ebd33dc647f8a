/*
 * Wraps a SwipeRefreshLayout with id swipe_refresh so subclasses can start, finish and toggle
 * pull-to-refresh, while the subclass's onRefresh does the actual loading. setupActivity looks the
 * layout up and registers this activity as its listener when isRefreshEnabled returns true, and
 * disables it otherwise. getRefreshLayout re-finds the view lazily and returns null when refresh
 * is disabled, so the other methods check for a missing layout before using it.
 */
package me.jaldavan.ui.activity.base;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;

import me.jaldavan.R;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.refresh.SwipeRefreshLayout;

public abstract class BaseRefreshActivity<TargetView> extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout refreshLayout;

    /**
     * With immediately set, the indicator stops at once; otherwise the layout is asked to complete
     * after delay, and only if it is currently refreshing, so calling this while idle does
     * nothing.
     */
    @CallSuper
    public void finishRefresh(long delay, boolean immediately) {
        if (immediately) {
            stopRefresh();
            return;
        }
        final SwipeRefreshLayout refreshLayout = getRefreshLayout();
        if (refreshLayout == null)
            return;
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshComplete(delay);
        }
    }

    protected void setRefreshEnabled(boolean enable) {
        SwipeRefreshLayout refreshLayout = getRefreshLayout();
        if (refreshLayout != null) {
            refreshLayout.setEnabled(enable);
        }
    }

    @Override
    protected void setupActivity(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState);
        // Looked up directly rather than through getRefreshLayout, so the field is filled even
        // when refresh is disabled and the else branch can switch the view off.
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        if (isRefreshEnabled()) {
            if (refreshLayout == null) {
                ErrorLogger.reportMessage("要使用BaseRefreshActivity，必须在布局里面增加id为‘swipe_refresh’的SwipeRefreshLayout");
                return;
            }
            refreshLayout.setOnRefreshListener(this);
        } else if (refreshLayout != null) {
            refreshLayout.setEnabled(false);
        }
    }

    /**
     * Returns false only when a layout exists and is already refreshing. Without a layout,
     * onRefresh is handed to ThreadUtils.post instead of being called here.
     */
    @CallSuper
    public boolean refresh() {
        SwipeRefreshLayout refreshLayout = getRefreshLayout();
        if (refreshLayout != null) {
            if (!refreshLayout.isRefreshing()) {
                refreshLayout.startRefreshing();
                return true;
            }
            return false;
        }
        ThreadUtils.post(BaseRefreshActivity.this::onRefresh);
        return true;
    }

    @Override
    public abstract void onRefresh();

    @CallSuper
    void stopRefresh() {
        SwipeRefreshLayout refreshLayout = getRefreshLayout();
        if (refreshLayout != null) {
            if (refreshLayout.isRefreshing())
                refreshLayout.stopRefreshing();
        }
    }

    @CallSuper
    @Nullable
    public SwipeRefreshLayout getRefreshLayout() {
        // Null whenever refresh is disabled, even if the view exists, which makes
        // setRefreshEnabled and the layout paths of finishRefresh and refresh do nothing.
        if (!isRefreshEnabled())
            return null;
        if (refreshLayout == null && !isDestroyed()) {
            refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        }
        return refreshLayout;
    }

    protected boolean isRefreshEnabled() {
        return true;
    }

}
