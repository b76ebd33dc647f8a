/*
 * Shows preview users of one sex in a refreshable list. Cached users fill the list first, and the
 * first window focus starts a refresh that fetches from the server. The sex comes from the intent,
 * defaulting to 1, and is part of both the request and the cache key. Fetched users replace the
 * list only when at least one valid, distinct entry remains after filtering; otherwise the shown
 * list stays.
 */
package me.jaldavan.ui.activity.register;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.api.UserApi;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.UserPreviewAdapter;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;

public class PreviewActivity extends BaseStateListActivity {
    private UserApi dataRequester;
    /**
     * The same list instance is handed to the adapter, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private List<User> users = new ArrayList<>();
    private int sex;

    /**
     * Appends cached users. It notifies the adapter only if one exists, because this can run
     * before the adapter is created.
     */
    private void loadCachedUsers() {
        List<User> cached = CacheManager.getInstance().getList(getCacheKey(), User.class);
        if (cached != null) {
            users.addAll(cached);
            if (adapter != null) ((UserPreviewAdapter) adapter).notifyDataSetChanged();
        }
    }

    public void fetchUsers() {
        ApiTask task = dataRequester.getPreviewList(sex, getCacheKey()).startWithListener(new DefaultTaskListener() {
            // A cached outcome passes 0 and true to finishRefresh, a server outcome 500 and false.
            private void finishLoading(boolean isCachedResult) {
                finishRefresh(isCachedResult ? 0L : 500L, isCachedResult);
            }

            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                List<User> newUsers = result.getParcelableList("users");
                // A response without a users list ends the refresh and keeps the users already
                // shown.
                if (newUsers == null) {
                    finishLoading(false);
                    return;
                }

                List<User> refreshUsers = new ArrayList<>();
                for (User user : newUsers) {
                    // Drops users with an empty uid and repeats found by equals; for example, A, A
                    // and an entry with a blank uid become just A.
                    if (!TextUtils.isEmpty(user.getUid()) && !refreshUsers.contains(user)) {
                        refreshUsers.add(user);
                    }
                }

                // An empty result after filtering leaves the previous list instead of blanking it.
                if (refreshUsers.size() > 0) {
                    users.clear();
                    users.addAll(refreshUsers);
                    ((UserPreviewAdapter) adapter).notifyDataSetChanged();
                }
                finishLoading(false);
            }

            @Override
            public void onFailure(ApiResult result, boolean returnCachedResult) {
                // Always passes true upward whatever the argument was, then ends the refresh as a
                // cached outcome.
                super.onFailure(result, true);
                finishLoading(true);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                requestTasks.remove(task);
            }
        });
        requestTasks.add(task);
    }

    /**
     * Builds the adapter once around the shared users list and returns the same instance
     * afterwards.
     */
    protected UserPreviewAdapter ensureUserAdapter() {
        if (adapter == null) adapter = new UserPreviewAdapter(this, getRecyclerView(), users);
        return (UserPreviewAdapter) adapter;
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("暂无数据", "", R.drawable.ic_status_empty_white);
        statusView.setErrorContent(getString(R.string.status_error), getString(R.string.status_error_subtitle), R.drawable.ic_status_error_white);
        statusView.setNetworkErrorContent(getString(R.string.status_no_network), getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_white);
    }

    /**
     * Sets up the requester and sex before initData needs them; creation always continues.
     */
    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        super.shouldAbortCreate(savedInstanceState);
        dataRequester = new UserApi(this);
        sex = getIntent().getIntExtra("sex", 1);
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_preview;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initData(Bundle savedInstanceState) {
        loadCachedUsers();

        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 4);
        getRecyclerView().setScrollingTouchSlop(10);

        // report the preview only once per install
        if (!PrefsUtils.getBoolean2("PreviewActivity", "isStat", false)) {
            // The flag is written before the event is sent, so the event is reported once per
            // install.
            PrefsUtils.putBoolean("PreviewActivity", "isStat", true);
            EventTracker.trackPreview(activity, sex == 1);
        }
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // The first refresh starts 100 ms after the window first gains focus.
        ThreadUtils.runOnMainThread(this::refresh, 100L);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new DividerBuilder(App.appContext)
                .size(DensityUtils.dp2px(10.0F))
                .color(getResources().getColor(R.color.transparent))
                .build();
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return ensureUserAdapter();
    }

    public String getCacheKey() {
        // Ends with the sex value, so for example sex 1 and sex 2 keep separate caches for the
        // same density suffix.
        return "users" + DensityUtils.getCacheSuffix(App.appContext) + sex;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_static_300, R.anim.fade_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        fetchUsers();
    }
}
