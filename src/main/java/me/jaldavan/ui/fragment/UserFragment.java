/*
 * Builds the user-browsing screen from a two-page ViewPager (recommendation list, filter-result
 * list) and a slide-down filter panel that is inflated from a ViewStub on first use. The filter
 * exists in two copies. savedFilter is loaded per uid from CacheManager and handed to the filter
 * page. draftFilter is rebuilt from it each time the panel opens and is what the picker dialogs
 * and checkboxes edit. The filter button copies the draft back, posts it on EventBus, collapses
 * the panel and caches it. Page scrolling sizes the filter-info bar, panel slide callbacks move
 * and fade its text, and member-only fields go through checkMember.
 */
package me.jaldavan.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.EventApi;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.DistrictBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.event.StateEvent;
import me.jaldavan.model.event.UserFilterEvent;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.self.PlusVActivity;
import me.jaldavan.ui.fragment.base.BaseFragment;
import me.jaldavan.ui.fragment.base.BaseStateListFragment;
import me.jaldavan.ui.fragment.base.ItemScrollListener;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.FragmentTabAdapter;
import me.jaldavan.util.helper.PageSelectListener;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.util.helper.TitleBarHelper;
import me.jaldavan.widget.PagerTabIndicator;
import me.jaldavan.widget.PickerDialog;
import me.jaldavan.widget.WheelPicker;
import me.jaldavan.widget.check.SmoothCheckBox;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.panel.IPanel;
import me.jaldavan.widget.panel.PanelController;

import org.greenrobot.eventbus.Subscribe;

/**
 * Acts as click listener for every panel row and for the info bar, and as ItemScrollListener only
 * to pass scroll events on to whichever tab page is current.
 */
public class UserFragment extends BaseFragment implements View.OnClickListener, ItemScrollListener {

    /**
     * Slot 0 holds the recommendation page and slot 1 the filter page; the adapter, tab clicks and
     * every forwarding call index this array by ViewPager position.
     */
    private BaseFragment[] tabFragments = new BaseFragment[2]; // U页tab对应的fragment容器
    /**
     * Full height of the filter-info bar; applyPanelHeight scales it by page-scroll progress, so a
     * progress of 0.5 gives half of 40dp.
     */
    private int collapsedHeight = DensityUtils.dpToPx(40.0F);
    /**
     * Negative distance of the screen width less 40dp. For example, a 1080px screen with 40dp =
     * 120px gives -960. It is passed to PanelController and also multiplied by the slide offset to
     * shift the info text sideways.
     */
    private float panelOffset = -(ViewUtils.getScreenWidthDefault() - DensityUtils.dpToPx(40.0F));
    private ViewGroup panelView;
    private PanelController slidingPanel;
    private View lineView;
    private View filterInfoView;
    private TextView filterInfoText;
    private View arrowView;
    private BaseActivity activity;

    private TextView heightView;
    private TextView ageView;
    private TextView incomeView;
    private TextView locationView;
    private TextView birthPlaceView;
    private TextView constellationView;
    private TextView degreeView;
    private SmoothCheckBox houseCheck;
    private SmoothCheckBox carCheck;
    private SmoothCheckBox toggleCar;

    /**
     * Layout params reused for the info bar on every progress update, created on the first call to
     * applyPanelHeight.
     */
    private LinearLayout.LayoutParams applyFilter;
    private ViewPager viewPager;
    /**
     * Null until refreshFilter or resetFilter runs. Because it is rebuilt from savedFilter on
     * every expand, edits that were never published are dropped when the panel is reopened.
     */
    private UserFilterEvent draftFilter; // 当前筛选条件
    private UserFilterEvent savedFilter; // 已经应用的筛选条件
    private User user; // 当前用户信息
    private String unlimitedText; // 筛选字段不限的文字
    /**
     * Gap between the first entry of the max-height column and the chosen maximum, kept across
     * column rebuilds so that moving the minimum keeps the same range width; 0 means not yet
     * derived from the draft.
     */
    private int heightSpan;
    /**
     * Same role as heightSpan for the age range, derived and updated by setupAgePicker and
     * onAgeSelected.
     */
    private int ageSpan;
    /**
     * Second-column pickers are replaced with a new instance each time their setup method runs,
     * and each dialog's onConfirm reads whichever instance is current.
     */
    private WheelPicker agePicker;
    private WheelPicker maxHeightPicker;
    private WheelPicker districtPicker;
    private int blackColor;
    private int highlightColor;

    /**
     * 面板滑动状态监听
     */
    IPanel.PanelStateListener panelStateListener = new IPanel.PanelStateListener() {
        @Override
        public void onShow(boolean showView) {

        }

        // Only the hide callback acts. The empty show callback leaves expansion handling to
        // expandPanel.
        @Override
        public void onHide(boolean showView) {
            // 面板仍展开，且当前不在筛选tab页或主页未选中第一个tab时，折叠面板
            if (showView && isPanelExpanded() &&
                    (viewPager.getCurrentItem() != 1 || MainActivity.currentIndex != 0)) {
                collapsePanel();
            }
        }
    };

    /**
     * 面板滑动状态更新监听
     */
    IPanel.PanelSlideListener panelSlideListener = new IPanel.PanelSlideListener() {
        // Maps the panel slide offset (0 to 1) onto the info text and arrow. At 0 the text sits in
        // place; at 1 it is shifted by the full panelOffset.
        @Override
        public void onUpdate(float slideOffset) {
            filterInfoText.setTranslationX(panelOffset * slideOffset);
            // 面板内容淡出过程
            float fadeOut = 1 - slideOffset;
            // Inside this window the alpha is 1 - 2(1 - s), so s = 1 gives 1, s = 0.75 gives 0.5
            // and s = 0.5 gives 0. Outside the window the text stays fully opaque.
            if(slideOffset >= 0.4 && slideOffset <=1.0f) {
                filterInfoText.setAlpha(1 - fadeOut * 2);
            }else {
                filterInfoText.setAlpha(1.0F);
            }
            // The arrow flips with the slide: s = 0 gives 180 degrees and s = 1 gives 0.
            float rotationX = (fadeOut * 180);
            arrowView.setRotationX(rotationX);
        }
    };

