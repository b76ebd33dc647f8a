/*
 * Shows one community post as a list header above its paged comments, and handles sharing,
 * reporting, deleting, replying and anonymous commenting. The post arrives as the "postKey" intent
 * extra read in shouldAbortCreate. initData then shows cached comments and configures the list.
 * onFirstFocus refreshes when that cache is empty or stale, onRefresh reloads page 0 and the vote
 * data, and onLoadMore asks for the next page. Every network call is an ApiTask built by postApi,
 * registered after starting and unregistered in its onFinish. Count changes go out as
 * PostChangeEvent tagged with this class name, which onPostChange uses to skip its own broadcasts.
 * onDestroy caches up to ten comments per post and user.
 */
package me.jaldavan.ui.activity.community;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.image.ImageEngine;
import com.allaren.image.cache.disk.DiskCacheEntry;
import com.allaren.image.request.LoadResult;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostCommentBean;
import me.jaldavan.model.bean.community.PostPhotoBean;
import me.jaldavan.model.event.PostChangeEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.base.HeadStateListActivity;
import me.jaldavan.ui.activity.base.TitleProvider;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter.OnItemClickListener;
import me.jaldavan.ui.adapter.view.CommentAdapter;
import me.jaldavan.ui.fragment.ShareFragment;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ImageLoadListener;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.ItemClickListener;
import me.jaldavan.widget.emoticon.input.CommentInputPanel;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as click listener for the more, reply and send buttons, item click listener for comment
 * rows (the two-argument and three-argument onClick overloads), and page title provider.
 */
