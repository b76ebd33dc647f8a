/*
 * Shows the event list in the refreshable RecyclerView that BaseStateListActivity provides. Events
 * cached for the logged-in account appear at once, and on first focus a refresh starts unless
 * cached events exist and the entry isn't stale. Each refresh calls the event API and replaces the
 * list in place only when the response has events. Tapping an event that has a link opens its
 * detail page.
 */
package me.jaldavan.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.EventApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.EventBean;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.adapter.EventAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;

public class EventActivity extends BaseStateListActivity {

    /**
     * Handed to EventAdapter; requestEvents changes its contents in place rather than swapping the
     * list.
     */
    private List<EventBean> events = new ArrayList<>();

    /**
     * Runs from initData before initViews; the status view shows content right away when the cache
     * supplied events, otherwise loading.
     */
    private void loadCachedEvents() {
        List<EventBean> cachedEvents = CacheManager.getInstance().getList(EventActivity.getCacheKey(), EventBean.class);
        if (cachedEvents != null) {
            events.addAll(cachedEvents);
            if (adapter != null) {
                ((EventAdapter) adapter).notifyDataSetChanged();
            }
        }

        if (events.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    /**
     * A fresh, non-empty cache only enables pull-to-refresh; otherwise a refresh is posted to the
     * main thread after 100 ms.
     */
    private void loadEventsIfNeeded() {
        if (events.size() > 0 && !CacheManager.getInstance().isStale(EventActivity.getCacheKey())) {
            setRefreshEnabled(true);
        } else {
            ThreadUtils.runOnMainThread(EventActivity.this::refresh, 100L);
        }
    }

    private void requestEvents() {
        EventApi api = new EventApi(this);
        ApiTask request = api.requestEventList().startWithListener(new DefaultTaskListener() {
            // Failures end the refresh at once, successes after 500 ms.
            private void finishRefreshDelayed(boolean failed) {
                finishRefresh(failed ? 0L : 500L, failed);
            }

            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);

                List<EventBean> events = result.getParcelableList("events");
                // A null or empty response keeps what was shown before, cached events included,
                // instead of clearing the list.
                if (events != null && events.size() > 0) {
                    EventActivity.this.events.clear();
                    EventActivity.this.events.addAll(0, events);
                }

                ((EventAdapter) adapter).notifyDataSetChanged();
                ((EventAdapter) adapter).showNoMoreData(EventActivity.this.events.size() > 3 ? "近期没有更多活动" : "");

                // The list is rebound and the footer text set even when nothing changed; the
                // footer text appears only with more than 3 events, an empty string otherwise.
                finishRefreshDelayed(false);
            }

            @Override
            public void onFailure(ApiResult result, boolean showToast) {
                // Always asks the base listener to show the toast, whatever showToast says.
                super.onFailure(result, true);
                finishRefreshDelayed(true);
            }

            @Override
            public void onFinish(ApiTask request) {
                super.onFinish(request);
                EventActivity.this.requestTasks.remove(request);
            }

        });
        requestTasks.add(request);
    }

    /**
     * Only events with a non-empty link open a detail page; other taps do nothing.
     */
    private void onEventClick(Object itemData, View v, int position) {
        if (itemData != null) {
            EventBean eventBean = (EventBean) itemData;
            if (!TextUtils.isEmpty(eventBean.getLink())) {
                EventDetailActivity.start(EventActivity.this, eventBean);
            }
        }
    }

    @NonNull
    public static String getCacheKey() {
        // The uid suffix gives each logged-in account its own cached list.
        return "EventActivityEventList" + UserSession.getUid();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        getRecyclerView().setHasFixedSize(true);
        ((EventAdapter) adapter).setSecondaryClickListener(this::onEventClick);
        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 10);
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.event_null_list), null, R.drawable.ic_status_empty_gray);
        statusView.setErrorContent(getString(R.string.status_error), getString(R.string.status_error_subtitle),
                R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent(getString(R.string.status_no_network),
                getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_gray);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_event;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        loadCachedEvents();
        initViews();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        loadEventsIfNeeded();
    }

    /**
     * Returns the adapter already set when there is one; stable ids follow AppFlags.isFlagThree().
     */
    protected EventAdapter createAdapter() {
        if (adapter != null) {
            return (EventAdapter) adapter;
        }
        EventAdapter eventAdapter = new EventAdapter(activity, getRecyclerView(), events);
        eventAdapter.setHasStableIds(AppFlags.isFlagThree());
        return eventAdapter;
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return createAdapter();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    /**
     * Each refresh, including the delayed one from loadEventsIfNeeded, starts one event request
     * that ends through finishRefresh.
     */
    @Override
    public void onRefresh() {
        requestEvents();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
