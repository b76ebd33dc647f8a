/*
 * Places a subclass-supplied header container above the list: onViewCreated sets it as the
 * adapter's header view, and view lookups fall back to searching it.
 */
package me.jaldavan.ui.fragment.base;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.base.LoadMoreAdapter;
import me.jaldavan.util.helper.ErrorLogger;

public abstract class BaseHeadStateListFragment<T extends HeaderFooterAdapter> extends BaseStateListFragment<T> implements LoadMoreAdapter.OnLoadMoreListener {
    private ViewGroup headContainer;

    protected abstract ViewGroup getHeadContainer();

    @Override
    public <T extends View> T findViewById(@IdRes int id) {
        View view = super.findViewById(id);
        // Falls back to headContainer only when rootView has no match; headContainer stays null
        // until onViewCreated assigns it.
        return view == null && headContainer != null ? headContainer.findViewById(id) : (T) view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Fetched before super.onViewCreated, so lookups made during list setup can already search
        // the header.
        headContainer = getHeadContainer();
        super.onViewCreated(view, savedInstanceState);
        if (headContainer == null) {
            ErrorLogger.reportMessage("要使用BaseHeadStateListFragment，必须在布局里面增加id为‘state_view’的CommonStatusView");
            return;
        }
        adapter.setHeaderView(headContainer);
    }
}
