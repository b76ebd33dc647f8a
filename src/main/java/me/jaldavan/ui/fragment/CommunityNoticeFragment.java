/*
 * Shows one user's community notices of a single type, comment replies or likes, picked by
 * noticeType from the fragment arguments. When the view is created, a cached copy is shown, and
 * loadData then asks the server for a fresh list after a short delay. Further pages are fetched by
 * the creation time of the last item, and at most the first 20 items are written back to the cache
 * on destroy. Tapping a notice opens a bottom menu whose actions call PostRequestFactory. Each
 * request is registered with addTask and removed again in its onFinish, and replies are typed in a
 * CommentInputPanel.
 */
package me.jaldavan.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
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
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostCommentBean;
import me.jaldavan.model.bean.community.PostNoticeBean;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.community.PostDetailsActivity;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.view.NoticeAdapter;
import me.jaldavan.ui.fragment.base.BaseStateListFragment;
import me.jaldavan.ui.fragment.base.PositionListener;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.ItemClickListener;
import me.jaldavan.widget.emoticon.input.CommentInputPanel;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

/**
 * 社区消息页面
 */

public class CommunityNoticeFragment extends BaseStateListFragment
        implements View.OnClickListener, BaseRecyclerAdapter.OnItemClickListener, PositionListener {

    /**
     * Marks int fields and parameters that hold a notice type; it keeps no values of its own and
     * is gone after compiling.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface NoticeType {}

    /**
     * Set in preInit and again in onViewCreated if still null; used for dialogs, resources and the
     * request factory, so the host must be a BaseActivity.
     */
    private BaseActivity activity;
    /**
     * 0 picks the comment-reply texts and icons everywhere in this class and any other value picks
     * the like texts, while the delete analytics test for 2 instead.
     */
    private @NoticeType int noticeType = 0;
    /**
     * Passed to NoticeAdapter when it is built, so each change here is followed by a matching
     * adapter notification to keep rows and data in step.
     */
    private final List<PostNoticeBean> notices = new ArrayList<>();
    /**
     * Null until onViewCreated, so no request may start before the view exists.
     */
    private PostRequestFactory communityApi;

    /**
     * Built at the end of onViewCreated; every use outside that path checks for null first.
     */
    @Nullable private CommentInputPanel emoticonPanel;


    /**
     * Writes at most the first 20 items: 35 notices store indices 0 to 19, 5 store all five, and
     * an empty list stores an empty list.
     */
    private void cacheNotices() {
        CacheManager.getInstance().putObjectAsync(cacheKey(),
                notices.subList(0, Math.min(20, notices.size())));
    }

    /**
     * 弹出CleanDialog
     */
    private void showClearDialog() {
        // The message is filled with the comment word for type 0 and with the like word for any
        // other type.
        new ConfirmDialog(getActivity(), getString(R.string.community_clear_list_hint, noticeType == 0 ? "评论" : "点赞")) {
            @Override
            public void onConfirmClick(View view) {
                super.onConfirmClick(view);
                // Asks the server to delete every notice of the current type, and only clears the
                // local list after it answers.
                communityApi.deleteAllNotice(noticeType)
                        .startWithListener(new DefaultTaskListener() {
                            @Override
                            public void onSuccess(ApiResult result) {
                                super.onSuccess(result);
                                notices.clear();
                                ((NoticeAdapter) adapter).notifyDataSetChanged();
                            }

                            @Override
                            public void onFailure(ApiResult result, boolean showToast) {
                                // A result code of 9998 is handled the same as success, so the
                                // list is emptied without the default failure handling.
                                if (result.getCode() == 9998) {
                                    notices.clear();
                                    ((NoticeAdapter) adapter).notifyDataSetChanged();
                                } else {
                                    super.onFailure(result, showToast);
                                }
                            }
                        });
            }
        }.show();
    }

    /**
     * The type is stored under "key_type", which onCreate reads back, so fragments must be built
     * here rather than with a bare constructor.
     */
    public static CommunityNoticeFragment newInstance(@NoticeType int type) {
        CommunityNoticeFragment fragment = new CommunityNoticeFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("key_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A null comment shows nothing, since the report needs its id.
     */
    private void showReportDialog(PostCommentBean comment) {
        if (comment == null) return;
        BottomListDialog dialog = new BottomListDialog(activity);
        dialog.setItems(activity.getResources().getStringArray(R.array.report));
        dialog.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The tapped row index is sent with the comment id and the constant 2; the task is
                // tracked until onFinish removes it.
                ApiTask task = communityApi.reportPostOrComment(comment.getId(), position, 2)
                        .startWithListener(new DefaultTaskListener() {
                            @Override
                            public void onSuccess(ApiResult result) {
                                super.onSuccess(result);
                                ToastManager.showRes(R.string.toast_others_center_report_success);
                            }

                            @Override
                            public void onFinish(ApiTask _task) {
                                super.onFinish(_task);
                                removeTask(_task);
                            }
                        });
                addTask(task);
            }
        });
        dialog.show();
    }

    /**
     * 发送回复消息
     */
    private void sendReply(PostCommentBean comment, @NonNull String content,
                           final boolean isAnonymous) {
        // Returns without sending when there is no comment to reply to or the input panel is not
        // built yet.
        if (comment == null || emoticonPanel == null) return;
        ApiTask task = communityApi.replyComment(comment, content, isAnonymous);
        task.startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                ToastManager.show("回复成功");
                // Text and hint are only reset on success, so a failed reply keeps what was typed.
                emoticonPanel.setTextAndHint("", "");
                // Anonymous replies and named replies are counted as separate events.
                EventTracker.trackEvent(isAnonymous ?
                        EventTracker.AnalyticsEvent.COMMUNITY_POST_COMMENT_A :
                        EventTracker.AnalyticsEvent.COMMUNITY_POST_COMMENT);
            }

            @Override
            public void onFinish(ApiTask _task) {
                super.onFinish(_task);
                removeTask(_task);
            }
        });
        addTask(task);
    }

    /**
     * 查看帖子详情
     */
    private void openPost(@NonNull final PostNoticeBean notice) {
        // The notice must carry a post, because its id is read without a null check; fresh details
        // are fetched instead of opening the stored copy.
        PostBean post = notice.getPost();
        ApiTask task = communityApi.getForumDetail(post.getId(), true);
        task.startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                // The fetched post replaces the one held by the notice, so a later menu action on
                // the same notice sees the newer data.
                notice.setPost((PostBean) result.getParcelable("postDetail"));
                PostDetailsActivity.launch(activity, notice.getPost());
            }

            @Override
            public void onFailure(ApiResult result, boolean showToast) {
                // Passes true so a failure always shows a toast, whatever the caller asked for.
                super.onFailure(result, true);
            }

            @Override
            public void onFinish(ApiTask _task) {
                super.onFinish(_task);
                removeTask(_task);
            }
        });
        addTask(task);
    }

    /**
     * 弹出删除消息对话框
     */
    private void confirmDelete(final PostNoticeBean notice) {
        // The row is found again by indexOf after the server answers, because the list may have
        // been refreshed or paged while the request ran; -1 means it is already gone and nothing
        // is removed.
        new ConfirmDialog(getActivity(), "确定删除？") {
            @Override
            public void onConfirmClick(View view) {
                super.onConfirmClick(view);
                ApiTask deleteApiTask = communityApi.deleteNotice(notice.getId());
                deleteApiTask.startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        int index = notices.indexOf(notice);
                        if (index != -1) {
                            notices.remove(index);
                            ((NoticeAdapter) adapter).removeItem(index);
                        }
                        // Type 2 counts as the P delete event and every other type as the C delete
                        // event.
                        EventTracker.trackEvent(noticeType == 2 ?
                                EventTracker.AnalyticsEvent.COMMUNITY_DELETE_P_NOTICE :
                                EventTracker.AnalyticsEvent.COMMUNITY_DELETE_C_NOTICE);
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean showToast) {
                        // A 9998 code removes the row as on success, but no analytics event is
                        // sent.
                        if (result.getCode() == 9998) {
                            int index = notices.indexOf(notice);
                            if (index != -1) {
                                notices.remove(index);
                                ((NoticeAdapter) adapter).removeItem(index);
                            }
                        } else {
                            super.onFailure(result, showToast);
                        }
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        removeTask(task);
                    }
                });
                addTask(deleteApiTask);
            }
        }.show();
    }

    /**
     * 载入缓存列表
     */
    private void loadCachedNotices() {
        // The key holds both type and user id, so each user and type reads its own cached list.
        List<PostNoticeBean> cachedList = CacheManager.getInstance()
                .getList(cacheKey(), PostNoticeBean.class);

        // A cache miss, or a list that already holds items, leaves the list untouched. If the list
        // is still empty, a loading state is shown until the first refresh answers.
        if (cachedList != null && notices.isEmpty()) {
            notices.addAll(cachedList);
            // The adapter may not exist yet; one built later is given this same filled list.
            if (adapter != null) {
                ((NoticeAdapter) adapter).notifyDataSetChanged();
            }
        }
        if (notices.size() == 0) {
            getStatusView().showLoading();
        } else getStatusView().showContent();
    }

    /**
     * Starts the refresh 100 ms later on the main thread instead of at once.
     */
    private void scheduleRefresh() {
        ThreadUtils.runOnMainThread(this::startRefresh, 100);
    }

    /**
     * Returns the existing adapter or builds a new one; the new one is not stored in the field
     * here, and createAdapter returns it to its caller.
     */
    protected NoticeAdapter getAdapter() {
        if (adapter != null) {
            return ((NoticeAdapter) adapter);
        }
        NoticeAdapter adapter = new NoticeAdapter(activity, getRecyclerView(), notices);
        adapter.setItemClickListener(this);
        // Stable ids are turned on only when AppFlags.isFlagThree is true.
        adapter.setHasStableIds(AppFlags.isFlagThree());
        adapter.setLoadingText("正在为你加载更多");
        return adapter;
    }

    /**
     * 弹出菜单
     */
    public void showItemMenu(PostNoticeBean notice, View view, int position) {
        final BottomListDialog dialog;
        ItemClickListener listener;
        // Types 0 and 1 get the four-row comment menu with a title, and every other type gets a
        // two-row menu: open the post, or delete.
        int type = notice.getType();
        if (type != 0 && type != 1) {
            dialog = new BottomListDialog(getActivity());
            dialog.setItems(activity.getResources().getStringArray(R.array.community_notice_menu));
            // The first row uses the theme colour and the delete row is red.
            dialog.setColors(activity.getResources().getColor(R.color.theme_color), 0xFFDF2424);
            listener = new ItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (position == 0) {
                        openPost(notice);
                    } else if (position == 1) {
                        confirmDelete(notice);
                    }
                }
            };
        } else {
            // Uses a layout with a title row, which onCreate fills with the commenter's name and
            // comment text, or hides when the notice has no comment.
            dialog = new BottomListDialog(getActivity()) {
                @Override
                protected int getLayoutId() {
                    return R.layout.dialog_title_list;
                }

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    final PostCommentBean comment = notice.getComment();
                    TextView textView = (TextView) contentView.findViewById(R.id.tv_title);
                    if (comment != null) {
                        textView.setVisibility(View.VISIBLE);
                        // The display name is worked out from the user, the post id (0 when there
                        // is no post) and the notice's anonymous flag.
                        textView.setText(new StringBuilder()
                                .append(UserDataUtils.getDisplayName(notice.getUser(),
                                        notice.getPost() != null ? notice.getPost().getId() : 0, notice.isAnonymous()))
                                .append(": ").append(comment.getContent()).toString());

                    } else textView.setVisibility(View.GONE);
                }
            };
            dialog.setItems(activity.getResources().getStringArray(R.array.community_notice_comment_menu));
            int color = activity.getResources().getColor(R.color.theme_color);
            // Reply, open and report use the theme colour; delete, the fourth row, is red.
            dialog.setColors(color, color, color, 0xFFDF2424);
            listener = new ItemClickListener() {

                // Needs a signed-in uid and a built panel. The reply reuses the anonymity of the
                // current user's earlier text: if the user wrote the comment being replied to, its
                // flag is used; if not, and the user wrote the post, the post's flag is used;
                // otherwise the reply is named.
                private void showCommentReply(PostNoticeBean notice) {
                    String uid = UserSession.getUid();
                    if (emoticonPanel != null && uid != null) {
                        boolean anonymous = false;
                        if (notice.getReplyComment() != null && uid.equals(notice.getReplyComment().getUser().getUid())) {
                            anonymous = notice.getReplyComment().isAnonymous();
                        } else if (notice.getPost() != null && uid.equals(notice.getPost().getUser().getUid())) {
                            anonymous = notice.getPost().isAnonymous();
                        }
                        emoticonPanel.showReply(notice.getComment(), anonymous);
                    }
                }

                @Override
                public void onItemClick(int position) {
                    if (position == 0) {
                        // Opens the reply panel 200 ms after the tap rather than at once.
                        ThreadUtils.runOnMainThread(() -> showCommentReply(notice), 200);
                    } else if (position == 1) {
                        openPost(notice);
                    } else if (position == 2) {
                        PostCommentBean comment = notice.getComment();
                        showReportDialog(comment);
                    } else if (position == 3) {
                        confirmDelete(notice);
                    }
                }
            };
        }
        dialog.setItemClickListener(listener);
        dialog.show();
    }


    /**
     * Type 0 gets the comment-reply empty text and icon, and other types get the like ones; both
     * error states share one text and icon.
     */
    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        String message;
        int resId;
        if (noticeType == 0) {
            message = "暂无评论回复";
            resId = R.drawable.ic_status_comment_null;
        } else {
            message = "还未收到点赞";
            resId = R.drawable.ic_status_admire_null;
        }
        statusView.setEmptyContent(message, "", resId);
        statusView.setErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
        statusView.setNetworkErrorContent("网络状态不好", "稍后点击重试", R.drawable.ic_status_error_gray);
    }

    /**
     * Performs both refresh and paging. Paging sends the creation time of the last item, e.g. 1500
     * when the last notice was created at 1500, while a refresh or an empty list sends 0.
     */
    public void updateStatusView(boolean isLoadMore) {
        long createTime = (notices.size() > 0) && isLoadMore ?
                notices.get(notices.size() - 1).getCreateTime() : 0L;
        ApiTask task = communityApi.getNoticeList(noticeType, createTime, isLoadMore)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        // This local list hides the field, so the field is reached through
                        // CommunityNoticeFragment.this below.
                        List<PostNoticeBean> notices = result.getParcelableList("noticeList");
                        // A missing list ends loading with no delay and keeps the items already
                        // shown.
                        if (notices == null) {
                            onDataLoaded(0, false);
                            getAdapter().clearFooter();
                        } else {
                            int size = notices.size();
                            if (isLoadMore) {
                                // An empty next page means paging is over, and the footer says
                                // there is nothing more.
                                if (size == 0) {
                                    getAdapter().showNoMoreData("没有更多了");
                                } else {
                                    // New items are merged into the shown list, and each changed
                                    // or inserted range is reported to the adapter so only those
                                    // rows redraw.
                                    UserDataUtils.mergeList(CommunityNoticeFragment.this.notices,
                                            notices, false, new UserDataUtils.ListChangeListener() {
                                                @Override
                                                public void onItemChanged(int position) {
                                                    getAdapter().changeItem(position);
                                                }

                                                @Override
                                                public void onItemRangeInserted(int position, int itemCount) {
                                                    getAdapter().insertItems(position, itemCount);
                                                }
                                            });
                                    getAdapter().resetFooter();
                                }
                            } else {
                                // A refresh replaces the whole list, redraws it and ends loading
                                // after 300 ms.
                                CommunityNoticeFragment.this.notices.clear();
                                CommunityNoticeFragment.this.notices.addAll(notices);
                                getAdapter().notifyDataSetChanged();
                                getAdapter().clearFooter();
                                onDataLoaded(300L, false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean showToast) {
                        // Always shows a toast; a failed page shows the load-more button, while a
                        // failed refresh ends loading with the error flag set.
                        super.onFailure(result, true);
                        if (isLoadMore) {
                            ((NoticeAdapter) adapter).showLoadMoreButton();
                        } else {
                            onDataLoaded(0, true);
                        }
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        removeTask(task);
                    }
                });
        addTask(task);
    }

    @Override
    protected void preInit() {
        super.preInit();
        activity = (BaseActivity) getActivity();
    }

    @Override
    public void onPositionChanged(final int position) {
        // With no notices there is nothing to clear, so only an error toast with the type's empty
        // text is shown.
        if (notices.size() == 0) {
            ToastManager.showError(noticeType == 0 ? "暂无评论回复" : "还未收到点赞");
            return;
        }
        BottomListDialog dialog = new BottomListDialog(getActivity());
        // The single row offers to clear the list, naming comments for type 0 and likes otherwise.
        dialog.setItems(new String[]{getString(R.string.community_clear_list, noticeType == 0 ? "评论" : "点赞")});
        dialog.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                if (position == 0) showClearDialog();
            }
        });
        dialog.show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_community_notice;
    }

    public String cacheKey() {
        // Type 0 and uid "42" give "CommunityNoticeFragmentNoticeList042"; a null uid is appended
        // as "null".
        return "CommunityNoticeFragmentNoticeList" + noticeType + UserSession.getUid();
    }

    @Override
    protected boolean useAdapterItemCount() {
        return false;
    }

    @Override
    public boolean isKeepAlive() {
        // While the panel is in state 2, it is hidden and true is returned, so that call is used
        // up without reaching the base class.
        if (emoticonPanel != null && emoticonPanel.getState() == 2) {
            emoticonPanel.hide();
            return true;
        }
        return super.isKeepAlive();
    }

    @Override
    protected HeaderFooterAdapter createAdapter() {
        return getAdapter();
    }

    @Override
    public void resetLazyLoad() {
        super.resetLazyLoad();
        // Hides the reply panel whenever lazy loading is reset.
        if (emoticonPanel != null) emoticonPanel.hide();
    }

    @Override
    public void onClick(View v) {
        // Briefly disables the view so a double tap does not send twice.
        ViewUtils.disableClickTemporarily(v);
        if (v.getId() == R.id.btn_send) {
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // The panel is hidden right after the request starts, without waiting for the
                // answer.
                sendReply(emoticonPanel.getReplyComment(),
                        emoticonPanel.getContent(), emoticonPanel.isAnonymous());
                emoticonPanel.hide();
            } else {
                // With no network nothing is sent and the panel stays open.
                ToastManager.showError("网络错误");
            }
        }
    }

    @Override
    public void onClick(Object data, View view, int position) {
        // Item data from the adapter is always treated as a PostNoticeBean.
        showItemMenu(((PostNoticeBean) data), view, position);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set by newInstance; without them getArguments returns null and
        // this line throws.
        noticeType = getArguments().getInt("key_type");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Caches the list as it stands when the fragment is destroyed.
        cacheNotices();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops panel animations so they do not run on a view that is gone.
        if (emoticonPanel != null) emoticonPanel.cancelAnimations();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        updateStatusView(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on resume only when visible, non-empty and with an adapter.
        if (getUserVisibleHint() && notices.size() > 0 && adapter != null) {
            ((NoticeAdapter) adapter).notifyDataSetChanged();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saved here so onViewCreated can restore the type after the fragment is recreated.
            outState.putInt("key_type", noticeType);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            // -1 means no saved value, and then the type read from the arguments stays.
            int type = savedInstanceState.getInt("key_type", -1);
            if (type != -1) noticeType = type;
        }
        if (activity == null) {
            activity = ((BaseActivity) getActivity());
        }
        // A new request factory is made for each created view.
        communityApi = new PostRequestFactory(activity);
        loadCachedNotices();

        ((LinearLayoutManager)recyclerView.getLayoutManager()).setInitialPrefetchItemCount(3);
        recyclerView.getLayoutManager().setItemPrefetchEnabled(true);
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        // Scrolling starts after 10 pixels of finger movement.
        recyclerView.setScrollingTouchSlop(10);
        recyclerView.setClipToPadding(false);

        // The send button is routed to onClick, which reads the panel created just below.
        findViewById(R.id.btn_send).setOnClickListener(this);
        emoticonPanel = new CommentInputPanel((BaseActivity) getActivity(), view);
    }

    @Override
    public void onLoadMore() {
        updateStatusView(true);
    }

    @Override
    protected void loadData() {
        super.loadData();
        // The refresh is scheduled after the base load runs, instead of being started here.
        scheduleRefresh();
    }

}
