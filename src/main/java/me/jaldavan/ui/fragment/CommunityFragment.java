package me.jaldavan.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.allaren.common.cache.CacheStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.ServerClock;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.data.db.base.MessageListenerAdapter;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostLabelBean;
import me.jaldavan.model.event.PostChangeEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.community.PostDetailsActivity;
import me.jaldavan.ui.activity.community.PostLabelActivity;
import me.jaldavan.ui.activity.community.PostListActivity;
import me.jaldavan.ui.activity.community.PostNoticeActivity;
import me.jaldavan.ui.activity.community.PostPublishActivity;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.view.LabelAdapter;
import me.jaldavan.ui.adapter.view.PostListAdapter;
import me.jaldavan.ui.fragment.base.BaseHeadStateListFragment;
import me.jaldavan.ui.fragment.base.ItemScrollListener;
import me.jaldavan.ui.view.banner.BannerContainerLayout;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.analytics.Tracker;
import me.jaldavan.util.helper.TickDispatcher;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.panel.IPanel;
import me.jaldavan.widget.panel.PanelController;
import me.jaldavan.widget.popup.MenuPopup;
import me.jaldavan.widget.recyclerview.AdoreRecyclerView;
import me.jaldavan.widget.recyclerview.decoration.ItemDecorationBuilder;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;

import org.greenrobot.eventbus.Subscribe;

/**
 * 功能介绍：社区首页
 */
public class CommunityFragment extends BaseHeadStateListFragment implements View.OnClickListener, BaseRecyclerAdapter.OnItemClickListener, ItemScrollListener {
    /**
     * Label item width is screen width divided by 2.7 minus 10dp, so about two and a half labels
     * show at once; on a 1080px screen at 3x density that is 400 - 30 = 370px.
     */
    public static final int sliderWidth = (int) (ViewUtils.getScreenWidthDefault() / 2.7 - DensityUtils.dp2px(10.0F));
    /**
     * Half the label width, passed to the label adapter together with the width.
     */
    public static final int sliderOffset = sliderWidth / 2;

    private ViewGroup headerView;
    private TextView notifyCountText;
    private BannerContainerLayout bannerContainer;

    private final List<PostBean> posts = new ArrayList<>();
    private final List<PostLabelBean> labels = new ArrayList<>();

    private BaseActivity activity;

    private LabelAdapter labelAdapter;
    private PostRequestFactory postApi;
    private ApiTask requestTask;

    private int page = 0;

    private TextView sortText;
    private View sortIcon;
    private RecyclerView labelList;
    /**
     * Holds a CacheStore id that is released when page 0 reloads, but only while it is zero or
     * more; it starts at -1 and nothing shown sets it.
     */
    private int lastRequestId = -1;

    /**
     * Index into R.array.menu_post_sort; it is also part of the cache key and is sent as the sort
     * argument to the post list request.
     */
    private int sortType = 0;
    private PanelController slidingPanel;// 底部发布面板
    private ImageView arrowIcon;
    /**
     * Read by updateStatusBar for dark mode; it starts true and is set back to true when
     * resetLazyLoad closes an open panel.
     */
    boolean panelExpanded = true;
    private View bottomPanel;
    private View bgView;

    /**
     * Runs whenever the message list changes, to refresh the unread badge; it is unregistered and
     * nulled in onDestroyView.
     */
    private MessageListenerAdapter dbListener = new MessageListenerAdapter() {

        @Override
        public void onListChanged() {
            super.onListChanged();
            updateNotifyCount();
        }
    };

    @Override
    protected boolean needsEventBus() {
        return true;
    }

    private void loadInitialData() {
        ////加载帖子列表
        loadPosts();
        ////加载标签列表
        CacheManager.getInstance().getListAsync(PostLabelActivity.getCacheKey(), PostLabelBean.class, list -> updateLabels(list));
    }

    private void updateSortText() {
        sortText.setText(getResources().getStringArray(R.array.menu_post_sort)[sortType]);
    }

    private void loadPosts() {
        // Posts already in memory, from cache or an earlier load, are shown as they are and no
        // cache read starts.
        if (posts.size() != 0) {
            getStatusView().showContent();
            return;
        }

        // The cache callback may arrive after showLoading below; updatePosts fills the list only
        // while it is still empty, so a server reply that arrives first is not overwritten.
        CacheManager.getInstance().getListAsync(cacheKey(sortType), PostBean.class, list -> updatePosts(list));
        getStatusView().showLoading();
    }

