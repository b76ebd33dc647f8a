/*
 * Shows a header with one label's image and name, followed by a paged list of posts that carry
 * that label. It also drives a title bar that fades in as the list scrolls, and a publish panel
 * inflated from a ViewStub on first use. shouldAbortCreate requires the "extra_label" parcelable.
 * initData then loads cached posts, prepares the title bar and RecyclerView and binds the header.
 * On first focus refreshIfNeeded may call refresh. onRefresh calls loadPosts(0), and onLoadMore
 * requests page + 1. The page counter is rolled back when a request fails. An EventBus
 * subscription keeps the list in step with PostChangeEvents for this label.
 */
package me.jaldavan.ui.activity.community;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.PostRequestFactory;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostLabelBean;
import me.jaldavan.model.event.PostChangeEvent;
import me.jaldavan.ui.activity.base.HeadStateListActivity;
import me.jaldavan.ui.activity.base.TitleProvider;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.adapter.base.HeaderFooterAdapter;
import me.jaldavan.ui.adapter.view.PostListAdapter;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ScrollCallback;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.CommonStatusView;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.panel.IPanel;
import me.jaldavan.widget.panel.PanelController;
import me.jaldavan.widget.refresh.RefreshHeader;
import me.jaldavan.widget.refresh.SvgRefreshHeader;

import org.greenrobot.eventbus.Subscribe;

/**
 * 文章标签详情页面
 */