public class PostDetailsActivity extends HeadStateListActivity implements View.OnClickListener,
        OnItemClickListener, TitleProvider {
    /**
     * Built in shouldAbortCreate; every post, comment, vote and report request is created through
     * it.
     */
    private PostRequestFactory postApi;
    /**
     * Creates and rebinds the list header for the post, including its counts and vote area.
     */
    private PostHeadBinder detailHelper;

    /**
     * Read from the intent before anything else runs; its counts are changed in place by
     * updateCounts, and onPostChange may replace it.
     */
    private PostBean post;
    //标准评论回复栏板
    private CommentInputPanel emoticonPanel;

    /**
     * Passed to CommentAdapter's constructor; every change made here is followed by an adapter
     * refresh call.
     */
    private final List<PostCommentBean> comments = new ArrayList<>();
    /**
     * Index of the most recently requested comment page, starting at 0; it is set before the
     * request and restored if the request fails.
     */
    private int page = 0;

    /**
     * 初始化布局
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        TitleBarHelper.attachTopTouch(this, R.id.title_bar, View.GONE);

        // Touch feedback is added only to the more button; reply and send just get this activity
        // as their click listener.
        View btn = findViewById(R.id.btn_more);
        btn.setOnClickListener(this);
        ViewUtils.setSelectableBackground(btn, true);
        ViewUtils.setDefaultTouchFeedback(btn);

        findViewById(R.id.btn_reply).setOnClickListener(this);
        findViewById(R.id.btn_send).setOnClickListener(this);

        // Must exist before any key event, because onKeyDown reads its state without a null check.
        emoticonPanel = new CommentInputPanel(this, null);
    }

    private void setupRecyclerView() {
        RecyclerView listView = getRecyclerView();
        listView.setHasFixedSize(true);
        listView.setScrollingTouchSlop(10);
        // Reserves 44dp below the last item; adjustStatusViewHeight subtracts this padding again
        // when sizing the status view.
        listView.setPadding(listView.getPaddingLeft(), listView.getPaddingTop(), listView.getPaddingRight(), DensityUtils.dpToPx(this, 44.0F));

        ((LinearLayoutManager) listView.getLayoutManager()).setInitialPrefetchItemCount(5);
        listView.getLayoutManager().setItemPrefetchEnabled(true);

        // Deferred because the list has no measured height until the first layout pass.
        scheduleStatusViewResize();
    }

    private void scheduleStatusViewResize() {
        // Posting to the view queue runs the resize after layout, so getHeight returns real values
        // instead of 0.
        getRecyclerView().post(this::adjustStatusViewHeight);
    }

    /**
     * Requires post to be set, since getCacheKey reads its id; initData calls this only after
     * shouldAbortCreate has loaded the post.
     */
    private void loadCachedComments() {
        //复用缓存
        List<PostCommentBean> comments = CacheManager.getInstance().getList(getCacheKey(), PostCommentBean.class);
        if (comments != null) {
            this.comments.addAll(comments);

            // The adapter may not exist yet; one created later still reads the same comments list,
            // so the cached items appear either way.
            if (adapter != null) {
                ((CommentAdapter) adapter).refresh(false);
            }
        }

        // Chooses between a loading spinner and the list, so cached comments are visible at once
        // while a refresh may follow.
        if (this.comments.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    private void refreshIfNeeded() {
        // Refreshes when nothing is cached or CacheManager reports the entry stale; otherwise
        // cached data stays and only pull-to-refresh is turned on.
        if (comments.size() <= 0 || CacheManager.getInstance().isStale(getCacheKey())) {
            ThreadUtils.runOnMainThread(this::refresh, 100);
        } else {
            setRefreshEnabled(true);
        }
    }

    /**
     * Acts only when the header binder reports type 2 for this post; it refetches the post and
     * copies just the vote id and votes into the current object before rebinding the vote area.
     */
    private void votePost() {
        if (detailHelper.getHeadType(post) == 2) {
            ApiTask request = postApi.getForumDetail(post.getId(), false);
            request.startWithListener(new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);
                    PostBean tmp = result.getParcelable("postDetail");
                    post.setVoteId(tmp.getVoteId());
                    post.setVotes(tmp.getVotes());

                    detailHelper.bindVote();

                    // Action 1 with this class name as extra, so other screens can update while
                    // onPostChange here ignores it.
                    EventBus.getDefault().post(new PostChangeEvent(post, 1, PostDetailsActivity.class.getName()));
                }

                @Override
                public void onFailure(ApiResult result, boolean fromError) {
                    super.onFailure(result, true);
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);
                    // Pairs with addRequest below so finished tasks do not stay tracked.
                    removeRequest(task);
                }
            });
            addRequest(request);
        }
    }

    /**
     * Without photos, the share dialog opens at once with a drawable icon. With photos, the first
     * photo's sized URL is used, taken from disk cache when its file is non-empty and downloaded
     * otherwise.
     */
    private void sharePost() {
        final ShareFragment shareFragment = ShareFragment.newPostShare(post);
        List<PostPhotoBean> list = post.getPhotos();
        if (list == null || list.size() == 0) {
            shareFragment.setIconResource(this, R.drawable.ic_community_share);
            shareFragment.showDialog(getSupportFragmentManager());
        } else {
            PostPhotoBean photo = list.get(0);
            final String url = StringUtils.buildImageUrl(photo.getUrl(), 200, photo.getWidth(), photo.getHeight(), 60);
            showLoading();
            DiskCacheEntry cacheEntry = ImageLoader.getCacheEntry(url);
            if (cacheEntry != null && !FileUtils.isEmptyFile(cacheEntry.getFile())) {
                hideLoading();
                // Cache hit: the loading indicator is hidden and the dialog opens synchronously
                // with the cached file.
                shareFragment.setImage(activity, cacheEntry.getFile(), url);
                shareFragment.showDialog(getSupportFragmentManager());
            } else {
                ImageEngine.with(activity)
                        .download(url, new ImageLoadListener() {
                            @Override
                            public void onCompleted(LoadResult drawable) {
                                // Attaches the image only when the download produced a disk file;
                                // the dialog itself is opened from onStateChanged.
                                if (drawable.getDiskCacheEntry().getFile() != null) {
                                    shareFragment.setImage(activity, drawable.getDiskCacheEntry().getFile(), url);
                                }

                                super.onCompleted(drawable);
                            }

                            @Override
                            public void onStateChanged() {
                                super.onStateChanged();

                                // Skips UI work when the activity was destroyed while the download
                                // ran.
                                if (!isDestroyed()) {
                                    hideLoading();
                                    shareFragment.showDialog(getSupportFragmentManager());
                                }
                            }
                        })
                        .commit();
            }
            EventTracker.trackEvent(EventTracker.AnalyticsEvent.COMMUNITY_POST_DETAIL_S);
        }
    }

    //帖子菜单
    private void showPostMenu() {
        BottomListDialog dialog = new BottomListDialog(this);
        // Item order matters: onPostMenuSelected maps index 0 to share and 1 to delete.
        dialog.setItems(new String[]{"分享", "删除"});
        dialog.setColors(getResources().getColor(R.color.theme_color), -2153436);
        dialog.setItemClickListener(this::onPostMenuSelected);
        dialog.show();
    }

    /**
     * action for clicking post's menu item
     */
    private void onPostMenuSelected(int index) {
        //share
        if (index == 0) {
            sharePost();
        }
        //delete
        else if (index == 1) {
            ViewUtils.showDeletePostDialog(this, post);
        }
    }

    /**
     * Keeps only the first ten comments, for example 23 loaded comments store indices 0 to 9 while
     * 4 store all four. The null check matters because getCacheKey dereferences post.
     */
    private void saveCommentCache() {
        //cache
        if (post != null) {
            CacheManager.getInstance().putObject(getCacheKey(), comments.subList(0, Math.min(10, comments.size())));
        }
    }

    private void reloadDetail() {
        detailHelper.doBindHeadView();
    }

    /**
     * Sizes the status view to the space left in the list below the default layout, with a floor
     * of 150dp. Example at 3x density: a list of 1200px with 132px bottom padding and a 900px
     * default layout gives 168px, which is raised to 450px.
     */
    private void adjustStatusViewHeight() {
        CommonStatusView statusView = getStatusView();
        if (statusView != null) {
            ViewGroup.LayoutParams lp = statusView.getLayoutParams();
            RecyclerView listView = getRecyclerView();
            lp.height = listView.getHeight() - listView.getPaddingTop() - listView.getPaddingBottom() - findViewById(R.id.layout_default).getHeight();
            if (lp.height < DensityUtils.dpToPx(150.0F)) {
                lp.height = DensityUtils.dpToPx(150.0F);
            }
            statusView.setLayoutParams(lp);
        }
    }

    //评论的更新
    private void updateCounts(int commentCount, int upCount) {
        if (post.getCommentCount() == commentCount && post.getUpCount() == upCount) {
            return;
        }
        if (upCount >= 0) {
            post.setUpCount(upCount);
        }
        if (commentCount >= 0) {
            post.setCommentCount(commentCount);
        }

        detailHelper.bindCounts();

        EventBus.getDefault().post(new PostChangeEvent(post, 1, PostDetailsActivity.class.getName()));
    }

    /**
     * Menu for a post viewer who is not its author, or for a comment; bean is null when opened
     * from the more button, which makes report target the post itself.
     */
    private void showCommentMenu(final PostCommentBean bean) {
        BottomListDialog dialog = new BottomListDialog(this);
        dialog.setItems(new String[]{"分享", "举报"});
        dialog.setItemClickListener(index -> onCommentShareOrReport(bean, index));
        dialog.show();
    }

    /**
     * Index follows the order of R.array.community_comment_menu: 0 replies and 1 reports.
     */
    private void onCommentMenuSelected(PostCommentBean comment, int index) {
        // reply
        switch (index) {
            case 0:
                replyComment(comment);
                break;
            // report
            case 1:
                reportComment(comment);
                break;
            default:
                break;
        }
    }

    /**
     * A null replyComment creates a top-level comment on the post; otherwise the new text answers
     * that comment. Both success paths insert the returned comment, clear the panel, add one to
     * the comment count and track an anonymous or named event, but only new comments scroll the
     * list.
     */
    private void sendComment(@Nullable PostCommentBean replyComment, @NonNull String content, boolean anonymous) {
        ApiTask request;
        DefaultTaskListener listener;
        //new comment
        if (replyComment == null) {
            request = postApi.createComment(post.getId(), content, anonymous);
            listener = new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);

                    PostCommentBean comment = result.getParcelable("comment");

                    ((CommentAdapter) adapter).addComment(comment);

                    emoticonPanel.setTextAndHint("", "");

                    ViewUtils.smoothScrollWithJump(recyclerView, 8, 1);

                    // Passing -1 for upCount leaves the up count untouched.
                    updateCounts(post.getCommentCount() + 1, -1);

                    EventTracker.trackEvent(anonymous ? EventTracker.AnalyticsEvent.COMMUNITY_POST_COMMENT_A : EventTracker.AnalyticsEvent.COMMUNITY_POST_COMMENT);
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);
                    removeRequest(task);
                }
            };
        }
        //reply comment
        else {
            request = postApi.replyComment(replyComment, content, anonymous);
            listener = new DefaultTaskListener() {
                @Override
                public void onSuccess(ApiResult result) {
                    super.onSuccess(result);

                    PostCommentBean comment = result.getParcelable("comment");

                    ((CommentAdapter) adapter).addComment(comment);

                    emoticonPanel.setTextAndHint("", "");

                    updateCounts(post.getCommentCount() + 1, -1);

                    EventTracker.trackEvent(anonymous ? EventTracker.AnalyticsEvent.COMMUNITY_POST_COMMENT_A : EventTracker.AnalyticsEvent.COMMUNITY_POST_COMMENT);
                }

                @Override
                public void onFinish(ApiTask task) {
                    super.onFinish(task);
                    removeRequest(task);
                }
            };
        }
        // Started before it is registered; onFinish removes it again whatever the outcome.
        request.startWithListener(listener);
        addRequest(request);
    }

    /**
     * Stores the post under "postKey", the key shouldAbortCreate reads; the right-side entry is
     * mirrored by enterFromLeft in onBackPressed.
     */
    public static void launch(BaseActivity activity, PostBean post) {
        Intent intent = new Intent(activity, PostDetailsActivity.class);
        intent.putExtra("postKey", post);
        activity.startActivity(intent);
        activity.enterFromRight();
    }

    private void onPostMenuOrReport(int index) {
        onPostMenuSelected(index);
    }

    //举报帖子或评论
    private void reportComment(PostCommentBean comment) {
        int type = comment == null ? 1 : 2;
        int targetId = comment == null ? post.getId() : comment.getId();
        EventTracker.trackEvent(EventTracker.AnalyticsEvent.COMMUNITY_POST_DETAIL_R);
        BottomListDialog dialog = new BottomListDialog(activity);
        dialog.setItems(getResources().getStringArray(R.array.report));
        final int reportId = targetId;
        final int reportType = type;
        dialog.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int reason) {
                ApiTask request = PostDetailsActivity.this.postApi.reportPostOrComment(reportId, reason, reportType).startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        EventTracker.trackEvent(EventTracker.AnalyticsEvent.COMMUNITY_POST_DETAIL_R);
                        ToastManager.showRes(R.string.toast_others_center_report_success);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        PostDetailsActivity.this.removeRequest(task);
                    }
                });
                PostDetailsActivity.this.addRequest(request);
            }
        });
        dialog.show();
    }

    /**
     * Menu for the user's own comment: 0 replies, 1 asks to delete.
     */
    private void onCommentMenu(PostCommentBean comment, int index) {
        // reply
        if (index == 0) {
            replyComment(comment);
        }
        // delete
        else if (index == 1) {
            deleteComment(comment);
        }
    }

    /**
     * Opens the reply input on the main thread after a 200 ms delay rather than at once.
     */
    private void replyComment(PostCommentBean comment) {
        ThreadUtils.runOnMainThread(() -> showReplyInput(comment), 200L);
    }

    /**
     * Index 0 shares the whole post, not the comment; index 1 reports the comment, or the post
     * when comment is null.
     */
    private void onCommentShareOrReport(PostCommentBean comment, int index) {
        // share
        if (index == 0) {
            sharePost();
        }
        // report
        else if (index == 1) {
            reportComment(comment);
        }
    }

    /**
     * After confirmation, deletes on the server and then removes the comment locally. Its replies
     * are subtracted from the count too: 12 comments minus one with 3 children gives 8.
     */
    private void deleteComment(final PostCommentBean comment) {
        new ConfirmDialog(this, "确定删除这条评论？") {
            @Override
            public void onConfirmClick(View view) {
                super.onConfirmClick(view);
                ApiTask request = PostDetailsActivity.this.postApi.deleteComment(comment.getId());
                request.startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        ((CommentAdapter) PostDetailsActivity.this.adapter).removeComment(comment);
                        int commentCount;
                        //删除评论时连同其下的回复一起减去
                        if (comment.getChild() != null && comment.getChild().size() != 0) {
                            commentCount = PostDetailsActivity.this.post.getCommentCount() - 1 - comment.getChild().size();
                        } else {
                            commentCount = PostDetailsActivity.this.post.getCommentCount() - 1;
                        }
                        PostDetailsActivity.this.updateCounts(commentCount, -1);
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        // This method adds and removes the task on requestTasks directly, where
                        // the other request methods use addRequest and removeRequest.
                        PostDetailsActivity.this.requestTasks.remove(task);
                    }
                });
                PostDetailsActivity.this.requestTasks.add(request);
            }
        }.show();
    }

    /**
     * When the current user wrote an anonymous post, the reply is forced anonymous; otherwise null
     * is passed to the panel.
     */
    private void showReplyInput(PostCommentBean comment) {
        //楼主匿名发帖时，回复也强制匿名
        Boolean anonymous;
        if (post.getUser().getUid().equals(UserSession.getUid()) && post.isAnonymous()) {
            anonymous = true;
        } else {
            anonymous = null;
        }
        emoticonPanel.showReply(comment, anonymous);
    }

    @Override
    public String getPageTitle() {
        // Null until shouldAbortCreate has read the post; afterwards the title is the post id as
        // text.
        if (post == null) {
            return null;
        }
        return String.valueOf(post.getId());
    }

    /**
     * Returns the field when it is set; otherwise it builds a new adapter without storing it, so
     * each call made before the field is assigned creates a separate instance.
     */
    protected CommentAdapter getCommentAdapter() {
        if (adapter != null) {
            return (CommentAdapter) adapter;
        }

        CommentAdapter adapter = new CommentAdapter(this, getRecyclerView(), comments, post);
        adapter.setItemClickListener((OnItemClickListener) this);
        return adapter;
    }

    public String getCacheKey() {
        // One entry per post and user, for example post 42 and uid "u7" give
        // "PostDetailsActivityCommentList42u7".
        return "PostDetailsActivityCommentList" + post.getId() + UserSession.getUid();
    }

    public void onTitleClicked() {

    }

    //加载评论数据
    public void loadComments(final int page) {
        final int prePage = this.page;
        this.page = page;
        ApiTask request = postApi.getCommentList(post.getId(), page, 10).startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);

                // The current values are the defaults, so a response without these fields matches
                // the post and updateCounts returns without broadcasting.
                updateCounts(result.getIntWithDefault("commentCount", post.getCommentCount()),
                        result.getIntWithDefault("upCount", post.getUpCount()));

                List<PostCommentBean> list = result.getParcelableList("comments");
                // A missing comment list ends the refresh without the error flag and removes the
                // footer, leaving current items in place.
                if (list == null) {//error data
                    finishRefresh(0, false);
                    getCommentAdapter().clearFooter();
                } else {//right data
                    if (page == 0) {//refresh
                        comments.clear();
                        comments.addAll(list);
                        getCommentAdapter().refresh(false);
                        getCommentAdapter().clearFooter();
                        finishRefresh(500, false);
                    }
                    //load more
                    else {
                        if (list.size() == 0) {//no more
                            getCommentAdapter().showNoMoreData("没有更多了");
                        } else {//have more
                            //merge data
                            UserDataUtils.mergeList(comments, list, false, null);
                            getCommentAdapter().refresh(false);
                            getCommentAdapter().resetFooter();
                        }
                    }
                }
            }

            @Override
            public void onFailure(ApiResult result, boolean fromError) {
                super.onFailure(result, true);
                PostDetailsActivity.this.page = prePage;
                if (page == 0) {//refresh
                    finishRefresh(0, true);
                } else {//load more
                    ((CommentAdapter) adapter).showLoadMoreButton();
                }
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                requestTasks.remove(task);
            }
        });
        requestTasks.add(request);
    }

    //评论的菜单
    public void onCommentMenuItem(final PostCommentBean comment, View view, int position) {
        // Rows without a comment object get no menu.
        if (comment == null) {
            return;
        }

        BottomListDialog dialog;
        ItemClickListener listener;

        // The user's own comment gets a dialog titled "我:" with reply and delete; other comments
        // get a title with the author's display name, which honours anonymity, and the resource
        // menu of reply and report.
        if (comment.getUser().equals(UserSession.getUser())) {
            dialog = new BottomListDialog(this) {

                @Override
                protected int getLayoutId() {
                    return R.layout.dialog_title_list;
                }

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    TextView tv = (TextView) contentView.findViewById(R.id.tv_title);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText("我: " + comment.getContent());
                }
            };
            dialog.setItems(new String[]{"回复", "删除"});
            dialog.setColors(getResources().getColor(R.color.theme_color), -2153436);

            listener = index -> onCommentMenu(comment, index);
        } else {
            dialog = new BottomListDialog(this) {

                @Override
                protected int getLayoutId() {
                    return R.layout.dialog_title_list;
                }

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    TextView tv = (TextView) contentView.findViewById(R.id.tv_title);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(UserDataUtils.getDisplayName(comment.getUser(), comment.getPostId(), comment.isAnonymous()) + ": " + comment.getContent());
                }
            };
            dialog.setItems(getResources().getStringArray(R.array.community_comment_menu));

            listener = index -> onCommentMenuSelected(comment, index);
        }
        dialog.setItemClickListener(listener);
        dialog.show();
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("暂无回复", "", R.drawable.ic_status_comment_null);
        statusView.setErrorContent(getString(R.string.status_error), getString(R.string.status_error_subtitle), R.drawable.ic_status_error_white);
        statusView.setNetworkErrorContent(getString(R.string.status_no_network), getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_white);
    }

    /**
     * Loads the post and creates the API factory and header binder, returning true to abort
     * creation when the extra is missing; both helpers are created even in that case.
     */
    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        post = getIntent().getParcelableExtra("postKey");

        postApi = new PostRequestFactory(this);
        detailHelper = new PostHeadBinder(this, postApi);

        return post == null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_post_detail;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Cached comments go first so the status view shows content or loading before the list and
        // buttons are configured.
        loadCachedComments();

        setupRecyclerView();

        initViews();

        EventTracker.trackEvent(EventTracker.AnalyticsEvent.COMMUNITY_ENTER_POST_DETAIL);
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // Runs once the window first has focus, so the delayed refresh starts after the screen is
        // shown.
        refreshIfNeeded();
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return getCommentAdapter();
    }

    @Override
    protected View getHeaderView() {
        View headView = detailHelper.getHeadView();
        // Reuses an existing header so refreshes do not rebuild it.
        return headView == null ? detailHelper.createHeadView(post) : headView;
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    public void onClick(View v) {
        // Briefly disables the clicked view to stop repeated taps from sending twice.
        ViewUtils.disableClickTemporarily(v);

        int index = v.getId();
        if (index == R.id.btn_more) {
            // The post author gets share and delete; anyone else gets share and report for the
            // post.
            if (UserSession.getUid().equals(post.getUser().getUid())) {//主题人
                showPostMenu();
            } else {
                showCommentMenu(null);
            }
        } else if (index == R.id.btn_reply) {
            // Same anonymous rule as showReplyInput: the author of an anonymous post always
            // comments anonymously, and others keep the panel's current choice.
            if (post.getUser().getUid().equals(UserSession.getUid()) && post.isAnonymous()) {
                emoticonPanel.showInput(true);
            } else {
                emoticonPanel.showInput(emoticonPanel.isAnonymous());
            }
        } else if (index == R.id.btn_send) {
            // Sends with the panel's reply target, text and anonymous flag, then hides the panel
            // without waiting for the server.
            if (NetworkUtils.isNetworkAvailable(this)) {
                sendComment(emoticonPanel.getReplyComment(), emoticonPanel.getContent(), emoticonPanel.isAnonymous());

                emoticonPanel.hide();
            } else {
                ToastManager.showError("网络错误");
            }

        } else if (index == R.id.tv_title) {
            onTitleClicked();

        }
    }

    @Override
    public void onClick(Object item, View v, int position) {
        // Row clicks from the adapter open the comment menu; the item is cast to PostCommentBean.
        onCommentMenuItem((PostCommentBean) item, v, position);
    }

    @Override
    protected void onDestroy() {
        // Cancels panel animations and writes the comment cache before the base class tears the
        // activity down.
        if (emoticonPanel != null) {
            emoticonPanel.cancelAnimations();
        }

        saveCommentCache();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // listen the back press in here
        //hide the emotions view
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && emoticonPanel.getState() == 2) {
            emoticonPanel.hide();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe
    public void onPostChange(PostChangeEvent event) {
        // Ignores events with no post, events before the adapter exists, events this class sent,
        // and events for other posts. Action 0 replaces the post and closes the screen with a
        // fade; other actions are ignored.
        PostBean postBean = event.getPost();
        if (postBean == null) {
            return;
        }
        if (adapter == null) {
            return;
        }
        if (getClass().getName().equals(event.getExtra())) {
            return;
        }
        if (postBean.getId() != post.getId()) {
            return;
        }
        if (event.getAction() == 0) {
            post = postBean;

            finish();
            fadeOut();
        }
    }

    @Override
    public void onRefresh() {
        // The header is rebound 600 ms later only during a visible pull-to-refresh; the vote
        // refetch and page 0 load always run.
        if(getRefreshLayout().isRefreshing()){
            ThreadUtils.runOnMainThread(this::reloadDetail, 600);
        }
        votePost();
        loadComments(0);
    }

    @Override
    public void onLoadMore() {
        // Always asks for the page after the last requested one.
        loadComments(page + 1);
    }
}