    private void refreshOnShow() {
        stopBanner();
        // Fresh cached posts skip the network; otherwise the refresh is posted 100ms later instead
        // of being run at once.
        if (posts.size() > 0 && !CacheManager.getInstance().isStale(cacheKey(sortType))) {
            setRefreshEnabled(true);
            checkLabels();
            startBanner();
        } else {
            ThreadUtils.runOnMainThread(() -> startRefresh(), 100L);
        }
    }

    TickDispatcher.TimerTickListener timeListener = (time, date) -> onTimeTick(time, date);

    /**
     * 排序弹窗
     */
    private void showSortPopup() {
        new MenuPopup(getContext(), 1)
                .setItems(R.array.menu_post_sort)
                .setItemTextColor(sortType, getResources().getColor(R.color.black))
                .setOnItemClickListener(i -> onSortSelected(i))
                .setOnDismissListener(() -> rotateSortArrowBack())
                .showAt(sortIcon);

        // Turns the sort arrow a half turn while the popup is open; rotateSortArrowBack runs 180
        // to 360 on dismiss, so the icon ends upright. setFillAfter keeps the end angle.
        Animation rotateAnim = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(300);
        rotateAnim.setFillAfter(true);
        sortIcon.startAnimation(rotateAnim);
    }

    private void updateStatusBar() {
        if (StatusBarUtils.isColorMode()) {
            StatusBarUtils.setColor(getActivity(), 0xFF1F2435);
        } else {
            StatusBarUtils.setDarkMode(getActivity(), panelExpanded);
        }
    }

