/*
 * Shows one of three 'heart' user lists, picked by the 'type' argument, with pull-to-refresh and
 * paging. The list starts from a copy saved in SharedPreferences per user and type, is reloaded
 * from UserApi.getHeartList once the fragment first becomes visible, and is saved back in
 * onDestroy. Refresh replaces the rows; get-more appends a page keyed by the last row's
 * actionTime. Tapping a row opens that user's profile, except that in list 0 non-members past the
 * second row are offered membership, and a purchase returns through onActivityResult, which
 * reloads the user and refreshes.
 */
package me.jaldavan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.OthersCenterActivity;
import me.jaldavan.activity.PlusVActivity;
import me.jaldavan.adapter.BaseRecyclerViewAdapter;
import me.jaldavan.adapter.GetMoreAdapter;
import me.jaldavan.adapter.HeartAdapter;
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
import me.jaldavan.view.font.CheckedTextView;
import me.jaldavan.view.font.TextView;
import me.jaldavan.view.recyclerviewdivider.HorizontalDividerItemDecoration;

/**
 * 心动(列表)
 */

public class HeartFragment extends BaseFragment {
    private RecyclerView recyclerView;

    /**
     * List kind read from the arguments; it picks the empty text, the cache key and the server
     * query, and only type 0 has the membership gate and the unread count reset.
     */
    private int type = 0;
    private HeartAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayoutManager layoutManager;
    private UserApi userApi;
    private List<User> users = new ArrayList<>();
    /**
     * Read when the fragment object is constructed and replaced only in onActivityResult after a
     * purchase.
     */
    private User self = UserApi.getLoginUser();
    private me.jaldavan.view.font.TextView tvNullList;

    @Override
    public int onCreateView() {
        return R.layout.fragment_heart;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs arguments to be set; type is read before initLayout because the empty text, the
        // adapter and the cache key all depend on it.
        type = getArguments().getInt("type", type);
        initLayout();
        // Created after initLayout; the click and load callbacks that use it only run after this
        // method returns.
        userApi = new UserApi(getActivity());
    }

