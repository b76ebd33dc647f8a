/*
 * Shows the current user's recent visitors in a refreshable, paged list that is filled from a
 * per-user cache first and then from the server shortly after first focus. The `visitors` list
 * backs the adapter and is changed by every load path: a refresh replaces it, a load-more merges
 * the next page using the last item's action time as the cursor, and onDestroy writes up to its
 * first 20 entries back to the cache. Tapping a row either fetches that user's profile and opens
 * it, or, for a non-member past the first two rows, offers a membership screen whose successful
 * result reloads the list. Each network task joins requestTasks when started and leaves it in its
 * onFinish callback.
 */
package me.jaldavan.ui.activity.msg;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.VisitorAdapter2;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.activity.OthersCenterActivity;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.activity.self.PlusVActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.dialog.TipDialog;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;

public class VisitorActivity extends BaseStateListActivity {

    /**
     * Backing list handed to the adapter at construction, so every change to it here is followed
     * by an adapter notify call; its last element also supplies the load-more cursor.
     */
    private final List<User> visitors = new ArrayList<>();
    private UserApi visitorApi;
    /**
     * Read once when the activity is created and read again in onActivityResult after the
     * membership screen returns OK, so the member check in the click handler sees the updated
     * status.
     */
    private User currentUser = UserSession.getUser();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_refresh_list;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        // Must be created before loadVisitors or any row click runs, since both start their
        // requests through it.
        visitorApi = new UserApi(activity);
        setTitle(R.string.msg_item_visitor);
        getRecyclerView().setHasFixedSize(true);

        // setupItemClick casts `adapter` and calls a method on it, so the base class must have
        // created the adapter before initData reaches this call.
        setupItemClick();

        // Fills the list from the cache and picks the loading or content state before any network
        // result arrives.
        loadCachedVisitors();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();

