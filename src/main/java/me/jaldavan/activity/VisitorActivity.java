/*
 * Shows the users who visited the logged-in user, with pull-to-refresh for newer entries and
 * paging for older ones. The list is first filled from a per-account JSON cache in shared
 * preferences and written back in onDestroy. Refresh and paging both go through loadData, which
 * merges each server page into the users list that the adapter renders. Tapping a visitor opens
 * their profile, but non-members tapping past the first two rows get a dialog leading to the
 * membership purchase screen. A completed purchase returns through onActivityResult, which reloads
 * the list from scratch.
 */
package me.jaldavan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.adapter.BaseRecyclerViewAdapter;
import me.jaldavan.adapter.GetMoreAdapter;
import me.jaldavan.adapter.VisitorAdapter;
import me.jaldavan.analytics.TrackerEvent;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.MsgApi;
import me.jaldavan.api.PayApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.User;
import me.jaldavan.util.SharedPreferencesUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.SwipeRefreshLayout;
import me.jaldavan.view.TipDialog;
import me.jaldavan.view.font.TextView;
import me.jaldavan.view.recyclerviewdivider.HorizontalDividerItemDecoration;

public class VisitorActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refreshLayout;
    private VisitorAdapter adapter;
    private List<User> users = new ArrayList<>();
    private UserApi userApi;
    /**
     * Captured when the activity is constructed and read by the click handler to check membership;
     * onActivityResult replaces it after a purchase.
     */
    private User self = UserApi.getLoginUser();
    private TextView tvNullList;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because setContentView applies the status bar settings
        // at once; version 23 also makes the base class add the dark status bar icon flag.
        setTransparentStatusBarVersion(23);
        setContentView(R.layout.activity_visitor);
        initLayout();

        userApi = new UserApi(mContext);
    }

    private void initLayout() {
        tvNullList = (TextView) findViewById(R.id.tvNullList);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        setOnRefresh();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext)
                .size(Utils.d2p(0.5f)).color(getResources().getColor(R.color.colorSplit)).build());
        recyclerView.setHasFixedSize(true);

        adapter = new VisitorAdapter(mContext, recyclerView, users, self);
        recyclerView.setAdapter(adapter);

        setOnGetMore();
        setItemClickEvent();

        // Fills the list from the cache before any network call, so the screen is not empty while
        // the refresh started in onWindowVisible runs.
        readCache();
    }

    private void readCache() {
        // The key includes the login uid, so each account on the device reads only its own cached
        // list; a missing or empty entry leaves the list empty.
        String listCache = SharedPreferencesUtils.getString(getClass().getName(), "list" + UserApi.getLoginUid(), null);
        if(StringUtils.isNotEmpty(listCache)) {
            List<User> list = JSON.parseArray(listCache, User.class);
            users.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Saved before super.onDestroy, so the latest merged list, including pages loaded while
        // the screen was open, is what readCache finds next time.
        cacheData();
        super.onDestroy();
    }

    private void cacheData() {
        SharedPreferencesUtils.putString(getClass().getName(), "list" + UserApi.getLoginUid(), JSON.toJSONString(users));
    }

    private void setItemClickEvent() {
        adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener<User>() {
            @Override
            public void onClick(User item, View itemView, int position) {
                // Non-members may only open the first two visitors
                if(!self.isMember() && position > 1) {
                    SpannableString title = new SpannableString(getString(R.string.visitorNotice));
                    // Replaces the single character at index 4 of the notice text with the member
                    // icon, aligned to the text baseline.
                    title.setSpan(new ImageSpan(mContext, R.mipmap.v_member, DynamicDrawableSpan.ALIGN_BASELINE), 4, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    String btn = getString(R.string.openVMember);
                    TipDialog tipDialog = new TipDialog(mContext, title, btn, "") {
                        @Override
                        public void onConfirm(View v) {
                            super.onConfirm(v);
                            PayApi payApi = new PayApi(VisitorActivity.this.mContext);
                            // Fetches the member products first so the purchase screen opens with
                            // them; the tracker event and the screen start happen only on
                            // completion.
                            payApi.getMemberProduct().exec(new BaseCallBack() {
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    TrackerEvent.payEnter(VisitorActivity.this.mContext, TrackerEvent.PayEnter.VISITOR);
                                    Intent intent = new Intent(VisitorActivity.this.mContext, PlusVActivity.class);
                                    intent.putParcelableArrayListExtra("products", apiResult.getParcelableArrayList("products"));
                                    intent.putStringArrayListExtra("memberPermList", apiResult.getStringArrayList("memberPermList"));
                                    // Request code 1 is what onActivityResult checks before
                                    // reloading the list.
                                    VisitorActivity.this.startActivityForResult(intent, 1);
                                    VisitorActivity.this.overridePendingTransitionEnter();
                                }
                            });
                        }
                    };
                    tipDialog.show();
                } else if(StringUtils.isNotEmpty(item.getUid())) {
                    final UserApi userApi = new UserApi(mContext);
                    // The profile screen gets the user fetched from the server rather than the
                    // list item.
                    userApi.getOtherUserInfo(item.getUid()).exec(new BaseCallBack() {
                        @Override
                        public void onComplete(ApiResult apiResult) {
                            super.onComplete(apiResult);
                            Intent intent = new Intent(VisitorActivity.this.mContext, OthersCenterActivity.class);
                            intent.putExtra("user", apiResult.getParcelable("user"));
                            VisitorActivity.this.startActivity(intent);
                            VisitorActivity.this.overridePendingTransitionEnter();
                        }
                    });
                }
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
        // Stays 0 when the list is empty, so the first load sends 0 as the time.
        long time = 0l;
        if(users.size() > 0) {
            if(isGetMore) {
                // Paging sends the action time of the last entry and refresh that of the first,
                // matching the merge below, which appends pages at the end and puts refreshed
                // entries at the front; with times [300, 200, 100], paging sends 100 and refresh
                // sends 300.
                time = users.get(users.size() - 1).getActionTime();
            } else {
                time = users.get(0).getActionTime();
            }
        }
        userApi.getVisitorList(time, isGetMore).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                loadComplete();
                List<User> list = apiResult.getParcelableArrayList("users");
                int size = 0;
                if(list != null) {
                    size = list.size();
                    if(size > 0) {
                        if(isGetMore && size > 0) {
                            // Removing before adding moves any entry the server sends again to its
                            // new place instead of duplicating it, as far as User equality matches
                            // them.
                            users.removeAll(list);
                            users.addAll(list);
                        } else {
                            users.removeAll(list);
                            // Refreshed entries go to index 0, so the first entry is the one the
                            // next refresh reads its time from.
                            users.addAll(0, list);
                        }
                    }
                }

                if(!isGetMore) {
                    // A refresh counts as having seen all visits, so the unread visit counter is
                    // reset.
                    MsgApi.setUnreadVisitCount(0, true);
                }
                // A short page means there is nothing more to load
                if(isGetMore && size < 20) {
                    // With a page size of 20, a page of 12 users means the end was reached and the
                    // load-more row is removed; an empty or missing list counts as 0 and removes
                    // it too.
                    adapter.removeGetMoreView();
                }

                if(size > 0) {
                    adapter.notifyDataSetChanged();
                }

                // Evaluated after every successful load, so the empty message follows the merged
                // list, cached entries included.
                tvNullList.setVisibility(users.size() > 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onError(ApiResult apiResult) {
                super.onError(apiResult);
                loadComplete();
                if(isGetMore) {
                    // Only paging shows a failure state; a failed refresh just stops the spinner
                    // and keeps the current list.
                    adapter.setLoadMoreFail();
                }
            }

            // Ends whichever indicator this request started: the load-more row for paging, the
            // pull-to-refresh spinner otherwise.
            private void loadComplete() {
                if(isGetMore) {
                    adapter.setLoadMoreComplete();
                } else {
                    refreshLayout.setRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == 1) {
            // Membership may have changed with the purchase, so the login user is read again
            // before reloading.
            self = UserApi.getLoginUser();

            // Clearing first makes the refresh send time 0 and rebuild the whole list under the
            // new membership.
            users.clear();
            adapter.notifyDataSetChanged();
            refreshLayout.startRefresh();
        }
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();

        // Refreshes once the window first gets focus, after the cached list is already on screen.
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
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layoutTitleBar), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        // Enables the swipe-back gesture; the base class passes this value to the swipe layout as
        // its edge tracking flags.
        return 1;
    }
}