public class PostLabelDetailsActivity extends HeadStateListActivity implements View.OnClickListener,
        BaseRecyclerAdapter.OnItemClickListener, TitleProvider, ScrollCallback {

    private View titleBar;
    private TextView titleView2;
    private ViewGroup headerView2;
    private ImageView backButton, publishButton;

    private PanelController panel;
    private View bottomPanel, bgView;

    /**
     * Read once at construction; applyHeaderFraction always blends from this value.
     */
    private int titleBarColor = App.appContext.getResources().getColor(R.color.title_bar);
    /**
     * darkStatusBar mirrors the mode last sent to StatusBarUtils, so the status bar is only
     * updated when the mode flips.
     */
    private boolean darkStatusBar, enabled = false;
    private PostLabelBean label;

    private PostRequestFactory requestManager;
    private List<PostBean> posts = new ArrayList<>();
    private View shadowView, bannerLayout;
    /**
     * Scroll distance at which the title bar is fully shown; 0 means it has not been computed yet
     * because the title bar had no height.
     */
    int scrollThreshold;
    private AdoreImageView photoView;
    private TextView labelTitleView;
    /**
     * Last requested page, 0 being the first; restored on failure.
     */
    private int page = 0;

    @SuppressLint("ClickableViewAccessibility")
    private void initTitleBar() {
        titleBar = findViewById(R.id.title_bar);
        titleView2 = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.btn_back);
        publishButton = (ImageView) findViewById(R.id.btn_pulish);

        publishButton.setOnClickListener(this);

        ViewUtils.setBorderlessBackground(publishButton, true);
        ViewUtils.setDefaultTouchFeedback(publishButton);

        shadowView = findViewById(R.id.shadow);

        // Starts in the expanded-header state: fraction 0 gives a clear title bar and white icons.
        updateStatusBarStyle();
        applyHeaderFraction(0.0f);
        //Adjust refresh view
        RefreshHeader refreshHeader = getRefreshLayout().getHeader();
        // The refresh header sits lower by the status bar height, because the title bar is drawn
        // under a translucent status bar (see hasTitleBar).
        if (refreshHeader instanceof SvgRefreshHeader) {
            ((SvgRefreshHeader) refreshHeader).refreshOffset += StatusBarUtils.getStatusBarHeight(App.appContext);
        }
        TitleBarHelper.attachTopTouch(this, R.id.title_bar, 0x09);
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setScrollingTouchSlop(10);
        //Recycler adjust
        recyclerView.setClipToPadding(false);
        ((LinearLayoutManager) recyclerView.getLayoutManager()).setInitialPrefetchItemCount(5);
        recyclerView.getLayoutManager().setItemPrefetchEnabled(true);
        scheduleLayoutAdjust();
    }

    private void scheduleLayoutAdjust() {
        // Posted so the sizing runs after layout, when the RecyclerView and banner heights are
        // known.
        getRecyclerView().post(() -> sizeStatusView());
    }

    private void bindHeader() {
        titleView2.setText(label.getContent());
        labelTitleView.setText(label.getContent());

        photoView.getOptions()
                .setLoadingImage(R.drawable.bg_photo_placeholder)
                .setErrorImage(R.drawable.bg_photo_placeholder);
        photoView.displayImage(label.getImgUrl());
    }

    private void loadCachedPosts() {
        // The cache key combines the label id and the user id, see getCacheKey.
        List<PostBean> postList = CacheManager.getInstance().getList(getCacheKey(label.getId()), PostBean.class);
        if (null != postList) {
            posts.addAll(postList);
            if (null != adapter) {
                ((PostListAdapter) adapter).notifyDataSetChanged();
            }
        }
        if (posts.size() == 0) {
            getStatusView().showLoading();
        } else {
            getStatusView().showContent();
        }
    }

    private void refreshIfNeeded() {
        // Same rule as the label list: fresh, non-empty cache only enables refresh; otherwise
        // refresh runs after 100 ms.
        if (posts.size() > 0 && !CacheManager.getInstance().isStale(getCacheKey(label.getId()))) {
            setRefreshEnabled(true);
        } else {
            ThreadUtils.runOnMainThread(this::refresh, 100L);
        }
    }

    private void updateStatusBarStyle() {
        StatusBarUtils.setDarkMode(this, darkStatusBar);
    }

    @Override
    public String getPageTitle() {
        // The page title is the label id as text.
        return String.valueOf(label.getId());
    }

    private void ensureBottomPanel() {
        // All three views are null only before the first inflation; a ViewStub removes itself when
        // inflated, so a null stub afterwards ends the method.
        if (null == bgView && null == panel && null == bottomPanel) {
            ViewStub stub = (ViewStub) findViewById(R.id.view_stub_bottom_panel);
            if (null == stub) {
                return;
            }
            View inflatedLayout = stub.inflate();
            View pulishBtnDefault = inflatedLayout.findViewById(R.id.btn_pulish_default);
            pulishBtnDefault.setOnClickListener(this);
            View pulishBtnVote = inflatedLayout.findViewById(R.id.btn_pulish_vote);
            pulishBtnVote.setOnClickListener(this);
            ViewUtils.setDefaultTouchFeedback(pulishBtnDefault);
            ViewUtils.setDefaultTouchFeedback(pulishBtnVote);

            bottomPanel = inflatedLayout.findViewById(R.id.bottom_panel);
            bgView = inflatedLayout.findViewById(R.id.bg_view);
            bgView.setOnClickListener(this);

            // The panel controller needs the inflated bottom_panel view.
            createPanelController(bottomPanel);
        }
    }

    private void togglePublishPanel() {
        ensureBottomPanel();
        if (null == panel) {
            return;
        }
        // Toggles between showing and hiding, with the activity's animationEnabled setting.
        if (isPanelExpanded()) {
            panel.hide(animationEnabled);
        } else {
            panel.show(animationEnabled);
        }
    }


    private void sizeStatusView() {
        CommonStatusView statusView = getStatusView();
        if (null == statusView) {
            return;
        }
        ViewGroup.LayoutParams params = statusView.getLayoutParams();
        //set status layout height
        params.height = getRecyclerView().getHeight() - bannerLayout.getHeight();
        statusView.setLayoutParams(params);
    }

    protected ViewGroup createHeaderView() {
        // Inflated once; this also sets bannerLayout, photoView and labelTitleView, which other
        // methods read without null checks.
        if (null == headerView2) {
            headerView2 = (ViewGroup) LayoutInflater.from(App.appContext)
                    .inflate(R.layout.head_label_detail, recyclerView, false);
            bannerLayout = headerView2.findViewById(R.id.layout_banner);
            photoView = (AdoreImageView) headerView2.findViewById(R.id.iv_label_photo);
            labelTitleView = (TextView) headerView2.findViewById(R.id.tv_label_title);
        }
        return headerView2;
    }

    protected PostListAdapter createAdapter() {
        if (null == adapter) {
            // Wraps the posts list itself. It is given the same class name that onPostChange
            // compares against event extras.
            adapter = new PostListAdapter(this, recyclerView, posts, getClass().getName());
            ((PostListAdapter) adapter).setShowLabels(false);
            ((PostListAdapter) adapter).setHasStableIds(AppFlags.isFlagThree());
            ((PostListAdapter) adapter).setLoadingText("正在为你加载更多");
            ((PostListAdapter) adapter).setItemClickListener(this);
        }
        return (PostListAdapter) adapter;
    }


    public static String getCacheKey(int labelId) {
        // One cache entry per label per user.
        return "PostLabelDetailsActivityLabelList" + labelId + UserSession.getUid();
    }

    private void applyHeaderFraction(float fraction) {
        // Title alpha is 1 at fraction 0, 0 at 0.5 and negative beyond, while the scale shrinks
        // from 1 to 0.75 at fraction 1.
        labelTitleView.setAlpha(Math.min(1.0f - 2 * fraction, 1.0f));

        float titleScale = Math.min(1.0f - fraction / 4, 1.0f);
        labelTitleView.setScaleX(titleScale);
        labelTitleView.setScaleY(titleScale);

        // titleBarColor is only read here, so each blend starts from the resource color and not
        // from the last result.
        titleBar.setBackgroundColor(DensityUtils.blendColor(titleBarColor, fraction));
        // The title bar's own title fades in linearly, and the shadow reaches at most half
        // opacity.
        titleView2.setAlpha(fraction);
        shadowView.setAlpha(fraction / 2);

        // Above 0.7 the dark icons and dark status bar are used; the darkStatusBar check keeps
        // updateStatusBarStyle from running on every scroll frame.
        if (fraction > 0.7f) {
            backButton.setImageResource(R.drawable.ic_back_arrow_black_shadow);
            publishButton.setImageResource(R.drawable.ic_label_publish);

            if (!darkStatusBar) {
                darkStatusBar = true;
                updateStatusBarStyle();
            }
        } else {
            backButton.setImageResource(R.drawable.ic_back_arrow_white_shadow);
            publishButton.setImageResource(R.drawable.ic_label_publish_white);

            if (darkStatusBar) {
                darkStatusBar = false;
                updateStatusBarStyle();
            }
        }
    }

    protected boolean isPanelExpanded() {
        // Panel states 2 and 3 both count as expanded; a panel that was never created is never
        // expanded.
        return null != panel && (panel.getState() == 2 || panel.getState() == 3);
    }

    private void createPanelController(View panelView) {
        // 90 dp and 200 dp sizes and the spring values 38/8 configure the panel animation.
        panel = new PanelController(panelView, DensityUtils.dpToPx(this, 90.0F),
                DensityUtils.dpToPx(this, 200.0F));
        panel.setSpringConfig(38d, 8d);
        // Animation progress drives the dim background through setBgAlpha.
        panel.setUpdateListener(this::setBgAlpha);
        panel.setStateListener(new IPanel.PanelStateListener() {
            @Override
            public void onShow(boolean show) {
            }

            @Override
            public void onHide(boolean shown) {
                // When the panel has finished hiding, the dim background is cleared and hidden, so
                // it cannot block touches.
                if (!shown) {
                    bgView.setBackgroundColor(Color.TRANSPARENT);
                    bgView.setVisibility(View.GONE);
                }
            }
        });
    }

    private void setBgAlpha(float progress) {
        // Progress outside 0..1 is ignored, leaving the previous background in place.
        if (null == bgView
                || progress > 1 || progress < 0) {
            return;
        }
        // The base dim color is scaled by progress and the view is made visible on every update.
        bgView.setBackgroundColor(DensityUtils.withAlpha(0x99000000, progress));
        bgView.setVisibility(View.VISIBLE);
    }

    private void onRecyclerScrolled(int dy) {
        // Computed once from 41% of the screen width minus the title bar height, e.g. (int)(1080 *
        // 0.41 - 200) = 242; until the title bar has a height, scrolling is ignored.
        if (scrollThreshold == 0 && titleBar.getHeight() != 0) {
            scrollThreshold = (int) (ViewUtils.getScreenWidthDefault() * 0.41f - titleBar.getHeight());
        } else if (scrollThreshold == 0) {
            return;
        }

        if (dy > scrollThreshold) {
            applyHeaderFraction(1.0f);
        } else {
            // The fraction stays 0 up to half the threshold, then rises linearly, e.g. threshold
            // 242, half 121 (integer division): dy 181 gives (181 - 121) / 121 ≈ 0.50.
            float fraction = dy < scrollThreshold / 2 ? 0.0f : (dy - scrollThreshold / 2) * 1.0f / (scrollThreshold / 2);
            applyHeaderFraction(fraction);
        }

        // Parallax moves the photo at half and the title at a third of dy, stopping once dy passes
        // the photo height or the photo has no height yet.
        int maxDelta = photoView.getHeight();
        if (dy > maxDelta || maxDelta <= 0) {
            return;
        }

        photoView.setTranslationY(dy * 1.0f / 2);
        labelTitleView.setTranslationY(dy * 1.0f / 3);
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        onRecyclerScrolled(dy);
    }

    public void onPostItemClick(PostBean post, View itemView, int position) {
        PostDetailsActivity.launch(this, post);
    }

    @Override
    protected void initStatusView(CommonStatusView statusView) {
        statusView.setEmptyContent("暂无数据", "", R.drawable.ic_status_empty_white);
        statusView.setErrorContent(getString(R.string.status_error),
                getString(R.string.status_error_subtitle), R.drawable.ic_status_error_white);
        statusView.setNetworkErrorContent(getString(R.string.status_no_network),
                getString(R.string.status_no_network_subtitle), R.drawable.ic_status_error_white);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // The label is required; without it creation is aborted. The request factory is created
        // here for later loadPosts calls.
        label = getIntent().getParcelableExtra("extra_label");
        requestManager = new PostRequestFactory(this);
        return null == label;
    }

    @Override
    protected boolean hasTitleBar() {

        // From KitKat on, the status bar is made translucent and the title bar gets padding for
        // it. The method returns false either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.setTranslucentStatus(this);
            StatusBarUtils.applyStatusBarPadding(this, findViewById(R.id.title_bar));
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_label_details;
    }

    public void loadPosts(int loadPage) {
        // The previous page is kept so a failed request restores it, and the next load-more
        // retries the same page.
        int prevPage = page;
        this.page = loadPage;

        ApiTask task = requestManager
                .getForumListByLabel(label.getId(), loadPage, 10)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        List<PostBean> postList = result.getParcelableList("postList");

                        // A missing list ends the refresh and clears the footer without touching
                        // existing posts.
                        if (null == postList) {
                            finishRefresh(0L, false);
                            ((PostListAdapter) adapter).clearFooter();
                            return;
                        }

                        // Page 0 replaces the whole list; later pages are merged in.
                        if (0 == loadPage) {
                            posts.clear();
                            posts.addAll(postList);
                            createAdapter().notifyDataSetChanged();
                            createAdapter().clearFooter();
                            finishRefresh(500L, false);
                        } else {
                            // An empty later page shows the end-of-list footer.
                            if (postList.size() == 0) {
                                createAdapter().showNoMoreData("没有更多了");
                            } else {
                                // 合并数据，刷新界面
                                UserDataUtils.mergeList(posts, postList, false, new UserDataUtils.ListChangeListener() {
                                    @Override
                                    public void onItemChanged(int index) {
                                        createAdapter().changeItem(index);
                                    }

                                    @Override
                                    public void onItemRangeInserted(int startIndex, int count) {
                                        createAdapter().insertItems(startIndex, count);
                                    }
                                });
                                ((PostListAdapter) adapter).resetFooter();
                            }
                        }
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean networkError) {
                        super.onFailure(result, true);
                        // Rolls the page back so the failed page is requested again.
                        page = prevPage;
                        if (0 == loadPage) {
                            finishRefresh(0L, true);
                        } else {
                            ((PostListAdapter) adapter).showLoadMoreButton();
                        }
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        requestTasks.remove(task);
                    }
                });
        requestTasks.add(task);

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            postponeEnterTransition();
        }
        loadCachedPosts();
        initTitleBar();
        setupRecyclerView();
        bindHeader();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        refreshIfNeeded();
    }

    @Override
    protected HeaderFooterAdapter createListAdapter() {
        return createAdapter();
    }

    @Override
    protected boolean isTransparentSwipe() {
        return true;
    }

    @Override
    protected View getHeaderView() {
        return createHeaderView();
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an expanded publish panel and only leaves the screen if none is open.
        if (isPanelExpanded()) {
            panel.hide(animationEnabled);
            return;
        }
        super.onBackPressed();
        exitToBottom();
    }


    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        ViewUtils.disableClickTemporarily(v);
        switch (v.getId()) {
            case R.id.btn_pulish:
                togglePublishPanel();
                break;
            case R.id.btn_pulish_default:
            case R.id.btn_pulish_vote:
                Intent intent = new Intent(this, PostPublishActivity.class);
                intent.putExtra("post_label", label);
                // The vote button opens the publisher with post_type 1; the default button with 0.
                intent.putExtra("post_type", v.getId() == R.id.btn_pulish_vote ? 1 : 0);
                startActivity(intent);
                enterFromTop();
                // Hides the panel with animation after the publisher starts.
                panel.hide(true);
                break;
            case R.id.bg_view:
                if (isPanelExpanded()) {
                    panel.hide(animationEnabled);
                }
                break;
            default:
        }
    }

    @Override
    public void onClick(Object object, View view, int position) {
        onPostItemClick((PostBean) object, view, position);
    }

    @Override
    protected void onDestroy() {
        if (panel != null) {
            // The panel is destroyed before the base class tears down.
            panel.destroy();
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (isPanelExpanded()) {
            panel.hide(true);
        }
        // Forces darkStatusBar to true, so the next applyHeaderFraction at or below 0.7 calls
        // updateStatusBarStyle again.
        darkStatusBar = true;
    }

    @Subscribe
    public void onPostChange(PostChangeEvent event) {
        PostBean post = event.getPost();
        if (post == null || null == adapter) {
            return;
        }

        // Events whose extra is this class name are ignored.
        if (getClass().getName().equals(event.getExtra())) {
            return;
        }
        List<PostLabelBean> labels = post.getLabels();
        boolean matched = false;
        if (null != labels) {
            // Only posts carrying this screen's label id are handled.
            for (PostLabelBean label1 : labels) {
                if (label.getId() == label1.getId()) {
                    matched = true;
                    break;
                }
            }
        }
        if (!matched) {
            return;
        }
        // Lookup relies on PostBean's equals; -1 means the post is not listed.
        int index = posts.indexOf(post);
        //delete action
        if (event.getAction() == 0) {
            if (index >= 0) {
                posts.remove(index);
                ((PostListAdapter) adapter).removeItem(index);

                // With fewer than three posts left, the header is reset to its unscrolled state.
                if (posts.size() < 3) {
                    onRecyclerScrolled(0);
                }
            }
        } else {
            if (index >= 0) {
                posts.set(index, post);
                ((PostListAdapter) adapter).changeItem(index);
            } else {
                // A post not yet listed is put at the top and the whole list is refreshed.
                posts.add(0, post);
                ((PostListAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        loadPosts(0);
    }

    @Override
    public void onLoadMore() {
        // Requests the page after the last one asked for.
        loadPosts(page + 1);
    }

}
