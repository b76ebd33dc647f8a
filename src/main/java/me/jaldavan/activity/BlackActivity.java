/*
 * Shows the logged-in user's block list with pull-to-refresh, paging and removal. users is the one
 * list shared with BlackAdapter: it is seeded from a JSON cache in SharedPreferences, refreshed
 * each time the window becomes visible, and written back to the cache in onDestroy. Refresh and
 * get-more both go through loadData, which sends the actionTime of the first or last entry as its
 * cursor and merges the results without keeping duplicates. A long press offers removal, and a tap
 * loads the full profile before opening OthersCenterActivity.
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
import me.jaldavan.adapter.BlackAdapter;
import me.jaldavan.adapter.GetMoreAdapter;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.User;
import me.jaldavan.util.SharedPreferencesUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.ListDialog;
import me.jaldavan.view.SwipeRefreshLayout;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.recyclerviewdivider.HorizontalDividerItemDecoration;

public class BlackActivity extends BaseActivity {

    /**
     * The adapter holds this same list object, so every change is made in place and followed by a
     * notify call.
     */
    private List<User> users = new ArrayList<>();
    private BlackAdapter adapter;
    private UserApi userApi;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_follow);
        initLayout();

        // initLayout only registers listeners and reads the cache, so userApi is not needed until
        // a refresh, get-more or list action fires.
        userApi = new UserApi(mContext);
    }

    private void initLayout() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        setOnRefresh();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext)
                .size(Utils.d2p(0.5f))
                .color(getResources().getColor(R.color.border_gray_1))
                .build());
        recyclerView.setHasFixedSize(true);
        adapter = new BlackAdapter(mContext, recyclerView, users);
        recyclerView.setAdapter(adapter);
        setOnGetMore();
        setItemClickEvent();
        setItemLongClickEvent();
        readCache();
    }

    private void readCache() {
        // The key includes the logged-in uid, so each account has its own cache; a missing or
        // empty value leaves the list empty until the first refresh.
        String users = SharedPreferencesUtils.getString(getClass().getName(), "list" + UserApi.getLoginUid(), null);
        if (StringUtils.isNotEmpty(users)) {
            List<User> userList = JSON.parseArray(users, User.class);
            this.users.addAll(userList);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // The list is written to the cache before super.onDestroy runs, so the next visit can show
        // it before the network responds.
        cacheData();
        super.onDestroy();
    }

    private void cacheData() {
        SharedPreferencesUtils.putString(getClass().getName(), "list" + UserApi.getLoginUid(), JSON.toJSONString(users));
    }

    private void setItemLongClickEvent() {
        adapter.setOnItemLongClickListener(new BaseRecyclerViewAdapter.OnItemLongClickListener<User>() {
            @Override
            public void onLongClick(final User item, View itemView, int position) {
                final ListDialog listDialog = new ListDialog(mContext);
                listDialog.setData(new String[]{getString(R.string.remove_black)});
                listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        userApi.removeBlack(item.getUid()).exec(new BaseCallBack() {
                            @Override
                            public void onComplete(ApiResult apiResult) {
                                super.onComplete(apiResult);
                                // The row is removed locally only after the server call completes,
                                // so a failed removal leaves it on the list.
                                users.remove(item);
                                adapter.notifyDataSetChanged();
                                TopToast.make(R.string.remove_black_sucess).show();
                            }
                        });
                    }
                });
                listDialog.show();
            }
        });
    }

    private void setItemClickEvent() {
        adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener<User>() {
            @Override
            public void onClick(User item, View itemView, int position) {
                // Tapping loads the profile from the server instead of passing the list item on,
                // and the page opens only after that request completes.
                new UserApi(mContext).getOtherUserInfo(item.getUid()).exec(new BaseCallBack(){
                    @Override
                    public void onComplete(ApiResult apiResult) {
                        super.onComplete(apiResult);
                        Intent intent = new Intent(mContext, OthersCenterActivity.class);
                        intent.putExtra("user", apiResult.getParcelable("user"));
                        startActivity(intent);
                        overridePendingTransitionEnter();
                    }
                });
            }
        });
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
        // The cursor is 0 when the list is empty. Get-more sends the last entry's actionTime and
        // refresh sends the first; for example, times [900, 500, 100] send 900 on refresh and 100
        // on get-more.
        long time = 0;
        if (users.size() > 0) {
            if (isGetMore)
                time = users.get(users.size() - 1).getActionTime();
            else
                time = users.get(0).getActionTime();
        }
        userApi.getBlackList(time, isGetMore).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                loadComplete();
                List<User> userList = apiResult.getParcelableArrayList("users");
                int s = 0;
                if (userList != null) {
                    s = userList.size();
                    if (s > 0) {
                        if (isGetMore) {
                            // Matching entries are removed before the page is added, so a user
                            // already shown moves to the new position instead of appearing twice:
                            // appended at the end for get-more, placed at the top for refresh.
                            users.removeAll(userList);
                            users.addAll(userList);
                        } else {
                            users.removeAll(userList);
                            users.addAll(0, userList);
                        }
                    }
                }
                // A get-more page with fewer than 20 users, including a null or empty result, is
                // taken as the end and removes the get-more footer; a refresh never removes it.
                if (isGetMore && s < 20)
                    adapter.removeGetMoreView();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(ApiResult apiResult) {
                super.onError(apiResult);
                loadComplete();
                if (isGetMore) {
                    adapter.setLoadMoreFail();
                }
            }

            // Stops whichever indicator started the load, the footer for get-more or the pull
            // spinner for refresh, and it is called on both success and error.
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
        // A refresh runs every time the window becomes visible, not only the first time, so the
        // cached list is updated from the server.
        refreshLayout.startRefresh();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.view_top), statusBarH);
    }
}
