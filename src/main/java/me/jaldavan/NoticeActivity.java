/*
 * Shows the current user's notices in a paged list. Pull-to-refresh loads newer notices and a
 * get-more footer loads older ones. The notices list is shared with NoticeAdapter, so the
 * callbacks change it in place and then notify the adapter. The list is restored from a per-user
 * SharedPreferences cache while the layout is built and is written back on destroy. Refresh starts
 * when the window becomes visible, and the VIP button in an item fetches member products before it
 * opens PlusVActivity.
 */
package me.jaldavan;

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

public class NoticeActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private NoticeAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private MsgApi msgApi;
    /**
     * The same list instance the adapter displays. It is kept newest first, because refresh
     * prepends and get-more appends.
     */
    private List<Notice> notices = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_notice);
        initLayout();
        msgApi = new MsgApi(mContext);
    }

    private void initLayout() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        setOnRefresh();
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext)
                .size(Utils.d2p(5))
                .color(getResources().getColor(R.color.bg_item_d))
                .build());
        recyclerView.setHasFixedSize(true);
        adapter = new NoticeAdapter(mContext, recyclerView, notices);
        recyclerView.setAdapter(adapter);

        setOnGetMore();
        readCache();
        adapter.setOnItemChildViewClickListener(new BaseRecyclerViewAdapter.OnItemChildViewClickListener<Notice>() {
            @Override
            public void onClick(Notice item, View childView, int position) {
                int id = childView.getId();
                if (id == R.id.btn_vip) {
                    // 跳转到会员页
                    new PayApi(mContext).getMemberProduct().exec(new BaseCallBack() {
                        @Override
                        public void onComplete(ApiResult apiResult) {
                            super.onComplete(apiResult);
                            TrackerEvent.payEnter(mContext, TrackerEvent.PayEnter.NOTICE);
                            Intent intent = new Intent(mContext, PlusVActivity.class);
                            intent.putParcelableArrayListExtra("products", apiResult.getParcelableArrayList("products"));
                            intent.putStringArrayListExtra("memberPermList", apiResult.getStringArrayList("memberPermList"));
                            startActivity(intent);
                            overridePendingTransitionEnter();
                        }
                    });
                }
            }
        });
    }

    private void readCache() {
        // The cache key joins "list" with the login uid, stored under a preferences name taken
        // from this class, so each user has a separate cache. A missing or empty value leaves the
        // list empty.
        String listCache = SharedPreferencesUtils.getString(getClass().getName(), "list" + UserApi.getLoginUid(), null);
        if (StringUtils.isNotEmpty(listCache)) {
            List<Notice> list = JSON.parseArray(listCache, Notice.class);
            notices.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Saved before super.onDestroy, so the cache holds everything the list contained at exit,
        // including pages loaded by get-more.
        cacheData();
        super.onDestroy();
    }

    private void cacheData() {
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
        // The cursor for the request is 0 when nothing is loaded. Get-more uses the last (oldest)
        // item's createTime and refresh uses the first (newest) one's. Example: createTimes [500,
        // 400, 300] give 300 for get-more and 500 for refresh.
        long statTime = 0;
        if (notices.size() > 0) {
            if (isGetMore) {
                statTime = notices.get(notices.size() - 1).getCreateTime();
            } else {
                statTime = notices.get(0).getCreateTime();
            }
        }
        msgApi.getNotices(statTime, isGetMore).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                loadComplete();
                List<Notice> list = apiResult.getParcelableArrayList("notices");
                int size = 0;
                if (list != null) {
                    size = list.size();
                    if (size > 0) {
                        if (isGetMore) {
                            notices.addAll(list);
                        } else {
                            // Refresh results go in front of the existing items and get-more
                            // results go after them. No existing item is replaced or deduplicated
                            // here.
                            notices.addAll(0, list);
                        }
                    }
                }
                if (!isGetMore) {
                    // A finished refresh clears the unread system message count, even when no
                    // notices came back.
                    MsgApi.setUnreadSystemMsgCount(0, true);
                }
                // On get-more, fewer than 20 results is treated as the last page and the footer is
                // removed. Refresh never changes the footer.
                if (isGetMore && size < 20) {
                    adapter.removeGetMoreView();
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ApiResult apiResult) {
                super.onError(apiResult);
                loadComplete();
                // A failed refresh only stops the spinner. A failed get-more also marks the footer
                // as failed.
                if (isGetMore) {
                    adapter.setLoadMoreFail();
                }
            }

            // Called on both success and error, so whichever loading indicator is active, footer
            // or pull-to-refresh, is stopped.
            private void loadComplete() {
                if (isGetMore) {
                    adapter.setLoadMoreComplete();
                } else {
                    refreshLayout.setRefreshComplete();
                }
            }
        });
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();
        // Starts the refresh indicator once the window is shown, with no user gesture. Until a
        // load completes, the list shows only cached notices.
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
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.title), statusBarH);
    }
}
