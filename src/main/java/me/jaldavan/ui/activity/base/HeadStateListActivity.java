/*
 * Adds a header view, supplied by getHeaderView, to the state list screen and attaches it to the
 * adapter after base setup. findViewById also searches inside the header, so the base class's
 * lookups of ids such as swipe_refresh, recycler_view or state_view succeed when those views sit
 * in the header.
 */
package me.jaldavan.ui.activity.base;

import android.os.Bundle;
import android.view.View;

import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.helper.ErrorLogger;

public abstract class HeadStateListActivity<T extends HeaderFooterAdapter>
        extends BaseStateListActivity<T>
        implements LoadMoreAdapter.OnLoadMoreListener {

    private View headerView;

    @Override
    protected void setupActivity(Bundle savedInstanceState) {
        // Fetched before super.setupActivity so that the findViewById override can already search
        // the header during base setup.
        headerView = getHeaderView();
        super.setupActivity(savedInstanceState);
        if (headerView == null) {
            ErrorLogger.reportMessage("要使用BaseHeadStateListFragment，必须在布局里面增加id为‘state_view’的CommonStatusView");
            return;
        }
        if (adapter == null) {
            return;
        }
        adapter.setHeaderView(headerView);
    }

    protected abstract View getHeaderView();

    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);
        if (v == null && headerView != null) {
            v = headerView.findViewById(id);
        }
        return v;
    }

}
