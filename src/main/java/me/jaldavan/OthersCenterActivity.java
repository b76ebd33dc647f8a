/*
 * Shows another member's profile page from the User passed in the launching intent: a square photo
 * pager at the top, basic info, education, house and car summaries that expand, mate standards, a
 * video thumbnail, and actions for heart, chat, score, report and block. onCreate reads the user,
 * fills the shared photos list, binds every view in initLayout and then sizes the pager, so
 * refreshInfo and the refresh helpers can assume the views already exist. Server calls go through
 * UserApi, MsgApi and PayApi, and their callbacks write results back into the same user object
 * before the affected views are redrawn. Photo position is kept in curPhotoIndex and kept in step
 * with the pager, with AlbumActivity through a static listener, and with album results through
 * onActivityResult.
 */
package me.jaldavan;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import me.jaldavan.adapter.PhotosAdapter;
import me.jaldavan.adapter.RecyclerPageAdapter;
import me.jaldavan.analytics.TrackerEvent;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.MsgApi;
import me.jaldavan.api.PayApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.Car;
import me.jaldavan.entity.Degree;
import me.jaldavan.entity.House;
import me.jaldavan.entity.User;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseAnimatorListener;
import me.jaldavan.util.helper.BaseOnPageChangeListener;
import me.jaldavan.view.ConfirmDialog;
import me.jaldavan.view.FlowLayout;
import me.jaldavan.view.ListDialog;
import me.jaldavan.view.ScrollView;
import me.jaldavan.view.TipDialog;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.CheckedTextView;
import me.jaldavan.view.font.TextView;

public class OthersCenterActivity extends BaseActivity implements View.OnClickListener {
    private ScrollView scrollView;
    private View titleBar;
    private ImageView btnBack;
    private TextView tvTitle;
    private CheckedTextView checkedHeart;
    private ViewPager viewPager;
    private TextView tvIndicator;
    /**
     * Found lazily in refreshHeadState; the pager listener later fades it in and out, so it stays
     * null until refreshInfo has run once.
     */
    private View headState;

    //基本信息
    private TextView tvNick;
    private TextView tvName;
    private TextView tvLocation;
    private FlowLayout flowBaseInfo;

    //视频
    private ImageView ivVideo;

    //职业综合能力
    private TextView tvDegree;
    private View btnDegree;
    private View ivDegreeArrow;
    private ViewGroup detailDegree;
    /**
     * Set only by createDegreeDetail, so it is still 0 when the user has no degrees; in that case
     * btnDegree is hidden and this value is never used for an animation.
     */
    private int degreeDetailHeight;
    private TextView tvHouse;
    private View btnHouse;
    private View ivHouseArrow;
    private ViewGroup detailHouse;
    /**
     * Row height for the house panel; the car panel, and the degree panel whenever there are not
     * exactly two degrees, reuse the same value.
     */
    private int houseDetailHeight = Utils.d2p(40);
    private TextView tvCar;
    private View btnCar;
    private View ivCarArrow;
    private ViewGroup detailCar;

    //择偶标准
    private TextView tvSign;
    private View btnNoMetaStandard;
    private FlowLayout flowMateStandard;

    //心动
    private View popHeart;
    private ImageView ivPopHeartTa;
    private ImageView ivPopHeartMe;

