/*
 * Shows another member's profile from a User passed in the launching intent, and closes at once
 * when the intent carries none. onCreate loads the photo list, binds the views and runs
 * refreshInfo, which runs again on every onResume, so each label, panel and button state comes
 * from the shared user field. The degree, house and car rows open and close through one height
 * animator, which is kept in each panel's tag. Scrolling fades the title bar in over the square
 * portrait. The heart, chat, rating, report and blacklist actions call the server APIs, then
 * update user and the related views from the returned ApiResult.
 */
package me.jaldavan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.adapter.AlbumAdapter;
import me.jaldavan.adapter.BaseRecyclerViewAdapter;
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
import me.jaldavan.view.ConfirmDialog;
import me.jaldavan.view.FlowLayout;
import me.jaldavan.view.ListDialog;
import me.jaldavan.view.ScrollView;
import me.jaldavan.view.TipDialog;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.emoji.EmojiTextView;
import me.jaldavan.view.font.CheckedTextView;
import me.jaldavan.view.font.TextView;

public class OthersCenterActivity extends BaseActivity implements View.OnClickListener, BaseRecyclerViewAdapter.OnItemClickListener {

    private UserApi userApi;
    private AlbumAdapter mAlbumAdapter;
    private ImageLoader mImageLoader;
    /**
     * Photo URLs for the profile. refreshPhotosData clears and refills this same list in place,
     * and the list is handed to AlbumAdapter and to the album viewer on an item tap.
     */
    private ArrayList<String> photos = new ArrayList<>();
    private RecyclerView mUserAlbum;
    private ImageView ivPortraits;
    private View headState;
    private CheckedTextView checkedHeart;
    private EmojiTextView tvNick;
    private TextView tvName;
    private TextView tvLocation;

    private FlowLayout flowBaseInfo;
    /**
     * 40dp converted to pixels. It is the fixed row height of the house and car detail panels and
     * the height their expand animation opens to.
     */
    private int houseDetailHeight = Utils.d2p(40);

    private ScrollView scrollView;
    private View titleBar;
    private TextView tvTitle;
    private ImageView btnBack;
    private View layoutRating;
    private RatingBar ratingBar;

    private View popHeart;
    private ImageView ivPopHeartTa,ivPopHeartMe;

    private ImageView ivVideo;

    private View btnDegree,ivDegreeArrow;
    private ViewGroup detailDegree;

    private View btnHouse,ivHouseArrow;
    private ViewGroup detailHouse;

    private View btnCar,ivCarArrow;
    private ViewGroup detailCar;

    private TextView tvDegree,tvDegreeUnit;
    private TextView tvHouse;
    private TextView tvCar;

    private EmojiTextView tvSign;

    private View btnNoMetaStandard;
    private FlowLayout flowMateStandard;

    /**
     * Profile being shown. It is set once in onCreate and then updated by the heart and score
     * replies, so later refreshes reflect the server's answers.
     */
    private User user;

