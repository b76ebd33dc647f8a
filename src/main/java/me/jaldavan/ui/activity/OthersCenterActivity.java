/*
 * Shows another user's profile page, built from a User passed in the launching intent.
 * shouldAbortCreate reads the extras, initData finishes when no user came in, and otherwise builds
 * the views in initViews, which ends with updateInfo. updateInfo refills every profile section
 * from the shared `user` field, which loadUserInfo replaces after pull-to-refresh or the optional
 * delayed refresh. The heart, score, gift, chat, report and blacklist actions each start an
 * ApiTask that is added to requestTasks and, in most cases, removed again in its onFinish
 * callback. Scrolling the page fades the title bar in and switches the back arrow and status bar
 * tone.
 */
package me.jaldavan.ui.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.allaren.image.ImageEngine;
import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.Priority;
import com.allaren.image.shaper.CircleImageShaper;
import com.allaren.image.shaper.RoundRectImageShaper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.EnterSource;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.imageloader.ImageShape;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.CarBean;
import me.jaldavan.model.bean.DegreeBean;
import me.jaldavan.model.bean.HouseBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostPhotoBean;
import me.jaldavan.model.event.HeartEvent;
import me.jaldavan.ui.activity.base.BaseRefreshActivity;
import me.jaldavan.ui.activity.base.TitleProvider;
import me.jaldavan.ui.activity.community.PostListActivity;
import me.jaldavan.ui.activity.msg.ChatActivity;
import me.jaldavan.ui.activity.other.ReportActivity;
import me.jaldavan.ui.activity.other.VideoPlayActivity;
import me.jaldavan.ui.adapter.AlbumAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter.OnItemClickListener;
import me.jaldavan.ui.view.center.CenterGiftItem;
import me.jaldavan.ui.view.center.CenterListInfoItem;
import me.jaldavan.ui.view.center.CenterUserInfoItem;
import me.jaldavan.ui.view.other.GiftPanel;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.AnimationEndListener;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.FlowLayout;
import me.jaldavan.widget.PlayRecordView;
import me.jaldavan.widget.ScrollNumberView;
import me.jaldavan.widget.ScrollView;
import me.jaldavan.widget.check.CheckStateView;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.ItemClickListener;
import me.jaldavan.widget.dialog.TipListDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.gift.GiftManager;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.panel.IPanel;
import me.jaldavan.widget.panel.PanelController;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;
import me.jaldavan.widget.recyclerview.snap.GravitySnapHelper;
import me.jaldavan.widget.refresh.RefreshHeader;
import me.jaldavan.widget.refresh.SvgRefreshHeader;
import me.jaldavan.widget.toast.ToastManager;

/**
 * The activity is itself the listener for the view clicks wired in initViews, for album item
 * clicks, for image preview lookups and for gift purchases. The public methods below that take a
 * single View (onClickGift, onClickHeart, onScore and others) are not called from within this
 * class.
 */
