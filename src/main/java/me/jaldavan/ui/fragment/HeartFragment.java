/*
 * Lists users for one heartType (0, 1 or 2, which chooses the empty text, the gating and how the
 * heart toggle is shown), with a cached first page, pull-to-refresh, paging and per-row heart
 * toggles. onViewCreated wires the row and heart-button clicks and asynchronously restores the
 * cached list; loadData schedules a refresh 100 ms later, and onRefresh and onLoadMore both go
 * through updateStatusView. The users list is shared with HeartAdapter, so every change here is
 * followed by an adapter notification. Heart changes are broadcast as HeartEvent tagged with class
 * name plus heartType, and onHearEvent applies other instances' events while ignoring its own. At
 * most 20 users are written back to the cache in onDestroy.
 */
package me.jaldavan.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.event.HeartEvent;
import me.jaldavan.ui.activity.OthersCenterActivity;
import me.jaldavan.ui.activity.self.PlusVActivity;
import me.jaldavan.ui.adapter.HeartAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.fragment.base.BaseStateListFragment;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.check.CheckedTextView;
import me.jaldavan.widget.dialog.TipDialog;
import me.jaldavan.widget.recyclerview.decoration.divider.DividerBuilder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HeartFragment extends BaseStateListFragment {
    /**
     * Chooses the list requested from the server and the empty message; it is also part of the
     * cache key and of the HeartEvent tag, and only type 0 gates rows behind membership and resets
     * the unread count.
     */
    private int heartType = 0;

    private List<User> users = new ArrayList<>();

    /**
     * Read at construction and read again after PlusVActivity returns RESULT_OK; the membership
     * gate in bindItemClicks checks it.
     */
    private User currentUser;

    private UserApi heartRequest;

    public HeartFragment() {
        currentUser = UserSession.getUser();
    }

    /**
     * Stores only the first 20 entries: 35 users store indices 0 to 19, while 5 users store all 5.
     */
    private void saveUsersToCache() {
        CacheManager.getInstance().putObjectAsync(getListCacheKey(),
                users.subList(0, Math.min(20, users.size())));
    }

    /**
     * Only taps on the check_heart view act. The request asks for the opposite of the current
     * checked state, and the view's clicks are disabled for a while to stop repeated requests.
     */
    private void bindHeartClicks() {
        ((HeartAdapter) adapter).setSecondaryClickListener(new BaseRecyclerAdapter.OnItemSecondaryClickListener() {
            @Override
            public void onClick(Object item, View view, int position) {
                onHeartCheck((User) item, view, position);
            }

            public void onHeartCheck(final User user, final View view, final int position) {
                CheckedTextView checkView;
                if (view.getId() == R.id.check_heart) {
                    checkView = (CheckedTextView) view;

                    ViewUtils.disableClickTemporarily(view);

                    ApiTask task = heartRequest.setHeart(user.getUid(),
                            !(checkView.isChecked()), true)
                            .startWithListener(new DefaultTaskListener() {
                                @Override
                                public void onSuccess(ApiResult result) {
                                    super.onSuccess(result);
                                    int heartState = result.getInt("heartState");
                                    int heartCount = result.getInt("heartCount");
                                    user.setHeartState(heartState);
                                    // The tag is the class name plus heartType, which lets
                                    // onHearEvent in this instance skip its own event while
                                    // instances of other types update their rows.
                                    EventBus.getDefault().post(new HeartEvent(heartState, heartCount, user.getUid(),
                                            HeartFragment.this.getClass().getName() + heartType));
                                    // For type 1 the box is checked only when heartState is 3; for
                                    // type 2 it is checked when heartState is 1 or 3; type 0
                                    // leaves the box as it was.
                                    switch (heartType) {
                                        case 1:
                                            checkView.setChecked(heartState == 3);
                                            break;
                                        case 2:
                                            checkView.setChecked(heartState == 1
                                                    || heartState == 3);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                @Override
                                public void onFinish(ApiTask task) {
                                    super.onFinish(task);
                                    tasks.remove(task);
                                }

                            });
                    tasks.add(task);
                }
            }
        });
    }

    private void bindItemClicks() {
        ((HeartAdapter) adapter).setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onClick(Object item, View v, int position) {
                onItemClick((User) item, v, position);
            }

            // In type 0, users who are not members can open only positions 0 and 1; tapping
            // position 2 or later shows a dialog whose confirm fetches member products and opens
            // PlusVActivity with request code 1, handled in onActivityResult. Every other tap
            // fetches the user's info and opens OthersCenterActivity, but only for a non-empty
            // uid.
            public void onItemClick(User item, View v, int position) {
                if (heartType == 0
                        && !currentUser.isMember() && position > 1) {
                    String text = getString(R.string.str_immediate_experience);
                    new TipDialog(getActivity(),
                            ViewUtils.buildBadgedText(getString(R.string.dialog_heart_plus_v_text)), text, "") {
                        @Override
                        public void onConfirmClick(View v) {
                            super.onConfirmClick(v);

                            adapter.notifyDataSetChanged();
                            PaymentApi request = new PaymentApi(getActivity());
                            request.getMemberProducts().startWithListener(new DefaultTaskListener() {

                                @Override
                                public void onSuccess(ApiResult result) {
                                    super.onSuccess(result);
                                    EventTracker.trackPayEnter(getActivity(), EventTracker.ProfileTab.HEART_ME);

                                    Intent intent = new Intent(getActivity(), PlusVActivity.class);
                                    intent.putParcelableArrayListExtra("products", result.getParcelableList("products"));
                                    intent.putStringArrayListExtra("memberPermList", result.getStringList("memberPermList"));
                                    startActivityForResult(intent, 1);

                                    dismissLoadingDialog();
                                }

                            });
                        }

                    }.show();
                } else
                    if (StringUtils.isNotEmpty(item.getUid())) {

                        ApiTask task = heartRequest.getUserInfo(item.getUid(), true).startWithListener(new DefaultTaskListener() {
                            @Override
                            public void onSuccess(ApiResult result) {
                                super.onSuccess(result);
                                Intent intent = new Intent(getActivity(), OthersCenterActivity.class);
                                intent.putExtra("user", (User) result.getParcelable("user"));
                                startActivity(intent);

                                dismissLoadingDialog();
                            }

                            @Override
                            public void onFinish(ApiTask task) {
                                super.onFinish(task);
                                tasks.remove(task);
                            }
                        });
                        tasks.add(task);
                    }
            }
        });
    }

    /**
     * Applied only while the list is still empty and the fragment is alive, so a network result
     * that arrived first is kept; a null value leaves the status view on loading.
     */
    @SuppressWarnings("unchecked")
    private void onUsersLoaded(List value) {
        if (users.isEmpty() && !isDestroyed()) {
            if (value != null) {
                users.addAll(value);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }


            if (users.size() == 0) {
                getStatusView().showLoading();
            } else {
                getStatusView().showContent();
            }
        }
    }

    /**
     * Loads the first page (isLoadMore false) or the next one. The cursor is the last user's
     * action time when loading more with a non-empty list, otherwise 0; for example, with three
     * users whose last action time is T, the next page is requested from T.
     */
    private void updateStatusView(final boolean isLoadMore) {
        final long actionTime = users.size() > 0 && isLoadMore ?
                users.get(users.size() - 1).getActionTime() : 0;
        ApiTask task = heartRequest.getHeartList(heartType, actionTime, isLoadMore)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        List resultData = result.getParcelableList("users");
                        // A missing "users" list counts as a finished load without an error, and
                        // the footer is reset.
                        if (resultData == null) {
                            onDataLoaded(0, false);
                            getAdapter().resetFooter();
                            return;
                        }

                        int count = resultData.size();
                        // An empty extra page shows the no-more footer. Otherwise mergeList
                        // reports changed and inserted positions, so only those rows are redrawn
                        // instead of the whole list.
                        if (isLoadMore) {
                            if (count == 0) {
                                getAdapter().showNoMoreData("没有更多了");
                            } else {
                                UserDataUtils.mergeList(users, resultData, false, new UserDataUtils.ListChangeListener() {
                                    @Override
                                    public void onItemChanged(int position) {
                                        getAdapter().changeItem(position);
                                    }

                                    @Override
                                    public void onItemRangeInserted(int position, int count) {
                                        getAdapter().insertItems(position, count);
                                    }
                                });
                                getAdapter().resetFooter();
                            }
                        } else {
                            // A full refresh of type 0 also clears the unread heart message count,
                            // then replaces the list and passes 300 to onDataLoaded.
                            if (heartType == 0) {
                                MessageApi.setUnreadHeartMsgCount(0, true);
                            }

                            users.clear();
                            users.addAll(resultData);
                            getAdapter().notifyDataSetChanged();
                            getAdapter().resetFooter();
                            onDataLoaded(300, false);
                        }
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean nativeError) {
                        super.onFailure(result, true);
                        // A failed extra page shows the load-more button so the user can try
                        // again; a failed refresh hands the error to onDataLoaded.
                        if (isLoadMore) {
                            ((HeartAdapter) adapter).showLoadMoreButton();
                        } else {
                            onDataLoaded(0, true);
                        }
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        tasks.remove(task);
                    }

                });
        tasks.add(task);
    }

    private void bindListClicks() {
        getRecyclerView().setHasFixedSize(true);
        bindItemClicks();
        bindHeartClicks();
    }

    /**
     * Loading is shown first; the asynchronous result goes through onUsersLoaded.
     */
    private void loadCachedUsers() {
        getStatusView().showLoading();
        CacheManager.getInstance().getListAsync(getListCacheKey(), User.class,
                (value) -> onUsersLoaded((List) value));
    }

    /**
     * The key depends on both uid and type; for example, type 2 gives "HeartFragmentUserList",
     * then the uid, then "-type2", so each type keeps its own cached page.
     */
    @NonNull
    private String getListCacheKey() {
        return "HeartFragmentUserList" + UserSession.getUid() + "-type" + heartType;
    }

    @SuppressWarnings("unchecked")
    protected HeartAdapter getAdapter() {
        if (adapter != null) {
            return (HeartAdapter) adapter;
        }

        HeartAdapter adapter = new HeartAdapter(getActivity(), getRecyclerView(), users, heartType, currentUser);
        adapter.setHasStableIds(AppFlags.isFlagThree());
        return adapter;
    }

    public void setHeartType(int type) {
        this.heartType = type;
    }

    @Override
    protected boolean useAdapterItemCount() {
        return false;
    }

    /**
     * An unknown heartType returns before the empty content is set, so the status view keeps its
     * default empty text.
     */
    @Override
    protected void bindStatusView(CommonStatusView view) {
        view.setErrorContent(getString(R.string.status_error), getString(R.string.status_error_subtitle), R.drawable.ic_status_error_gray);
        view.setNetworkErrorContent(getString(R.string.status_no_network), getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_gray);
        int res;
        switch (heartType) {
            case 0:
                res = R.string.heart_null_to_me;
                break;
            case 1:
                res = R.string.heart_null_both;
                break;
            case 2:
                res = R.string.heart_null_from_me;
                break;
            default:
                return;
        }
        view.setEmptyContent(getString(res), null, R.drawable.ic_status_empty_white);
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_heart;
    }

    @Override
    protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DividerBuilder(getActivity())
                .setSize(DensityUtils.dpToPx(0.5f))
                .setColor(getResources().getColor(R.color.gray_line))
                .build();
    }

    @Override
    protected HeaderFooterAdapter createAdapter() {
        return getAdapter();
    }

    /**
     * Request code 1 is the membership purchase started from the gated-row dialog. On RESULT_OK
     * the user is reloaded and the list is cleared and refetched, so the gate is checked again
     * with the new membership.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // 更新用户
                    currentUser = UserSession.getUser();
                    users.clear();
                    ((HeartAdapter) adapter).notifyDataSetChanged();
                    startRefresh();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The cache is written as the fragment is destroyed, so the next instance of the same type can
     * show these users before its network load.
     */
    @Override
    public void onDestroy() {
        saveUsersToCache();
        super.onDestroy();
    }

    /**
     * Skips events tagged by this instance and does nothing while the list or the adapter is
     * missing; otherwise it searches by uid and updates only the first matching row.
     */
    @Subscribe
    public void onHearEvent(HeartEvent event) {
        if ((event != null)) {
            if ((this.getClass().getName() + heartType)
                    .equals(event.getTag())) {
                return;
            }

            if (users == null || users.isEmpty() || adapter == null) {
                return;
            }

            int count = users.size();
            for (int i = 0; i < count; i++) {
                User user = users.get(i);
                if (event.getUid()
                        .equals(user.getUid())) {
                    user.setHeartState(event.getHeartState());
                    user.setHeartCount(event.getValue());
                    ((HeartAdapter) adapter).changeItem(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        updateStatusView(false);
    }

    /**
     * Saves the type so a recreated fragment can restore it in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putInt("type", heartType);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindListClicks();
        loadCachedUsers();

        heartRequest = new UserApi(getActivity());

        // -1 marks a missing key, in which case the type set through setHeartType is kept.
        if (savedInstanceState != null){
            int type = savedInstanceState.getInt("type", -1);
            if (type != -1){
                heartType = type;
            }
        }
    }

    @Override
    public void onLoadMore() {
        updateStatusView(true);
    }

    /**
     * Returning true lets the base fragment register this instance for HeartEvent delivery to
     * onHearEvent.
     */
    @Override
    protected boolean needsEventBus() {
        return true;
    }

    /**
     * Unlike a cache-first check, every loadData schedules a full refresh 100 ms later, whatever
     * the cache held.
     */
    @Override
    protected void loadData() {
        super.loadData();
        ThreadUtils.runOnMainThread(this::startRefresh, 100);
    }
}