    /**
     * Order matters here: photos must be filled before initLayout, because initAlbumView hides the
     * album when the list is empty, and initHeightParams needs the views that initLayout binds.
     * When the intent has no user, finish() is called and nothing is bound; Android then goes
     * straight to onDestroy, so onResume's refreshInfo never runs against a null user.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_center);
        user = getIntent().getParcelableExtra("user");
        if (user == null) {
            finish();
        } else {
            userApi = new UserApi(mContext);
            mImageLoader = new ImageLoader(this);
            // mAlbumAdapter is still null at this point, so this call only fills the list and
            // sends no notification.
            refreshPhotosData();
            initLayout();
            initHeightParams();
        }
    }

    private void initLayout() {
        // Viewing one's own profile hides the report and chat buttons; refreshScoreView hides the
        // rating button in the same case.
        if (UserApi.isSelf(user)) { // 如果是自己
            findViewById(R.id.btn_report).setVisibility(View.GONE);
            findViewById(R.id.btn_talk).setVisibility(View.GONE);
        }

        ivPortraits = (ImageView) findViewById(R.id.iv_portraits);
        mUserAlbum = (RecyclerView) findViewById(R.id.rv_user_album);
        checkedHeart = (CheckedTextView) findViewById(R.id.checked_heart);
        layoutRating = findViewById(R.id.popup_rating_layout);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);

        // 心动弹窗
        popHeart = findViewById(R.id.popup_heart_layout);
        ivPopHeartTa = (ImageView) findViewById(R.id.iv_portraits_ta);
        ivPopHeartMe = (ImageView) findViewById(R.id.iv_portraits_me);

        tvNick = (EmojiTextView) findViewById(R.id.tv_nick);
        tvName = (TextView) findViewById(R.id.tv_name);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        flowBaseInfo = (FlowLayout) findViewById(R.id.flow_base_info);
        flowBaseInfo.setHorizontalSpacing(Utils.d2p(15));
        flowBaseInfo.setVerticalSpacing(Utils.d2p(15));

        titleBar = findViewById(R.id.include_title);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        btnBack = (ImageView) findViewById(R.id.btn_back);

        findViewById(R.id.btn_info).setOnClickListener(this);
        ivVideo = (ImageView) findViewById(R.id.iv_video);
        ivVideo.setOnClickListener(this);

        btnDegree = findViewById(R.id.btn_degree);
        tvDegree = (TextView) findViewById(R.id.tv_degree);
        tvDegreeUnit = (TextView) findViewById(R.id.tv_degree_unit);
        ivDegreeArrow = findViewById(R.id.iv_degree_arrow);
        detailDegree = (ViewGroup) findViewById(R.id.degree_view);
        btnDegree.setOnClickListener(this);

        btnHouse = findViewById(R.id.btn_house);
        tvHouse = (TextView) findViewById(R.id.tv_house);
        ivHouseArrow = findViewById(R.id.iv_house_arrow);
        detailHouse = (ViewGroup) findViewById(R.id.house_view);
        btnHouse.setOnClickListener(this);

        btnCar = findViewById(R.id.btn_car);
        tvCar = (TextView) findViewById(R.id.tv_car);
        ivCarArrow = findViewById(R.id.iv_car_arrow);
        detailCar = (ViewGroup) findViewById(R.id.car_view);
        btnCar.setOnClickListener(this);

        tvSign = (EmojiTextView) findViewById(R.id.tv_sign);

        btnNoMetaStandard = findViewById(R.id.btn_no_meta_standard);
        btnNoMetaStandard.setOnClickListener(this);
        flowMateStandard = (FlowLayout) findViewById(R.id.flow_meta_standard);
        flowMateStandard.setHorizontalSpacing(Utils.d2p(10));
        flowMateStandard.setVerticalSpacing(Utils.d2p(10));

        // refreshInfo fills every view once here, and onResume runs it again, so the first display
        // binds everything twice.
        initAlbumView();
        refreshInfo();
    }

    /**
     * Every tap is throttled first through preventMultipleClicks. The degree panel opens to its
     * measured height (detailDegreeHeight). House and car both open to the fixed houseDetailHeight
     * because their detail is a single row.
     */
    @Override
    public void onClick(View v) {
        ViewUtils.preventMultipleClicks(v);
        switch (v.getId()) {
            case R.id.btn_info:
                TrackerEvent.viewInfo(mContext);
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("user", user);
                startActivity(intent);
                overridePendingTransitionEnter();
                break;
            case R.id.iv_video:
                TrackerEvent.viewVideo(mContext);
                intent = new Intent(mContext, VideoPlayActivity.class);
                intent.putExtra("video", user.getVideo());
                startActivity(intent);
                overridePendingTransitionBottomEnter();
                break;
            case R.id.btn_degree: { // 学历点击
                final ViewGroup.LayoutParams params = detailDegree.getLayoutParams();
                execAuthDetailAnimator(detailDegree, ivDegreeArrow, detailDegreeHeight);
                // A zero height marks a collapsed panel, so the view event is logged only when a
                // tap opens the panel, never when it closes it.
                if(params.height == 0) {
                    TrackerEvent.viewDegree(mContext);
                }
                break;
            }
            case R.id.btn_house: { // 房子点击
                execAuthDetailAnimator(detailHouse,ivHouseArrow,houseDetailHeight);
                final ViewGroup.LayoutParams params = detailHouse.getLayoutParams();
                // Same rule as for degree: only a tap on a collapsed panel (height 0) logs the
                // house view event.
                if(params.height == 0) {
                    TrackerEvent.viewHouse(mContext);
                }
                break;
            }
            case R.id.btn_car: { // 车点击
                execAuthDetailAnimator(detailCar,ivCarArrow,houseDetailHeight);
                final ViewGroup.LayoutParams params = detailCar.getLayoutParams();
                // Same rule: the car view event is logged only when the panel was collapsed.
                if(params.height == 0) {
                    TrackerEvent.viewCar(mContext);
                }
                break;
            }
        }
    }