    /**
     * Runs before the view exists. It loads colors, the current user and the cached filter, so
     * that initViews and restoreFragments can read savedFilter.
     */
    @Override
    protected void preInit() {
        super.preInit();

        blackColor = App.appContext.getResources().getColor(R.color.black);
        highlightColor = App.appContext.getResources().getColor(R.color.yellow);

        activity = (BaseActivity) getActivity();
        user = UserSession.getUser();
        // The cache key includes the uid, so each account keeps its own last published filter;
        // publishFilter writes to the same key.
        savedFilter = CacheManager.getInstance().getObject("fragment_filter_event" + UserSession.getUid(), UserFilterEvent.class);
        if (savedFilter == null) {
            // 初始化筛选条件
            savedFilter = new UserFilterEvent();
        } else {
            // 不是会员，重置会员才有权限的筛选条件
            if (user == null || !user.isMember()) {
                // The reset only changes the in-memory copy for non-members; the cached object
                // keeps those values until the next publish overwrites it.
                savedFilter.setBirthPlace(-1);
                savedFilter.setDegree(-1);
                savedFilter.setHasCar(false);
                savedFilter.setHasHouse(false);
                savedFilter.setHasVideo(false);
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_u;
    }

    /**
     * Hides the soft keyboard, using the title bar view as the window anchor.
     */
    @Override
    protected void initData() {
        hideSoftInput(findViewById(R.id.title_bar));
    }

    /**
     * Returns true when the current tab page wants to stay alive. Otherwise, if the panel is open,
     * it collapses the panel and returns true. In every other case the base class decides.
     */
    @Override
    public boolean isKeepAlive() {
        if (viewPager != null) {
            // The modulo keeps the lookup inside the two-slot array whatever the pager reports.
            BaseFragment fragment = tabFragments[viewPager.getCurrentItem() % tabFragments.length];
            if (fragment != null && fragment.isKeepAlive()) {
                return true;
            }
        }

        // 如果筛选条件面板处于展开状态，折叠面板
        if (isPanelExpanded()) {
            collapsePanel();
            return true;
        }

        return super.isKeepAlive();
    }

    /**
     * 重置状态
     */
    @Override
    public void resetLazyLoad() {
        // Expects viewPager to exist, which holds once onViewCreated has run. The reset is
        // forwarded only to the page currently showing.
        super.resetLazyLoad();

        BaseFragment baseFragment = tabFragments[viewPager.getCurrentItem() % tabFragments.length];
        if (null != baseFragment) {
            baseFragment.resetLazyLoad();
        }

        // 折叠筛选条件面板
        if (isPanelExpanded()) {
            collapsePanel();
        }
    }

    @Override
    public void onClick(View v) {
        ViewUtils.disableClickTemporarily(v);
        // Member checks are not done here; birthplace, degree and the three checkbox rows gate
        // themselves through checkMember inside their handlers.
        switch (v.getId()) {
            case R.id.layout_height: // 身高
                onClickHeight();
                break;
            case R.id.layout_age: // 年龄
                onClickAge();
                break;
            case R.id.layout_income: // 收入
                onClickIncome();
                break;
            case R.id.layout_location: // 居住地
                onClickLocation();
                break;
            case R.id.layout_birthPlace: // 籍贯
                // 非会员不可点击
                onClickBirthPlace();
                break;
            case R.id.layout_degree: // 学历
                // 非会员不可点击
                onClickDegree();
                break;
            case R.id.layout_constellation: // 星座
                onClickConstellation();
                break;
            case R.id.layout_has_house: // 有房
                // 非会员不可点击
                toggleHouseCheck();
                break;
            case R.id.layout_has_car: // 有车
                // 非会员不可点击
                toggleCarCheck();
                break;
            case R.id.layout_has_video: // 有视频
                // 非会员不可点击
                toggleVideoCheck();
                break;
            case R.id.btn_filter: // 筛选
                publishFilter();
                break;
            case R.id.btn_reset:
                resetFilter();
                break;
            case R.id.layout_filter_info:
            case R.id.hs_filter_info:
            case R.id.tv_filter_info: // 点击提示文字
                // Taps on the info bar toggle the panel only while the filter page (position 1) is
                // showing; on the recommendation page they do nothing.
                if (viewPager.getCurrentItem() == 1) {
                    // 在筛选tab页时，切换筛选面板的展开与折叠
                    if (isPanelExpanded()) {
                        collapsePanel();
                    } else {
                        expandPanel();
                    }
                }
                break;
        }

    }

    /**
     * Dropping panelView and slidingPanel lets inflatePanel's null check allow a fresh inflate the
     * next time the view is created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (null != slidingPanel) {
            slidingPanel.destroy();
        }
        slidingPanel = null;
        panelView = null;
    }

    /**
     * Returning true makes the base class register this fragment, which is what delivers
     * onMemberPaySuccessEvent.
     */
    @Override
    protected boolean needsEventBus() {
        return true;
    }

    /**
     * 用户成功开通会员
     */
    @Subscribe
    public void onMemberPaySuccessEvent(StateEvent event) {
        // Only state-two events are handled. The user is re-read so that checkMember starts
        // passing. refreshFilter then rebuilds the draft from savedFilter, which also discards any
        // unpublished panel edits.
        if(event.isStateTwo()) {
            user = UserSession.getUser();
            if (isPanelExpanded()) { // 面板展开的情况下刷新筛选面板
                refreshFilter();
            }
        }
    }

    /**
     * Puts both child pages into the bundle under the keys restoreFragments reads. Pages that are
     * not added are skipped, and any exception is printed so the rest of the save still runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        BaseFragment recommendFragment = tabFragments[0];
        BaseFragment uFilterFragment = tabFragments[1];

        try {
            if(recommendFragment != null && recommendFragment.isAdded()) {
                getChildFragmentManager().putFragment(outState, "U_RECOMMEND_FRAGMENT_KEY", recommendFragment);
            }
            if(uFilterFragment != null && uFilterFragment.isAdded()) {
                getChildFragmentManager().putFragment(outState, "U_FILTER_FRAGMENT_KEY", uFilterFragment);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. restoreFragments must fill tabFragments before the adapter reads them,
     * and initViews must bind the info views before initViewPager's scroll listener sizes them.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // 重建的情况下，恢复fragment
        restoreFragments(savedInstanceState);
        initViews();
        initViewPager();
        // The adapter is attached only after a 50ms post, so the pager still reports item 0 here
        // and this call returns without scrolling.
        selectTab(0, false);
    }

    /**
     * Sets the status bar, lazily loads only the visible page, may schedule the event dialog, and
     * then lets the base class finish.
     */
    @Override
    protected void onLazyLoad() {
        setStatusBar();
        BaseFragment baseFragment = tabFragments[viewPager.getCurrentItem() % tabFragments.length];
        if (null != baseFragment) {
            baseFragment.lazyLoad();
        }
        showDialogIfDue();
        super.onLazyLoad();
    }

    @Override
    public boolean isPullRefreshAllowed() {
        // Delegates to the visible page, so pull-to-refresh follows the list being shown.
        return tabFragments[viewPager.getCurrentItem() % tabFragments.length].isPullRefreshAllowed();
    }

    /**
     * Title-bar touches scroll the current list to the top while the panel is closed. All three
     * info-bar views share onClick. The bar text starts from the cached filter.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        TitleBarHelper.attachTopTouch(findViewById(R.id.title_bar), this::onTitleBarClick);

        lineView = findViewById(R.id.line);
        arrowView = findViewById(R.id.iv_filter_info_arrow);
        filterInfoView = findViewById(R.id.layout_filter_info);
        filterInfoView.setOnClickListener(this);
        findViewById(R.id.hs_filter_info).setOnClickListener(this);
        filterInfoText =(TextView) findViewById(R.id.tv_filter_info);
        filterInfoText.setOnClickListener(this);
        setFilterInfoText(savedFilter.string());
    }

    /**
     * With only two pages, an offscreen limit of 1 keeps both pages alive. Clearing listeners
     * first stops them from stacking up if the view is created again.
     */
    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setOffscreenPageLimit(1);
        viewPager.clearOnPageChangeListeners();
        postSetupPager();

        // 页面滑动时同步筛选信息栏的显示进度
        viewPager.addOnPageChangeListener(new PageSelectListener() {
            /**
             * 当前页面，以及当前偏移百分比(0~1)，以及偏移的像素位置
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset grows from 0 to 1 while moving from page 0 toward page 1, so the
                // info bar grows with the swipe; halfway gives a 20dp bar. On the last page the
                // offset is 0, so progress is forced to 1 to keep the bar full there.
                setPanelProgress(positionOffset);
                if (viewPager.getAdapter() == null)
                    return;
                if ((position + 1) >= viewPager.getAdapter().getCount()) {
                    setPanelProgress(1);
                } else {
                    setPanelProgress(positionOffset);
                }
            }
        });
    }

    /**
     * Type codes 1 to 7 follow the case comments, and any other code returns null, which every
     * caller checks. Each list puts the unlimited text at index 0, so a stored value v sits at
     * index v + 1 and -1 maps to 0.
     */
    protected Dialog createFilterDialog(int type) {
        switch (type) {
            case 1: // 身高
                // Entries run from 140cm to 229cm, so picker index k stands for (139 + k) cm.
                ArrayList<String> heightingList = new ArrayList<>();
                heightingList.add(unlimitedText);
                for (int i = 140; i < 230; i++) {
                    heightingList.add(i + "cm");
                }

                WheelPicker picker = new WheelPicker(activity);
                picker.setValues(heightingList);
                picker.setCyclic(false);

                // An unset minimum (-1) gives "-1cm", which is not found. The picker then falls
                // back to index 1 (140cm) rather than to unlimited.
                int heightingInitIndex = heightingList.indexOf(draftFilter.getMinHeight() + "cm");
                if (heightingInitIndex < 0) heightingInitIndex = heightingList.indexOf("140cm");
                picker.setInitIndex(heightingInitIndex);

                final PickerDialog heightPickerDialog = new PickerDialog(activity){
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        // Index 0 clears both ends of the range. Otherwise "175cm" is split on
                        // "cm" and parsed to 175.
                        if (picker.getCurrentIndex() == 0) {
                            draftFilter.setMinHeight(-1);
                            draftFilter.setMaxHeight(-1);
                        }else {
                            int minHeight = Integer.parseInt(picker.getCurrentValue().split("cm")[0]);
                            draftFilter.setMinHeight(minHeight);
                            // The max comes from the second column, which is rebuilt by
                            // setupHeightPicker on every first-column change, so maxHeightPicker
                            // always holds the column shown now.
                            int maxHeight = Integer.parseInt(maxHeightPicker.getCurrentValue().split("cm")[0]);
                            draftFilter.setMaxHeight(maxHeight);
                        }
                        updateHeightText();
                    }
                };
                // The second column must be built from the starting index before it is added,
                // because onConfirm reads maxHeightPicker.
                setupHeightPicker(heightingInitIndex);
                heightPickerDialog.addPicker(picker);
                heightPickerDialog.addPicker(maxHeightPicker);
                // Setting the column count to 1 drops the old second column before the rebuilt one
                // is added. Picking 170cm (index 31) makes the max column start at 171cm, because
                // setupHeightPicker adds 140 to the index.
                picker.setOnChangeListener((index, val) -> {
                    heightPickerDialog.setColumnCount(1);
                    setupHeightPicker(index);
                    heightPickerDialog.addPicker(maxHeightPicker);
                });
                return heightPickerDialog;
            case 2: // 年龄
                // Entries run from 18 to 69 years, so index k stands for 17 + k. An unset age
                // falls back to "20岁" at index 3.
                final ArrayList<String> ageList = new ArrayList<>();
                ageList.add(unlimitedText);
                for (int i = 18; i < 70; i++) {
                    ageList.add(i + "岁");
                }
                WheelPicker ageWheelPicker = new WheelPicker(activity);
                ageWheelPicker.setValues(ageList);
                ageWheelPicker.setCyclic(false);
                int ageInitIndex = ageList.indexOf(draftFilter.getMinAge() + "岁");
                if (ageInitIndex < 0) ageInitIndex = ageList.indexOf("20岁");
                ageWheelPicker.setInitIndex(ageInitIndex);

                final PickerDialog agePickerDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        if (ageWheelPicker.getCurrentIndex() == 0) {
                            draftFilter.setMinAge(-1);
                            draftFilter.setMaxAge(-1);
                        }else {
                            int minAge = Integer.parseInt(ageWheelPicker.getCurrentValue().split("岁")[0]);
                            draftFilter.setMinAge(minAge);
                            int maxAge = Integer.parseInt(agePicker.getCurrentValue().split("岁")[0]);
                            draftFilter.setMaxAge(maxAge);
                        }
                        updateAgeText();
                    }
                };
                setupAgePicker(ageInitIndex);
                agePickerDialog.addPicker(ageWheelPicker);
                agePickerDialog.addPicker(agePicker);
                // Rebuilds the max-age column whenever the minimum moves; the column starts one
                // year above the chosen minimum, capped at 70.
                ageWheelPicker.setOnChangeListener((index, val) -> {
                    agePickerDialog.setColumnCount(1);
                    setupAgePicker(index);
                    agePickerDialog.addPicker(agePicker);
                });
                return agePickerDialog;
            case 3: // 收入
                WheelPicker incomePicker = new WheelPicker(activity);
                List<String> copyList = DensityUtils.copyList(UserDataUtils.getIncomeList());
                copyList.add(0, unlimitedText);
                incomePicker.setValues(copyList);
                incomePicker.setCyclic(false);
                // Stored incomes are shifted by one against the list with unlimited prepended. An
                // unset income (-1) lands on index 0.
                setupPicker(incomePicker, draftFilter.getIncome() + 1, 0);
                PickerDialog incomePickerDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        // Subtracting one maps the unlimited entry back to -1 and every other
                        // entry back to its position in the income list.
                        draftFilter.setIncome(incomePicker.getCurrentIndex() - 1);
                        updateIncomeText();
                    }
                };
                incomePickerDialog.addPicker(incomePicker);
                return incomePickerDialog;
            case 4: // 居住地
                // Location codes pack province and district as provinceId * 1000 + districtId, so
                // dividing by 1000 recovers the province id that is looked up in the district
                // list.
                ArrayList<String> locationList = new ArrayList<>();
                locationList.add(unlimitedText);

                ArrayList<DistrictBean> districts = UserDataUtils.getDistricts();
                for (DistrictBean bean : districts) {
                    locationList.add(bean.getName());
                }

                WheelPicker locationPicker = new WheelPicker(activity);
                locationPicker.setValues(locationList);
                locationPicker.setCyclic(false);
                // A province that is not found gives -1 + 1 = 0, which is unlimited. The index
                // actually applied is returned so the district column is built for the same
                // province.
                int provinceIndex = setupPicker(locationPicker, districts.indexOf(new DistrictBean(draftFilter.getDistrict() / 1000)) + 1, 0);
                PickerDialog locationPickerDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        int provinceId = 0;
                        int districtId = 0;
                        // Unlimited stores 0. Otherwise a province with id 12 and a third district
                        // with id 7 stores 12007; leaving the district column on its unlimited
                        // entry keeps districtId 0 and stores 12000, meaning the whole province.
                        if (locationPicker.getCurrentIndex() < 1) {
                            draftFilter.setDistrict(0);
                        } else {
                            DistrictBean province = UserDataUtils.getDistricts().get(locationPicker.getCurrentIndex() - 1);
                            provinceId = province.getId();
                            int currentIndex = districtPicker.getCurrentIndex();
                            if (currentIndex >= 1) {
                                districtId = province.getChild().get(currentIndex - 1).getId();
                            }
                            draftFilter.setDistrict(provinceId * 1000 + districtId);
                        }
                        updateLocationText();
                    }
                };
                locationPickerDialog.addPicker(locationPicker);
                setupDistrictPicker(provinceIndex);
                locationPickerDialog.addPicker(districtPicker);
                // Each province change replaces the district column through onDistrictSelected.
                locationPicker.setOnChangeListener((index, val) -> onDistrictSelected(locationPickerDialog, index, val));
                return locationPickerDialog;
            case 5: // 籍贯
                ArrayList<String> birthPlaceList = new ArrayList<>();
                birthPlaceList.add(unlimitedText);

                ArrayList<DistrictBean> birthPlaceDistricts = UserDataUtils.getDistricts();
                for (DistrictBean bean : birthPlaceDistricts) {
                    birthPlaceList.add(bean.getName());
                }
                WheelPicker birthPlacePicker = new WheelPicker(activity);
                birthPlacePicker.setValues(birthPlaceList);
                birthPlacePicker.setCyclic(false);
                // Birthplace is stored as a province id times 1000 with no district part, and -1
                // when unset; updateBirthPlaceText treats anything below 1000 as unset.
                setupPicker(birthPlacePicker, birthPlaceDistricts.indexOf(new DistrictBean(draftFilter.getBirthPlace() / 1000)) + 1, 0);
                PickerDialog birthPlacePickerDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        if (birthPlacePicker.getCurrentIndex() == 0) {
                            draftFilter.setBirthPlace(-1);
                        } else {
                            int id = UserDataUtils.getDistricts().get(birthPlacePicker.getCurrentIndex() - 1).getId();
                            draftFilter.setBirthPlace(id * 1000);
                        }
                        updateBirthPlaceText();
                    }
                };
                birthPlacePickerDialog.addPicker(birthPlacePicker);
                return birthPlacePickerDialog;
            case 6: // 星座
                WheelPicker constellationPicker = new WheelPicker(activity);
                List<String> constLellations = DensityUtils.copyList(UserDataUtils.getConstellationList());
                constLellations.add(0, unlimitedText);
                constellationPicker.setValues(constLellations);
                constellationPicker.setCyclic(false);
                // Constellation uses the same one-off index shift as income, with -1 for
                // unlimited.
                setupPicker(constellationPicker, draftFilter.getConstellation() + 1, 0);
                PickerDialog constellationPickerDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        draftFilter.setConstellation(constellationPicker.getCurrentIndex() - 1);
                        updateConstellationText();
                    }
                };
                constellationPickerDialog.addPicker(constellationPicker);
                return constellationPickerDialog;
            case 7: // 学历
                WheelPicker degreePicker = new WheelPicker(activity);
                ArrayList<String> degrees = new ArrayList<>();
                degrees.add(unlimitedText);
                for (String degree : UserDataUtils.getDegreeList()) {
                    // Every degree label gets "及以上" appended, so the filter reads as a minimum
                    // level; the stored value is the picker index minus one.
                    degrees.add(degree + "及以上");
                }
                degreePicker.setValues(degrees);
                degreePicker.setCyclic(false);
                setupPicker(degreePicker, draftFilter.getDegree() + 1, 0);
                PickerDialog degreePickerDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        draftFilter.setDegree(degreePicker.getCurrentIndex() - 1);
                        updateDegreeText();
                    }
                };
                degreePickerDialog.addPicker(degreePicker);
                return degreePickerDialog;
        }
        return null;
    }

    /**
     * Clamps first, so -0.2 becomes 0 and 1.3 becomes 1 before the bar is resized.
     */
    public void setPanelProgress(float progress) {
        // 将进度限制在0到1之间
        if (progress < 0) { // lt 0
            progress = 0;
        } else if (progress > 1) { // gt 1
            progress = 1;
        }
        applyPanelHeight(progress);

    }

    /**
     * Forwards only when the visible page itself implements ItemScrollListener.
     */
    @Override
    public void onItemScrolled(View view, int direction) {
        BaseFragment fragment = tabFragments[viewPager.getCurrentItem() % tabFragments.length];
        if (fragment instanceof ItemScrollListener) {
            ((ItemScrollListener) fragment).onItemScrolled(view, direction);
        }
    }

    /**
     * ViewPager Adapter
     */
    private void setupPagerAdapter() {
        // getChildFragmentManager can throw when the fragment is not attached. The catch posts
        // another attempt after 50ms and returns, so setup retries until the manager is available.
        FragmentManager fragmentManager = null;
        try{
            fragmentManager = getChildFragmentManager();
        } catch (Exception e) {
            e.printStackTrace();
            postSetupPager();
            return;
        }

        // Titles and pages are both indexed by pager position, and the page count is the array
        // length, which is two.
        final int[] titleResIds = {R.string.tab_main_u_recommend, R.string.tab_main_u_filter};
        viewPager.setAdapter(new FragmentTabAdapter(fragmentManager) {
            @Override
            public CharSequence getPageTitle(int position) {
                return getResources().getString(titleResIds[position]);
            }

            @Override
            public Fragment getItem(int position) {
                return tabFragments[position];
            }

            @Override
            public int getCount() {
                return tabFragments.length;
            }
        });
        PagerTabIndicator indicator = (PagerTabIndicator) findViewById(R.id.pager_indicator);
        indicator.setViewPager(viewPager);
        indicator.setOnTabClickListener((view, position) -> onTabIndicatorClick(view, position));
    }

    /**
     * Handles every indicator click through onTabClick and always reports it as handled.
     */
    private boolean onTabIndicatorClick(View view, int position) {
        onTabClick(position);
        return true;
    }

    /**
     * Defers adapter setup by 50ms on the main thread, after the view hierarchy has been set up.
     */
    private void postSetupPager() {
        // 延迟设置ViewPager的适配器
        ThreadUtils.runOnMainThread(this::setupPagerAdapter, 50);
    }

    /**
     * Each restore runs in its own try, so a failed cast or lookup loses only that page and a new
     * one is created in its place.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        // 若读取到缓存，则优先使用缓存
        BaseFragment recommendFragment = null;
        BaseFragment uFilterFragment = null;

        if(savedInstanceState != null) {
            try {
                recommendFragment = (RecommendFragment)getChildFragmentManager().getFragment(savedInstanceState, "U_RECOMMEND_FRAGMENT_KEY");
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                uFilterFragment = (UserFilterFragment)getChildFragmentManager().getFragment(savedInstanceState, "U_FILTER_FRAGMENT_KEY");
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(recommendFragment == null) {
            // 推荐页
            recommendFragment = new RecommendFragment();
        }
        // Only a newly created filter page receives savedFilter under "filter"; a restored page
        // keeps the arguments it was saved with.
        if(uFilterFragment == null) {
            // 筛选页
            uFilterFragment = new UserFilterFragment();
            // 向筛选页面传入当前储存的筛选项
            Bundle mBundle = new Bundle();
            mBundle.putParcelable("filter", savedFilter);
            uFilterFragment.setArguments(mBundle);
        }

        tabFragments[0] = recommendFragment;
        tabFragments[1] = uFilterFragment;
    }

    /**
     * 设置状态栏颜色或状态栏文字颜色
     */
    private void setStatusBar(){
        // Uses a fixed bar color when dark status-bar text is unavailable, and dark text
        // otherwise.
        if (StatusBarUtils.isDarkTextUnsupported()) {
            StatusBarUtils.setStatusBarColor(getActivity(), -14736331);
        } else {
            StatusBarUtils.setStatusBarDarkText(getActivity(), true);
        }

    }

    /**
     * 选择当前tab页
     */
    private void selectTab(int index, boolean smoothScroll) {
        // Does nothing before the pager exists or when the index is already current, so repeated
        // calls do not restart the scroll.
        if (viewPager == null) { // not init yet
            return;
        } else if (viewPager.getCurrentItem() == index) { // unchanged
            return;
        }
        viewPager.setCurrentItem(index, smoothScroll);
    }

    /**
     * 点击tab按钮
     */
    private void onTabClick(int index) {
        // The same tab with the panel closed scrolls to the top, and with the panel open it does
        // nothing. A different tab first collapses the panel and then switches with smooth
        // scrolling.
        boolean expanded = isPanelExpanded();
        if (index == viewPager.getCurrentItem()) {
            // 面板折叠时再次点击当前tab，滑到顶部
            if (!expanded) {
                scrollTabToTop();
            }
        } else {
            // 若为展开状态，先折叠面板
            if (expanded) {
                collapsePanel();
            }
            selectTab(index, true); // 更新Tab
        }
    }

    /**
     * The clicked-title argument is ignored; any title-bar tap scrolls to the top unless the panel
     * is open.
     */
    private void onTitleBarClick(int titleClicked) {
        if (!isPanelExpanded()) {
            scrollTabToTop();
        }
    }

    /**
     * Index 0 (unlimited) or below gives a single empty entry with no listener. Otherwise the
     * column runs from index + 18, capped at 70, up to 70.
     */
    private void setupAgePicker(int ageInitIndex) {
        final ArrayList<String> ageList = new ArrayList<>();
        agePicker = new WheelPicker(activity);
        if (ageInitIndex <= 0) {
            ageList.add("");
            agePicker.setValues(ageList);
            agePicker.setCyclic(false);
            return;
        }
        int startAge = ageInitIndex + 18;
        startAge = startAge > 70? 70 : startAge;
        for (int i = startAge; i <= 70; i++) {
            ageList.add(i + "岁");
        }
        agePicker.setValues(ageList);
        agePicker.setCyclic(false);

        // The span is derived as max - min - 1 because the column starts at min + 1. A draft of 25
        // to 30 gives span 4, and start 26 + 4 selects 30.
        if (ageSpan == 0) ageSpan = draftFilter.getMaxAge() - draftFilter.getMinAge() - 1;
        if (ageSpan <= 0) ageSpan = 4;
        int maxAgeIndex = ageList.indexOf((ageSpan + startAge) + "岁");
        // When start + span runs past 70 (for example start 68 with span 4), the last entry, 70,
        // is chosen and the span shrinks to 1.
        if (maxAgeIndex < 0) {
            ageSpan = 1;
            maxAgeIndex = ageList.size() - 1;
        }
        agePicker.setInitIndex(maxAgeIndex);
        final int firstAge = startAge;
        agePicker.setOnChangeListener((index, val) -> onAgeSelected(firstAge, index, val));
    }

    /**
     * Records the gap from the column start; picking 33 in a column starting at 26 stores 7.
     */
    private void onAgeSelected(int startAge, int index, String val) {
        // 记录最大年龄与起始年龄的差值
        ageSpan = Integer.parseInt(val.split("岁")[0]) - startAge;
    }

    /**
     * Mirrors setupAgePicker. An unset minimum gives a single empty entry; otherwise the column
     * runs from index + 140, capped at 230, up to 230, with the same span rules and a default of
     * 4.
     */
    private void setupHeightPicker(int minHeightIndex) {
        final ArrayList<String> heightingList = new ArrayList<>();
        maxHeightPicker = new WheelPicker(activity);
        if (minHeightIndex <= 0) {
            heightingList.add("");
            maxHeightPicker.setValues(heightingList);
            maxHeightPicker.setCyclic(false);
            return;
        }
        int startHeighting = minHeightIndex + 140;
        startHeighting = startHeighting > 230? 230 : startHeighting;
        for (int i = startHeighting; i <= 230; i++) {
            heightingList.add(i + "cm");
        }
        maxHeightPicker.setValues(heightingList);
        maxHeightPicker.setCyclic(false);

        if (heightSpan == 0) heightSpan = draftFilter.getMaxHeight() - draftFilter.getMinHeight() - 1;
        if (heightSpan <= 0) heightSpan = 4;
        int maxHeightIndex = heightingList.indexOf((heightSpan + startHeighting) + "cm");
        if (maxHeightIndex < 0) {
            heightSpan = 1;
            maxHeightIndex = heightingList.size() - 1;
        }
        maxHeightPicker.setInitIndex(maxHeightIndex);
        final int firstHeight = startHeighting;
        maxHeightPicker.setOnChangeListener((index, val) -> onHeightSelected(firstHeight, index, val));
    }

    /**
     * Picking 180cm in a column starting at 171cm stores 9 in heightSpan.
     */
    private void onHeightSelected(int startHeighting, int index, String val) {
        // 记录最大身高与起始身高的差值
        heightSpan = Integer.parseInt(val.split("cm")[0]) - startHeighting;
    }

    /**
     * Shared by every picker despite the parameter name. A negative index falls back to defValue,
     * and the index actually applied is returned.
     */
    private int setupPicker(WheelPicker wheelPicker, int ageInitIndex, int defValue) {
        if (ageInitIndex < 0) ageInitIndex = defValue;
        wheelPicker.setInitIndex(ageInitIndex);
        return ageInitIndex;
    }

    /**
     * currentIndex is the position in the location list, so one is subtracted to index the
     * district list.
     */
    private void setupDistrictPicker(int currentIndex) {
        final int provinceIndex = currentIndex - 1;
        districtPicker = new WheelPicker(activity);
        districtPicker.setCyclic(false);
        final ArrayList<String> districtList = new ArrayList<>();
        // Picker positions below 5, including unlimited at 0, get a single empty entry and no
        // district choices.
        if (provinceIndex < 4) {
            districtList.add("");
            districtPicker.setValues(districtList);
            return;
        }
        ArrayList<DistrictBean> districts = UserDataUtils.getDistricts();
        districtList.add(unlimitedText);
        DistrictBean districtBean = districts.get(provinceIndex);
        ArrayList<DistrictBean> child = districtBean.getChild();
        for (DistrictBean oneDistrict : child){
            districtList.add(oneDistrict.getName());
        }
        districtPicker.setValues(districtList);

        // Preselects the saved district only when the draft's province is this province; 12007
        // with province id 12 looks for child id 7 and adds one for the unlimited entry.
        if (districtBean.getId() == draftFilter.getDistrict() / 1000) {//更改过
            int position = child.indexOf(new DistrictBean(draftFilter.getDistrict() % 1000)) + 1;
            setupPicker(districtPicker, position, 0);//精确到区
        } else {
            setupPicker(districtPicker, 0, 0);//否则恢复默认即不限
        }
    }

    /**
     * Swaps in a new district column for the newly chosen province, keeping the province column as
     * the first one.
     */
    private void onDistrictSelected(PickerDialog dialog, int index, String val) {
        dialog.setColumnCount(1);
        setupDistrictPicker(index);
        dialog.addPicker(districtPicker);
    }

    private void showDialogIfDue() {
        // 距上次检查超过30分钟时，延迟弹出活动对话框
        if(!ClickThrottle.isClickTooFast(UserFragment.this, 1 * 60 *(long) 30000, R.id.checkDislogEvent)){
            ThreadUtils.runOnMainThread(this::openEventDialog, 200);
        }
    }

    /**
     * Runs from the delayed post in showDialogIfDue and passes the host activity to EventApi.
     */
    private void openEventDialog() {
        EventApi.showEventDialog(activity);
    }

    /**
     * 点击Tab时当前列表滑到顶部
     */
    private void scrollTabToTop() {
        // Only list pages can scroll to the top; any other page type is ignored.
        BaseFragment tab = tabFragments[viewPager.getCurrentItem() % tabFragments.length];
        if (tab instanceof BaseStateListFragment) {
            ((BaseStateListFragment) tab).toTop(4);
        }
    }

    /**
     * A panel that was never inflated or has been destroyed counts as collapsed; controller states
     * 2 and 3 count as expanded.
     */
    private boolean isPanelExpanded() {
        if(slidingPanel == null) return false;
        int state = slidingPanel.getState();
        return state == 3
                || state == 2;
    }

    /**
     * Inflating first means a collapse request before the first expand still leaves a controller
     * in place.
     */
    private void collapsePanel() {
        inflatePanel();
        if (panelView == null || slidingPanel == null) return;
        // The info bar is reset to the saved filter, so draft edits never show there unless they
        // are published.
        slidingPanel.hide(isVisible());
        // 更新筛选条件的文字
        setFilterInfoText(savedFilter.string());
        ((MainActivity) activity).animateTabs(true);
    }

    private void setFilterInfoText(@NonNull String text) {
        filterInfoText.setText(text);
    }

    /**
     * Rebuilds the draft from the saved filter each time the panel opens.
     */
    private void expandPanel() {
        inflatePanel();
        if (panelView == null || slidingPanel == null) return;
        slidingPanel.show(isVisible());
        // 刷新筛选面板
        refreshFilter();
        // The tab animation runs 250ms later and only if the panel is still open, so a quick
        // collapse within that time cancels it.
        ThreadUtils.runOnMainThread(this::animateMainTabs, 250L);
    }

    private void animateMainTabs() {
        if (isPanelExpanded()) {
            ((MainActivity) activity).animateTabs(false);
        }
    }

    /**
     * Runs once. After inflate() the stub is no longer in the hierarchy, so a later lookup returns
     * null and the method exits.
     */
    private void inflatePanel() {
        if (panelView != null && slidingPanel != null) return;
        ViewStub stub = (ViewStub) findViewById(R.id.view_stub_user_filter);
        if (stub == null) return;

        panelView = (ViewGroup) stub.inflate();
        // 占位视图高度等于标题栏与筛选信息栏高度之和
        View spaceView = panelView.findViewById(R.id.view_space);
        ViewGroup.LayoutParams spaceParams = spaceView.getLayoutParams();
        // The spacer is sized from the info bar and title bar heights measured at inflate time, so
        // panel content begins below both.
        spaceParams.height = filterInfoView.getHeight() + findViewById(R.id.title_bar).getHeight();
        spaceView.setLayoutParams(spaceParams);

        // The controller gets the panel view, 0 and panelOffset, plus the slide and state
        // listeners defined above.
        slidingPanel = new PanelController(panelView, 0, (int)panelOffset);
        slidingPanel.setSpringConfig(50.0, 11.0);
        slidingPanel.setUpdateListener(panelSlideListener);
        slidingPanel.setStateListener(panelStateListener);

        // unlimitedText is first set here, and the dialogs that read it open only from rows inside
        // this panel.
        unlimitedText = getString(R.string.str_unlimited);

        heightView = (TextView) panelView.findViewById(R.id.tv_height);
        ageView = (TextView) panelView.findViewById(R.id.tv_age);
        incomeView = (TextView) panelView.findViewById(R.id.tv_income);
        locationView = (TextView) panelView.findViewById(R.id.tv_location);
        birthPlaceView = (TextView) panelView.findViewById(R.id.tv_birthPlace);
        constellationView = (TextView) panelView.findViewById(R.id.tv_constellation);
        degreeView = (TextView) panelView.findViewById(R.id.tv_degree);
        houseCheck = (SmoothCheckBox) panelView.findViewById(R.id.check_has_house);
        // The checkboxes are not clickable themselves, so taps reach the row layouts, which run
        // the member check before toggling. The field toggleCar holds the has-video box.
        houseCheck.setClickable(false);
        carCheck = (SmoothCheckBox) panelView.findViewById(R.id.check_has_car);
        carCheck.setClickable(false);
        toggleCar = (SmoothCheckBox) panelView.findViewById(R.id.check_has_video);
        toggleCar.setClickable(false);

        panelView.findViewById(R.id.layout_height).setOnClickListener(this);
        panelView.findViewById(R.id.layout_age).setOnClickListener(this);
        panelView.findViewById(R.id.layout_income).setOnClickListener(this);
        panelView.findViewById(R.id.layout_location).setOnClickListener(this);
        panelView.findViewById(R.id.layout_birthPlace).setOnClickListener(this);
        panelView.findViewById(R.id.layout_constellation).setOnClickListener(this);
        panelView.findViewById(R.id.layout_degree).setOnClickListener(this);
        panelView.findViewById(R.id.layout_has_house).setOnClickListener(this);
        panelView.findViewById(R.id.layout_has_car).setOnClickListener(this);
        panelView.findViewById(R.id.layout_has_video).setOnClickListener(this);
        panelView.findViewById(R.id.btn_reset).setOnClickListener(this);
        panelView.findViewById(R.id.btn_filter).setOnClickListener(this);
    }

    /**
     * Nonzero offsets set the height to collapsedHeight * offset and a negative top padding of the
     * missing part. With 120px and 0.5 the height is 60 and the padding is -60, so the content
     * appears to slide out from above.
     */
    private void applyPanelHeight(float offset) {
        if (applyFilter == null) {
            applyFilter = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, collapsedHeight);
        }
        // At exactly 0 the bar becomes GONE, not just zero-height and transparent.
        if (offset != 0) {
            applyFilter.height = (int) (collapsedHeight * offset);
            filterInfoView.setLayoutParams(applyFilter);
            filterInfoView.setPadding(0, (int) -(collapsedHeight - collapsedHeight * offset), 0, 0);
            filterInfoView.setAlpha(offset);
            filterInfoView.setVisibility(View.VISIBLE);
        } else {
            applyFilter.height = 0;
            filterInfoView.setLayoutParams(applyFilter);
            filterInfoView.setVisibility(View.GONE);
        }
        // The divider line fades with the same progress in both branches.
        lineView.setAlpha(offset);
    }

    private void refreshFilter() {
        // Works on a copy so that dialog and checkbox edits leave savedFilter untouched until
        // publishFilter.
        draftFilter = new UserFilterEvent(savedFilter);
        hidePlusTip();
        updateHeightText();
        updateAgeText();
        updateIncomeText();
        updateLocationText();
        updateBirthPlaceText();
        updateConstellationText();
        updateDegreeText();
        // Checkbox changes animate only while the fragment is visible.
        syncCheckboxes(isVisible());
    }

    /**
     * Only hides the upgrade tip for members; nothing here shows it again once it is hidden.
     */
    private void hidePlusTip() {
        if (user != null && user.isMember()) {
            findViewById(R.id.plusv_tip).setVisibility(View.GONE);
        }
    }

    /**
     * A minimum of 0 or below reads as unlimited in black; a set range shows as "160cm-175cm" in
     * the highlight color.
     */
    private void updateHeightText() {
        if (!(draftFilter.getMinHeight() > 0 && draftFilter.getMinHeight() > 0)) {
            heightView.setText(unlimitedText);
            heightView.setTextColor(blackColor);
        } else {
            heightView.setText(draftFilter.getMinHeight() + "cm-" + draftFilter.getMaxHeight() + "cm");
            heightView.setTextColor(highlightColor);
        }
    }

    private void updateAgeText() {
        if (!(draftFilter.getMinAge() > 0&& draftFilter.getMinAge() > 0)) {
            ageView.setText(unlimitedText);
            ageView.setTextColor(blackColor);
        } else {
            ageView.setText(draftFilter.getMinAge() + "岁-" + draftFilter.getMaxAge() + "岁");
            ageView.setTextColor(highlightColor);
        }
    }

    /**
     * Negative means unlimited. Otherwise the index is turned into its display name.
     */
    private void updateIncomeText() {
        if (draftFilter.getIncome() < 0) {
            incomeView.setText(unlimitedText);
            incomeView.setTextColor(blackColor);
        } else {
            incomeView.setText(UserDataUtils.getIncomeName(draftFilter.getIncome()));
            incomeView.setTextColor(highlightColor);
        }
    }

    /**
     * Codes below 1000 (such as 0) are unset. A zero district part shows only the province;
     * otherwise the province and district names are joined with a space.
     */
    private void updateLocationText() {
        boolean notSet = draftFilter.getDistrict() < 1000;
        if (notSet) {
            locationView.setText(unlimitedText);
            locationView.setTextColor(blackColor);
        } else {
            if (draftFilter.getDistrict() % 1000 == 0) {
                locationView.setText(UserDataUtils.getProvinceName(draftFilter.getDistrict()));
            } else {
                String[] districtNames = UserDataUtils.getDistrictNames(draftFilter.getDistrict());
                locationView.setText(districtNames[0] + " " + districtNames[1]);
            }
            locationView.setTextColor(highlightColor);
        }
    }

    /**
     * Birthplace codes carry no district part, so only the province name is shown.
     */
    private void updateBirthPlaceText() {
        boolean notSet = draftFilter.getBirthPlace() < 1000;
        if (notSet) {
            birthPlaceView.setText(unlimitedText);
            birthPlaceView.setTextColor(blackColor);
        } else {
            birthPlaceView.setText(UserDataUtils.getProvinceName(draftFilter.getBirthPlace()));
            birthPlaceView.setTextColor(highlightColor);
        }
    }

    private void updateConstellationText() {
        boolean notSet = draftFilter.getConstellation() < 0;
        if (notSet) {
            constellationView.setText(unlimitedText);
            constellationView.setTextColor(blackColor);
        } else {
            constellationView.setText(UserDataUtils.getConstellationName(draftFilter.getConstellation()));
            constellationView.setTextColor(highlightColor);
        }
    }

    /**
     * The degree name gets the same "及以上" suffix as the picker entries.
     */
    private void updateDegreeText() {
        boolean notSet = draftFilter.getDegree() < 0;
        if (notSet) {
            degreeView.setText(unlimitedText);
            degreeView.setTextColor(blackColor);
        } else {
            degreeView.setText(UserDataUtils.getDegreeName(draftFilter.getDegree()) + "及以上");
            degreeView.setTextColor(highlightColor);
        }
    }

    /**
     * Applies all three boolean fields from the draft, animating only when asked.
     */
    private void syncCheckboxes(boolean animate) {
        houseCheck.setCheckedAnimated(draftFilter.isHasHouse(), animate);
        carCheck.setCheckedAnimated(draftFilter.isHasCar(), animate);
        toggleCar.setCheckedAnimated(draftFilter.isHasVideo(), animate);
    }

    private void onClickHeight() {
        Dialog heightDialog = createFilterDialog(1);
        if (heightDialog == null) return;
        heightDialog.show();
    }

    private void onClickAge() {
        Dialog ageDialog = createFilterDialog(2);
        if (ageDialog == null) return;
        ageDialog.show();
    }

    private void onClickIncome() {
        Dialog incomeDialog = createFilterDialog(3);
        if (incomeDialog == null) return;
        incomeDialog.show();
    }

    private void onClickLocation() {
        Dialog districtDialog = createFilterDialog(4);
        if (districtDialog == null) return;
        districtDialog.show();
    }

    /**
     * Birthplace and degree dialogs open only for members; for others, checkMember shows its
     * prompt instead.
     */
    private void onClickBirthPlace() {
        if (!checkMember()) return;
        Dialog birthPlaceDialog = createFilterDialog(5);
        if (birthPlaceDialog == null) return;
        birthPlaceDialog.show();
    }

    private void onClickConstellation() {
        Dialog constellationDialog = createFilterDialog(6);
        if (constellationDialog == null) return;
        constellationDialog.show();
    }

    private void onClickDegree() {
        if (!checkMember()) return;
        Dialog degreeDialog = createFilterDialog(7);
        if (degreeDialog == null) return;
        degreeDialog.show();
    }

    /**
     * Flips the draft value and animates the box to match, after passing the member check.
     */
    private void toggleHouseCheck() {
        if (!checkMember()) return;
        draftFilter.setHasHouse(!draftFilter.isHasHouse());
        houseCheck.setCheckedAnimated(draftFilter.isHasHouse(), true);
    }

    private void toggleCarCheck() {
        if (!checkMember()) return;
        draftFilter.setHasCar(!draftFilter.isHasCar());
        carCheck.setCheckedAnimated(draftFilter.isHasCar(), true);
    }

    private void toggleVideoCheck() {
        if (!checkMember()) return;
        draftFilter.setHasVideo(!draftFilter.isHasVideo());
        toggleCar.setCheckedAnimated(draftFilter.isHasVideo(), true);
    }

    private void publishFilter() {
        // Publishes a copy, so further draft edits cannot change the object already posted or
        // cached.
        savedFilter = new UserFilterEvent(draftFilter);
        // Subscribers to UserFilterEvent, such as list pages, receive the new filter here.
        org.greenrobot.eventbus.EventBus.getDefault().post(savedFilter);
        if (isPanelExpanded()) {
            collapsePanel();
        }
        // Written under the same per-uid key that preInit reads, so the filter survives restarts.
        CacheManager.getInstance().putObject("fragment_filter_event" + UserSession.getUid(), savedFilter);
    }

    /**
     * Clears only the draft and its labels; savedFilter and the cache keep the old filter until
     * the filter button is pressed.
     */
    private void resetFilter() {
        draftFilter = new UserFilterEvent();
        hidePlusTip();
        updateHeightText();
        updateAgeText();
        updateIncomeText();
        updateLocationText();
        updateBirthPlaceText();
        updateConstellationText();
        updateDegreeText();
        syncCheckboxes(isVisible());
    }

    /**
     * @return 如果是会员，返回true，否则返回false，同时弹出开通会员
     */
    private boolean checkMember() {
        // Members pass straight through. Others see a confirm dialog whose confirm button requests
        // member products and, on success, opens PlusVActivity with the products and permission
        // list as extras.
        if (user != null && user.isMember()) return true;
        ConfirmDialog dialog = new ConfirmDialog(activity,
                ViewUtils.buildBadgedText(getString(R.string.dialog_filter_plus_v_text))){
            @Override
            public void onConfirmClick(View v) {
                super.onConfirmClick(v);
                // 开通会员
                new PaymentApi(activity).getMemberProducts().startWithListener(new DefaultTaskListener(){
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        EventTracker.trackPayEnter(activity, EventTracker.ProfileTab.VISITOR);
                        Intent intent = new Intent(activity, PlusVActivity.class);
                        intent.putParcelableArrayListExtra("products",
                                result.getParcelableList("products"));
                        intent.putStringArrayListExtra("memberPermList",
                                result.getStringList("memberPermList"));
                        UserFragment.this.startActivity(intent);
                        UserFragment.this.dismissLoadingDialog();
                    }
                });
            }
        };
        dialog.show();
        // Returns false at once, whatever the purchase outcome; a completed purchase reaches this
        // screen later through onMemberPaySuccessEvent.
        return false;
    }
}