    private void checkLabels() {
        // Labels are fetched at most once every five minutes, and only when some are already
        // loaded; otherwise the cached list is just redrawn.
        if (ClickThrottle.isClickTooFast(this, 5 * 60 * 1000, R.id.checkNewLabel)
                && labels.size() > 0) {
            if (labelAdapter != null) {
                labelAdapter.notifyDataSetChanged();
            }
            return;
        }

        tasks.add(postApi.getLabels().startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult ret) {
                super.onSuccess(ret);
                // This local list shadows the field, so the field is written through
                // CommunityFragment.this.
                List<PostLabelBean> labels = ret.getParcelableList("labels");
                if (labels != null && labels.size() > 0) {
                    CommunityFragment.this.labels.clear();
                    // At most the first 10 labels are kept for the header strip.
                    if (labels.size() > 10) {
                        CommunityFragment.this.labels.addAll(labels.subList(0, 10));
                    } else {
                        CommunityFragment.this.labels.addAll(labels);
                    }
                    // labelAdapter is called here without a null check, unlike in the throttled
                    // branch.
                    labelAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(ApiResult ret, boolean cancelled) {
                super.onFailure(ret, cancelled);
                // A failed fetch resets the throttle time so that the next call asks again instead
                // of waiting five minutes.
                ClickThrottle.setFragmentTime(CommunityFragment.this, 0, R.id.checkNewLabel);
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                // Each task removes itself from tasks when it finishes, so the list holds only
                // running requests.
                tasks.remove(task);
            }
        }));
    }

    private void ensureBottomPanel() {
        // The stub is inflated only once; if any panel view already exists, nothing is done again.
        if (bgView != null || slidingPanel != null || bottomPanel != null) {
            return;
        }

        ViewStub stub = (ViewStub) findViewById(R.id.view_stub_bottom_panel);
        // findViewById returns null for the stub after it has been inflated, which guards against
        // a second inflation.
        if (stub == null) {
            return;
        }

        View panel = stub.inflate();
        View publishDefault = panel.findViewById(R.id.btn_pulish_default);
        publishDefault.setOnClickListener(this);
        View publishVote = panel.findViewById(R.id.btn_pulish_vote);
        publishVote.setOnClickListener(this);
        ViewUtils.setDefaultTouchFeedback(publishDefault);
        ViewUtils.setDefaultTouchFeedback(publishVote);
        bottomPanel = panel.findViewById(R.id.bottom_panel);
        bgView = panel.findViewById(R.id.bg_view);
        bgView.setOnClickListener(this);
        // Builds the sliding panel controller on the inflated bottom panel.
        onRetryClick(bottomPanel);
    }

    /**
     * The cache key joins the sort type and the user id, so each user and each sort order has its
     * own cached list, for example "CommunityFragemntPostList_1" followed by the uid.
     */
    public static String cacheKey(int sortType) {
        return "CommunityFragemntPostList_" + sortType + UserSession.getUid();
    }

    /** Loads the banner config (match, event, divination) once and shows the banners. */
    private void startBanner() {
        if (bannerContainer != null) {
            bannerContainer.loadConfig();
        }
    }

    private void stopBanner() {
        if (bannerContainer != null) {
            bannerContainer.release();
        }
    }

    private void onPanelSlide(float percent) {
        if (bgView != null) {
            // Values outside 0..1, which the spring may produce when it overshoots, leave the
            // background as it was, while the arrow below still turns.
            if (percent <= 1 && percent >= 0) {
                bgView.setBackgroundColor(DensityUtils.applyAlpha(0x99000000, percent));
                bgView.setVisibility(View.VISIBLE);
            }
        }

        if (arrowIcon != null) {
            // The tab arrow turns up to -135 degrees when the panel is fully open.
            arrowIcon.setRotation(percent * -135.0F);
        }
    }

    private void onTimeTick(long timeDelta, Date date) {
        // Timer ticks are ignored unless the page has been shown, is not destroyed and is resumed.
        if (lazyLoaded && !isDestroyed() && isResumed()) {
            updateBannerTime(date);
        }
    }

    private void updateBannerTime(Date date) {
        if (bannerContainer != null) {
            bannerContainer.setDate(date);
        }
    }

    /**
     * Reads the counts on the calling thread, which can be a database callback, then posts the
     * view update to the UI thread.
     */
    private void updateNotifyCount() {
        int unreadCommentCount = MessageApi.getUnreadCommentMsgCount();
        int unreadThumbUpCount = MessageApi.getUnreadUpMsgCount();
        final int total = unreadCommentCount + unreadThumbUpCount;
        ThreadUtils.runOnMainThread(new Runnable() {

            private String formatCount(int count) {
                // Counts above 99 show an ellipsis instead of the number.
                return count > 99 ? "…" : count + "";
            }

            @Override
            public void run() {
                // The badge view may not exist yet, or may already be gone, when the posted
                // runnable runs.
                if (notifyCountText == null) {
                    return;
                }
                notifyCountText.setVisibility(total > 0 ? View.VISIBLE : View.GONE);
                if (total > 0) {
                    notifyCountText.setText(formatCount(total));
                }
            }
        });
    }

    private void updatePosts(List<PostBean> source) {
        // Cache data is applied only while no posts are loaded, so stale cache never replaces a
        // list that is already shown.
        if (source != null && source.size() > 0 && posts.size() == 0) {
            posts.clear();
            posts.addAll(source);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void onRetryClick(View view) {
        // The panel runs between 50dp and 200dp and uses spring tension 38 and friction 8.
        slidingPanel = new PanelController(view, DensityUtils.dip2px(getContext(), 50f), DensityUtils.dip2px(getContext(), 200f));
        slidingPanel.setSpringConfig(38.0, 8.0);
        slidingPanel.setUpdateListener(f -> onPanelSlide(f));
        slidingPanel.setStateListener(new IPanel.PanelStateListener() {

            @Override
            public void onShow(boolean show) {
                panelExpanded = show;
                updateStatusBar();
            }

            @Override
            public void onHide(boolean shown) {
                // When the panel is hidden, the dim layer and the arrow are reset by hand, because
                // onPanelSlide ignores values outside 0..1.
                if (!shown) {
                    bgView.setBackgroundColor(0);
                    bgView.setVisibility(View.GONE);
                    if (arrowIcon != null) {
                        arrowIcon.setRotation(0);
                    }
                }
            }
        });
    }

    private void rotateSortArrowBack() {
        Animation rotateAnim = new RotateAnimation(180, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(300);
        rotateAnim.setFillAfter(true);
        sortIcon.startAnimation(rotateAnim);
    }

    private void updateLabels(List<PostLabelBean> source) {
        if (source != null && source.size() > 0) {
            labels.clear();
            labels.addAll(source);
            if (labelAdapter != null) {
                labelAdapter.notifyDataSetChanged();
            }
        }
    }

    private void applySort(int sort) {
        // Choosing the current sort again does nothing.
        if (sortType == sort) {
            return;
        }

        sortType = sort;
        // The choice is saved under the same prefs key that onViewCreated reads.
        PrefsUtils.putInt("UserApi", "community_sort", sortType);
        posts.clear();
        adapter.notifyDataSetChanged();
        // A running request for the old sort is cancelled so that its reply cannot mix into the
        // new list.
        if (requestTask != null && requestTask.isRunning()) {
            requestTask.cancelTask();
        }

        page = 0;
        updateSortText();
        // The list was just cleared, so loadPosts shows the cache for the new sort, if any, while
        // startRefresh asks the server.
        loadPosts();
        startRefresh();
    }

    private void onSortSelected(int position) {
        applySort(position);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initHeaderViews() {

        notifyCountText = (TextView) findViewById(R.id.tv_community_notify_count);
        View notifyBtn = findViewById(R.id.btn_community_notify);
        notifyBtn.setOnClickListener(this);
        View myPostBtn = findViewById(R.id.btn_my_post);
        myPostBtn.setOnClickListener(this);

        ViewUtils.setSelectableBackground(notifyBtn, true);
        ViewUtils.setSelectableBackground(myPostBtn, true);
        ViewUtils.setDefaultTouchFeedback(notifyBtn);
        ViewUtils.setDefaultTouchFeedback(myPostBtn);

        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 8);
    }

    private void setupRecycler() {
        RecyclerView list = getRecyclerView();
        list.setHasFixedSize(true);
        list.setScrollingTouchSlop(10);
        list.setClipToPadding(false);
        // The bottom padding equals the tab bar height so that the last item can scroll above the
        // tabs; setClipToPadding(false) lets items draw into the padding.
        list.setPadding(list.getPaddingLeft(), DensityUtils.dp2px(10.0F), list.getPaddingRight(),
                (int) getActivity().getResources().getDimension(R.dimen.tab_height));
        // 列表项预取
        LinearLayoutManager layoutManager = (LinearLayoutManager) list.getLayoutManager();
        layoutManager.setInitialPrefetchItemCount(5);
        list.getLayoutManager().setItemPrefetchEnabled(true);
    }


    protected boolean isPanelOpen() {
        // States 2 and 3 of PanelController count as open.
        return slidingPanel != null && (slidingPanel.getState() == 2
                || slidingPanel.getState() == 3);
    }

    @Override
    protected ViewGroup getHeadContainer() {
        if (headerView == null) {
            // The header is inflated once with the app context and kept; later calls return the
            // same view.
            headerView = (ViewGroup) LayoutInflater.from(App.appContext).inflate(R.layout.head_community, recyclerView, false);
            bannerContainer = (BannerContainerLayout) headerView.findViewById(R.id.layout_banner_container);
            headerView.findViewById(R.id.btn_more).setOnClickListener(this);
            headerView.findViewById(R.id.layout_sort).setOnClickListener(this);
            sortText = (TextView) headerView.findViewById(R.id.tv_sort);
            sortIcon = headerView.findViewById(R.id.iv_sort);
            labelList = (RecyclerView) headerView.findViewById(R.id.list_label);
            // Nested scrolling is off so that the horizontal label strip does not interfere with
            // the vertical post list.
            labelList.setNestedScrollingEnabled(false);
            labelList.setLayoutManager(new FixLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
            labelList.addItemDecoration(new ItemDecorationBuilder.Builder(getActivity()).setColor(0).setSpace(DensityUtils.dp2px(10.0F)).build());
            labelAdapter = new LabelAdapter(labelList, getActivity(), labels, sliderWidth, sliderOffset);
            labelAdapter.setHasStableIds(AppFlags.isFlagThree());
            labelList.setAdapter(labelAdapter);
        }
        return headerView;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_community;
    }

    @Override
    public void onItemScrolled(View view, int offset) {
        // A repeat tap on the community tab, which arrives here, is what first inflates the
        // publish panel and then toggles it.
        ensureBottomPanel();

        if (slidingPanel == null) {
            return;
        }

        if (arrowIcon == null && view != null) {
            arrowIcon = (ImageView) view.findViewById(R.id.iv_tab_c);
        }

        if (isPanelOpen()) {
            slidingPanel.hide(lazyLoaded);
        } else {
            slidingPanel.show(lazyLoaded);
        }
    }

    public void onPostClick(PostBean post, View view, int position) {
        PostDetailsActivity.launch(activity, post);
    }


    /**
     * Returns the existing adapter once one is set; before that, each call builds a new one, which
     * is why createAdapter uses it.
     */
    protected PostListAdapter getAdapter() {
        if (adapter != null) {
            return (PostListAdapter) adapter;
        }
        // The class name is passed as the adapter's tag, and onPostChange compares it with
        // event.getExtra to ignore events this screen sent itself.
        PostListAdapter postAdapter = new PostListAdapter((BaseActivity) getActivity(), recyclerView, posts, this.getClass().getName());
        postAdapter.setLoadingText("正在为你加载更多");
        postAdapter.setHasStableIds(AppFlags.isFlagThree());
        postAdapter.setItemClickListener(this);
        return postAdapter;
    }


    @Override
    protected boolean useAdapterItemCount() {
        return false;
    }

    @Override
    protected void initData() {
        hideSoftInput(findViewById(R.id.title_bar));
    }

    @Override
    public boolean isKeepAlive() {
        // While the panel is open, the first back press only closes it and keeps the page.
        if (isPanelOpen()) {
            slidingPanel.hide(lazyLoaded);
            return true;
        } else {
            return super.isKeepAlive();
        }
    }

    @Override
    protected HeaderFooterAdapter createAdapter() {
        return getAdapter();
    }

    @Override
    protected void bindStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("暂无数据", "", R.drawable.ic_status_empty_white);
        statusView.setErrorContent(getString(R.string.status_error),
                getString(R.string.status_error_subtitle),
                R.drawable.ic_status_error_white);
        statusView.setNetworkErrorContent(getString(R.string.status_no_network),
                getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_white);
    }

    @Override
    protected void loadData() {
        super.loadData();
        refreshOnShow();
    }

    @Override
    public void resetLazyLoad() {
        super.resetLazyLoad();
        if (isPanelOpen()) {
            slidingPanel.hide(true);
            panelExpanded = true;
        }
        Tracker.onPageEnd(activity, "社区");
    }

    @Override
    protected void onLazyLoad() {
        super.onLazyLoad();
        updateStatusBar();
        EventTracker.trackEvent(EventTracker.AnalyticsEvent.COMMUNITY_ENTER);
        Tracker.onPageStart(activity, "社区");
    }

    public void loadPage(final int targetPage) {
        // Page 0 replaces the whole list; any other page merges into it. The old page value is
        // kept so a failure can restore it.
        final boolean forClear = targetPage == 0;
        final int origin = page;
        page = targetPage;

        // Requests 20 posts per page in the current sort order.
        requestTask = postApi.getForumList(targetPage, 20, sortType).startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult ret) {
                super.onSuccess(ret);
                List<PostBean> newPosts = ret.getParcelableList("postList");
                // A null list ends the load with no error and no footer, and leaves the current
                // posts in place.
                if (newPosts == null) {
                    onDataLoaded(0L, false);
                    getAdapter().clearFooter();
                    return;
                }

                if (forClear) {
                    if (lastRequestId >= 0) {
                        CacheStore.remove(lastRequestId);
                    }
                    posts.clear();
                    posts.addAll(newPosts);
                    getAdapter().notifyDataSetChanged();
                    getAdapter().clearFooter();
                    onDataLoaded(300L, false);
                } else {
                    if (newPosts.size() == 0) {
                        getAdapter().showNoMoreData("没有更多了");
                    } else {
                        // Merges by item, so posts already present are updated in place and new
                        // ones are inserted, with matching adapter notifications.
                        UserDataUtils.mergeList(posts, newPosts, false, new UserDataUtils.ListChangeListener() {

                            @Override
                            public void onItemChanged(int position) {
                                getAdapter().changeItem(position);
                            }

                            @Override
                            public void onItemRangeInserted(int positionStart, int itemCount) {
                                getAdapter().insertItems(positionStart, itemCount);
                            }
                        });
                        getAdapter().resetFooter();
                    }
                }
            }

            @Override
            public void onFailure(ApiResult ret, boolean cancelled) {
                // The cancelled flag is forced to true for the base listener, while this method
                // still resets the page and shows the error or retry state.
                super.onFailure(ret, true);
                page = origin;
                if (forClear) {
                    onDataLoaded(0L, true);
                } else {
                    ((PostListAdapter) adapter).showLoadMoreButton();
                }
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                tasks.remove(task);
            }
        });

        tasks.add(requestTask);
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        Intent intent;
        EventTracker.AnalyticsEvent ev = null;
        switch (id) {
            case R.id.btn_my_post:
                PostListActivity.start(activity);
                ev = EventTracker.AnalyticsEvent.COMMUNITY_CLICK_MY_POST_LIST;
                break;
            case R.id.btn_community_notify:
                intent = new Intent(activity, PostNoticeActivity.class);
                startActivity(intent);
                dismissLoadingDialog();
                ev = EventTracker.AnalyticsEvent.COMMUNITY_ENTER_NOTICE;
                break;
            case R.id.btn_more:
                intent = new Intent(activity, PostLabelActivity.class);
                intent.putExtra("extra_type", 1);
                activity.startActivity(intent);
                activity.enterFromRight();
                ev = EventTracker.AnalyticsEvent.COMMUNITY_ENTER_L_DETAIL;
                break;
            case R.id.layout_sort:
                showSortPopup();
                break;

            case R.id.btn_pulish_default:
            case R.id.btn_pulish_vote:
                // The vote button sends post_type 1 and the default button sends 0.
                int postType = id == R.id.btn_pulish_vote ? 1 : 0;
                intent = new Intent(activity, PostPublishActivity.class);
                intent.putExtra("post_type", postType);
                activity.startActivity(intent);
                activity.enterFromTop();
                // slidingPanel exists here because these buttons live inside the panel that
                // ensureBottomPanel inflated.
                slidingPanel.hide(true);
                ev = postType == 0 ? EventTracker.AnalyticsEvent.COMMUNITY_PUBLISH_POST : EventTracker.AnalyticsEvent.COMMUNITY_PUBLISH_VOTE;
                break;
            case R.id.bg_view:
                if (isPanelOpen()) {
                    slidingPanel.hide(lazyLoaded);
                }
                break;
        }

        if (ev != null) {
            EventTracker.trackEvent(ev);
        }
    }

    @Override
    public void onClick(Object obj, View v, int position) {
        onPostClick((PostBean) obj, v, position);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        App.getTimer().removeListener(timeListener);
        MessageDao.unregisterListener(dbListener);
        dbListener = null;
        if (slidingPanel != null) {
            slidingPanel.destroy();
        }
        arrowIcon = null;
    }

    @Subscribe
    public void onPostChange(PostChangeEvent event) {
        PostBean post = event.getPost();
        if (post != null && adapter != null) {
            // Events this screen sent itself are skipped, because it has already applied them.
            if (this.getClass().getName().equals(event.getExtra())) {
                return;
            }
            int index = posts.indexOf(post);
            // Type 0 removes the post; any other type updates it in place, or inserts it at the
            // top if it is not in the list.
            if (event.getAction() != 0) {
                if (index >= 0) {
                    posts.set(index, post);
                    ((PostListAdapter) adapter).changeItem(index);
                } else {
                    posts.add(0, post);
                    ((PostListAdapter) adapter).insertItem(0);
                }
            } else {
                if (index >= 0) {
                    posts.remove(index);
                    ((PostListAdapter) adapter).removeItem(index);
                }
            }

        }
    }

    @Override
    public void onRefresh() {
        loadPage(0);
        stopBanner();
        startBanner();
        checkLabels();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateBannerTime(ServerClock.getInstance().getDate());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The saved sort is restored before the first load, since cacheKey and the request both
        // depend on it.
        sortType = PrefsUtils.getInt2("UserApi", "community_sort", 0);
        if (activity == null) {
            activity = (BaseActivity) getActivity();
        }
        ((AdoreRecyclerView) getRecyclerView()).setLoadMoreEnabled(true);
        ((AdoreRecyclerView) getRecyclerView()).setRefreshEnabled(false);
        postApi = new PostRequestFactory(activity);

        setupRecycler();
        initHeaderViews();
        updateNotifyCount();
        MessageDao.registerListener(dbListener);
        App.getTimer().addListener(timeListener);
        loadInitialData();
        updateSortText();
    }

    @Override
    public void onLoadMore() {
        // Loads the next page; if it fails, loadPage sets page back to its old value.
        loadPage(page + 1);
    }
}
