/*
 * Shows one user's posts in a pull-to-refresh list that first shows cached posts and then fetches
 * fresh ones. initData loads the cache into the shared posts list and sets up the RecyclerView,
 * and onFirstFocus schedules the first refresh. onRefresh and onLoadMore both call loadPosts,
 * which either replaces the list or appends an older page to it. PostAdapter is built over that
 * same list instance, so every change to posts is paired with a matching adapter notify.
 * PostChangeEvent updates keep the list in sync while the screen is open, and onDestroy writes the
 * first 20 posts back to the cache.
 */
package me.jaldavan.ui.activity.community;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.event.PostChangeEvent;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter.OnItemClickListener;
import me.jaldavan.ui.adapter.view.PostAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.base.BaseStateListActivity;
import me.jaldavan.ui.activity.base.TitleProvider;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;

import org.greenrobot.eventbus.Subscribe;

/**
 * 用户的帖子列表
 */
public class PostListActivity extends BaseStateListActivity implements OnItemClickListener,TitleProvider {
    private PostRequestFactory postApi;
    /**
     * Filled from the "user" intent extra in shouldAbortCreate; null means the list belongs to the
     * logged-in user.
     */
    private User user;
    /**
     * The adapter keeps this exact instance, so it is only changed in place and never reassigned.
     */
    private List<PostBean> posts = new ArrayList<>();

