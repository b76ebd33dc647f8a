/*
 * Shows the paged list of users who gave one gift, on top of the refresh-list base screen. The
 * gift comes in as a Parcelable extra that shouldAbortCreate reads, reporting true when it is
 * missing. Both pull-to-refresh and load-more go through loadGivers. loadGivers fills the givers
 * list that is also handed to GiftAdapter3, then notifies the adapter and sets its footer state.
 * Each request sits in requestTasks from the moment it starts until its onFinish runs.
 */
package me.jaldavan.ui.activity.self;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.model.bean.GiverBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.adapter.GiftAdapter3;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;

public class GiftDetailActivity extends BaseStateListActivity {

    /**
     * Read in shouldAbortCreate; initData and getGiftAdapter use it without a null check.
     */
    private GiftBean gift;
    /**
     * The same list instance is given to GiftAdapter3 in getGiftAdapter. loadGivers changes it in
     * place and then calls notifyDataSetChanged. Its last entry's create time is the paging
     * cursor.
     */
    private final List<GiverBean> givers = new ArrayList<>();

    private UserApi api;


    /**
     * Does nothing when activity is null. The cast to Parcelable picks the putExtra overload that
     * getParcelableExtra reads back under the same "EXTRA_DATA" key.
     */
    public static void start(BaseActivity activity, GiftBean gift) {

        if (activity == null)
            return;

        Intent intent = new Intent(activity, GiftDetailActivity.class);
        intent.putExtra("EXTRA_DATA", (Parcelable) gift);
        activity.startActivity(intent);
        activity.enterFromRight();

    }

    /**
     * With loadMore false, the list is replaced from the first page. With true, the next page is
     * appended, keyed by the last giver's create time. For example, if the last loaded giver has
     * createTime 1500, the request passes cursor 1500 with loadMore true.
     */
    private void loadGivers(final boolean loadMore) {

        // A refresh, or a load-more on an empty list, sends cursor 0.
        long cursor = 0;
        if (givers.size() > 0 && loadMore) {
            cursor = givers.get(givers.size() - 1).getCreateTime();
        }

        ApiTask task = api.getGiftGivers(gift.getId(), cursor, loadMore).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult serverResult) {
                super.onSuccess(serverResult);

                List<GiverBean> result = serverResult.getParcelableList("givers");

                // A missing givers list ends the refresh at once with false as the second
                // argument, as the success path does, and clears the footer; the current list is
                // left as it is.
                if (result == null) {
                    GiftDetailActivity.this.finishRefresh(0, false);
                    ((GiftAdapter3) adapter).clearFooter();
                    return;
                }

                int size = result.size();
                if (loadMore) {
                    // An empty page on load-more shows the no-more-data footer and leaves the list
                    // unchanged.
                    if (size == 0) {
                        ((GiftAdapter3) adapter).showNoMoreData("没有更多人了");
                    } else {
                        // Removing the incoming items first keeps an already shown giver from
                        // appearing twice. This relies on GiverBean equality, and a matched giver
                        // moves to its new place at the end.
                        givers.removeAll(result);
                        givers.addAll(result);
                        adapter.notifyDataSetChanged();
                        ((GiftAdapter3) adapter).resetFooter();
                    }
                } else {
                    GiftDetailActivity.this.givers.clear();
                    GiftDetailActivity.this.givers.addAll(result);
                    adapter.notifyDataSetChanged();
                    ((GiftAdapter3) adapter).clearFooter();
                    // A successful refresh ends with a delay of 500, while the failure and
                    // null-list paths pass 0.
                    finishRefresh(500, false);
                }

            }

            @Override
            public void onFailure(ApiResult serverResult, boolean fault) {
                super.onFailure(serverResult, true);

                // A failed load-more shows a retry button. A failed refresh ends with true as the
                // second finishRefresh argument, unlike the success paths.
                if (loadMore) {
                    ((GiftAdapter3) adapter).showLoadMoreButton();
                } else {
                    finishRefresh(0, true);
                }

            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                requestTasks.remove(task);
            }
        });

        // Kept in requestTasks while the request runs; the onFinish override removes it.
        requestTasks.add(task);
    }


    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("没有收过该礼物", "", R.drawable.ic_status_admire_null);
        statusView.setErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        gift = getIntent().getParcelableExtra("EXTRA_DATA");
        return gift == null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_refresh_list;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(gift.getName());
        api = new UserApi(this);
        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 10);
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // refresh is posted to the main thread with a delay of 100 after the first focus rather
        // than run inline.
        ThreadUtils.runOnMainThread(this::refresh, 100);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        // A color of 0 is fully transparent ARGB, so this gives a 10 dp empty gap between rows.
        return new DividerBuilder(activity).setDividerHeight(DensityUtils.dpToPx(10)).setColor(0).build();
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return getGiftAdapter();
    }

    /**
     * Returns the current adapter when the field is set. Otherwise it builds a new GiftAdapter3
     * over givers and gift and does not assign it to the field.
     */
    protected GiftAdapter3 getGiftAdapter() {

        if (adapter != null)
            return (GiftAdapter3) this.adapter;

        return new GiftAdapter3(this, getRecyclerView(), givers, gift);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    public void onRefresh() {
        loadGivers(false);
    }

    @Override
    public void onLoadMore() {
        loadGivers(true);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