    // 执行动画
    private void execAuthDetailAnimator(final ViewGroup detailView,final View arrow,final int height) {
        // A tap is ignored while this panel's previous animator is still running; the animator
        // kept in the view's tag is what makes that check possible. The current height chooses the
        // direction: any positive height collapses toward 0, and zero height expands toward
        // height.
        if (detailView.getTag() != null) {
            ValueAnimator animator = (ValueAnimator) detailView.getTag();
            if (animator.isRunning()) return;
        }

        final ViewGroup.LayoutParams params = detailView.getLayoutParams();
        // Worked example with height 120: a collapsed panel animates 0→120 and an open one
        // animates 120→0. Because end is |height - start|, it is always the opposite extreme from
        // start.
        final int start = params.height > 0 ? height : 0;
        final int end = Math.abs(height - start);
        ValueAnimator animator = ValueAnimator.ofFloat(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float v = (float) animation.getAnimatedValue();
                params.height = (int) v;
                // A negative top padding of (height - v) shifts the content up, so its lower part
                // shows first as the panel grows instead of being clipped at the bottom. At v = 30
                // of 120, the padding is -90.
                detailView.setPadding(0, -(int) (height - v), 0, 0);
                detailView.setLayoutParams(params);

                // 箭头角度
                float rotation = (v / height) * 180;
                // The arrow turns about its X axis in step with the panel: 0° when closed, 90° at
                // half height and 180° when fully open.
                arrow.setRotationX(rotation);
            }
        });
        animator.start();
        // The animator is stored after start so the next tap can tell whether it is still running.
        detailView.setTag(animator);
    }

    private void initAlbumView() {
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        scrollView.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
            int maxHeight  = 0;

            @Override
            public void onScrollChange(ScrollView scrollView, int scrollX, int scrollY) {
                // The title bar's height is only known after layout, so maxHeight is computed on
                // the first scroll event and then cached. It equals the square portrait's height
                // (screen width, see initHeightParams) minus the title bar.
                if(maxHeight == 0) {
                    maxHeight = ViewUtils.getScreenWidth() - titleBar.getHeight();
                }
                // Worked example: screen width 1080 and a title bar of 150 give maxHeight 930.
                // Below 465 the bar is clear and above 930 it is opaque; scrollY 700 gives
                // (700-465)/465 ≈ 0.51. maxHeight / 2 is integer division.
                if(scrollY > maxHeight) {
                    refreshTitleBar( 1);
                } else if (scrollY < maxHeight / 2) {
                    refreshTitleBar( 0);
                } else {
                    refreshTitleBar( ((scrollY - maxHeight / 2) * 1.0f / (maxHeight / 2)));
                }
            }
        });

        // With an empty album the RecyclerView is hidden and no adapter is created. mAlbumAdapter
        // then stays null, and initHeightParams skips sizing the album.
        if (photos.isEmpty()) {
            mUserAlbum.setVisibility(View.GONE);
        } else {
            mUserAlbum.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            mAlbumAdapter = new AlbumAdapter(mUserAlbum, this, photos, mImageLoader, false);
            mAlbumAdapter.setOnItemClickListener(this);
            mUserAlbum.setAdapter(mAlbumAdapter);
        }

        // A long press saves the portrait at screen-width size. Returning false leaves the long
        // press unconsumed.
        ivPortraits.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ViewUtils.savePhoto(OthersCenterActivity.this, StringUtils.getDownloadImageUrl(user.getImgUrl(), ViewUtils.getScreenWidth()));
                return false;
            }
        });
    }

    /**
     * The refresh runs before super.onResume, so returning from another screen redraws every view
     * from the current state of the user object.
     */
    @Override
    public void onResume() {
        refreshInfo();
        super.onResume();
    }



    /**
     * Can be called repeatedly. Visibility is set in both directions for each optional section,
     * and the detail builders clear their panels before adding rows.
     */
    private void refreshInfo() {
        tvNick.setTextForEmoji(user.getNick());
        tvTitle.setText(user.getNick());
        tvLocation.setText(DataUtils.getUserLocationAndOccupation(user));
        tvName.setText(DataUtils.getEncryptedName(user.getName()));
        // Heart states 1 and 3 both count as checked; onClickHeart applies the same rule to the
        // server's reply.
        checkedHeart.setChecked(user.getHeartState() == 1 || user.getHeartState() == 3);
        ViewUtils.createBaseInfoFlowLayout(flowBaseInfo, user);

        // 个人说
        if (StringUtils.isEmpty(user.getToSay())) {
            tvSign.setVisibility(View.GONE);
            findViewById(R.id.btn_sign_line).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_sign_line).setVisibility(View.VISIBLE);
            tvSign.setVisibility(View.VISIBLE);
            tvSign.setTextForEmoji(user.getToSay());
        }

        ViewUtils.createMateStandardFlowLayout(flowMateStandard,user.getMateStandard());
        // Emptiness is judged by the chips the helper actually built rather than by the raw data.
        // When there are no chips, the placeholder button replaces the flow layout.
        if (flowMateStandard.getChildCount() > 0) {
            flowMateStandard.setVisibility(View.VISIBLE);
            btnNoMetaStandard.setVisibility(View.GONE);
        } else {
            flowMateStandard.setVisibility(View.GONE);
            btnNoMetaStandard.setVisibility(View.VISIBLE);
        }

        // The member badge beside the nick is set or cleared on every refresh, so a change in
        // membership shows on the next resume.
        if (user.isMember()) {
            tvNick.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icon_members_v), null);
            SpannableString text = new SpannableString(getString(R.string.string_vip_timeliness_desc, StringUtils.formatTime(user.getMemberEndTime(), "yyyy-MM-dd")));
            text.setSpan(new ImageSpan(mContext, R.drawable.icon_vip_edge, DynamicDrawableSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            tvNick.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            SpannableString text = new SpannableString(getString(R.string.string_vip_unuse_desc));
            text.setSpan(new ImageSpan(mContext, R.drawable.icon_vip_edge, DynamicDrawableSpan.ALIGN_BASELINE), 4, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        // The video thumbnail loads only when a video URL exists and videoState is 1. Otherwise
        // the backdrop and mask views over the video area are hidden.
        if (!StringUtils.isEmpty(user.getVideo()) && user.getVideoState() == 1) {
            String thumb = user.getVideoThumbnail();
            mImageLoader.loadImage(thumb, ivVideo);
        } else {
            findViewById(R.id.iv_video_bg).setVisibility(View.GONE);
            findViewById(R.id.btn_mask).setVisibility(View.GONE);
        }

        // Each of these builders hides its whole row when its list is null or empty.
        refreshDegreeInfo(); // 刷新学历信息
        refreshHouseInfo();
        refreshCarInfo();

        refreshScoreView();
        refreshHead();
    }

    /**
     * An imgUrlState of 0 selects the blurred image type and, through refreshHeadState, shows the
     * unchecked-state overlay. A bitmap already in the memory cache is set directly. Otherwise the
     * default avatar is shown while the loader fetches the image.
     */
    private void refreshHead() {
        refreshHeadState();
        String url = StringUtils.getDownloadImageUrl(user.getImgUrl(), ViewUtils.getScreenWidth());
        ivPortraits.setTag(url);
        Type type = user.getImgUrlState() == 0 ? Type.NORMAL_BLUR : Type.NORMAL;
        Bitmap bm = mImageLoader.getBitmapFromMemory(type, url);
        if (bm == null) {
            ivPortraits.setImageResource(R.drawable.default_avatar_big_goddess);
            mImageLoader.loadImage(url, ivPortraits, type);
        } else {
            ivPortraits.setImageBitmap(bm);
        }
    }

    private void refreshHeadState() {
        // The overlay view is looked up on the first refresh and cached after that.
        if (headState == null) {
            headState = findViewById(R.id.portraits_unchecked_state);
        }
        headState.setVisibility(user.getImgUrlState() == 0 ? View.VISIBLE : View.GONE);
    }

    private void refreshScoreView() {
        View v = findViewById(R.id.btn_score);
        if (UserApi.isSelf(user)) {
            v.setVisibility(View.GONE);
        } else {
            // Rating is offered only when the viewer has not yet scored this user (score ≤ 0) and
            // imgUrlState is not 0. After a successful score, onScore stores the new value and
            // calls back here, which hides the button.
            v.setVisibility(user.getFaceScoreByMe() <= 0 && user.getImgUrlState() != 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A non-empty car list shows a count label such as "2辆" plus a detail panel. A null or empty
     * list hides the whole car row.
     */
    private void refreshCarInfo() {

        List<Car> cars = user.getCarList();
        if(cars != null && cars.size() > 0) {
            tvCar.setText(cars.size() + "辆");
            createCarDetail(cars);
        }else{
            btnCar.setVisibility(View.GONE);
        }

    }

    private void refreshHouseInfo() {

        List<House> houses = user.getHouseList();
        if(houses != null && houses.size() > 0) {
            tvHouse.setText(houses.size() + "套");
            createHouseDetail(houses);
        }else{
            btnHouse.setVisibility(View.GONE);
        }

    }

    /**
     * Builds one right-aligned row of brand labels, houseDetailHeight tall with 36dp of right
     * padding. A LinkedHashMap counts the cars per brand and keeps brands in first-seen order.
     */
    private void createCarDetail(List<Car> cars) {

        LinearLayout layout = new LinearLayout(mContext);
        layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layout.setPadding(0,0,Utils.d2p(36),0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, houseDetailHeight);
        layout.setLayoutParams(params);
        LinkedHashMap<String,Integer> map = new LinkedHashMap<>();

        Integer num;
        String key;
        for(Car car : cars) {
            key = car.getBrand();
            num = map.get(key);
            if(num == null) {
                map.put(key,1);
            } else {
                map.put(key,num + 1);
            }
        }


       Set<String> set = map.keySet();
        int i = 0;
        for(String name : set) {
            TextView tvName = new TextView(mContext);
            tvName.setTextAppearance(mContext, R.style.auth_detail_text);

            // At most three labels are shown: the first two brands with their counts and, in the
            // third slot, "……" whenever a third brand exists. Example: brands A, A, B, C give "A /
            // 2辆", "B / 1辆", "……".
            tvName.setText( i == 2 ? "……" : (name + " / " + String.valueOf(map.get(name)) + "辆"));
            tvName.setPadding(Utils.d2p(16),0,0,0);

            layout.addView(tvName);
            i++;
            if(i == 3) break;
        }

        // The panel is cleared first so repeated refreshes replace the row instead of stacking
        // another one.
        detailCar.removeAllViews();
        detailCar.addView(layout);
    }

    /**
     * Uses the same row layout and three-slot rule as createCarDetail. Here houses are grouped by
     * the city that DataUtils.getCity derives from each location, and counted in "套".
     */
    private void createHouseDetail(List<House> houses) {

        LinearLayout layout = new LinearLayout(mContext);
        layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        layout.setPadding(0,0,Utils.d2p(36),0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, houseDetailHeight);


        layout.setLayoutParams(params);
        LinkedHashMap<String,Integer> map = new LinkedHashMap<>();

        Integer num;
        String key;
        for(House house : houses) {
            key = DataUtils.getCity(house.getLocation());
            num = map.get(key);
            if(num == null) {
                map.put(key,1);
            } else {
                map.put(key,num + 1);
            }
        }


        Set<String> set = map.keySet();
        int i = 0;
        for(String name : set) {
            TextView tvName = new TextView(mContext);
            tvName.setTextAppearance(mContext, R.style.auth_detail_text);

            tvName.setText( i == 2 ? "……" : (name + " / " + String.valueOf(map.get(name)) + "套"));
            tvName.setPadding(Utils.d2p(16),0,0,0);

            layout.addView(tvName);
            i++;
            if(i == 3) break;
        }

        detailHouse.removeAllViews();
        detailHouse.addView(layout);
    }

    // 刷新学历信息
    private void refreshDegreeInfo() {
        // If no degree has state 1, both labels end up empty, yet the row stays visible and the
        // detail panel still lists every degree. The degree text starts with " / " so that it
        // reads as a suffix after the school in tvDegreeUnit.
        List<Degree> degrees = user.getDegreeList();
        if(degrees != null && degrees.size() > 0) { // 有学历信息

            String school = "";
            String degree = "";
            for(Degree item : degrees) { // 优先选择已认证的类型为1的学历，否则取最后一个已认证的
                if (item.getDegreeType() == 1 && item.getState() == 1) {
                    school = item.getSchool();
                    degree = " / " + DataUtils.getDegree(item.getDegree());
                    break;
                }
                if(item.getState() == 1) {
                    school = item.getSchool();
                    degree = " / " + DataUtils.getDegree(item.getDegree());
                }

            }
            createDegreeDetail(degrees);
            tvDegree.setText(school);
            tvDegreeUnit.setText(degree);

        } else {
            btnDegree.setVisibility(View.GONE);
        }

    }

    /**
     * The degree panel's height can only be measured once the window is laid out, so the panel is
     * collapsed in this hook rather than in onCreate. detailDegreeHeight stays 0 until this runs.
     */
    @Override
    protected  void onWindowVisible() {
        initDetailDegreeParams();
    }

    // 初始化高度参数
    private int detailDegreeHeight;
    /**
     * Records the degree panel's natural height as the expand target for btn_degree. It then sets
     * the height to 0 and makes the panel visible, so the panel starts collapsed and later taps
     * animate from there.
     */
    public void initDetailDegreeParams() {
        detailDegreeHeight = detailDegree.getMeasuredHeight();
        ViewGroup.LayoutParams layoutParams= detailDegree.getLayoutParams();
        layoutParams.height = 0;
        detailDegree.setLayoutParams(layoutParams);
        detailDegree.setVisibility(View.VISIBLE);
    }


    /**
     * Inflates one row per degree, verified or not, showing "school / degree" and the type label.
     * Rows after the first get a 13dp top margin. Passing detailDegree as the parent with attach
     * false makes the root's layout params come from that panel, and the cast below depends on
     * those params.
     */
    private void createDegreeDetail(List<Degree> degrees) {
        LinearLayout  layout = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(Utils.d2p(36), Utils.d2p(13),Utils.d2p(36), Utils.d2p(13));

        for (int i = 0; i < degrees.size(); i++) {
            Degree degree = degrees.get(i);
            View degreeDetailRoot = LayoutInflater.from(this).inflate(R.layout.item_degree_detail,detailDegree,false);
            TextView name = (TextView) degreeDetailRoot.findViewById(R.id.tv_name);
            TextView type = (TextView)  degreeDetailRoot.findViewById(R.id.tv_type);
            name.setText(degree.getSchool() + " / " + DataUtils.getDegree(degree.getDegree()));
            type.setText(DataUtils.getDegreeType(degree.getDegreeType()));

            LinearLayout.LayoutParams layoutParams  = (LinearLayout.LayoutParams) degreeDetailRoot.getLayoutParams();
            layoutParams.gravity = Gravity.TOP;
            if(i > 0){
                layoutParams.setMargins(0, Utils.d2p(13), 0, 0);
            }

            degreeDetailRoot.setLayoutParams(layoutParams);
            layout.addView(degreeDetailRoot);
        }


        detailDegree.removeAllViews();
        detailDegree.addView(layout);

    }

    /**
     * alphaFraction runs from 0 to 1. It sets both the alpha of the primary color on the bar and
     * the alpha of the title text. Above 0.7 the back icon switches from the white variant to the
     * normal one, for contrast on the increasingly opaque bar.
     */
    private void refreshTitleBar(float alphaFraction) {
        int bgColor = getResources().getColor(R.color.colorPrimary);
        bgColor = Utils.setColorAlpha(bgColor, alphaFraction);
        titleBar.setBackgroundColor(bgColor);
        tvTitle.setAlpha(alphaFraction);
        if (alphaFraction > 0.7f) {
            btnBack.setImageResource(R.drawable.img_back);
        } else {
            btnBack.setImageResource(R.drawable.img_back_white);
        }
    }

    /**
     * The portrait is made square at screen width, and the scroll fade's maxHeight relies on that.
     * Album height example: with a screen width of 1080 and d2p(2) = 6, (1080 - 30) / 4.1 ≈ 256,
     * and adding d2p(4) = 12 gives 268.
     */
    private void initHeightParams() {
        int screenWidth = ViewUtils.getScreenWidth();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivPortraits.getLayoutParams();
        params.height = screenWidth;
        ivPortraits.setLayoutParams(params);

        if (!photos.isEmpty()) {
            int recycleViewHeight = (int) ((screenWidth - Utils.d2p(2) * 5) * 1.0 / 4.1) + Utils.d2p(4);
            ViewGroup.LayoutParams layoutParams = mUserAlbum.getLayoutParams();
            layoutParams.height = recycleViewHeight;
            mUserAlbum.setLayoutParams(layoutParams);
        }
    }

    /**
     * Results other than RESULT_OK are not passed on to BaseActivity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Replaces the list's contents in place. user.getPhotos() must not return null, because addAll
     * is called on the result directly.
     */
    private void refreshPhotosData() {
        photos.clear();
        photos.addAll(user.getPhotos());
        if (mAlbumAdapter != null) {
            mAlbumAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the server to set the opposite of the checkbox's current state. The heartState in the
     * reply, not the request, decides the final check state and which message is shown.
     */
    public void onClickHeart(View v) {
        ViewUtils.preventMultipleClicks(v);
        userApi.heart(user.getUid(), !checkedHeart.isChecked()).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                int heartState = apiResult.getInt("heartState");
                // The mutual popup plays only while ivPopHeartMe is still offset beyond 50dp. The
                // slide below moves it to 0 and nothing here moves it back, so the popup plays at
                // most once per screen, and later mutual replies get the plain toast.
                if (heartState == 3 && ivPopHeartMe.getTranslationX() > Utils.d2p(50)) { // 互相心动
                    String taUrl = StringUtils.getDownloadImageUrl(user.getImgUrl(), Utils.d2p(75));
                    String meUrl = StringUtils.getDownloadImageUrl(UserApi.getLoginUser().getImgUrl(), Utils.d2p(75));
                    mImageLoader.loadImage(taUrl, ivPopHeartTa, Type.ROUND);
                    mImageLoader.loadImage(meUrl, ivPopHeartMe, Type.ROUND);
                    ViewUtils.visibleAnimator(popHeart, 300, new BaseAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Both avatars start from the "me" offset and meet at 0 over 600 ms,
                            // mirrored: "ta" receives -v while "me" receives v.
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
                } else if(heartState == 1 || heartState == 3) {
                    TopToast.make(R.string.pop_heart_tips).show();
                } else {
                    TopToast.make(R.string.cancel_heart_tips).show();
                }
                // The reply is stored in user so that refreshInfo on the next resume shows the
                // same state.
                user.setHeartState(heartState);
                checkedHeart.setChecked(heartState == 1 || heartState == 3);
                super.onComplete(apiResult);
            }
        });
    }

    public void onClickTalk(View v) {
        ViewUtils.preventMultipleClicks(v);
        toTalk();
    }

    /**
     * Starting a chat from the mutual popup also fades the popup out.
     */
    public void onClickPopTalk(View v) {
        ViewUtils.preventMultipleClicks(v);
        toTalk();
        ViewUtils.goneAnimator(popHeart, 300);
    }

    /**
     * The server decides through canChat, which defaults to false when the field is missing. When
     * allowed, ChatActivity opens with the user and a fromOthersCenter flag. When denied, a tip
     * appears with a member badge over character 4 of the title and maxTimes in the sub-text;
     * confirming it fetches member products and opens PlusVActivity with the products and the
     * permission list.
     */
    private void toTalk() {
        new MsgApi(mContext).canChat(user.getUid()).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult apiResult) {
                super.onComplete(apiResult);
                boolean canChat = apiResult.getBoolean("canChat", false);
                int times = apiResult.getInt("maxTimes");
                if (canChat) {
                    Intent intent = new Intent(mContext, ChatActivity.class);
                    intent.putExtra("user", user);
                    intent.putExtra("fromOthersCenter", true);
                    startActivity(intent);
                    overridePendingTransitionEnter();
                } else {
                    SpannableString title = new SpannableString(getString(R.string.vip_can_chat_goddess_tips));
                    title.setSpan(new ImageSpan(mContext, R.drawable.icon_members_v, DynamicDrawableSpan.ALIGN_BASELINE), 4, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    String btn = getString(R.string.open_now);
                    String subText = getString(R.string.vip_can_chat_goddess_sub_tips, "" + times);
                    TipDialog tipDialog = new TipDialog(mContext, title, btn, subText) {
                        @Override
                        public void onConfirm(View v) {
                            super.onConfirm(v);
                            new PayApi(mContext).getMemberProduct().exec(new BaseCallBack() {
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    TrackerEvent.payEnter(mContext, TrackerEvent.PayEnter.CHAT);
                                    Intent intent = new Intent(mContext, PlusVActivity.class);
                                    intent.putParcelableArrayListExtra("products", apiResult.getParcelableArrayList("products"));
                                    intent.putStringArrayListExtra("memberPermList", apiResult.getStringArrayList("memberPermList"));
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

    public void closeHeartPop(View v) {
        ViewUtils.preventMultipleClicks(v);
        ViewUtils.goneAnimator(popHeart, 300);
    }

    /**
     * Scrolls back to the top when the page is scrolled, then fades in the rating popup.
     */
    public void onClickScore(View v) {
        ViewUtils.preventMultipleClicks(v);
        if(scrollView.getScrollY() > 0) {
            scrollView.fullScroll(View.FOCUS_UP);
        }
        ViewUtils.visibleAnimator(layoutRating, 300);
    }

    public void goneRating(View v) {
        ViewUtils.preventMultipleClicks(v);
        ViewUtils.goneAnimator(layoutRating, 300);
    }

    /**
     * A progress of 0 is rejected locally with an error toast. Otherwise the score is sent, the
     * score returned by the server is stored on user, the button is hidden through
     * refreshScoreView and the popup fades out.
     */
    public void onScore(View v) {
        ViewUtils.preventMultipleClicks(v);
        if (ratingBar.getProgress() == 0) {
            TopToast.makeError(R.string.score_empty_error).show();
        } else {
            userApi.addFaceScore(user.getUid(), ratingBar.getProgress()).exec(new BaseCallBack() {
                @Override
                public void onComplete(ApiResult apiResult) {
                    super.onComplete(apiResult);

                    int score = apiResult.getInt("score");
                    user.setFaceScoreByMe(score);
                    TopToast.make(R.string.score_success_tips).show();
                    refreshScoreView();
                    ViewUtils.goneAnimator(layoutRating, 300);
                }
            });
        }
    }

    /**
     * showDialog creates each managed dialog once per id through onCreateDialog and reuses it
     * afterwards.
     */
    public void onClickMore(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(1);
    }

    /**
     * Dialog ids: 1 is the more menu, whose position 0 opens 3 (blacklist) and position 1 opens 2
     * (report). In 2, the tapped row's position is sent as the report reason. 3 asks for
     * confirmation before calling black. Any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 1) { // more
            final ListDialog listDialog = new ListDialog(mContext);
            dialog = listDialog;
            listDialog.setData(getResources().getStringArray(R.array.dialog_more_choose));
            listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    switch (position) {
                        case 0: // 加入黑名单
                            showDialog(3);
                            break;
                        case 1: // 举报
                            showDialog(2);
                            break;
                    }
                }
            });
        } else if (id == 2) { // 举报
            final ListDialog listDialog = new ListDialog(mContext);
            dialog = listDialog;
            listDialog.setData(getResources().getStringArray(R.array.dialog_report));
            listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    userApi.report(user.getUid(), position).exec(new BaseCallBack() {
                        @Override
                        public void onComplete(ApiResult apiResult) {
                            super.onComplete(apiResult);
                            TopToast.make(R.string.report_success).show();
                        }
                    });
                }
            });
        } else if (id == 3) { // 加入黑名单
            ConfirmDialog confirmDialog = new ConfirmDialog(mContext, R.string.pull_in_blackList_tips) {
                @Override
                public void onConfirm(View v) {
                    super.onConfirm(v);
                    userApi.black(user.getUid()).exec(new BaseCallBack() {
                        @Override
                        public void onComplete(ApiResult apiResult) {
                            super.onComplete(apiResult);
                            TopToast.make(R.string.pull_in_blackList_success).show();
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
        overridePendingTransitionBack();
    }

    /**
     * The title bar grows by statusBarHeight and pads its content down by the same amount, so its
     * items stay below the status bar while its background extends behind it.
     */
    @Override
    protected void transparentStatusBar(int statusBarHeight) {
        super.transparentStatusBar(statusBarHeight);
        View titleBar = findViewById(R.id.include_title);
        titleBar.setPadding(0, statusBarHeight, 0, 0);
        ViewGroup.LayoutParams params = titleBar.getLayoutParams();
        params.height = getResources().getDimensionPixelSize(R.dimen.top_bar_height) + statusBarHeight;
        titleBar.setLayoutParams(params);
    }

    /**
     * Null items are ignored. Otherwise the album viewer opens at the tapped position with the
     * full photo list, a flag that is true only when imgUrlState is 1, the tapped ImageView and
     * 2dp in pixels.
     */
    @Override
    public void onClick(Object item, View itemView, int position) {
        if(item != null) {
            ViewUtils.preventMultipleClicks(itemView);
            AlbumNewActivity.toAlbumForOther(this,photos,user.getImgUrlState() == 1 ? true: false,position,(ImageView) itemView,Utils.d2p(2));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