    @SuppressLint("ClickableViewAccessibility")
    private void setupViews() {
        // The other-user title is used only when a user was passed and it is not the session user;
        // otherwise the own-posts title is shown.
        setTitle(user != null && !UserSession.isSameUser(user) ? R.string.user_title_post : R.string.community_self_publish);
        RecyclerView v = getRecyclerView();
        v.setHasFixedSize(true);
        v.setScrollingTouchSlop(10);
        v.setClipToPadding(false);
        // The cast assumes the layout sets up a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) v.getLayoutManager();
        layoutManager.setInitialPrefetchItemCount(5);
        v.getLayoutManager().setItemPrefetchEnabled(true);
        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 10);
    }

    /**
     * 加载本地缓存帖子列表
     */
    private void loadCachedPosts() {
        // getList may return null when nothing is cached for this owner, so the null check guards
        // the addAll.
        List<PostBean> localPosts = CacheManager.getInstance().getList(cacheKey(), PostBean.class);
        if (localPosts != null) {
            posts.addAll(localPosts);
            // The adapter is usually still null here; getPostAdapter builds it later over the same
            // list, so the cached items show without a notify.
            if (adapter != null) {
                ((PostAdapter) adapter).notifyDataSetChanged();
            }
        }
        // 没有数据时显示加载中
        if (posts.size() == 0) {
            // With no cached items a loading state is shown until the first refresh finishes.
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    /**
     * 100毫秒后主动刷新
     */
    private void scheduleRefresh() {
        // Defers the first refresh by 100 ms on the main thread.
        ThreadUtils.runOnMainThread(this::refresh, 100);
    }

    /**
     * 保存当前列表的前20条到本地缓存
     */
    private void saveCachedPosts() {
        // Keeps at most 20 items: with 35 posts, items 0 to 19 are saved; with 0 posts, an empty
        // list is stored.
        CacheManager.getInstance().putObject(cacheKey(), posts.subList(0, Math.min(20, posts.size())));
    }

    /**
     * 本地缓存标记
     */
    @NonNull
    private String cacheKey() {
        // Adding the owner uid keeps each user's cache separate; the own list uses the session
        // uid.
        return "SelfPostActivityPostList" + getOwnerUid();
    }

    /**
     * 启动登录用户个人发帖列表
     */
    public static void start(BaseActivity activity) {
        activity.startActivity(new Intent(activity, PostListActivity.class));
        activity.enterFromRight();
    }

    /**
     * 启动其他用户发帖
     */
    public static void start(BaseActivity activity, User user) {
        // A user without a uid is ignored and nothing is launched.
        if (user != null && !TextUtils.isEmpty(user.getUid())) {
            Intent i = new Intent(activity, PostListActivity.class);
            i.putExtra("user", user);
            activity.startActivity(i);
            activity.enterFromRight();
        }
    }

    // 请求发帖消息列表
    private void loadPosts(final boolean loadMore) {
        // A refresh sends 0; a load-more sends the createTime of the last, oldest post so the
        // server returns posts before it.
        long lastTimeStamp = 0;
        if (this.posts.size() > 0 && loadMore) {
            lastTimeStamp = posts.get(posts.size() - 1).getCreateTime();
        }
        // A null uid asks for the logged-in user's own posts.
        String uidr = user == null || UserSession.isSameUser(user) ? null : user.getUid();

        ApiTask get = postApi.getPublishList(uidr, lastTimeStamp, loadMore).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                // This local list shadows the field, so the field is reached through
                // PostListActivity.this.posts.
                List<PostBean> posts = result.getParcelableList("postList");
                if (posts == null) {
                    // A missing list ends the refresh without an error state and removes the
                    // footer.
                    finishRefresh(0, false);
                    getPostAdapter().clearFooter();
                    return;
                }
                int size = posts.size();
                if (loadMore) {
                    // 空数据时显示没有更多
                    if (size == 0) {
                        getPostAdapter().showNoMoreData("没有更早的发帖了");
                    } else {
                        // mergeList adds the page into the field list and reports each changed
                        // position or inserted range, so the adapter updates only those rows
                        // instead of rebinding everything.
                        UserDataUtils.mergeList(PostListActivity.this.posts, posts, false, new UserDataUtils.ListChangeListener() {
                            @Override
                            public void onItemChanged(int position) {
                                getPostAdapter().changeItem(position);
                            }

                            @Override
                            public void onItemRangeInserted(int positionStart, int itemCount) {
                                getPostAdapter().insertItems(positionStart, itemCount);
                            }
                        });
                        getPostAdapter().resetFooter();
                    }
                } else {
                    // A refresh replaces the contents in place because the adapter reads this same
                    // list.
                    PostListActivity.this.posts.clear();
                    PostListActivity.this.posts.addAll(posts);

                    getPostAdapter().notifyDataSetChanged();
                    getPostAdapter().clearFooter();
                    finishRefresh(500, false);
                }
            }

            @Override
            public void onFailure(ApiResult result, boolean netError) {
                super.onFailure(result, true);
                if (loadMore) {
                    ((PostAdapter) adapter).showLoadMoreButton();
                } else {
                    finishRefresh(0, true);
                }
            }

            @Override
            public void onFinish(ApiTask finished) {
                super.onFinish(finished);
                // Each task is added to requestTasks when started and removed here once it
                // finishes.
                requestTasks.remove(finished);
            }
        });
        requestTasks.add(get);
    }

    // 列表所属用户的uid
    public String getOwnerUid() {
        // With no passed user, the owner is the session user.
        if(user!=null){
            return user.getUid();
        }else{
            return UserSession.getUid();
        }
    }

    public void onItemClick(PostBean post, View itemView, int position) {
        PostDetailsActivity.launch(this, post);
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent(getString(R.string.community_publish_null), null, R.drawable.ic_status_post_null);
        statusView.setErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle state) {
        Intent intent = getIntent();
        // The user is read before the base check runs, so it is set before initData and setupViews
        // use it.
        user = intent.getParcelableExtra("user");
        return super.shouldAbortCreate(state);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_common_refresh_list;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        postApi = new PostRequestFactory(activity);
        // 预先显示缓存，之后再刷新获取最新数据
        loadCachedPosts();
        // setup views
        setupViews();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // 列表初始化后触发刷新
        scheduleRefresh();
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return getPostAdapter();
    }

    protected PostAdapter getPostAdapter() {
        if (adapter == null) {
            // Built lazily over posts; the class name is passed as a tag that onPostChange
            // compares with the event extra.
            adapter = new PostAdapter(this, recyclerView, posts, getClass().getName());
            ((PostAdapter) adapter).setLoadingText("正在为你加载更多");
            ((PostAdapter) adapter).setHasStableIds(AppFlags.isFlagThree());
            ((PostAdapter) adapter).setItemClickListener(this);
        }
        return (PostAdapter) adapter;
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the left-side exit animation after the normal back handling.
        enterFromLeft();
    }

    // 事件传递
    @Override
    public void onClick(Object item, View itemView, int position) {
        // Forwards the adapter's generic click to onItemClick, which opens the post details.
        onItemClick((PostBean) item, itemView, position);
    }

    // 保存数据
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stores the current list so the next launch can show it before its refresh completes.
        saveCachedPosts();
    }

    @Subscribe
    public void onPostChange(PostChangeEvent event) {
        PostBean data = event.getPost();
        // Events arriving before the adapter exists are dropped, since there are no rows to update
        // yet.
        if (data == null || adapter == null) return;
        // Events tagged with this class name are skipped.
        if (getClass().getName().equals(event.getExtra())) return;
        // Finding the post relies on PostBean equality.
        int index = posts.indexOf(data);
        //判断是否删除
        if (event.getAction() == 0) {
            if (index >= 0) {
                posts.remove(index);
                ((PostAdapter) adapter).removeItem(index);
            }
        } else if (index >= 0) {
            posts.set(index, data);
            ((PostAdapter) adapter).changeItem(index);
        } else {
            posts.add(0, data);
            ((PostAdapter) adapter).insertItem(0);
        }
    }

    // 顶部下拉
    @Override
    public void onRefresh() {
        loadPosts(false);
    }

    @Override
    protected boolean hasCustomItemCount() {
        return false;
    }

    // 底部上拉
    @Override
    public void onLoadMore() {
        loadPosts(true);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
