/*
 * Shows the users who visited the logged-in account, in a pull-to-refresh RecyclerView with
 * load-more paging. The list is restored from SharedPreferences when the layout is built and
 * written back in onDestroy, keyed by class name plus login uid. A refresh asks for entries newer
 * than the first item's action time and prepends them. Load-more asks for entries older than the
 * last item and appends them. Non-members get a header tip, and tapping an item opens a dialog
 * that leads to the membership screen; a successful return from that screen clears the list and
 * starts a fresh refresh.
 */
package me.jaldavan;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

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

/**
 * 访客
 */
public class VisitorActivity extends BaseActivity{

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private UserApi userApi;
    /**
     * The same list instance is handed to the adapter, so every change made here must be followed
     * by a notify call on the adapter.
     */
    private List<User> users = new ArrayList<User>();
    private VisitorAdapter adapter;
    private TextView tvNullList;
    /**
     * Taken once when the activity is constructed and re-read only after a membership purchase;
     * every isMember check in this class reads this snapshot.
     */
    private User self = UserApi.getLoginUser();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_notice_list);
        initLayout();
        // initLayout does not use userApi; only loadData needs it, and that runs later from a
        // refresh or load-more callback.
        userApi = new UserApi(mContext);
    }

    private void initLayout() {
        tvNullList = (TextView) findViewById(R.id.tv_null_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        // Only registers a listener that calls loadData when fired, so it can run before the
        // adapter exists.
        setOnRefresh();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(mContext)
                .size((Utils.d2p(0.5F))).color(getResources().getColor(R.color.border_dark)).build());
        recyclerView.setHasFixedSize(true);
        adapter = new VisitorAdapter(mContext, recyclerView, users);
        recyclerView.setAdapter(adapter);
        setOnGetMore();
        setItemClickEvent();

        // Must come after the adapter is set, because readCache notifies it and may add the header
        // view.
        readCache();
    }

    /** 读取缓存列表 */
    private void readCache(){
        // An absent or empty cache leaves the list empty; keying by uid keeps one account from
        // seeing another's cached visitors.
        String listCache = SharedPreferencesUtils.getString(getClass().getName(), "list" + UserApi.getLoginUid(), null);
        if(StringUtils.isNotEmpty(listCache)){
            List<User> list = JSON.parseArray(listCache, User.class);
            users.addAll(list);
            adapter.notifyDataSetChanged();
            refreshPlusVTipHeader();
        }
    }

    @Override
    public void onDestroy() {
        // Saves the current list before the activity is torn down, so the next launch shows it
        // before the network answers.
        cacheData();
        super.onDestroy();
    }

    /** 缓存数据 */
    private void cacheData() {
        SharedPreferencesUtils.putString(getClass().getName(), "list" + UserApi.getLoginUid(), JSON.toJSONString(users));
    }

    private void setItemClickEvent() {
        adapter.setOnItemClickListener(new BaseRecyclerViewAdapter.OnItemClickListener<User>() {
            @Override
            public void onClick(User item, View itemView, int position) {
                // Members open the visitor's profile only after the full user record has been
                // fetched; items with an empty uid do nothing.
                if(self.isMember()){
                    if(StringUtils.isNotEmpty(item.getUid())){
                        /** 进入个人中心 */
                        new UserApi(mContext).getOtherUserInfo(item.getUid()).exec(new BaseCallBack(){
                            @Override
                            public void onComplete(ApiResult apiResult) {
                                super.onComplete(apiResult);
                                Intent intent = new Intent(mContext, OthersCenterActivity.class);
                                intent.putExtra("user", apiResult.<User>getParcelable("user"));
                                startActivity(intent);
                                overridePendingTransitionEnter();
                            }
                        });
                    }
                }else{
                    SpannableString title = new SpannableString(getString(R.string.plusv_tip_visitor));
                    // Replaces the single character at index 4 of the tip text with the plusv
                    // drawable.
                    title.setSpan(new ImageSpan(mContext, R.drawable.plusv, 1), 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    String btn = getString(R.string.plusv_btn);
                    TipDialog tipDialog = new TipDialog(mContext, title, btn, "") {
                        @Override
                        public void onConfirm(View v) {
                            super.onConfirm(v);
                            PayApi payApi = new PayApi(mContext);
                            // The member products and permission list are fetched first and passed
                            // as extras to PlusVActivity.
                            payApi.getMemberProduct().exec(new BaseCallBack(){
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    TrackerEvent.payEnter(mContext, TrackerEvent.PayEnter.VISITOR);
                                    Intent intent = new Intent(mContext, PlusVActivity.class);
                                    intent.putParcelableArrayListExtra("products", apiResult.getParcelableArrayList("products"));
                                    intent.putStringArrayListExtra("memberPermList", apiResult.getStringArrayList("memberPermList"));
                                    // Request code 1 is what onActivityResult matches to recognise
                                    // a finished purchase.
                                    startActivityForResult(intent, 1);
                                    overridePendingTransitionEnter();
                                }
                            });
                        }
                    };
                    tipDialog.show();
                }
            }
        });
    }

    private void setOnGetMore() {
        adapter.setOnGetMoreListener(new GetMoreAdapter.OnGetMoreListener(){
            @Override
            public void onGetMore() {
                loadData(true);
            }
        });
    }

    private void setOnRefresh() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });
    }
    /** 获取数据 */
    private void loadData(final boolean isGetMore){
        // With an empty list both modes send 0. Otherwise, for action times [500, 300, 100],
        // load-more sends 100 (the oldest) and refresh sends 500 (the newest).
        long time = 0;
        if(users.size() > 0){
            if(isGetMore){
                time = users.get(users.size() - 1).getActionTime();
            }else{
                time = users.get(0).getActionTime();
            }
        }
        userApi.getVisitorList(time, isGetMore).exec(new BaseCallBack(){
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                // Runs before the result is examined, so the spinner or footer stops even when the
                // response has no list.
                loadComplete();
                List<User> list = apiResult.getParcelableArrayList("users");
                int size = 0;
                if(list != null){
                    size = list.size();
                    if(size > 0){
                        if(isGetMore && size > 0){
                            // removeAll followed by add moves duplicates instead of doubling them:
                            // entries equal to incoming ones are dropped, then the batch goes to
                            // the end for load-more or the front for refresh.
                            users.removeAll(list);
                            users.addAll(list);
                        }else{
                            users.removeAll(list);
                            users.addAll(0, list);
                        }
                    }
                }
                if(!isGetMore){
                    // A refresh has shown the newest visits, so the unread visit counter is reset
                    // to zero.
                    MsgApi.setUnreadVisitCount(0, true);
                }
                // A load-more batch of fewer than 20 is treated as the last page, and the get-more
                // footer is removed so no further requests fire.
                if(isGetMore && size < 20){
                    adapter.removeGetMoreView();
                }
                // An empty batch changes nothing, so the adapter is only notified when items were
                // merged.
                if(size > 0){
                    adapter.notifyDataSetChanged();
                }
                // The empty-list text follows the merged list, not the batch, so an empty refresh
                // over cached data keeps it hidden.
                tvNullList.setVisibility(users.size() > 0 ? View.GONE : View.VISIBLE);

                refreshPlusVTipHeader();
            }

            @Override
            public void onError(ApiResult apiResult) {
                super.onError(apiResult);
                loadComplete();
                if(isGetMore){
                    // Marks the footer as failed so load-more can be retried; a failed refresh
                    // only stops the spinner.
                    adapter.setLoadMoreFail();
                }
            }

            // Ends whichever indicator this request started: the footer for load-more, the swipe
            // spinner for refresh.
            private void loadComplete(){
                if (isGetMore) {
                    adapter.setLoadMoreComplete();
                } else {
                    refreshLayout.setRefreshComplete();
                }
            }
        });
    }

    private void refreshPlusVTipHeader() {
        // Returning early also leaves any header that is already present unchanged.
        if(users.size()==0){ //无数据时不显示提示
            return;
        }

        // Members must not see the upsell, so a header added while the user was not a member is
        // removed.
        if(self.isMember()){
            /** 去掉headerView提示 */
            if(adapter.hasHeaderView()){
                adapter.setHeaderView(null);
            }
        }else{
            // The hasHeaderView check builds the tip header only once, however often this method
            // runs after loads.
            if(!adapter.hasHeaderView()){
                LinearLayout headerView = new LinearLayout(mContext);
                headerView.setGravity(Gravity.CENTER);
                headerView.setBackgroundColor(0xFFECEDF2);
                TextView tv = new TextView(mContext);
                tv.setText(R.string.plusv_tip_visitor_short);
                tv.setTextAppearance(mContext, R.style.B14XDarkFFF);
                tv.setCompoundDrawablePadding(Utils.d2p(5));
                tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.plusv),
                        null, null, null);
                headerView.addView(tv);
                // Full width and 35 dp tall, converted to pixels with Utils.d2p.
                headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        Utils.d2p(35)));
                adapter.setHeaderView(headerView);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {//支付会员
                // Re-reads the login user so isMember reflects the purchase. The list is then
                // cleared so the refresh below loads everything again.
                self = UserApi.getLoginUser();
                users.clear();
                adapter.notifyDataSetChanged();

                refreshPlusVTipHeader();
                refreshLayout.startRefresh();
            }

        }
    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();
        // Starts a refresh every time the window becomes visible, so the list is fetched again and
        // the unread count is reset on each visit.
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
        // The toolbar is given extra top padding and height equal to the status bar height, so its
        // content sits below the transparent status bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.tool_bar), statusBarH);
    }
}