    private UserApi userApi;
    private User user;
    private PhotosAdapter adapter;
    /**
     * Refilled in place by refreshPhotosData and never reassigned; it is the list given to the
     * adapter and sent to AlbumActivity.
     */
    private ArrayList<String> photos = new ArrayList<>();
    /**
     * Zero-based page index; setIndicator shows it plus one, so index 0 of 5 photos reads "1 of
     * 5".
     */
    private int curPhotoIndex;
    private View layoutRating;
    private RatingBar ratingBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_center);
        // The user extra is required; without it the activity closes before any view lookup or API
        // object is created.
        if ((user = getIntent().getParcelableExtra("user")) == null) {
            finish();
            return;
        }
        userApi = new UserApi(mContext);
        // Photos must be filled before initLayout, because initAlbumView builds the adapter over
        // this list.
        refreshPhotosData();
        initLayout();
        // Runs after initLayout, because viewPager is only assigned inside initAlbumView.
        initViewPagerParams();
        setIndicator();
    }

    private void initLayout() {
        // On one's own profile the more-menu and heart buttons are removed, so the report, block
        // and heart paths are never reached from there.
        if (UserApi.isSelf(user)) {
            findViewById(R.id.btnMore).setVisibility(View.GONE);
            findViewById(R.id.btnHeart).setVisibility(View.GONE);
        }

        //基本信息
        checkedHeart = (CheckedTextView) findViewById(R.id.checkedHeart);
        layoutRating = findViewById(R.id.layoutRating);
        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        popHeart = findViewById(R.id.popHeart);
        ivPopHeartTa = (ImageView) findViewById(R.id.ivPopHeartTa);
        ivPopHeartMe = (ImageView) findViewById(R.id.ivPopHeartMe);
        tvNick = (TextView) findViewById(R.id.tvNick);
        tvName = (TextView) findViewById(R.id.tvName);
        tvLocation = (TextView) findViewById(R.id.tvLocation);
        flowBaseInfo = (FlowLayout) findViewById(R.id.flowBaseInfo);
        flowBaseInfo.setHorizontalSpacing(Utils.d2p(15));
        flowBaseInfo.setVerticalSpacing(Utils.d2p(15));

        //头部
        titleBar = findViewById(R.id.titleBar);
        tvTitle = (TextView) findViewById(R.id.center_title);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        tvTitle.setText(user.getNick());
        tvIndicator = (TextView) findViewById(R.id.tvIndicator);
        findViewById(R.id.btnToInfo).setOnClickListener(this);

        //视频
        ivVideo = (ImageView) findViewById(R.id.ivVideo);
        ivVideo.setOnClickListener(this);

        //初始化头部相册控件
        initAlbumView();

        //职业综合能力
        btnDegree = findViewById(R.id.btnDegree);
        tvDegree = (TextView) findViewById(R.id.tvDegree);
        ivDegreeArrow = findViewById(R.id.iv_degree_arrow);
        detailDegree = (ViewGroup) findViewById(R.id.degree_detail);
        btnDegree.setOnClickListener(this);
        btnHouse = findViewById(R.id.btnHouse);
        tvHouse = (TextView) findViewById(R.id.tvHouse);
        ivHouseArrow = findViewById(R.id.iv_house_arrow);
        detailHouse = (ViewGroup) findViewById(R.id.house_detail);
        btnHouse.setOnClickListener(this);
        btnCar = findViewById(R.id.btnCar);
        tvCar = (TextView) findViewById(R.id.tvCar);
        ivCarArrow = findViewById(R.id.iv_car_arrow);
        detailCar = (ViewGroup) findViewById(R.id.car_detail);
        btnCar.setOnClickListener(this);

        //择偶标准
        tvSign = (TextView) findViewById(R.id.tvSign);
        btnNoMetaStandard = findViewById(R.id.btnNoMetaStandard);
        btnNoMetaStandard.setOnClickListener(this);
        flowMateStandard = (FlowLayout) findViewById(R.id.flowMeta);
        flowMateStandard.setHorizontalSpacing(Utils.d2p(10));
        flowMateStandard.setVerticalSpacing(Utils.d2p(10));

        // First full fill of the views; onResume calls it again, so on first start it runs twice.
        refreshInfo();
    }

    @Override
    public void onClick(View v) {
        // Blocks repeat taps on the same view before the branch runs, so one tap cannot open two
        // screens or start two animations.
        ViewUtils.preventMultipleClicks(v);
        switch (v.getId()) {
            case R.id.btnToInfo:
                TrackerEvent.viewInfo(mContext);
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
                overridePendingTransitionEnter();
                break;
            case R.id.btnDegree:
                // The animator's first frame sets the height to its start value, and only the
                // opening run starts at 0, so the check below counts a view event only when the
                // panel opens.
                execAuthDetailAnimator(detailDegree, ivDegreeArrow, degreeDetailHeight);
                ViewGroup.LayoutParams params = detailDegree.getLayoutParams();
                if (params.height == 0) {
                    TrackerEvent.viewDegree(mContext);
                }
                break;
            case R.id.btnHouse:
                execAuthDetailAnimator(detailHouse, ivHouseArrow, houseDetailHeight);
                params = detailHouse.getLayoutParams();
                if (params.height == 0) {
                    TrackerEvent.viewHouse(mContext);
                }
                break;
            case R.id.btnCar:
                // Car rows are built with houseDetailHeight in createCarDetail, so the same height
                // drives this toggle.
                execAuthDetailAnimator(detailCar, ivCarArrow, houseDetailHeight);
                params = detailCar.getLayoutParams();
                if (params.height == 0) {
                    TrackerEvent.viewCar(mContext);
                }
                break;
            case R.id.ivVideo:
                TrackerEvent.viewVideo(mContext);
                intent = new Intent(mContext, VideoPlayActivity.class);
                intent.putExtra("video", user.getVideo());
                startActivity(intent);
                overridePendingTransitionBottomEnter();
                break;
        }
    }

    /**
     * Opens or closes a detail panel by animating its layout height between 0 and height, while
     * the arrow turns between 0 and 180 degrees. The running animator is kept in the view's tag,
     * so taps made during an animation are ignored rather than reversing it halfway.
     */
    private void execAuthDetailAnimator(final ViewGroup detailView, final View arrow, final int height) {
        Object tag = detailView.getTag();
        int start = 0;
        if (tag != null) {
            ValueAnimator animator = (ValueAnimator) tag;
            if (animator.isRunning()) {
                return;
            }
        }
        final ViewGroup.LayoutParams params = detailView.getLayoutParams();
        // Any positive height counts as open, so the run goes from height down to 0; a closed
        // panel goes from 0 up to height, because end is the absolute difference.
        if (params.height > 0) {
            start = height;
        }
        int end = Math.abs(height - start);
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                params.height = (int) value;
                // A negative top padding of value minus height keeps the content pinned to the
                // bottom edge so it slides in; for example, with height 120 at value 60 the height
                // is 60 and the padding is -60.
                detailView.setPadding(0, -(int) (height - value), 0, 0);
                detailView.setLayoutParams(params);

                // The rotation follows progress: with height 120 at value 60 the arrow sits at 90
                // degrees, ending at 180 when open and 0 when closed.
                float rotation = value / height * 180;
                arrow.setRotationX(rotation);
            }
        });
        animator.start();
        // Stored after start so the next call can see isRunning and return early.
        detailView.setTag(animator);
    }

    /**
     * 初始化头部相册控件
     */
    private void initAlbumView() {
        scrollView = (ScrollView) findViewById(R.id.scrollView1);
        scrollView.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
            int maxHeight = 0;   //titleBar渐变的上限

            @Override
            public void onScrollChange(ScrollView scrollView, int scrollX, int scrollY) {
                // Computed on the first scroll rather than at setup because titleBar has no height
                // before layout; the album is as tall as the screen is wide, so this is the scroll
                // distance at which the title bar reaches the album's bottom edge.
                if (maxHeight == 0) {
                    // 头部相册高度为屏幕宽度
                    maxHeight = ViewUtils.getScreenWidth() - titleBar.getHeight();
                }
                // Three bands: below half of maxHeight the bar is fully clear, above maxHeight it
                // is fully opaque, and in between it fades linearly. Example: screen width 1080
                // and bar height 200 give maxHeight 880, so scrollY 660 yields (660 - 440) / 440 =
                // 0.5. The halves use integer division.
                if (scrollY > maxHeight) {
                    refreshTitleBar(1);
                } else if (scrollY < maxHeight / 2) {
                    refreshTitleBar(0);
                } else {
                    refreshTitleBar((scrollY - maxHeight / 2) * 1.0f / (maxHeight / 2));
                }
            }
        });

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        adapter = new PhotosAdapter(mContext, viewPager, photos);
        // An image state of 0 gives the adapter the avatar URL as its blur source; any other state
        // passes an empty string.
        adapter.setBlurImgUrl(user.getImgUrlState() == 0 ? user.getImgUrl() : "");
        viewPager.setAdapter(adapter);
        viewPager.setPageMargin(Utils.d2p(10));
        viewPager.addOnPageChangeListener(new BaseOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // The index is stored before setIndicator reads it.
                curPhotoIndex = position;
                setIndicator();
                //打码时切换图片显示或隐藏屏蔽人脸的标签
                if (user.getImgUrlState() == 0) {
                    if (curPhotoIndex == 0) {
                        ViewUtils.visibleAnimator(headState, 300);
                    } else {
                        ViewUtils.goneAnimator(headState, 300);
                    }
                }
            }
        });
        adapter.setOnPageClickListener(new RecyclerPageAdapter.OnPageClickListener() {
            @Override
            public void onClick(View pageView, int position) {
                // Opens the album at the tapped page, then drops the enter transition set for that
                // launch.
                toAlbum(position);
                clearOverridePendingTransition();
            }
        });
    }

    @Override
    public void onResume() {
        // Rebuilds every view from the current user fields each time the page is shown, so changes
        // made on other screens to this same object appear here.
        refreshInfo();
        super.onResume();
    }

    /**
     * 刷新界面，修改了头像或者各项信息后，需要调用
     */
    private void refreshInfo() {
        //用户昵称
        tvNick.setText(user.getNick());
        //位置信息
        tvLocation.setText(DataUtils.getCity(user.getAddress()) + "  " + DataUtils.getIndustry(user.getIndustry()));
        //用户姓名
        tvName.setText(DataUtils.getEncryptedName(user.getName()));
        // Heart states 1 and 3 both mean the current user has hearted this profile, matching the
        // handling in onClickHeart.
        checkedHeart.setChecked(user.getHeartState() == 1 || user.getHeartState() == 3);

        refreshScoreView();
        //刷新头像状态
        refreshHeadState();
        //基本信息
        ViewUtils.createBaseInfoFlowLayout(flowBaseInfo, user);

        //个性签名
        if (StringUtils.isEmpty(user.getToSay())) {
            tvSign.setVisibility(View.GONE);
            findViewById(R.id.ivQuoteOwn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ivQuoteOwn).setVisibility(View.VISIBLE);
            tvSign.setVisibility(View.VISIBLE);
            tvSign.setText(user.getToSay());
        }

        //择偶标准
        ViewUtils.createMateStandardFlowLayout(flowMateStandard, user.getMateStandard());
        // The helper decides how many standard tags to add; an empty result swaps in the
        // placeholder button instead of showing an empty flow.
        if (flowMateStandard.getChildCount() > 0) {
            flowMateStandard.setVisibility(View.VISIBLE);
            btnNoMetaStandard.setVisibility(View.GONE);
        } else {
            flowMateStandard.setVisibility(View.GONE);
            btnNoMetaStandard.setVisibility(View.VISIBLE);
        }

        //会员
        if (user.isMember()) {
            tvNick.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_plusv), null);
            SpannableString text = new SpannableString(getString(R.string.tip_text_is_plus_v, StringUtils.formatTime(user.getMemberEndTime(), "yyyy-MM-dd")));
            ImageSpan span = new ImageSpan(mContext, R.drawable.ic_plusv_select, ImageSpan.ALIGN_BASELINE);
            text.setSpan(span, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            tvNick.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            SpannableString text = new SpannableString(getString(R.string.tip_text_is_not_plus_v));
            ImageSpan span = new ImageSpan(mContext, R.drawable.ic_plusv_select, ImageSpan.ALIGN_BASELINE);
            text.setSpan(span, 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        //视频
        if (StringUtils.isEmpty(user.getVideo())) {
            findViewById(R.id.tvVideoTip).setVisibility(View.GONE);
            findViewById(R.id.layoutVideo).setVisibility(View.GONE);
        } else {
            String thumb = user.getVideoThumbnail();
            new ImageLoader(mContext, new Handler()).loadImage(thumb, ivVideo);
        }

        //教育信息
        refreshDegreeInfo();
        //婚房信息
        refreshHouseInfo();
        //座驾信息
        refreshCarInfo();
    }

    private void refreshHeadState() {
        // Looked up on first use, so this also works when refreshInfo runs before the pager
        // listener needs headState.
        if (headState == null) {
            headState = findViewById(R.id.layoutCloak);
        }
        headState.setVisibility(user.getImgUrlState() == 0 ? View.VISIBLE : View.GONE);
    }

    private void refreshScoreView() {
        View scoreView = findViewById(R.id.layoutScore);
        if(UserApi.isSelf(user)){
            scoreView.setVisibility(View.GONE);
        }else {
            // The score entry shows only when the current user has not scored yet (score 0 or
            // less) and the image state is not 0.
            scoreView.setVisibility(user.getFaceScoreByMe() <= 0 && user.getImgUrlState() != 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void refreshCarInfo() {
        List<Car> cars;
        // Null and empty lists both hide the car row; otherwise the summary shows the total number
        // of cars, for example three cars give "3辆".
        if ((cars = user.getCarList()) != null && cars.size() > 0) {
            tvCar.setText(cars.size() + "辆");
            createCarDetail(cars);
        } else {
            btnCar.setVisibility(View.GONE);
        }
    }

    private void refreshHouseInfo() {
        List<House> houses;
        // Same rule as the car row: no houses hides the row, otherwise it shows the total count,
        // such as "2套".
        if ((houses = user.getHouseList()) != null && houses.size() > 0) {
            tvHouse.setText(houses.size() + "套");
            createHouseDetail(houses);
        } else {
            btnHouse.setVisibility(View.GONE);
        }
    }

    private void createCarDetail(List<Car> cars) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layout.setPadding(0, 0, Utils.d2p(36), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                houseDetailHeight);
        layout.setLayoutParams(params);

        // Counts cars per brand, keeping the order in which each brand first appears. Example:
        // brands A, B, A give "A / 2辆" followed by "B / 1辆".
        LinkedHashMap<String /* 品牌 */, Integer /* 辆数 */> map = new LinkedHashMap<>();
        for (Car car : cars) {
            String key = car.getBrand();
            Integer value = map.get(key);
            if (value == null) {
                map.put(key, 1);
            } else {
                map.put(key, value + 1);
            }
        }
        Set<String> keys = map.keySet();
        int index = 0;
        for (String key : keys) {
            TextView tvName = new TextView(mContext);
            tvName.setTextAppearance(mContext, R.style.TextView_Regular_Black);
            // The entry at position 2 shows an ellipsis in place of its brand and count.
            tvName.setText(index == 2 ? "……" : key + " / " + String.valueOf(map.get(key)) + "辆");
            tvName.setPadding(Utils.d2p(16), 0, 0, 0);
            layout.addView(tvName);
            if (index++ == 2) {
                break;
            }
        }
        detailCar.removeAllViews();
        detailCar.addView(layout);
    }

    private void createHouseDetail(List<House> houses) {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layout.setPadding(0, 0, Utils.d2p(36), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                houseDetailHeight);
        layout.setLayoutParams(params);

        // Groups houses by the city name from DataUtils.getCity, in first-seen order. Example:
        // locations in X, Y, X give "X / 2套" then "Y / 1套".
        LinkedHashMap<String /* 城市 */, Integer /* 套数 */> map = new LinkedHashMap<>();
        for (House house : houses) {
            String key = DataUtils.getCity(house.getLocation());
            Integer value = map.get(key);
            if (value == null) {
                map.put(key, 1);
            } else {
                map.put(key, value + 1);
            }
        }
        Set<String> keys = map.keySet();
        int index = 0;
        for (String key : keys) {
            TextView tvName = new TextView(mContext);
            tvName.setTextAppearance(mContext, R.style.TextView_Regular_Black);
            tvName.setText(index == 2 ? "……" : key + " / " + String.valueOf(map.get(key)) + "套");
            tvName.setPadding(Utils.d2p(16), 0, 0, 0);
            layout.addView(tvName);
            if (index++ == 2) {
                break;
            }
        }
        // Old rows are cleared first because onResume rebuilds this panel each time.
        detailHouse.removeAllViews();
        detailHouse.addView(layout);
    }

    private void refreshDegreeInfo() {
        List<Degree> degrees;
        if ((degrees = user.getDegreeList()) != null && degrees.size() > 0) {
            // If no degree has state 1, the summary text stays empty even though the row stays
            // visible.
            String text = "";
            for (Degree degree : degrees) {
                // A state-1 degree with type 1 is taken at once and ends the loop; otherwise the
                // last state-1 degree seen is kept. Example: [type 2 state 1, type 1 state 1]
                // shows the second degree, while [type 2 state 1, type 2 state 1] shows the last
                // one.
                if (degree.getDegreeType() == 1 && degree.getState() == 1) {
                    text = degree.getSchool() + " / " + DataUtils.getDegree(degree.getDegree());
                    break;
                } else if (degree.getState() == 1) {
                    text = degree.getSchool() + " / " + DataUtils.getDegree(degree.getDegree());
                }
            }
            createDegreeDetail(degrees);
            tvDegree.setText(text);
        } else {
            btnDegree.setVisibility(View.GONE);
        }
    }

    private void createDegreeDetail(List<Degree> degrees) {
        // Exactly two degrees get a 60dp panel so one row can sit at the top and one at the
        // bottom; any other count uses the 40dp row height.
        degreeDetailHeight = (degrees.size() == 2 ? Utils.d2p(60) : houseDetailHeight);
        RelativeLayout layout = new RelativeLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                degreeDetailHeight);
        layout.setLayoutParams(params);
        layout.setPadding(0, Utils.d2p(13), Utils.d2p(36), Utils.d2p(13));

        for (Degree degree : degrees) {
            LinearLayout child = new LinearLayout(mContext);

            TextView tvName = new TextView(mContext);
            tvName.setText(degree.getSchool() + " / " + DataUtils.getDegree(degree.getDegree()));
            tvName.setTextAppearance(mContext, R.style.TextView_Regular_Black);

            TextView tvType = new TextView(mContext);
            tvType.setText(DataUtils.getDegreeType(degree.getDegreeType()));
            tvType.setTextAppearance(mContext, R.style.TextView_Small_Gray);
            tvType.setPadding(Utils.d2p(14), 0, 0, 0);

            child.addView(tvName);
            child.addView(tvType);

            RelativeLayout.LayoutParams ruleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Type 1 degrees align to the bottom and all others to the top, all right-aligned; if
            // two degrees share a placement their rows overlap.
            ruleParams.addRule(degree.getDegreeType() == 1 ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
            ruleParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            layout.addView(child, ruleParams);
        }
        detailDegree.removeAllViews();
        detailDegree.addView(layout);
    }

    private void setIndicator() {
        // Reads photos.size() live, so it must run after refreshPhotosData whenever the list
        // changes.
        tvIndicator.setText((curPhotoIndex + 1) + " of " + photos.size());
    }

    /**
     * 渐变titleBar
     *
     * @param percent 0-1
     */
    private void refreshTitleBar(float percent) {
        int color = getResources().getColor(R.color.transparent_full);
        // percent is the 0 to 1 value from the scroll listener and scales the alpha of the base
        // color; the title text fades with the same factor.
        color = Utils.setColorAlpha(color, percent);
        titleBar.setBackgroundColor(color);
        tvTitle.setAlpha(percent);
        // Past 0.7 the bar is mostly opaque, so the back button switches to its other icon.
        if (percent > 0.7) {
            btnBack.setImageResource(R.drawable.ic_back_w);
        } else {
            btnBack.setImageResource(R.drawable.ic_back);
        }
    }

    /**
     * 初始化viewPager的大小
     */
    private void initViewPagerParams() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
        // Makes the photo pager square, with height equal to screen width; the scroll fade in
        // initAlbumView depends on the same value.
        params.height = ViewUtils.getScreenWidth();
        viewPager.setLayoutParams(params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 4 is the one toAlbum starts AlbumActivity with; results are handled
                // only for RESULT_OK with data present.
                case 4:
                    if (data != null) {
                        int type = data.getIntExtra("type", 0);
                        if (type == 1) {
                            int index = data.getIntExtra("index", 0);
                            // Type 1 with an index at or before the current page moves the current
                            // index back by one, never below 0, so it stays on the same photo;
                            // type 2 resets to the first page.
                            if (index <= curPhotoIndex && curPhotoIndex > 0) {
                                curPhotoIndex--;
                            }
                        } else if (type == 2) {
                            curPhotoIndex = 0;
                        }
                        // The list is reloaded from user before the indicator and adapter are
                        // refreshed and the pager is moved, so all three read the new size.
                        refreshPhotosData();
                        setIndicator();
                        adapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(curPhotoIndex);
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 刷新此页面的照片，当上传或删除照片后，需要调用这个函数
     */
    private void refreshPhotosData() {
        // Cleared and refilled instead of replaced, so every holder of this list sees the new
        // photos from user.
        photos.clear();
        photos.addAll(user.getPhotos());
    }

    /**
     * 心动
     *
     * @param v
     */
    public void onClickHeart(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Requests the opposite of the checkbox's current state, so one tap hearts or un-hearts
        // depending on what is shown.
        userApi.heart(user.getUid(), !checkedHeart.isChecked()).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                int heartState = apiResult.getInt("heartState");
                // State 3 plays the match popup only while ivPopHeartMe is still more than 50dp
                // off center; the slide below brings it to 0, so the popup plays at most once for
                // this activity.
                if (heartState == 3 && /* 双心动成功 */ivPopHeartMe.getTranslationX() > Utils.d2p(50)) {
                    ImageLoader loader = new ImageLoader(mContext, new Handler());
                    loader.loadImage(user.getImgUrl(), ivPopHeartTa, Type.ROUND);
                    loader.loadImage(UserApi.getLoginUser().getImgUrl(), ivPopHeartMe, Type.ROUND);
                    ViewUtils.visibleAnimator(popHeart, 300, new BaseAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // After the popup fades in, both avatars slide to the center over
                            // 600ms: ivPopHeartMe moves from its offset to 0 and ivPopHeartTa
                            // mirrors it with the negated value.
                            ValueAnimator animator = ValueAnimator.ofFloat(ivPopHeartMe.getTranslationX(), 0);
                            animator.setDuration(600);
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float v = (float) animation.getAnimatedValue();
                                    ivPopHeartTa.setTranslationX(-v);
                                    ivPopHeartMe.setTranslationX(v);
                                }
                            });
                            animator.start();
                        }
                    });
                } else if (heartState == 1 || heartState == 3) { /* 自己喜欢 */
                    TopToast.make(R.string.toast_heart_like_success).show();
                } else { /* 取消心动 */
                    TopToast.make(R.string.toast_heart_like_canceled).show();
                }
                // The server's state is written back to user and the checkbox, so refreshInfo
                // later shows the same result.
                user.setHeartState(heartState);
                checkedHeart.setChecked(heartState == 1 || heartState == 3);
                super.onComplete(apiResult);
            }
        });
    }

    /**
     * 聊天
     *
     * @param v
     */
    public void onClickTalk(View v) {
        ViewUtils.preventMultipleClicks(v);
        toTalk();
    }

    /**
     * 给他（ta）发消息
     *
     * @param v
     */
    public void onClickPopTalk(View v) {
        ViewUtils.preventMultipleClicks(v);
        toTalk();
        ViewUtils.goneAnimator(popHeart, 300);
    }

    /**
     * 增加权限判断，如果没有权限则弹出购买VIP的提示框
     */
    private void toTalk() {
        new MsgApi(mContext).canChat(user.getUid())
                .exec(new BaseCallBack() {
                    @Override
                    public void onComplete(ApiResult apiResult) {
                        super.onComplete(apiResult);
                        // A missing canChat flag counts as false, so the purchase prompt is shown;
                        // maxTimes fills the limit shown in the prompt's help text.
                        boolean canChat = apiResult.getBoolean("canChat", false);
                        int times = apiResult.getInt("maxTimes");
                        if (canChat) {
                            Intent intent = new Intent(mContext, ChatActivity.class);
                            intent.putExtra("user", user);
                            intent.putExtra("fromOthersCenter", true);
                            startActivity(intent);
                            overridePendingTransitionEnter();
                        } else {
                            SpannableString title = new SpannableString(getString(R.string.tip_title_open_vip));
                            ImageSpan span = new ImageSpan(mContext, R.drawable.ic_plusv, ImageSpan.ALIGN_BASELINE);
                            // Characters 4 to 5 of the title string are drawn as the member icon,
                            // so the title resource must keep a placeholder character at that
                            // position.
                            title.setSpan(span, 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            String btn = getString(R.string.tip_vip_purchase_left);
                            String subText = getString(R.string.tip_vip_purchase_help, times + "");
                            TipDialog tipDialog = new TipDialog(mContext, title, btn, subText) {
                                @Override
                                public void onConfirm(View v) {
                                    super.onConfirm(v);
                                    // Confirming first loads the member products and permission
                                    // list, then opens PlusVActivity with both as extras and
                                    // records the chat purchase entry point.
                                    new PayApi(OthersCenterActivity.this.mContext)
                                            .getMemberProduct()
                                            .exec(new BaseCallBack() {
                                                @Override
                                                public void onComplete(ApiResult apiResult) {
                                                    super.onComplete(apiResult);
                                                    TrackerEvent.payEnter(OthersCenterActivity.this.mContext, TrackerEvent.PayEnter.CHAT);
                                                    Intent intent = new Intent(OthersCenterActivity.this.mContext, PlusVActivity.class);
                                                    intent.putParcelableArrayListExtra("products",
                                                            apiResult.getParcelableArrayList("products"));
                                                    intent.putStringArrayListExtra("memberPermList",
                                                            apiResult.getStringArrayList("memberPermList"));
                                                    startActivity(intent);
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

    /**
     * 关闭心动弹窗
     *
     * @param v
     */
    public void closeHeartPop(View v) {
        ViewUtils.preventMultipleClicks(v);
        ViewUtils.goneAnimator(popHeart, 300);
    }

    /**
     * 打分
     *
     * @param v
     */
    public void onClickScore(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Scrolls to the top first so the rating panel, which sits over the top area, is in view
        // when it fades in.
        if (scrollView.getScrollY() > 0) {
            scrollView.fullScroll(View.FOCUS_UP);
        }
        ViewUtils.visibleAnimator(layoutRating, 300);
    }

    /**
     * 取消打分
     *
     * @param v
     */
    public void goneRating(View v) {
        ViewUtils.preventMultipleClicks(v);
        ViewUtils.goneAnimator(layoutRating, 300);
    }

    /**
     * 打分
     *
     * @param v
     */
    public void onScore(View v) {
        ViewUtils.preventMultipleClicks(v);
        // A progress of 0 means no stars were chosen, so no request is sent and an error toast is
        // shown instead.
        if (ratingBar.getProgress() == 0) {
            TopToast.makeError(R.string.toast_own_center_score).show();
            return;
        }
        userApi.addFaceScore(user.getUid(), ratingBar.getProgress())
                .exec(new BaseCallBack() {
                    @Override
                    public void onComplete(ApiResult apiResult) {
                        super.onComplete(apiResult);
                        // The score returned by the server is stored on user; refreshScoreView
                        // then hides the score entry because the score is now positive.
                        int score = apiResult.getInt("score");
                        user.setFaceScoreByMe(score);
                        TopToast.make(R.string.toast_own_center_score_success).show();
                        refreshScoreView();
                        ViewUtils.goneAnimator(layoutRating, 300);
                    }
                });
    }

    /**
     * 更多
     *
     * @param v
     */
    public void onClickMore(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Uses the Activity's managed dialogs, so the dialog for this id is built once in
        // onCreateDialog and then reused.
        showDialog(DIALOG_MORE);
    }

    /**
     * 跳转到相册页面
     *
     * @param position
     */
    private void toAlbum(int position) {
        // The listener is set on AlbumActivity through a static setter before launch, so page
        // changes made in the album move this pager as they happen.
        AlbumActivity.setOnPageChangeListener(onPageChangeListener);
        Intent intent = new Intent(mContext, AlbumActivity.class);
        intent.putStringArrayListExtra("photos", photos);
        intent.putExtra("blurImgUrl", user.getImgUrlState() == 0 ? user.getImgUrl() : "");
        intent.putExtra("isSelfAlbum", false);
        intent.putExtra("initIndex", position);
        // The current scroll offset is passed along with the start page and blur URL so the album
        // can open from where the album sits on screen.
        intent.putExtra("locationY", scrollView.getScrollY());
        startActivityForResult(intent, 4);
    }

    /**
     * Keeps the pager and indicator on the same page the album is showing, by setting
     * curPhotoIndex before both are updated.
     */
    AlbumActivity.OnPageChangeListener onPageChangeListener = new AlbumActivity.OnPageChangeListener() {
        @Override
        public void onPageChange(int position) {
            curPhotoIndex = position;
            viewPager.setCurrentItem(curPhotoIndex);
            setIndicator();
        }
    };

    /**
     * Ids for showDialog; onCreateDialog maps each to its dialog and passes any other id to the
     * base class.
     */
    private static final int DIALOG_MORE = 1;
    private static final int DIALOG_REPORT = 2;
    private static final int DIALOG_BLACK = 3;

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        if (id == DIALOG_MORE) {
            ListDialog listDialog = new ListDialog(mContext);
            dialog = listDialog;
            listDialog.setData(getResources().getStringArray(R.array.report_and_black));
            listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Item 0 of the menu array opens the block confirmation and item 1 the report
                    // reasons, so the array's order must match these cases.
                    switch (position) {
                        case 0:
                            showDialog(DIALOG_BLACK);
                            break;
                        case 1:
                            showDialog(DIALOG_REPORT);
                            break;
                    }
                }
            });
        } else if (id == DIALOG_REPORT) {
            ListDialog listDialog = new ListDialog(mContext);
            dialog = listDialog;
            listDialog.setData(getResources().getStringArray(R.array.how_to_report));
            listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    // The tapped row's position is sent as the report reason, so the order of the
                    // reasons array decides which reason the server receives.
                    userApi.report(user.getUid(), position)
                            .exec(new BaseCallBack() {
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    TopToast.make(R.string.toast_report_success).show();
                                }
                            });
                }
            });
        } else if (id == DIALOG_BLACK) {
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.string.dialog_del_black_alert) {
                @Override
                public void onConfirm(View v) {
                    super.onConfirm(v);
                    // The block request is sent only after the confirm button; cancelling the
                    // dialog sends nothing.
                    userApi.black(user.getUid())
                            .exec(new BaseCallBack() {
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    TopToast.make(R.string.toast_add_black_success).show();
                                }
                            });
                }
            };
            dialog = confirmDialog;
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super so the back transition replaces the default finish animation.
        overridePendingTransitionBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarHeight) {
        super.transparentStatusBar(statusBarHeight);
        View titleBar = findViewById(R.id.titleBar);
        // The title bar is extended by the status bar height, as top padding and added height, so
        // its content stays below the status bar while its background is drawn behind it.
        titleBar.setPadding(0, statusBarHeight, 0, 0);
        ViewGroup.LayoutParams params = titleBar.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.toolbar_height) + statusBarHeight;
        titleBar.setLayoutParams(params);
    }
}
