/*
 * Shows the user's notices in a RecyclerView with swipe-to-refresh and a get-more footer. The list
 * is first filled from a per-user JSON cache in SharedPreferences and is written back on destroy.
 * A refresh asks for items newer than the first entry and prepends them; get-more asks for items
 * older than the last and appends them. A refresh starts each time the window becomes visible.
 * Tapping an avatar loads member products and opens PlusVActivity.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.adapter.BaseRecyclerViewAdapter;
import me.jaldavan.adapter.GetMoreAdapter;
import me.jaldavan.adapter.NoticeAdapter;
import me.jaldavan.analytics.TrackerEvent;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.MsgApi;
import me.jaldavan.api.PayApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.message.Notice;
import me.jaldavan.util.SharedPreferencesUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.SwipeRefreshLayout;
import me.jaldavan.view.recyclerviewdivider.HorizontalDividerItemDecoration;

/**
 * 通知
 */

public class NoticeActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private NoticeAdapter adapter;

    private MsgApi msgApi;
    /**
     * Ordered newest first: refresh results go to the front and get-more results to the end, and
     * loadData takes its time cursors from both ends.
     */
    private List<Notice> notices = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.notice_activity);
        initLayout();
        // Created after initLayout; the listeners set up there only reach msgApi later, through
        // loadData.
        msgApi = new MsgApi(mContext);
    }

    private void initLayout() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.easy_refresh_layout);
        setOnRefresh();
        recyclerView = (RecyclerView) findViewById(R.id.mRecyclerView);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext)
                .size(Utils.d2p(5))
                .color(getResources().getColor(R.color.divider))
                .build());
        recyclerView.setHasFixedSize(true);
        adapter = new NoticeAdapter(mContext, recyclerView, notices);
        recyclerView.setAdapter(adapter);
        setOnGetMore();

        // 读取本地缓存
        readCache();

        adapter.setOnItemChildViewClickListener(new BaseRecyclerViewAdapter.OnItemChildViewClickListener<Notice>() {
            @Override
            public void onClick(Notice notice, View view, int position) {
                if (view.getId() == R.id.iv_avatar) {
                    // Only the avatar reacts. Member products are fetched first, and PlusVActivity
                    // opens only after they arrive, carrying the products and the permission list
                    // from the result.
                    new PayApi(mContext).getMemberProduct()
                            .exec(new BaseCallBack() {
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    TrackerEvent.payEnter(mContext, TrackerEvent.PayEnter.NOTICE);
                                    Intent i = new Intent(mContext, PlusVActivity.class);
                                    i.putParcelableArrayListExtra("products", apiResult.getParcelableArrayList("products"));
                                    i.putStringArrayListExtra("memberPermList", apiResult.getStringArrayList("memberPermList"));
                                    startActivity(i);
                                    overridePendingTransitionEnter();
                                }
                            });
                }
            }
        });
    }

    private void readCache() {
        // The cache is per logged-in user: the key joins "list" with the uid, in a store named
        // after this class. It is read after the adapter exists, so notifyDataSetChanged has
        // something to redraw.
        String listCache = SharedPreferencesUtils.getString(getClass().getName(), "list" + UserApi.getLoginUid(), null);
        if (StringUtils.isNotEmpty(listCache)) {
            List<Notice> list = JSON.parseArray(listCache, Notice.class);
            notices.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        cacheData();
        super.onDestroy();
    }

    private void cacheData() {
        // Called from onDestroy, so the whole list held at teardown, older pages included, is
        // saved as JSON for the next readCache.
        SharedPreferencesUtils.putString(getClass().getName(), "list" + UserApi.getLoginUid(), JSON.toJSONString(notices));
    }

    private void setOnGetMore() {
        adapter.setOnGetMoreListener(new GetMoreAdapter.OnGetMoreListener() {
            @Override
            public void onGetMore() {
                loadData(true);
            }
        });
    }

    private void setOnRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });
    }

    private void loadData(final boolean isGetMore) {
        // 0 is sent while nothing is loaded. Example: createTimes [500, 400, 300] send 500 for a
        // refresh and 300 for get-more.
        long time = 0l;
        if (notices.size() > 0) {
            if (isGetMore)
                time = notices.get(notices.size() - 1).getCreateTime();
            else
                time = notices.get(0).getCreateTime();
        }
        msgApi.getNotices(time, isGetMore).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                // The spinner or footer is stopped before the result is examined, so it ends even
                // when the list is null or empty.
                loadComplete();
                List<Notice> list = apiResult.getParcelableArrayList("notices");
                int size = 0;
                if (null != list) {
                    size = list.size();
                    if (size > 0) {
                        if (isGetMore)
                            notices.addAll(list);
                        else
                            notices.addAll(0, list);
                    }
                }
                // Any completed refresh sets the unread system-message count to 0, even when
                // nothing new arrived.
                if (!isGetMore) {
                    MsgApi.setUnreadSystemMsgCount(0, true);
                }
                // A get-more page under 20 items is taken as the end: e.g. 12 items are appended
                // and the footer is removed.
                if (isGetMore && size < 20) {
                    adapter.removeGetMoreView();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ApiResult apiResult) {
                super.onError(apiResult);
                loadComplete();
                // Only get-more shows a failure state; a failed refresh just stops the spinner and
                // leaves the list as it was.
                if (isGetMore)
                    adapter.setLoadMoreFail();
            }

            private void loadComplete() {
                if (isGetMore)
                    adapter.setLoadMoreComplete();
                else
                    refreshLayout.setRefreshComplete();
            }
        });
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();
        // This refresh runs on top of the cached list already shown from onCreate.
        refreshLayout.startRefresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // 让布局向下移动(以状态栏高度移动)，防止内容被覆盖
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.root_layout), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