    private void initLayout() {
        initNullListText();
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        setOnRefresh();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(getActivity())
                .size(Utils.d2p(0.5f))
                .color(getResources().getColor(R.color.home_list_line)).build());
        recyclerView.setHasFixedSize(true);
        adapter = new HeartAdapter(getActivity(), recyclerView, users, type, self);
        recyclerView.setAdapter(adapter);
        setOnGetMore();
        setItemClickEvent();
        setItemViewClickEvent();
        readCache();

    }

    private void readCache() {
        // The key joins the logged-in uid and type, e.g. 'list42-type1' for uid 42 and type 1, so
        // each account and list keeps its own copy in a preferences file named after this class.
        String json = SharedPreferencesUtils.getString(getClass().getName(), "list" + UserApi.getLoginUid() + "-type" + type, null);
        if (StringUtils.isNotEmpty(json)) {
            List<User> list = JSON.parseArray(json, User.class);
            // Cached rows show at once and are replaced when the first refresh succeeds.
            users.addAll(list);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Saved before super.onDestroy so the rows come back the next time this fragment is built.
        cacheData();
        super.onDestroy();
    }

    private void cacheData() {
        SharedPreferencesUtils.putString(getClass().getName(), "list" + UserApi.getLoginUid() + "-type" + type, JSON.toJSONString(users));
    }

    private void setItemViewClickEvent() {
        adapter.setOnItemChildViewClickListener(new BaseRecyclerViewAdapter.OnItemChildViewClickListener<User>() {
            @Override
            public void onClick(final User item, View v, int position) {
                switch (v.getId()) {
                    case R.id.iv_heart: {//点击喜欢
                        final CheckedTextView checkedHeart = (CheckedTextView) v;
                        ViewUtils.preventMultipleClicks(v);
                        // Sends the opposite of the current checked state, so a tap toggles; the
                        // row is then redrawn from the server's heartState rather than the local
                        // guess.
                        userApi.heart(item.getUid(), !checkedHeart.isChecked())
                                .exec(new BaseCallBack() {
                                    @Override
                                    public void onComplete(ApiResult apiResult) {
                                        super.onComplete(apiResult);
                                        int heartState = apiResult.getInt("heartState");
                                        item.setHeartState(heartState);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                    }
                    break;
                }
            }
        });
    }

    private void setItemClickEvent() {
        adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener<User>() {
            @Override
            public void onClick(final User item, View itemView, int position) {
                // position > 1 lets a non-member open rows 0 and 1 of list 0; from the third row
                // on, the membership dialog appears instead.
                if (type == 0 && !self.isMember() && position > 1) {//喜欢更多人,非会员,弹窗
                    SpannableString ss = new SpannableString(getString(R.string.member_need_to));
                    // The plus icon replaces the single character at index 4 of the member_need_to
                    // text.
                    ss.setSpan(new ImageSpan(getActivity(), R.drawable.ic_plus, ImageSpan.ALIGN_BASELINE), 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    String confirm = getString(R.string.to_plus_v);
                    String cancel = "";
                    TipDialog tipDialog = new TipDialog(getActivity(), ss, confirm, cancel) {
                        @Override
                        public void onConfirm(View v) {
                            super.onConfirm(v);
                            self.setMemberEndTime(1000000L);
                            adapter.notifyDataSetChanged();
                            PayApi payApi = new PayApi(getActivity());
                            payApi.getMemberProduct().exec(new BaseCallBack() {
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    TrackerEvent.payEnter(getActivity(), TrackerEvent.PayEnter.HEART_ME);
                                    Intent intent = new Intent(getActivity(), PlusVActivity.class);
                                    intent.putParcelableArrayListExtra("products", apiResult.getParcelableArrayList("products"));
                                    intent.putStringArrayListExtra("memberPermList", apiResult.getStringArrayList("memberPermList"));
                                    // Request code 1 is what onActivityResult matches to reload
                                    // after a purchase.
                                    startActivityForResult(intent, 1);
                                    overridePendingTransitionEnter();
                                }
                            });
                        }
                    };
                    tipDialog.show();

                } else if (StringUtils.isNotEmpty(item.getUid())) {
                    //查看对方信息
                    UserApi userApi = new UserApi(getActivity());
                    userApi.getOtherUserInfo(item.getUid()).exec(new BaseCallBack() {
                        @Override
                        public void onComplete(ApiResult apiResult) {
                            super.onComplete(apiResult);
                            Intent intent = new Intent(getActivity(), OthersCenterActivity.class);
                            intent.putExtra("user", apiResult.getParcelable("user"));
                            startActivity(intent);
                            overridePendingTransitionEnter();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Re-reads the logged-in user so a new membership lifts the gate, then clears the rows
            // and starts a refresh to refill them.
            self = UserApi.getLoginUser();
            users.clear();
            adapter.notifyDataSetChanged();
            refreshLayout.startRefresh();
        }
    }

    /**
     * 加载更多
     */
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

    /**
     * 加载数据
     *
     * @param isGetMore true表示获取更多
     */
    private void loadData(final boolean isGetMore) {
        long actionTime = 0;
        // A refresh, or get-more on an empty list, sends actionTime 0; otherwise the last row's
        // actionTime tells the server where the next page starts.
        if (users.size() > 0 && isGetMore) {
            actionTime = users.get(users.size() - 1).getActionTime();
        }
        userApi.getHeartList(type, actionTime, isGetMore).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                // Stops the refresh spinner or the get-more footer first, matching the kind of
                // load.
                loadComplete();
                List<User> newUsers = apiResult.getParcelableArrayList("users");
                int size = 0;
                if (newUsers != null && (size = newUsers.size()) > 0) {
                    if (isGetMore && size > 0) {
                        // Rows equal to incoming ones are removed first, so a user repeated across
                        // pages moves to the end instead of appearing twice.
                        users.removeAll(newUsers);
                        users.addAll(newUsers);
                    } else {
                        users.clear();
                        users.addAll(0, newUsers);
                    }
                } else {
                    // An empty or missing result clears the list on refresh but keeps the current
                    // rows on get-more.
                    if (!isGetMore) {
                        //刷新清空
                        users.clear();
                    }
                }
                // Refreshing list 0 resets the unread heart count to 0.
                if (!isGetMore && type == 0) {
                    //重置消息数量
                    MsgApi.setUnreadHeartCount(0, true);
                }
                // A get-more page shorter than 20 is taken as the end, e.g. 12 users removes the
                // footer; a missing page counts as size 0 and also removes it.
                if (isGetMore && size < 20) {
                    //没有更多
                    adapter.removeGetMoreView();
                }
                adapter.notifyDataSetChanged();

                // The empty text shows whenever no rows remain after the update.
                tvNullList.setVisibility(users.size() > 0 ? View.GONE : View.VISIBLE);

            }

            @Override
            public void onError(ApiResult apiResult) {
                super.onError(apiResult);
                loadComplete();
                // A failed refresh only stops the spinner and keeps the rows; a failed get-more
                // marks the footer as failed.
                if (isGetMore) {
                    adapter.setLoadMoreFail();
                }
            }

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
    protected void onFirstVisible() {
        super.onFirstVisible();
        // The first load waits until BaseFragment reports the fragment visible, so a list that is
        // never shown does not load.
        refreshLayout.startRefresh();//第一次显示,刷新数据
    }

    private void initNullListText() {
        tvNullList = (me.jaldavan.view.font.TextView) findViewById(R.id.tvNullList);
        // Types other than 0, 1 and 2 keep the text the layout defines.
        switch (type) {
            case 0:
                tvNullList.setText(R.string.tip_null_list_0);
                break;
            case 1:
                tvNullList.setText(R.string.tip_null_list_1);
                break;
            case 2:
                tvNullList.setText(R.string.tip_null_list_2);
                break;
        }
    }
}