        // The refresh is posted 100 ms later on the main thread, so cached rows appear first and
        // the server result then replaces them.
        ThreadUtils.runOnMainThread(this::refresh, 100L);
    }

    @Override
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return new DividerBuilder(activity)
                .setSize(DensityUtils.dipToPx(0.5f))
                .setColor(getResources().getColor(R.color.gray_line))
                .build();
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return getVisitorAdapter();
    }

    @Override
    protected boolean hasCustomItemCount() {
        return false;
    }

    /**
     * Returns the adapter the base class already holds when there is one, so the merge callbacks
     * in loadVisitors update the same instance that is on screen; otherwise builds a new one over
     * `visitors` and currentUser.
     */
    protected VisitorAdapter2 getVisitorAdapter() {
        if (adapter != null) {
            return (VisitorAdapter2) adapter;
        }

        VisitorAdapter2 dataCount = new VisitorAdapter2(activity, getRecyclerView(), visitors, currentUser);
        // Stable ids are switched on or off by a global flag rather than fixed here.
        dataCount.setHasStableIds(AppFlags.isFlagThree());
        return dataCount;
    }

    private void loadCachedVisitors() {
        // The key includes the user id, so one account never reads another account's cached
        // visitors.
        List<User> cachedUsers = CacheManager.getInstance().getList(getCacheKey(), User.class);
        if (cachedUsers != null) {
            visitors.addAll(cachedUsers);
            // When the adapter does not exist yet the filled list is simply picked up once it is
            // created.
            if (adapter != null) {
                ((VisitorAdapter2) adapter).notifyDataSetChanged();
                ((VisitorAdapter2) adapter).resetFooter();
            }
        }
        // An empty list, whether from no cache or an empty cache, shows the loading state until
        // the first refresh finishes.
        if (visitors.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    private void saveCachedVisitors() {
        // Caps the cache at 20 entries: 35 visitors store the first 20, while 5 visitors store all
        // 5 and an empty list stores an empty list.
        List<User> cacheList = visitors.subList(0, Math.min(20, visitors.size()));
        CacheManager.getInstance().putObject(getCacheKey(), cacheList);
    }

    @NonNull
    private String getCacheKey() {
        // For uid "42" this gives "VisitorActivityUserList42".
        return "VisitorActivityUserList" + UserSession.getUid();
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        // The error and network-error states use the same title, hint and icon, so the user sees
        // one message for both.
        statusView.setEmptyContent(getString(R.string.visitor_null_list), null, R.drawable.ic_status_empty_gray);
        statusView.setErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupItemClick() {
        ((VisitorAdapter2) adapter).setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            public void onItemClick(User data, View itemView, int position) {
                // non-members may only open the first two visitors
                if (!currentUser.isMember() && position > 1) {
                    String positiveName = getString(R.string.str_immediate_experience);
                    TipDialog tipDialog = new TipDialog(activity,
                            ViewUtils.buildBadgedText(getString(R.string.dialog_visitor_plus_v_text)),
                            positiveName,
                            ""
                    ) {
                        @Override
                        public void onConfirmClick(View v) {
                            super.onConfirmClick(v);

                            // The product list is fetched only after the dialog is confirmed, and
                            // on success it is passed to PlusVActivity with request code 1, which
                            // onActivityResult matches.
                            ApiTask apiTask = new PaymentApi(VisitorActivity.this.activity).getMemberProducts()
                                    .startWithListener(new DefaultTaskListener() {
                                        @Override
                                        public void onSuccess(ApiResult result) {
                                            super.onSuccess(result);

                                            EventTracker.trackPayEnter(VisitorActivity.this.activity, EventTracker.ProfileTab.VISITOR);

                                            Intent intent = new Intent(VisitorActivity.this.activity, PlusVActivity.class);
                                            intent.putParcelableArrayListExtra("products", result.getParcelableList("products"));
                                            intent.putStringArrayListExtra("memberPermList", result.getStringList("memberPermList"));
                                            VisitorActivity.this.startActivityForResult(intent, 1);
                                            VisitorActivity.this.enterFromRight();
                                        }

                                        @Override
                                        public void onFinish(ApiTask task) {
                                            super.onFinish(task);

                                            // Removing the finished task keeps requestTasks
                                            // limited to requests still in flight.
                                            VisitorActivity.this.requestTasks.remove(task);
                                        }
                                    });
                            VisitorActivity.this.requestTasks.add(apiTask);
                        }
                    };
                    tipDialog.show();
                    return;
                }

                // Rows with an empty uid do nothing when tapped.
                if (StringUtils.isNotEmpty(data.getUid())) {
                    ApiTask apiTask = visitorApi.getUserInfo(data.getUid(), true)
                            .startWithListener(new DefaultTaskListener() {
                                @Override
                                public void onSuccess(ApiResult result) {
                                    super.onSuccess(result);

                                    Intent intent = new Intent(activity, OthersCenterActivity.class);
                                    // The profile opens with the user returned by the server, not
                                    // the row's list entry.
                                    intent.putExtra("user", (User) result.getParcelable("user"));
                                    startActivity(intent);
                                    enterFromRight();
                                }

                                @Override
                                public void onFinish(ApiTask task) {
                                    super.onFinish(task);

                                    requestTasks.remove(task);
                                }
                            });
                    requestTasks.add(apiTask);
                }
            }

            // Generic entry point from the adapter; the cast means the adapter must only hand User
            // items to this listener.
            @Override
            public void onClick(Object item, View itemView, int position) {
                onItemClick((User) item, itemView, position);
            }
        });

        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 16);
    }

    @Override
    public void onRefresh() {
        loadVisitors(false);
    }

    @Override
    public void onLoadMore() {
        loadVisitors(true);
    }

    private void loadVisitors(boolean loadMore) {
        // A refresh, or a load-more on an empty list, sends 0; otherwise the cursor is the action
        // time of the last loaded visitor, so a list ending in a visit with action time 1700 sends
        // 1700.
        long lastTime = 0;
        if (visitors.size() > 0 && loadMore) {
            lastTime = visitors.get(visitors.size() - 1).getActionTime();
        }

        ApiTask apiTask = visitorApi.getRecentVisitList(lastTime, loadMore)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);

                        List<User> visitorList = result.getParcelableList("users");
                        // A null list ends the refresh at once and clears the footer, on both the
                        // refresh and load-more paths.
                        if (visitorList == null) {
                            finishRefresh(0L, false);
                            ((VisitorAdapter2) adapter).clearFooter();
                            return;
                        }

                        int size = visitorList.size();
                        if (loadMore) {
                            // An empty load-more page keeps the list as it is and shows the
                            // no-more-data footer.
                            if (size == 0) {
                                ((VisitorAdapter2) adapter).showNoMoreData("没有更早的来访了");
                            } else {
                                // The merge adds the page into `visitors` and reports each changed
                                // position and inserted range, so only those rows are rebound
                                // instead of the whole list.
                                UserDataUtils.mergeList(visitors, visitorList, false, new UserDataUtils.ListChangeListener() {

                                    @Override
                                    public void onItemChanged(int pos) {
                                        getVisitorAdapter().changeItem(pos);
                                    }

                                    @Override
                                    public void onItemRangeInserted(int pos, int count) {
                                        getVisitorAdapter().insertItems(pos, count);
                                    }
                                });
                                ((VisitorAdapter2) adapter).resetFooter();
                            }
                        } else {
                            // A refresh replaces the whole list, so stale rows and old order do
                            // not survive; the refresh indicator stops after 500 ms.
                            visitors.clear();
                            visitors.addAll(visitorList);
                            ((VisitorAdapter2) adapter).notifyDataSetChanged();
                            ((VisitorAdapter2) adapter).clearFooter();
                            finishRefresh(500L, false);
                        }
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean fromCache) {
                        super.onFailure(result, true);
                        // A failed load-more offers a retry button in the footer, while a failed
                        // refresh stops the indicator with its error flag set.
                        if (loadMore) {
                            ((VisitorAdapter2) adapter).showLoadMoreButton();
                        } else {
                            finishRefresh(0L, true);
                        }
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);

                        requestTasks.remove(task);
                    }
                });
        // Registered after start; the onFinish callback removes it again.
        requestTasks.add(apiTask);
    }


    @Override
    public void onActivityResult(int requesCode, int resultCode, Intent data) {
        super.onActivityResult(requesCode, resultCode, data);
        // Only an OK result is acted on, and request code 1 is the membership screen opened from
        // the dialog.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requesCode == 1) {
            // Re-reads the user so the member gate uses the new status, and clears the rows before
            // the refresh so none gated under the old status stay on screen while it loads.
            currentUser = UserSession.getUser();
            visitors.clear();
            ((VisitorAdapter2) adapter).notifyDataSetChanged();
            super.refresh();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        enterFromLeft();
    }

    @Override
    public void onDestroy() {
        // Saves before super.onDestroy so the list is still intact when it is written to the
        // cache.
        saveCachedVisitors();

        super.onDestroy();
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