public class OthersCenterActivity extends BaseRefreshActivity<ScrollView>
        implements View.OnClickListener, AdoreImagePreview.PreviewClickListener, OnItemClickListener, TitleProvider,
        GiftPanel.PurchaseListener {

    /**
     * Ids passed to showDialog. onCreateDialog maps each one to the dialog it builds.
     */
    private static final int DIALOG_OTHER = 1;
    private static final int DIALOG_DETAILS = 2;

    private static final int DIALOG_BLACK = 3;

    /**
     * Negative means the avatars' resting offset has not been read yet. The first successful heart
     * response stores popHeartMeImage's translationX here, and both the pop animation and its
     * reset slide the avatars by this amount.
     */
    private float heartPopOffset = -1;

    /**
     * Tag containers for the hobby sections. updateHobbies fills them and hides any section that
     * ends up with no children.
     */
    private FlowLayout sportLayout, petLayout, foodLayout, footmarkLayout;

    private View degreeButton;
    private TextView degreeText, degreeUnitText;
    private View degreeArrow;
    /**
     * Holds the list built by showDegreeDetails. Its layout height is 0 while collapsed, and
     * onClick reads that to tell whether a tap expands it.
     */
    private ViewGroup degreeDetail;

    private View houseButton;
    private TextView houseText;
    private View houseArrow;
    private ViewGroup houseDetail;

    private View carButton;
    private TextView carText;
    private View carArrow;
    private ViewGroup carDetail;

    private CheckStateView heartCheckView;

    private View ratingLayout;
    private RatingBar ratingBar;
    private View popHeart;
    private AdoreImageView popHeartTaImage, popHeartMeImage;

    private View panelView;
    private GiftPanel giftPanel;
    private View bgCloseView;

    /**
     * Created in initData before initViews, so it is set before any request method below can run.
     */
    private UserApi userApi;

    /**
     * Stays null until the first onClickGift, which is why isPanelShown and onDestroy check it
     * first.
     */
    private PanelController panelController;

    /**
     * Tracks which back arrow tone is showing, so updateTitleAlpha can call updateStatusBar only
     * when the tone actually changes.
     */
    private boolean backArrowDark = false;

    /**
     * Measured height of the expanded degree list. It stays 0 until initDetailHeight runs once
     * after the first layout, and toggleExpand uses it as the expanded height.
     */
    private int detailHeight;

    private User user;
    private AlbumAdapter albumAdapter;

    /**
     * True while loadUserInfo's request is running and cleared in its onFinish. onRefresh and
     * refreshIfIdle skip starting another load while it is set.
     */
    private boolean loading = false;
    private final boolean initialFlag = false;
    /**
     * Taken from the "isrefresh" extra. When true, initData schedules a reload shortly after the
     * views are built.
     */
    private boolean isRefresh;
    /**
     * Starts as the title bar color resource, and updateTitleAlpha writes back the alpha-adjusted
     * result on every scroll step.
     */
    private int titleBarColor;

    /**
     * The album's URL list, given to AlbumAdapter in setupRecycler. updatePhotos changes this same
     * list and then calls notifyDataSetChanged, and album clicks build the preview lists from it.
     */
    private final ArrayList<String> photoUrls = new ArrayList<>();
    /**
     * Side length of one album photo in pixels, set by updateAlbumSize and used for the album row
     * height and the preview thumbnail URLs.
     */
    private int photoSize;

    private ScrollView scrollView;

    private CenterUserInfoItem userInfoItem;
    private AdoreImageView portraitView;
    private RecyclerView albumView;
    private View titleBar, shadowView;
    private TextView titleText;
    private ImageView backButton;
    private ScrollNumberView heartCountView;
    private TextView nameText;
    private FlowLayout baseInfoLayout, mateStandardLayout;

    /**
     * 40dp in pixels. It is the height of the house and car detail rows and the expanded height
     * passed to toggleExpand for both.
     */
    private final int rowHeight = DensityUtils.dp2px(40f);

    /**
     * Runs before the activity has a context of its own, so the title bar color is read through
     * the application context.
     */
    public OthersCenterActivity() {
        titleBarColor = App.appContext.getResources().getColor(R.color.title_bar);
    }

    /**
     * Precondition: `user` is non-null. The closing order matters: updateAlbumSize reads
     * albumView, setupRecycler then sets scrollView and albumAdapter, and updateInfo needs both of
     * these plus every view found above.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        userInfoItem = (CenterUserInfoItem) findViewById(R.id.view_user_info);
        View userInfoButton = findViewById(R.id.btn_more);

        // On the viewer's own profile, the bottom action bar and the more button are hidden.
        if (UserSession.isSameUser(user)) {
            findViewById(R.id.layout_bottom).setVisibility(View.GONE);
            userInfoButton.setVisibility(View.GONE);
            userInfoButton.setVisibility(View.GONE);
        }

        ViewUtils.setDefaultTouchFeedback(userInfoButton);
        ViewUtils.setBorderlessBackground(userInfoButton, true);

        portraitView = (AdoreImageView) findViewById(R.id.iv_portraits);
        albumView = (RecyclerView) findViewById(R.id.user_album);
        // With nested scrolling off, the horizontal album does not feed its scrolls to the outer
        // ScrollView. It starts GONE with whatever height updateAlbumSize sets.
        albumView.setNestedScrollingEnabled(false);
        albumView.setVisibility(View.GONE);

        heartCheckView = (CheckStateView) findViewById(R.id.check_heart);
        ViewUtils.setSelectableBackground(heartCheckView, true);

        View talkView = findViewById(R.id.fix_talk);
        ViewUtils.setDefaultTouchFeedback(talkView);
        ViewUtils.setSelectableBackground(talkView, true);

        View giftButton = findViewById(R.id.btn_gift);
        ViewUtils.setDefaultTouchFeedback(giftButton);
        ViewUtils.setSelectableBackground(giftButton, true);

        ratingLayout = findViewById(R.id.layout_rating);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);

        popHeart = findViewById(R.id.pop_heart);

        ViewUtils.setDefaultTouchFeedback(findViewById(R.id.btn_send_message));
        ViewUtils.setDefaultTouchFeedback(findViewById(R.id.btn_send_close));

        popHeartTaImage = (AdoreImageView) findViewById(R.id.iv_pop_heart_ta);
        // Casting to CircleImageShaper relies on ImageShape.CIRCLE having set a circle shaper.
        // Both pop avatars get a 1dp white outline.
        popHeartTaImage.setOptionsByName(ImageShape.CIRCLE);
        ((CircleImageShaper) popHeartTaImage.getOptions().getImageShaper())
                .setStroke(Color.WHITE, DensityUtils.dp2px(1f));

        popHeartMeImage = (AdoreImageView) findViewById(R.id.iv_pop_heart_me);
        popHeartMeImage.setOptionsByName(ImageShape.CIRCLE);
        ((CircleImageShaper) popHeartMeImage.getOptions().getImageShaper())
                .setStroke(Color.WHITE, DensityUtils.dp2px(1f));

        nameText = (TextView) findViewById(R.id.tv_name);

        baseInfoLayout = (FlowLayout) findViewById(R.id.flow_base_info);
        baseInfoLayout.setHorizontalSpacing(DensityUtils.dp2px(15f));
        baseInfoLayout.setVerticalSpacing(DensityUtils.dp2px(15f));

        titleBar = findViewById(R.id.title_bar);
        shadowView = findViewById(R.id.shadow);
        shadowView.setAlpha(0f);
        // On finger-up, the title bar blocks further clicks for 500ms, stops any fling and scrolls
        // the page back to the top. It returns false so the touch is not consumed and the bar's
        // other handling still runs.
        titleBar.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                ViewUtils.disableClickTemporarily(v, 500L);

                scrollView.fling(0);
                scrollView.smoothScrollTo(0, 0);
            }
            return false;
        });

        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.btn_back);

        // Clicks on these ids reach onClick(View), which switches on the view id.
        setClickListeners(this, new int[]{R.id.btn_user_info});

        View videoButton = findViewById(R.id.btn_video);
        videoButton.setOnClickListener(this);
        ViewUtils.setDefaultTouchFeedback(videoButton);

        degreeButton = findViewById(R.id.btn_degree);
        degreeText = (TextView) findViewById(R.id.tv_degree);
        degreeUnitText = (TextView) findViewById(R.id.tv_degree_unit);
        degreeArrow = findViewById(R.id.iv_degree_arrow);
        degreeDetail = (ViewGroup) findViewById(R.id.detail_degree);
        degreeButton.setOnClickListener(this);

        houseButton = findViewById(R.id.btn_house);
        houseText = (TextView) findViewById(R.id.tv_house);
        houseArrow = findViewById(R.id.iv_house_arrow);
        houseDetail = (ViewGroup) findViewById(R.id.detail_house);
        houseButton.setOnClickListener(this);

        carButton = findViewById(R.id.btn_car);
        carText = (TextView) findViewById(R.id.tv_car);
        carArrow = findViewById(R.id.iv_car_arrow);
        carDetail = (ViewGroup) findViewById(R.id.detail_car);
        carButton.setOnClickListener(this);

        mateStandardLayout = (FlowLayout) findViewById(R.id.flow_mate_standard);
        mateStandardLayout.setHorizontalSpacing(DensityUtils.dp2px(10f));
        mateStandardLayout.setVerticalSpacing(DensityUtils.dp2px(10f));

        sportLayout = (FlowLayout) findViewById(R.id.flow_sport);
        sportLayout.setHorizontalSpacing(DensityUtils.dp2px(10f));
        sportLayout.setVerticalSpacing(DensityUtils.dp2px(10f));

        petLayout = (FlowLayout) findViewById(R.id.flow_pet);
        petLayout.setHorizontalSpacing(DensityUtils.dp2px(10f));
        petLayout.setVerticalSpacing(DensityUtils.dp2px(10f));

        foodLayout = (FlowLayout) findViewById(R.id.flow_food);
        foodLayout.setHorizontalSpacing(DensityUtils.dp2px(10f));
        foodLayout.setVerticalSpacing(DensityUtils.dp2px(10f));

        footmarkLayout = (FlowLayout) findViewById(R.id.flow_footmark);
        footmarkLayout.setHorizontalSpacing(DensityUtils.dp2px(10f));
        footmarkLayout.setVerticalSpacing(DensityUtils.dp2px(10f));

        heartCountView = (ScrollNumberView) findViewById(R.id.tv_heart_count);

        panelView = findViewById(R.id.layout_panel);
        giftPanel = (GiftPanel) findViewById(R.id.layout_gift);
        giftPanel.setPurchaseListener(this);
        bgCloseView = findViewById(R.id.bg_close);
        // Tapping the dimmed background behind the gift panel closes it through onClick's bg_close
        // case.
        bgCloseView.setOnClickListener(this);

        setClickListeners(this, new int[]{R.id.btn_user_post});

        // The album height needs photoSize, so updateAlbumSize runs first. The adapter built in
        // setupRecycler needs that size too, and it must exist before updateInfo reaches
        // updatePhotos.
        updateAlbumSize();
        setupRecycler();
        updateInfo();

        // 为刷新头部加上状态栏位移
        setupRefreshOffset();
    }

    /**
     * Adds the status bar height to the refresh header's offset, presumably so the header clears
     * the status bar. Header types other than SvgRefreshHeader are left as they are. Because the
     * offset is added with +=, this must run only once for each header.
     */
    private void setupRefreshOffset() {
        RefreshHeader refreshHeader = getRefreshLayout().getHeader();
        if (refreshHeader instanceof SvgRefreshHeader) {
            int offset = StatusBarUtils.getStatusBarHeight(App.appContext);
            ((SvgRefreshHeader) refreshHeader).refreshOffset += offset;
        }
    }

    /**
     * Besides wiring the album list, this finds scrollView. It turns on pull-to-refresh only, with
     * load-more off, and attaches the listener that drives the title bar fade.
     */
    private void setupRecycler() {
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        scrollView.setRefreshEnabled(true);
        scrollView.setLoadMoreEnabled(false);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {

            // Computed on the first scroll event with a nonzero result, once the title bar has a
            // measured height. For example, a 1080px-wide screen with a 168px title bar gives 912:
            // alpha stays 0 below 456, is (684-456)/456 = 0.5 at scrollY 684, and reaches 1 at 912
            // and above.
            int threshold;

            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (threshold == 0) {
                    threshold = ViewUtils.getScreenWidthDefault() - titleBar.getHeight();
                }
                if (scrollY > threshold) {
                    updateTitleAlpha(1f);
                } else {
                    if (scrollY < threshold / 2) {
                        updateTitleAlpha(0f);
                    } else {
                        updateTitleAlpha((scrollY - threshold / 2) * 1f / (threshold / 2));
                    }
                }
            }
        });

        // START snapping lines the nearest photo up with the list's left edge after a horizontal
        // fling or drag ends.
        albumView.setLayoutManager(new FixLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        new GravitySnapHelper(Gravity.START).attachToRecyclerView(albumView);
        albumAdapter = new AlbumAdapter(albumView, this, photoUrls, photoSize, false);
        albumAdapter.setItemClickListener(this);
        albumView.setAdapter(albumAdapter);
    }

    /**
     * Passes backArrowDark to StatusBarUtils.setLightStatusBar, so the status bar tone follows the
     * back arrow tone chosen in updateTitleAlpha.
     */
    private void updateStatusBar() {
        StatusBarUtils.setLightStatusBar(this, backArrowDark);
    }

    /**
     * Rebuilds every profile section from `user`. Each section either fills its views or hides
     * them, so this can run again after loadUserInfo replaces `user` or when onResume fires. The
     * isDestroyed check covers calls from request callbacks that arrive after the activity is
     * gone.
     */
    private void updateInfo() {
        if (isDestroyed()) {
            return;
        }

        titleText.setText(user.getNick());
        userInfoItem.setUser(user);
        nameText.setText(UserDataUtils.maskName(user.getName()));
        heartCountView.setNumber(user.getHeartCount(), false);
        // Heart states 1 and 3 both count as hearted here, the same test onClickHeart applies to
        // its response.
        heartCheckView.setChecked(user.getHeartState() == 1 || user.getHeartState() == 3);
        ViewUtils.fillUserTags(baseInfoLayout, user);

        View titleVoiceView = findView(R.id.title_voice);
        PlayRecordView recordView = (PlayRecordView) findView(R.id.view_record);
        // The record view's tag is the voice URL, or null when the user has none, so no URL from
        // an earlier fill is left on it.
        String voiceUrl = null;
        if (TextUtils.isEmpty(user.getVoice())) {
            titleVoiceView.setVisibility(View.GONE);
            recordView.setVisibility(View.GONE);
        } else {
            titleVoiceView.setVisibility(View.VISIBLE);
            recordView.setVisibility(View.VISIBLE);
            recordView.setDuration(StringUtils.parseVoiceDuration(user.getVoice()));
            voiceUrl = user.getVoice();
        }
        recordView.setTag(voiceUrl);

        TextView signTextView = (TextView) findView(R.id.tv_sign);
        View signTitle = findView(R.id.title_to_sign);
        if (TextUtils.isEmpty(user.getToSay())) {
            signTextView.setVisibility(View.GONE);
            signTitle.setVisibility(View.GONE);
        } else {
            signTitle.setVisibility(View.VISIBLE);
            signTextView.setVisibility(View.VISIBLE);
            signTextView.setText(user.getToSay());
        }

        TextView certificateView = (TextView) findView(R.id.tv_info_family);
        View certificateTitle = findView(R.id.title_family);
        if (TextUtils.isEmpty(user.getFamilySituation())) {
            certificateView.setVisibility(View.GONE);
            certificateTitle.setVisibility(View.GONE);
        } else {
            certificateTitle.setVisibility(View.VISIBLE);
            certificateView.setVisibility(View.VISIBLE);
            certificateView.setText(user.getFamilySituation());
        }

        TextView leisureView = (TextView) findView(R.id.tv_info_leisure);
        View leisureTitle = findView(R.id.title_leisure);
        if (TextUtils.isEmpty(user.getFreeTime())) {
            leisureView.setVisibility(View.GONE);
            leisureTitle.setVisibility(View.GONE);
        } else {
            leisureTitle.setVisibility(View.VISIBLE);
            leisureView.setVisibility(View.VISIBLE);
            leisureView.setText(user.getFreeTime());
        }

        // When the user has no mate standard tags, a placeholder button is shown in place of the
        // empty flow layout.
        ViewUtils.fillMateStandardTags(mateStandardLayout, user.getMateStandard());
        if (mateStandardLayout.getChildCount() > 0) {
            mateStandardLayout.setVisibility(View.VISIBLE);
            findView(R.id.btn_no_meta_standard).setVisibility(View.GONE);
        } else {
            mateStandardLayout.setVisibility(View.GONE);
            findView(R.id.btn_no_meta_standard).setVisibility(View.VISIBLE);
        }

        // The video button is shown only when a video URL exists and the video state is 1.
        // Otherwise it is INVISIBLE rather than GONE, so it keeps its layout space.
        if (StringUtils.isEmpty(user.getVideo()) || user.getVideoState() != 1) {
            findView(R.id.btn_video).setVisibility(View.INVISIBLE);
        } else {
            findView(R.id.btn_video).setVisibility(View.VISIBLE);
        }

        // The sections below each read `user` and decide their own visibility. updatePhotos comes
        // last and relies on albumAdapter from setupRecycler.
        updateBackground();
        updateHobbies();

        updateDegreeList();
        updateHouseList();
        updateCarList();

        updateScoreButton();
        updateGifts();
        updatePhotos();

        updatePostPreview();
    }


    /**
     * Shows a preview of the user's latest post: the post count, the text (or "..." when it is
     * empty) and the first photo if there is one. Both the entry and its title are hidden when the
     * count is 0 or no post came back.
     */
    private void updatePostPreview() {
        int postCount = user.getLatelyPostCount();
        PostBean postBean = user.getLatelyPost();

        if (postCount == 0 || postBean == null) {
            findView(R.id.btn_user_post).setVisibility(View.GONE);
            findView(R.id.title_post).setVisibility(View.GONE);
            return;
        }

        findView(R.id.btn_user_post).setVisibility(View.VISIBLE);
        findView(R.id.title_post).setVisibility(View.VISIBLE);

        AdoreImageView postImageView = (AdoreImageView) findView(R.id.iv_post);
        TextView postTextView = (TextView) findView(R.id.tv_post_content);
        TextView postCountView = (TextView) findView(R.id.tv_post_count);

        postCountView.setText(String.valueOf(postCount));

        String content = postBean.getContent();
        postTextView.setText(TextUtils.isEmpty(content) ? "..." : content);

        List<PostPhotoBean> photoList = postBean.getPhotos();
        if (photoList != null && !photoList.isEmpty()) {
            PostPhotoBean photo = photoList.get(0);

            ViewGroup.LayoutParams layoutParams = postImageView.getLayoutParams();

            postImageView.setVisibility(View.VISIBLE);
            // Applying the shape name first and then adjusting the options sets the thumbnail's
            // look. It gets a 4dp round-rect shaper, GIF decoding and disk caching of the
            // processed image.
            postImageView.setOptionsByName(ImageShape.ROUND_RECT);
            postImageView.setShowImageFrom(false);
            postImageView.getOptions()
                    .setLoadingImage(ImageLoader.loadingPlaceholder)
                    .setErrorImage(ImageLoader.loadingPlaceholder)
                    .setImageShaper(new RoundRectImageShaper(DensityUtils.dp2px(4f)))
                    .setDecodeGif(true)
                    .setCorrectOrientation(true)
                    .setCacheProcessedImageInDisk(true);

            // GIFs are requested as the original URL with no rewrite. Other photos get a URL built
            // from the photo's own dimensions and the image view's layout size, and resolveUrl
            // returns the final string to load.
            ImageRequest request = new ImageRequest(photo.getUrl());
            request.setNoUrlRewrite(photo.isGif()).setForceOriginal(photo.isGif())
                    .setRowSize(photo.getWidth(), photo.getHeight())
                    .setSize(layoutParams.width, layoutParams.height);
            postImageView.displayImage(request.resolveUrl());

        } else {
            postImageView.setVisibility(View.GONE);
        }
    }

    /**
     * The gift title copies whatever visibility CenterGiftItem.setData gave the gift item, so both
     * show or hide together.
     */
    private void updateGifts() {
        CenterGiftItem giftItem = (CenterGiftItem) findView(R.id.info_gift);
        giftItem.setData(user);
        findView(R.id.title_gift).setVisibility(giftItem.getVisibility());
    }

    /**
     * An image state of 0 selects small-image mode. On a 1080px screen that means a 270px blurred
     * square, no long-press save and a head_state badge. Any other state loads a 1080px plain
     * square. The load is given HIGH priority so the portrait is fetched ahead of other images.
     */
    private void updateBackground() {
        updateHeadState();

        boolean smallImageMode = user.getImgUrlState() == 0;
        int size = ViewUtils.getScreenWidthDefault();
        size = smallImageMode ? size / 4 : size;

        ImageRequest request = new ImageRequest(user.getImgUrl(), size, size);

        portraitView.setOptionsByName(smallImageMode ? ImageShape.RECT_BLUR : ImageShape.RECT);
        portraitView.getOptions().setLowQuality(true)
                .setResize(size, size)
                .setLoadingImage(ImageLoader.loadingIndicator)
                .setErrorImage(ImageLoader.loadingIndicator)
                .setMaxSize(size, size);

        portraitView.setShowImageFrom(false);
        portraitView.setShowPressedStatus(true);
        portraitView.setShowDownloadProgressEnabled(true);
        portraitView.setClickRetryOnError(true);
        portraitView.setClickRetryOnPauseDownload(true);

        LoadRequest task = portraitView.displayImage(request.resolveUrl());
        if (task != null) {
            task.setPriority(Priority.HIGH);
        }

        // Long-press saving is offered only for the full-size portrait. Passing null removes a
        // listener set by an earlier call.
        portraitView.setOnLongClickListener(smallImageMode ? null : this::onImageLongClick);
    }

    /**
     * The badge shares updateBackground's small-image test. It uses INVISIBLE rather than GONE, so
     * the header layout does not shift.
     */
    private void updateHeadState() {
        boolean showHeadState = user.getImgUrlState() == 0;
        findViewById(R.id.head_state).setVisibility(showHeadState ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * The score button appears only on other users' pages, only while the viewer has given no
     * score yet (0 or below) and only when the portrait is not in small-image mode. onScore calls
     * this again after scoring, which hides the button.
     */
    private void updateScoreButton() {
        View scoreBtn = findView(R.id.btn_score);
        if (UserSession.isSameUser(user)) {
            scoreBtn.setVisibility(View.GONE);
        } else {
            boolean show = user.getFaceScoreByMe() <= 0 && user.getImgUrlState() != 0;
            scoreBtn.setVisibility(show ? View.VISIBLE : View.GONE);
            ViewUtils.setDefaultTouchFeedback(scoreBtn);
            ViewUtils.setDefaultTouchFeedback(findView(R.id.bt_score_sure));
        }
    }

    /**
     * Saves a full-screen-width download of the portrait. Returning false leaves the long-click
     * unconsumed.
     */
    private boolean onImageLongClick(View v) {
        String imageUrl = user.getImgUrl();

        ViewUtils.saveImage(this,
                StringUtils.getDownloadImageUrl(imageUrl, ViewUtils.getScreenWidthDefault()));

        return false;
    }

    /**
     * Fills the four tag sections and the three list sections, counting the tag sections with
     * children and the list sections whose setHobbies returned true. The shared hobby title is
     * hidden only when all seven sections are empty.
     */
    private void updateHobbies() {
        int visibleCount = 0;

        ViewUtils.fillHobbyTags(foodLayout, user.getDeliciousFoodListForOther());
        if (foodLayout.getChildCount() > 0) {
            findView(R.id.layout_food).setVisibility(View.VISIBLE);
            visibleCount++;
        } else {
            findView(R.id.layout_food).setVisibility(View.GONE);
        }

        ViewUtils.fillHobbyTags(footmarkLayout, user.getTravelListForOther());
        if (footmarkLayout.getChildCount() > 0) {
            findView(R.id.layout_footmark).setVisibility(View.VISIBLE);
            visibleCount++;
        } else {
            findView(R.id.layout_footmark).setVisibility(View.GONE);
        }

        ViewUtils.fillHobbyTags(petLayout, user.getPetListForOther());
        if (petLayout.getChildCount() > 0) {
            findView(R.id.layout_pet).setVisibility(View.VISIBLE);
            visibleCount++;
        } else {
            findView(R.id.layout_pet).setVisibility(View.GONE);
        }

        ViewUtils.fillHobbyTags(sportLayout, user.getSportListForOther());
        if (sportLayout.getChildCount() > 0) {
            findView(R.id.layout_sport).setVisibility(View.VISIBLE);
            visibleCount++;
        } else {
            findView(R.id.layout_sport).setVisibility(View.GONE);
        }

        if (((CenterListInfoItem) findView(R.id.list_movie)).setHobbies(user.getMovieListForOther())) {
            visibleCount++;
        }
        if (((CenterListInfoItem) findView(R.id.list_music)).setHobbies(user.getMusicListForOther())) {
            visibleCount++;
        }
        if (((CenterListInfoItem) findView(R.id.list_book)).setHobbies(user.getBookListForOther())) {
            visibleCount++;
        }

        findView(R.id.title_hobby).setVisibility(visibleCount != 0 ? View.VISIBLE : View.GONE);
    }


    /**
     * The title text fades with alpha, while the shadow only reaches half of it. Above 0.70 the
     * back arrow turns black, and otherwise white. updateStatusBar is called only when that tone
     * flips, not on every scroll step.
     */
    private void updateTitleAlpha(float alpha) {
        titleBarColor = DensityUtils.adjustAlpha(titleBarColor, alpha);
        titleBar.setBackgroundColor(titleBarColor);
        titleText.setAlpha(alpha);
        shadowView.setAlpha(alpha / 2);

        if (alpha > 0.70f) {
            backButton.setImageResource(R.drawable.ic_back_arrow_black_shadow);

            if (!backArrowDark) {
                backArrowDark = true;
                updateStatusBar();
            }
        } else {
            backButton.setImageResource(R.drawable.ic_back_arrow_white_shadow);

            if (backArrowDark) {
                backArrowDark = false;
                updateStatusBar();
            }
        }
    }


    /**
     * Builds one row per degree: "school / degree name" with its type beneath. Every row after the
     * first has a 13dp top margin. The rows replace degreeDetail's content, and the measure is
     * posted so it runs after layout. The rows are inflated against degreeDetail so they get its
     * LayoutParams type, and the cast then requires that type to be LinearLayout.LayoutParams.
     */
    private void showDegreeDetails(final List<DegreeBean> degreeBeanList) {
        final LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(DensityUtils.dp2px(35f), DensityUtils.dp2px(13f),
                DensityUtils.dp2px(35f), DensityUtils.dp2px(13f));

        for (int i = 0; i < degreeBeanList.size(); i++) {
            DegreeBean degreeBean = degreeBeanList.get(i);
            View detailItem = LayoutInflater.from(this).inflate(R.layout.item_degree_detail, degreeDetail, false);
            TextView nameText = (TextView) detailItem.findViewById(R.id.tv_name);
            TextView typeText = (TextView) detailItem.findViewById(R.id.tv_type);

            nameText.setText(degreeBean.getSchool() + " / " + UserDataUtils.getDegreeName(degreeBean.getDegree()));
            typeText.setText(UserDataUtils.degreeTypeName(degreeBean.getDegreeType()));

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) detailItem.getLayoutParams();
            params.gravity = Gravity.TOP;
            if (i > 0) {
                params.setMargins(0, DensityUtils.dp2px(13f), 0, 0);
            }
            detailItem.setLayoutParams(params);

            layout.addView(detailItem);
        }

        degreeDetail.removeAllViews();
        degreeDetail.addView(layout);

        // init detail height
        layout.post(() -> initDetailHeight(layout));
    }

    /**
     * Groups houses by district name, keeping the order in which districts first appear, and
     * counts each one. For the districts [A, B, A, C, D] this gives A=2, B=1, C=1, D=1. A/2 and
     * B/1 are shown, followed by the ellipsis label, and the rest are dropped. The row is
     * rowHeight tall and right-aligned.
     */
    private void showHouseDetails(final List<HouseBean> houseBeanList) {
        final LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layout.setPadding(0, 0, DensityUtils.dp2px(36f), 0);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight));

        Map<String, Integer> houseCountMap = new LinkedHashMap<>();

        for (HouseBean bean : houseBeanList) {
            String location = UserDataUtils.getDistrictName(bean.getLocation());

            Integer count = houseCountMap.get(location);
            if (count == null) {
                count = 1;
            } else {
                count += 1;
            }
            houseCountMap.put(location, count);
        }

        int i = 0;
        for (String location : houseCountMap.keySet()) {
            TextView houseText = new TextView(activity);
            houseText.setTextAppearance(activity, R.style.font_black_middle);

            // Only the first two groups are spelled out, and the third becomes an ellipsis. The
            // loop stops after the third, so no later group is added.
            String countTxt = getString(R.string.unit_house,
                    i == 2 ? "……" : location + " / " + houseCountMap.get(location));

            houseText.setText(countTxt);
            houseText.setPadding(DensityUtils.dp2px(15f), 0, 0, 0);
            layout.addView(houseText);
            i++;
            if (i > 2) {
                break;
            }
        }

        houseDetail.removeAllViews();
        houseDetail.addView(layout);
    }

    /**
     * The summary uses the first degree with type 1 and state 1, and stops there. Failing that, it
     * uses the last degree with state 1. For example, [X(type 2), Z(type 2)], both with state 1,
     * shows Z. If no entry has state 1, both texts stay empty while the button and the full detail
     * list still show.
     */
    private void updateDegreeList() {
        List<DegreeBean> degreeBeanList = user.getDegreeList();
        if (degreeBeanList != null && degreeBeanList.size() > 0) {
            String degreeTxt = "";
            String degreeUnitTxt = "";

            for (DegreeBean degreeBean : degreeBeanList) {
                if (degreeBean.getDegreeType() == 1 && degreeBean.getState() == 1) {
                    degreeTxt = degreeBean.getSchool();
                    degreeUnitTxt = " / " + UserDataUtils.getDegreeName(degreeBean.getDegree());
                    break;
                } else if (degreeBean.getState() == 1) {
                    degreeTxt = degreeBean.getSchool();
                    degreeUnitTxt = " / " + UserDataUtils.getDegreeName(degreeBean.getDegree());
                }
            }

            showDegreeDetails(degreeBeanList);

            degreeButton.setVisibility(View.VISIBLE);

            degreeText.setText(degreeTxt);
            degreeUnitText.setText(degreeUnitTxt);
        } else {
            degreeButton.setVisibility(View.GONE);
        }
    }


    /**
     * The summary shows the total number of cars. The per-brand breakdown goes into the
     * collapsible carDetail.
     */
    private void updateCarList() {
        List<CarBean> carBeanList = user.getCarList();
        if (carBeanList != null && carBeanList.size() > 0) {
            carButton.setVisibility(View.VISIBLE);
            carText.setText(getString(R.string.unit_car, String.valueOf(carBeanList.size())));

            showCarDetails(carBeanList);
        } else {
            carButton.setVisibility(View.GONE);
        }
    }

    /**
     * Counts cars per brand in first-seen order, using the same three-label scheme as
     * showHouseDetails: two "brand / count" labels, then an ellipsis label. Labels here get 16dp
     * of left padding.
     */
    private void showCarDetails(final List<CarBean> carBeanList) {
        final LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layout.setPadding(0, 0, DensityUtils.dp2px(36f), 0);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                rowHeight));

        Map<String, Integer> carCountMap = new LinkedHashMap<>();

        for (CarBean bean : carBeanList) {
            String brandName = bean.getBrand();
            Integer brandCount = carCountMap.get(brandName);
            if (brandCount == null) {
                brandCount = 1;
            } else {
                brandCount += 1;
            }
            carCountMap.put(brandName, brandCount);
        }

        int i = 0;
        for (String brand : carCountMap.keySet()) {
            TextView carText = new TextView(activity);
            carText.setTextAppearance(activity, R.style.font_black_middle);

            String countTxt = getString(R.string.unit_car,
                    i == 2 ? "……" : brand + " / " + carCountMap.get(brand));

            carText.setText(countTxt);
            carText.setPadding(DensityUtils.dp2px(16f), 0, 0, 0);
            layout.addView(carText);
            i++;
            if (i > 2) {
                break;
            }
        }

        carDetail.removeAllViews();
        carDetail.addView(layout);
    }

    /**
     * The summary shows the total number of houses. The per-district breakdown goes into the
     * collapsible houseDetail.
     */
    private void updateHouseList() {
        List<HouseBean> houseBeanList = user.getHouseList();
        if (houseBeanList != null && houseBeanList.size() > 0) {
            houseButton.setVisibility(View.VISIBLE);
            houseText.setText(getString(R.string.unit_house, String.valueOf(houseBeanList.size())));

            showHouseDetails(houseBeanList);
        } else {
            houseButton.setVisibility(View.GONE);
        }
    }


    /**
     * Fits about four photos and a sliver of the next across the screen. On a 1080px screen at
     * density 3, the gap is 6px, which gives 1080 - 30 = 1050 and 1050 / 4.1 = 256 px per photo.
     * The album row is then 256 + 12 = 268px tall when there are photos, and 0 otherwise.
     */
    private void updateAlbumSize() {
        int photoGap = DensityUtils.dp2px(2f);
        int totalWidth = ViewUtils.getScreenWidthDefault() - photoGap * 5;
        photoSize = (int) (totalWidth * 1.0 / 4.1);

        ViewGroup.LayoutParams layoutParams = albumView.getLayoutParams();
        int photoCount = user.getPhotosList() != null ? user.getPhotos().size() : 0;
        layoutParams.height = photoCount > 0 ? photoSize + DensityUtils.dp2px(4f) : 0;
        albumView.setLayoutParams(layoutParams);
    }

    /**
     * If the URLs are unchanged, the adapter is only notified. A new non-empty list replaces
     * photoUrls and the row grows from 0 to full height over 400ms. An empty list collapses the
     * row over 50ms and clears photoUrls only when the animation ends, so the old photos stay
     * visible while it shrinks.
     */
    private void updatePhotos() {
        List<String> newPhotos = user.getPhotos();
        if (photoUrls.equals(newPhotos)) {
            if (albumAdapter != null) {
                albumAdapter.notifyDataSetChanged();
            }
            return;
        }

        int finalHeight = photoSize + DensityUtils.dp2px(4f);
        if (newPhotos.size() > 0) {
            photoUrls.clear();
            photoUrls.addAll(newPhotos);
            albumAdapter.notifyDataSetChanged();

            ViewUtils.animateHeight(albumView, 0, finalHeight, null, 400);
        } else {
            ViewUtils.animateHeight(albumView, finalHeight, 0, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    super.onAnimationEnd(animator);
                    photoUrls.clear();
                    albumAdapter.notifyDataSetChanged();
                }
            }, 50);
        }
    }

    /**
     * When this page was entered from a chat, going back returns to that chat instead of opening
     * another one. Otherwise the server decides through checkCanChat: true opens ChatActivity with
     * `user`, and false shows a tip dialog.
     */
    private void openChat() {
        if (fromSource == EnterSource.FROM_CHAT.getValue()) {
            onBackPressed();
            return;
        }

        ApiTask task = new MessageApi(activity).checkCanChat(user.getUid())
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        if (result.getBooleanWithDefault("canChat", false)) {
                            Intent intent = new Intent(activity, ChatActivity.class);
                            intent.putExtra("user", user);
                            startActivity(intent);
                            enterFromRight();

                            EventTracker.trackToTalk(App.appContext, EventTracker.ChatSource.OTHER_CENTER);
                        } else {
                            List<String> tips = result.getStringList("tips");
                            String title = result.getString("title");
                            int maxTimes = result.getInt("maxTimes");
                            // Falls back to local strings when the server sends no title or tips.
                            // The fallback title is formatted with maxTimes from the response.
                            if (TextUtils.isEmpty(title)) {
                                title = getString(R.string.dialog_chat_times_limit_sub_text, "" + maxTimes);
                            }
                            if (tips == null || tips.isEmpty()) {
                                tips = new ArrayList<>();
                                tips.add(getString(R.string.dialog_chat_times_limit_text));
                            }
                            new TipListDialog(OthersCenterActivity.this, title, tips).show();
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

    /**
     * The user's uid, or null before `user` is set.
     */
    public String getTitleKey() {
        if (user != null) {
            return user.getUid();
        }
        return null;
    }

    /**
     * Gives the image preview the album view at a preview index, so the preview can link to it.
     * Returns null when that position has no bound view holder, for example when it is scrolled
     * off screen. The cast requires each album item view to be an ImageView.
     */
    @Override
    public ImageView findImageView(String url, int idx) {
        RecyclerView.ViewHolder viewHolder = albumView.findViewHolderForAdapterPosition(idx);
        if (viewHolder != null) {
            return (ImageView) viewHolder.itemView;
        }
        return null;
    }

    private void scrollToTop() {
        scrollView.fling(0);
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * The delayed start scheduled by initData uses this, so it does nothing when a reload is
     * already running.
     */
    private void refreshIfIdle() {
        if (!loading) {
            loadUserInfo(false);
        }
    }

    /**
     * Runs only while detailHeight is 0. It stores the list's measured height, then sets
     * degreeDetail's height to 0 and makes it visible, so the section starts collapsed and
     * toggleExpand can open it to detailHeight. Later calls keep the first measured value.
     */
    private void initDetailHeight(LinearLayout layout) {
        if (detailHeight == 0) {
            detailHeight = layout.getHeight();

            ViewGroup.LayoutParams lp = degreeDetail.getLayoutParams();
            lp.height = 0;
            degreeDetail.setLayoutParams(lp);
            degreeDetail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces `user` only when the response carries one, but reruns updateInfo either way. Both
     * success and failure end the refresh animation after 500ms, with the boolean marking failure.
     * onFinish clears `loading` for the next reload.
     */
    private void loadUserInfo(boolean forceRefresh) {
        loading = true;
        ApiTask task = userApi.getUserInfo(user.getUid(), forceRefresh)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        User newUser = (User) result.getParcelable("user");
                        if (newUser != null) {
                            user = newUser;
                        }
                        updateInfo();
                        finishRefresh(500L, false);
                        super.onSuccess(result);
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean defaultHandle) {
                        // Passes true whatever the caller gave, so the listener's default failure
                        // handling always runs.
                        super.onFailure(result, true);
                        finishRefresh(500L, true);
                    }

                    @Override
                    public void onFinish(ApiTask apiTask) {
                        super.onFinish(apiTask);
                        requestTasks.remove(apiTask);
                        loading = false;
                    }
                });

        requestTasks.add(task);
    }

    public void onGiftSelected(int buyId, int count) {
    }

    /**
     * Shows a loading message on the gift panel, with a "payment completed" prefix when isPayed is
     * true, then closes the panel and sends the gift. On success, GiftManager gets the gifts the
     * server still lists as usable and a chat opens. onFinish always dismisses the loading
     * message.
     */
    @Override
    public void onPurchase(int buyId, int count, boolean isPayed) {
        giftPanel.showLoading((isPayed ? "支付完成，" : "") + "礼物发送中...");
        if (isPanelShown()) {
            panelController.hide(true);
        }

        ApiTask task = new MessageApi(activity).sendGift(user, buyId, count)
                .startWithListener(new DefaultTaskListener() {

                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);

                        // The gift list and the chat opening below need a live activity, so a late
                        // response after destruction stops here.
                        if (isDestroyed()) {
                            return;
                        }

                        ArrayList buyIds = result.getParcelableList("usableGifts");
                        GiftManager.getInstance().updateBuyIds(buyIds);

                        openChat();
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean defaultHandle) {
                        super.onFailure(result, true);
                        int code = result.getCode();
                        // Only these three server codes make GiftManager reload its gift list.
                        // Other failures get only the default handling.
                        if (code == 60001 || code == 50003 || code == 60003) {
                            GiftManager.getInstance().refreshGifts();
                        }
                    }

                    @Override
                    public void onFinish(ApiTask apiTask) {
                        super.onFinish(apiTask);
                        giftPanel.dismissLoading();
                    }
                });
    }

    /**
     * Reads the extras before the layout exists and always returns false. A missing user is
     * handled later in initData.
     */
    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        user = getIntent().getParcelableExtra("user");
        isRefresh = getIntent().getBooleanExtra("isrefresh", false);
        isShareElementTransition();

        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_others_center;
    }

    /**
     * Finishing right away when no user was passed keeps initViews and updateInfo from ever
     * running with a null `user`.
     */
    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        if (user == null) {
            finish();
            return;
        }

        userApi = new UserApi(activity);

        initViews();

        // The 300ms delay lets the first screen draw from the intent's User before the reload
        // starts. refreshIfIdle skips it when a reload is already running.
        if (isRefresh) {
            ThreadUtils.runOnMainThread(this::refreshIfIdle, 300L);
        }

        // A shared-element entry waits here and is resumed in onFirstFocus, after the window first
        // gains focus.
        if (isShareElementTransition()) {
            postponeEnterTransition();
        }
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();

        if (isShareElementTransition()) {
            startPostponedEnterTransition();
        }
    }

    /**
     * Fades out the heart pop. The avatars go back to opposite offsets (the other user's image at
     * minus heartPopOffset, the viewer's at plus), undoing the slide that left both at 0. Their
     * alpha is not reset, because the next pop animation sets it again.
     */
    public void closeHeartPop(final View maskView) {
        ViewUtils.disableClickTemporarily(maskView);
        ViewUtils.fadeOutView(popHeart, 300);

        popHeartTaImage.setTranslationX(-heartPopOffset);
        popHeartMeImage.setTranslationX(heartPopOffset);
    }

    public void closePanel(View view) {
        if (isPanelShown()) {
            panelController.hide(true);
        }
    }

    public void goneRating(View scoreView) {
        ViewUtils.disableClickTemporarily(scoreView);
        ViewUtils.fadeOutView(ratingLayout, 300);
    }

    /**
     * The panel counts as shown in controller states 2 and 3, and never before the first gift
     * click has created the controller.
     */
    protected boolean isPanelShown() {
        return panelController != null && (panelController.getState() == 2 || panelController.getState() == 3);
    }

    /**
     * Only a successful result for request 1001 is passed on to the gift panel's payment handling.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1001 && giftPanel != null) {
            giftPanel.onPayResult(resultCode);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back closes an open gift panel first. Only when it is closed does the activity leave, using
     * the left-side transition.
     */
    @Override
    public void onBackPressed() {
        if (isPanelShown()) {
            panelController.hide(true);
        } else {
            super.onBackPressed();
            enterFromLeft();
        }
    }

    @Override
    public void onClick(View view) {
        // Each clicked view is disabled for a moment, which blocks repeated taps from starting the
        // same action twice.
        ViewUtils.disableClickTemporarily(view);

        switch (view.getId()) {
            case R.id.btn_video:
                EventTracker.trackViewVideo(activity);
                // Without a connection, an error toast is shown and the video player is not
                // opened.
                if (!NetworkUtils.isConnected(App.appContext)) {
                    ToastManager.showErrorRes(R.string.toast_net_error);
                    break;
                }

                VideoPlayActivity.launch(this, user.getVideo(), user.getVideoThumbnail());
                break;

            case R.id.btn_user_info:
                EventTracker.trackViewInfo(activity);
                Intent intent = new Intent(activity, UserInfoActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
                enterFromRight();
                break;

            case R.id.btn_degree:
                // A height of 0 means the section is collapsed, so the view event is tracked only
                // when a tap expands it, not when it collapses. The car and house cases below work
                // the same way with rowHeight.
                if (degreeDetail.getLayoutParams().height == 0) {
                    EventTracker.trackViewDegree(activity);
                }
                ViewUtils.toggleExpand(degreeDetail, degreeArrow, detailHeight);
                break;

            case R.id.btn_car:
                if (carDetail.getLayoutParams().height == 0) {
                    EventTracker.trackViewCar(activity);
                }
                ViewUtils.toggleExpand(carDetail, carArrow, rowHeight);
                break;

            case R.id.btn_house:
                if (houseDetail.getLayoutParams().height == 0) {
                    EventTracker.trackViewHouse(activity);
                }
                ViewUtils.toggleExpand(houseDetail, houseArrow, rowHeight);
                break;

            case R.id.bg_close:
                if (isPanelShown()) {
                    panelController.hide(true);
                }
                break;

            case R.id.btn_user_post:
                PostListActivity.start(this, user);
                break;
        }
    }

    /**
     * Ignores clicks with no data. Otherwise it opens the preview at the tapped index, with full
     * URLs and thumbnails sized to photoSize for every album photo, and passes this activity so
     * the preview can find the matching album views.
     */
    @Override
    public void onClick(Object data, View view, int idx) {
        if (data == null) {
            return;
        }

        ViewUtils.disableClickTemporarily(view);

        ArrayList<String> picUrls = new ArrayList<>();
        ArrayList<String> thumbnailUrls = new ArrayList<>();

        for (String photo : photoUrls) {
            picUrls.add(photo);
            thumbnailUrls.add(StringUtils.getDownloadImageUrl(photo, photoSize));
        }

        AdoreImagePreview.showUrls(this, picUrls, thumbnailUrls, idx, this);
    }

    /**
     * The panel controller is created on the first tap, with fixed dp bounds and a spring config.
     * Its listener shows the background close area only while the panel is shown. Each tap then
     * toggles the panel, and usable gift ids are refreshed just before it opens.
     */
    public void onClickGift(View giftView) {
        if (panelController == null) {
            giftPanel.setVisibility(View.VISIBLE);
            panelController = new PanelController(panelView, DensityUtils.dp2px(10f), DensityUtils.dp2px(260f));
            panelController.setSpringConfig(38.0, 8.0);
            panelController.setStateListener(new IPanel.PanelStateListener() {
                @Override
                public void onShow(boolean show) {
                    bgCloseView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onHide(boolean shown) {
                }
            });
        }

        if (isPanelShown()) {
            panelController.hide(true);
        } else {
            GiftManager.getInstance().refreshBuyIds();
            panelController.show(true);
        }
    }

    /**
     * Asks the server for the opposite of the current check state. Clicks are blocked for 500ms so
     * a second tap cannot send a conflicting request. The count animates to the server's value.
     */
    public void onClickHeart(View heartView) {
        ViewUtils.disableClickTemporarily(heartView, 500L);

        ApiTask task = userApi.setHeart(user.getUid(), !heartCheckView.isChecked(), true)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        final int state = result.getInt("heartState");
                        final int count = result.getInt("heartCount");

                        heartCountView.setNumber(count, true);

                        final boolean isHearted = state == 1 || state == 3;

                        // The avatars' translation is read only once, the first time a response
                        // arrives, while it is still their layout value.
                        if (heartPopOffset < 0) {
                            heartPopOffset = popHeartMeImage.getTranslationX();
                        }

                        // Heart state 3 gets the two-avatar pop, but only when the measured offset
                        // is over 50dp (150px at density 3). Every other outcome, including state
                        // 3 with a smaller offset, gets a toast.
                        if (state == 3 && heartPopOffset > DensityUtils.dp2px(50f)) {
                            ImageRequest request = new ImageRequest(user.getImgUrl(),
                                    ViewUtils.getScreenWidthDefault(), ViewUtils.getScreenWidthDefault());

                            int size;
                            // Reuses the full-width portrait if it is already in the disk cache
                            // and not in small-image mode. Otherwise it loads a third of the
                            // screen width, 360px on a 1080px screen.
                            if (user.getImgUrlState() != 0
                                    && ImageEngine.with(activity).getConfiguration().getDiskCache()
                                    .get(request.resolveUrl()) != null) {
                                size = ViewUtils.getScreenWidthDefault();
                            } else {
                                size = ViewUtils.getScreenWidthDefault() / 3;
                            }
                            request = new ImageRequest(user.getImgUrl(), size, size);
                            LoadRequest task = popHeartTaImage.displayImage(request.resolveUrl());
                            if (task != null) {
                                task.setPriority(Priority.IMMEDIATE);
                            }

                            User meUser = UserSession.getUser();
                            if (meUser != null) {
                                size = ViewUtils.getScreenWidthDefault();
                                request = new ImageRequest(meUser.getImgUrl(), size, size);
                                task = popHeartMeImage.displayImage(request.resolveUrl());
                                if (task != null) {
                                    task.setPriority(Priority.IMMEDIATE);
                                }
                            }

                            // Once the overlay has faded in over 300ms, a 600ms overshoot
                            // animation runs its fraction from 1 to 0. The two avatars slide from
                            // opposite sides toward 0 and fade from transparent to opaque.
                            ViewUtils.fadeInWithListener(popHeart, 300, new AnimationEndListener() {
                                private void animateHeartPop(ValueAnimator animation) {
                                    float fraction = (Float) animation.getAnimatedValue();

                                    popHeartTaImage.setTranslationX(fraction * heartPopOffset);
                                    popHeartMeImage.setTranslationX(-fraction * heartPopOffset);

                                    popHeartTaImage.setAlpha(1 - fraction);
                                    popHeartMeImage.setAlpha(1 - fraction);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);

                                    ValueAnimator valueAnimator =
                                            ValueAnimator.ofFloat(1f, 0f);
                                    valueAnimator.setDuration(600L);
                                    valueAnimator.setInterpolator(new OvershootInterpolator(1.8f));
                                    valueAnimator.addUpdateListener(this::animateHeartPop);
                                    valueAnimator.start();
                                }
                            });
                        } else {
                            int textResId = isHearted ? R.string.toast_others_center_heart_success
                                    : R.string.toast_others_center_heart_cancel_success;
                            ToastManager.showRes(textResId);
                        }

                        // Stores the new state on the cached user and animates the check view to
                        // match. It then posts a HeartEvent with the state, count, uid and this
                        // class's name, so other listeners can update.
                        user.setHeartState(state);

                        heartCheckView.setCheckedAnimated(isHearted, true);

                        EventBus.getDefault().post(new HeartEvent(state, count,
                                user.getUid(), OthersCenterActivity.this.getClass().getName()));

                        super.onSuccess(result);
                    }

                    @Override
                    public void onFinish(ApiTask apiTask) {
                        super.onFinish(apiTask);
                        requestTasks.remove(apiTask);
                    }
                });

        requestTasks.add(task);
    }

    public void onClickMore(View view) {
        ViewUtils.disableClickTemporarily(view);
        showDialog(DIALOG_OTHER);
    }

    /**
     * Opens the chat and clears the heart pop the same way closeHeartPop does, without blocking a
     * mask view.
     */
    public void onClickPopTalk(View talkView) {
        ViewUtils.disableClickTemporarily(talkView);

        openChat();

        ViewUtils.fadeOutView(popHeart, 300);
        popHeartTaImage.setTranslationX(-heartPopOffset);
        popHeartMeImage.setTranslationX(heartPopOffset);
    }

    /**
     * Scrolls to the top first if the page is scrolled, posted to the scroll view's queue, and
     * then fades in the rating overlay.
     */
    public void onClickScore(View scoreView) {
        ViewUtils.disableClickTemporarily(scoreView);
        if (scrollView.getScrollY() > 0) {
            scrollView.post(this::scrollToTop);
        }
        ViewUtils.fadeInWithListener(ratingLayout, 300, new AnimationEndListener() {
        });
    }

    public void onClickTalk(View talkView) {
        ViewUtils.disableClickTemporarily(talkView);
        openChat();
    }

    /**
     * Uses the activity's managed dialogs. The framework calls this once per id and then reuses
     * the returned dialog on later showDialog calls, which is why the listeners read `user` when
     * tapped rather than when built.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_OTHER) {
            BottomListDialog dialog = new BottomListDialog(activity);
            String[] items = getResources().getStringArray(R.array.blank_and_report);
            dialog.setItems(items);
            dialog.setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(int index) {
                    switch (index) {
                        // In the more-menu, item 0 asks to confirm a blacklist and item 1 opens
                        // the report screen for this uid with type 0.
                        case 0:
                            showDialog(DIALOG_BLACK);
                            break;

                        case 1:
                            Intent intent = new Intent(activity, ReportActivity.class);
                            intent.putExtra("KEY_TYPE", 0);
                            intent.putExtra("KEY_ID", user.getUid());
                            activity.startActivity(intent);
                            activity.playOpenTransition();
                            break;
                    }
                }
            });
            return dialog;
        } else if (id == DIALOG_DETAILS) {
            BottomListDialog dialog = new BottomListDialog(activity);
            dialog.setItems(getResources().getStringArray(R.array.report));
            dialog.setItemClickListener(new ItemClickListener() {
                @Override
                public void onItemClick(final int index) {
                    // The tapped item's index is sent as the report reason.
                    ApiTask task = userApi.reportUser(user.getUid(), index)
                            .startWithListener(new DefaultTaskListener() {
                                @Override
                                public void onSuccess(ApiResult result) {
                                    super.onSuccess(result);
                                    ToastManager.showRes(R.string.toast_others_center_report_success);
                                }

                                @Override
                                public void onFinish(ApiTask apiTask) {
                                    super.onFinish(apiTask);
                                    requestTasks.remove(apiTask);
                                }
                            });

                    requestTasks.add(task);
                }
            });
            return dialog;
        } else if (id == DIALOG_BLACK) {
            // The blacklist request starts only after the user taps confirm.
            return new ConfirmDialog(activity, R.string.dialog_blank) {
                @Override
                public void onConfirmClick(View confirmButton) {
                    super.onConfirmClick(confirmButton);

                    ApiTask task = userApi.addBlacklist(user.getUid())
                            .startWithListener(new DefaultTaskListener() {
                                @Override
                                public void onSuccess(ApiResult result) {
                                    super.onSuccess(result);
                                    ToastManager.showRes(R.string.toast_black_add_success);
                                }

                                @Override
                                public void onFinish(ApiTask apiTask) {
                                    super.onFinish(apiTask);
                                    requestTasks.remove(apiTask);
                                }
                            });

                    requestTasks.add(task);
                }
            };
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller exists only if the gift panel was ever opened.
        if (panelController != null) {
            panelController.destroy();
        }
    }

    /**
     * A pull-to-refresh while a load is already running is ignored. That refresh's animation ends
     * when the running load finishes.
     */
    @Override
    public void onRefresh() {
        if (!loading) {
            loadUserInfo(false);
        }
    }

    /**
     * After the first focus, returning to this page rebuilds the sections from `user` so changes
     * made elsewhere to this cached object appear. The status bar tone is reapplied because
     * another screen may have changed it.
     */
    @Override
    public void onResume() {
        if (hasFocused) {
            updateInfo();
        }
        updateStatusBar();
        super.onResume();
    }

    /**
     * A rating of 0 is rejected with a toast. On success, the server's score is stored on the
     * user, so updateScoreButton sees a positive score and hides the button, and the rating
     * overlay fades out.
     */
    public void onScore(View submitView) {
        ViewUtils.disableClickTemporarily(submitView);
        if (ratingBar.getProgress() == 0) {
            ToastManager.showErrorRes(R.string.toast_others_center_score_null);
            return;
        }

        ApiTask task = userApi.addFaceScore(user.getUid(), ratingBar.getProgress())
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);

                        int score = result.getInt("score");
                        user.setFaceScoreByMe(score);

                        ToastManager.showRes(R.string.toast_others_center_score_success);
                        updateScoreButton();
                        ViewUtils.fadeOutView(ratingLayout, 300);
                    }

                    @Override
                    public void onFinish(ApiTask apiTask) {
                        super.onFinish(apiTask);
                        requestTasks.remove(apiTask);
                    }
                });

        requestTasks.add(task);
    }

    /**
     * Every time the activity becomes visible, the gift panel re-checks for a pending payment.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (giftPanel != null) {
            giftPanel.recheckPay();
        }
    }

    /**
     * Hands the layout's own title bar to the base class and returns false, so the base class adds
     * no title bar of its own.
     */
    @Override
    protected boolean hasTitleBar() {
        setupActivityTitle(findViewById(R.id.title_bar), 1);
        return false;
    }

    @NonNull
    @Override
    protected EnterSource getDefaultSource() {
        return EnterSource.FROM_OTHER_CENTER;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }
}
