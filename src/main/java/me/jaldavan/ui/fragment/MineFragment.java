/*
 * Drives the signed-in user's own profile page inside a pull-to-refresh container. The user field
 * is read from UserSession, spread across header, album, tag, voice, gift and verification views
 * by refreshUserData and its bind helpers, and re-read after every successful server call. Server
 * loads go through fetchUserInfo, which is triggered by lazy load, resume, pull-to-refresh and the
 * item-scroll callback, and is gated by ClickThrottle timestamps keyed on R.id.getUserInfo. Picked
 * pictures come back through onActivityResult, with code 1 for the avatar and 3 or 4 for album
 * photos, and are then uploaded and rebound. Scrolling fades in the title bar and flips the status
 * bar between dark and light mode, and fetch, upload and product tasks are kept in tasks until
 * they finish.
 */
package me.jaldavan.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.image.request.LoadRequest;
import com.allaren.image.request.Priority;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.AppApi;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.AppFlags;
import me.jaldavan.app.SettingsManager;
import me.jaldavan.component.imageloader.ImageLoader;
import me.jaldavan.component.imageloader.ImageRequest;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.CarBean;
import me.jaldavan.model.bean.DegreeBean;
import me.jaldavan.model.bean.HouseBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.adapter.AlbumAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.msg.HeartActivity;
import me.jaldavan.ui.activity.self.CarActivity;
import me.jaldavan.ui.activity.self.DegreeActivity;
import me.jaldavan.ui.activity.self.EditArtificialAuthActivity;
import me.jaldavan.ui.activity.self.EditInfoActivity;
import me.jaldavan.ui.activity.self.EditLabelInfoActivity;
import me.jaldavan.ui.activity.self.EditMateStandardActivity;
import me.jaldavan.ui.activity.self.EditUserInfoActivity;
import me.jaldavan.ui.activity.self.HouseActivity;
import me.jaldavan.ui.activity.self.PlusVActivity;
import me.jaldavan.ui.activity.self.VideoSubmitActivity;
import me.jaldavan.ui.activity.setting.SettingsActivity;
import me.jaldavan.ui.dialog.RecordDialog;
import me.jaldavan.ui.fragment.base.BaseRefreshFragment;
import me.jaldavan.ui.fragment.base.ItemScrollListener;
import me.jaldavan.ui.view.center.CenterFlowInfoEditItem;
import me.jaldavan.ui.view.center.CenterGiftItem;
import me.jaldavan.ui.view.center.CenterListInfoItem;
import me.jaldavan.ui.view.center.CenterProgressInfoItem;
import me.jaldavan.ui.view.center.CenterTextInfoEditItem;
import me.jaldavan.ui.view.center.CenterUserInfoItem;
import me.jaldavan.ui.view.center.CenterVoiceInfoItem;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.widget.FlowLayout;
import me.jaldavan.widget.ScrollView;
import me.jaldavan.widget.dialog.BaseDialog;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.recyclerview.snap.GravitySnapHelper;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;
import me.jaldavan.widget.refresh.RefreshHeader;
import me.jaldavan.widget.refresh.SvgRefreshHeader;
import me.jaldavan.widget.toast.ToastManager;

public class MineFragment extends BaseRefreshFragment implements View.OnClickListener, AdoreImagePreview.PreviewClickListener,
    BaseRecyclerAdapter.OnItemClickListener, ItemScrollListener {

  /**
   * Seeded from the session when the fragment is constructed. It is replaced with
   * UserSession.getUser() after successful fetches and uploads, on resume and in onPageChanged,
   * and every bind method reads from it.
   */
  private User user = UserSession.getUser();

  private ScrollView scrollView;
  private CenterUserInfoItem userInfoItem;
  private CenterProgressInfoItem progressInfoItem;
  private View titleBar;
  private View titleShadow;
  private TextView titleText;
  private ImageView settingsButton;
  private AdoreImageView portraitView;    // 头像
  private RecyclerView albumList;    // 用户相册
  private TextView heartCountView;   // 心动数

  // 头部个人基本信息
  private TextView nameText;
  private FlowLayout baseInfoFlow;

  private CenterVoiceInfoItem voiceInfoItem; // 声音
  private View videoStateView;              // 视频认证状态

  private CenterTextInfoEditItem signInfoItem;        // 个性签名
  private CenterTextInfoEditItem familyInfoItem;       // 家庭情况
  private CenterTextInfoEditItem leisureInfoItem;     // 闲暇时光

  private AlbumAdapter photoAdapter;
  /**
   * Final, so refreshPhotos refills this one list with clear and addAll rather than reassigning
   * it. It is the list passed to AlbumAdapter and the one read by findImageView and the preview
   * click.
   */
  private final ArrayList<String> photos = new ArrayList<>();

  private TextView btnDegree, tvDegree;     // 官方学历认证
  private TextView tvDegreeUnit;            // 学历
  private TextView btnHouse, tvHouse;       // 房产认证
  private TextView btnCar, tvCar;           // 车辆认证

  /**
   * Edge length in pixels of one album thumbnail. initAlbumSize sets it, and it is then passed to
   * the adapter and used to size the preview thumbnail URLs.
   */
  private int photoSize;

  /**
   * Created in onViewCreated and used both for image uploads and for the profile fetch in
   * fetchUserInfo.
   */
  private UserApi uploader;

  /**
   * Stays false until the first successful fetch. While it is false, onLazyLoad and onResume fetch
   * even when the throttle window has not passed.
   */
  private boolean hasFetched;

  /**
   * Tracks whether the status bar is currently in dark mode. updateTitleAlpha flips it at the 0.7
   * alpha boundary, and applyTitleStyle pushes it to the window.
   */
  boolean titleDark = false;
  /**
   * Background color of the title bar. updateTitleAlpha rewrites it with the current scroll alpha
   * before applying it.
   */
  int titleColor = App.appContext.getResources().getColor(R.color.title_bar);

  private void bindLabelFlows() {
    // Four tag-flow items are filled through ViewUtils.fillHobbyTags with the travel, sport, pet
    // and food lists. The three list items below take the movie, music and book lists through
    // setHobbies instead.
    CenterFlowInfoEditItem footmarkItem = findCachedView(R.id.flow_footmark);
    ViewUtils.fillHobbyTags(footmarkItem, user.getMyTravelList());

    CenterFlowInfoEditItem sportItem = findCachedView(R.id.flow_sport);
    ViewUtils.fillHobbyTags(sportItem, user.getMySportList());

    CenterFlowInfoEditItem petItem = findCachedView(R.id.flow_pet);
    ViewUtils.fillHobbyTags(petItem, user.getMyPetList());

    CenterFlowInfoEditItem foodItem = findCachedView(R.id.flow_food);
    ViewUtils.fillHobbyTags(foodItem, user.getMyDeliciousFoodList());

    CenterListInfoItem movieItem = findCachedView(R.id.list_movie);
    movieItem.setHobbies(user.getMyMovieList());

    CenterListInfoItem musicItem = findCachedView(R.id.list_music);
    musicItem.setHobbies(user.getMyMusicList());

    CenterListInfoItem bookItem = findCachedView(R.id.list_book);
    bookItem.setHobbies(user.getMyBookList());
  }

  // 绑定头像
  private void bindAvatar() {
    // The state marker is refreshed from the same user object before the image load starts.
    bindHeadState();

    String url = user.getImgUrl();
    // A URL already in the image cache is shown as is. Otherwise an ImageRequest sized to a
    // screen-width square resolves a new URL, so the download matches the size actually displayed.
    if (!ImageLoader.isCached(user.getImgUrl())) {
      url = new ImageRequest(user.getImgUrl(), ViewUtils.getScreenWidthDefault(), ViewUtils.getScreenWidthDefault()).resolveUrl();
    }

    // Processed images are cached on disk at the same screen-width square size, and the loading
    // indicator also serves as the error image.
    portraitView.getOptions()
            .setCacheProcessedImageInDisk(true)
            .setShapeSize(ViewUtils.getScreenWidthDefault(), ViewUtils.getScreenWidthDefault())
            .setLoadingImage(ImageLoader.loadingIndicator)
            .setErrorImage(ImageLoader.loadingIndicator);
    portraitView.setShowImageFrom(false);
    portraitView.setShowDownloadProgressEnabled(true);
    // A tap on a failed or paused download retries it in place.
    portraitView.setClickRetryOnError(true);
    portraitView.setClickRetryOnPauseDownload(true);

    // displayImage may return no request, and then there is nothing to prioritise. Otherwise the
    // avatar load is raised to HIGH priority.
    LoadRequest task = portraitView.displayImage(url);
    if (task != null) {
      task.setPriority(Priority.HIGH);
    }
  }

  private void bindHeadState() {
    int state = user.getImgUrlState();
    // The head_state marker shows only for state 0. Any other value hides it with INVISIBLE, so it
    // keeps its layout space.
    findViewById(R.id.head_state).setVisibility(state == 0 ? View.VISIBLE : View.INVISIBLE);
  }

  private void bindVideoState() {
    // The video state marker appears only when a video exists and its state is 0. With no video it
    // stays hidden, whatever the state field holds.
    if (!TextUtils.isEmpty(user.getVideo())) {
      int state = user.getVideoState();
      videoStateView.setVisibility(state == 0 ? View.VISIBLE : View.INVISIBLE);
    } else {
      videoStateView.setVisibility(View.INVISIBLE);
    }
  }

  // 绑定汽车认证
  private void bindCarAuth() {
    boolean unAuth;
    String carText;
    // Any non-empty car list uses the black style and verified icon. The number of state-1 entries
    // chooses between the unit_car count text and the in-progress text, and only a null or empty
    // list gets the gray str_un_auth style. Example: states [1, 0, 1] show unit_car with 2, while
    // states [0] show str_auth_ing in black.
    List<CarBean> carList = user.getCarList();
    if (carList != null && carList.size() > 0) {
      int authCount = 0;
      for (CarBean item : carList) {
        if (item.getState() == 1) {
          authCount++;
        }
      }
      if (authCount > 0) {
        // 已认证汽车数量
        carText = getString(R.string.unit_car, String.valueOf(authCount));
      } else {
        // 认证中
        carText = getString(R.string.str_auth_ing);
      }
      unAuth = false;
    } else {
      // 车辆认证：未认证
      carText = getString(R.string.str_un_auth);
      unAuth = true;
    }
    // 改变字体颜色
    Drawable bacDrawable, arrowDrawable;
    if (!unAuth) {
      tvCar.setTextAppearance(getActivity(), R.style.font_black_middle);
      bacDrawable = getResources().getDrawable(R.drawable.ic_car_verified);
      // Index 2 of getCompoundDrawables is the right-hand drawable. It is read back so the arrow
      // survives when the left icon is replaced below.
      arrowDrawable = btnCar.getCompoundDrawables()[2];
    } else {
      tvCar.setTextAppearance(getActivity(), R.style.font_gray_middle);
      bacDrawable = getResources().getDrawable(R.drawable.ic_car_default);
      arrowDrawable = btnCar.getCompoundDrawables()[2];
    }
    btnCar.setCompoundDrawablesWithIntrinsicBounds(bacDrawable, null, arrowDrawable, null);
    tvCar.setText(carText);
  }

  // 绑定房产认证
  private void bindHouseAuth() {
    boolean unAuth;
    String houseText;
    // Works like the car binding but for houses: state-1 entries are counted, a non-empty list is
    // always shown in black, and only a null or empty list is gray with str_un_auth.
    List<HouseBean> houseList = user.getHouseList();
    if (houseList != null && houseList.size() > 0) {
      int authCount = 0;
      for (HouseBean item : houseList) {
        if (item.getState() == 1) {
          authCount++;
        }
      }

      if (authCount > 0) {
        // 已认证房产数量
        houseText = getString(R.string.unit_house, String.valueOf(authCount));
      } else {
        // 认证中
        houseText = getString(R.string.str_auth_ing);
      }
      unAuth = false;
    } else {
      // 房产认证：未认证
      houseText = getString(R.string.str_un_auth);
      unAuth = true;
    }
    // 改变字体颜色
    Drawable bacDrawable, arrowDrawable;
    if (!unAuth) {
      tvHouse.setTextAppearance(getActivity(), R.style.font_black_middle);
      bacDrawable = getResources().getDrawable(R.drawable.ic_house_verified);
      arrowDrawable = btnHouse.getCompoundDrawables()[2];
    } else {
      tvHouse.setTextAppearance(getActivity(), R.style.font_gray_middle);
      bacDrawable = getResources().getDrawable(R.drawable.ic_house_default);
      arrowDrawable = btnHouse.getCompoundDrawables()[2];
    }
    // Only the left icon changes; the existing right-hand arrow is passed back unchanged.
    btnHouse.setCompoundDrawablesWithIntrinsicBounds(bacDrawable, null, arrowDrawable, null);
    tvHouse.setText(houseText);
  }

  // 绑定学历认证
  private void bindDegreeAuth() {
    boolean unAuth;
    String degreeText, degreeUnitText;
    List<DegreeBean> degreeList = user.getDegreeList();
    // The loop takes the first entry with degreeType 1 and state 1 and stops there. Failing that,
    // the last state-1 entry seen is kept. Example: [{type 2, state 1, school A}, {type 1, state
    // 1, school B}] shows B, and [{type 2, state 1, A}, {type 2, state 1, C}] shows C.
    if (degreeList != null && degreeList.size() > 0) {
      degreeText = null;
      degreeUnitText = null;
      unAuth = true;
      for (DegreeBean item : degreeList) {
        if (item.getDegreeType() == 1 && item.getState() == 1) {
          degreeText = item.getSchool();
          degreeUnitText = " / " + UserDataUtils.getDegreeName(item.getDegree());
          unAuth = false;
          break;
        }
        if (item.getState() == 1) {
          degreeText = item.getSchool();
          // 非全日制，显示学历
          degreeUnitText = " / " + UserDataUtils.getDegreeName(item.getDegree());
          unAuth = false;
        }
      }
      // No state-1 entry was found, so the non-empty list reads as in progress. unAuth is cleared
      // so the black style and verified icon are still used.
      if (unAuth) {
        degreeText = getString(R.string.str_auth_ing);
        degreeUnitText = "";
        unAuth = false;
      }
      // A unit text of exactly three characters is only the " / " prefix, which means
      // getDegreeName gave nothing, so the separator is dropped. Every path above leaves
      // degreeUnitText non-null before this check.
      if (degreeUnitText.length() == 3) {
        degreeUnitText = "";
      }
    } else {
      // 学历认证：未认证
      degreeText = getString(R.string.str_un_auth);
      degreeUnitText = "";
      unAuth = true;
    }
    // 改变字体颜色
    Drawable bacDrawable;
    if (!unAuth) {
      tvDegree.setTextAppearance(getActivity(), R.style.font_black_middle);
      bacDrawable = getResources().getDrawable(R.drawable.ic_degree_verified);
    } else {
      tvDegree.setTextAppearance(getActivity(), R.style.font_gray_middle);
      bacDrawable = getResources().getDrawable(R.drawable.ic_degree_default);
    }
    // Unlike the house and car buttons, no right-hand drawable is carried over here.
    btnDegree.setCompoundDrawablesWithIntrinsicBounds(bacDrawable, null, null, null);
    tvDegree.setText(degreeText);
    tvDegreeUnit.setText(degreeUnitText);
  }

  private void initAlbumSize() {
    // The screen width minus five 2 dp gaps is divided by 4.1, so four thumbnails plus a sliver of
    // the next fit across. Example: 1080 px wide at density 3 gives 1080 - 30 = 1050, and 1050 /
    // 4.1 truncates to 256. The list height is then 256 + 12 = 268 px.
    int parentPadding = DensityUtils.dp2px(2.0f);
    double LIST_SIZE = ViewUtils.getScreenWidthDefault() - parentPadding * 5;
    photoSize = (int) (LIST_SIZE * 1.0 / 4.1);

    ViewGroup.LayoutParams layoutParams = albumList.getLayoutParams();
    layoutParams.height = photoSize + DensityUtils.dp2px(4.0f);
    albumList.setLayoutParams(layoutParams);
  }

  private void refreshPhotos() {
    if (user == null) {
      return;
    }
    // The list is cleared and refilled so it stays the same object. The adapter is notified only
    // once it exists, because onViewCreated calls this before initViews builds the adapter.
    photos.clear();
    photos.addAll(user.getPhotos());
    if (photoAdapter != null) {
      photoAdapter.notifyDataSetChanged();
    }
  }

  private void scrollToTop() {
    // Called from the title tap, the item-scroll callback and successful uploads, each of which
    // returns the page to its top.
    scrollView.fling(0);
    scrollView.smoothScrollTo(0, 0);
  }

  private void scrollToTopDelayed() {
    int delay = 0;
    int scrollY = scrollView.getScrollY();
    if (scrollY < 0) scrollY = 0;

    delay = scrollY / 100;
    // Posts lazyLoad on the refresh layout 50 ms later. The reload then goes through onLazyLoad
    // and its fetch throttle.
    getRefreshLayout().postDelayed(this::lazyLoad, 50);
  }

  private void updateTitleAlpha(float value) {
    // 颜色渐变
    titleColor = DensityUtils.applyAlpha(titleColor, value);
    titleBar.setBackgroundColor(titleColor);
    // 阴影渐变
    titleShadow.setAlpha(value / 2);
    // 名称渐变
    titleText.setAlpha(value);

    // The bar becomes clickable only once it is more than 20% opaque.
    if (value > 0.2f) {
      titleBar.setClickable(true);
    } else {
      titleBar.setClickable(false);
    }

    // The settings icon is swapped on every call, but titleDark and the status bar change only
    // when 0.7 is crossed. Repeated calls on the same side return early, so applyTitleStyle runs
    // once per crossing. Example: moving from 0.5 to 0.8 sets dark and applies it, and a later 0.9
    // returns early.
    if (value > 0.7f) {
      settingsButton.setImageResource(R.drawable.ic_settings_black);
      if (!titleDark) {
        titleDark = true;
      } else {
        return;
      }
    } else {
      settingsButton.setImageResource(R.drawable.ic_settings_white);
      if (titleDark) {
        titleDark = false;
      } else {
        return;
      }
    }
    applyTitleStyle();
  }

  private void pickPicture(int selectedIndex) {
    // Index 0 of the source dialog opens the picker with select mode 3 and request code 4. Index 1
    // hides the camera entry and uses select mode 2 and request code 3. Both crop to 1080, and
    // both codes reach handlePictureResult as album photos.
    switch (selectedIndex) {
      case 0:
        PictureConfig config = new PictureConfig.Builder()
                .setEnableCrop(true)
                .setCropSize(1080)
                .setSelectMode(3)
                .build();
        PictureSelector.open((BaseActivity) getActivity(), config, 4);
        break;
      case 1:
        config = new PictureConfig.Builder()
                .setShowCamera(false)
                .setEnableCrop(true)
                .setCropSize(1080)
                .setSelectMode(2)
                .build();
        PictureSelector.open((BaseActivity) getActivity(), config, 3);
        break;
    }
  }

  private void showMemberHint(int authHouseCount, int authVehicleCount, int authVideoCount) {
    // The hint shows only when all three counts are positive, and only once per app version and
    // user. The key joins the version name and uid, reads true when absent, and is written false
    // before the dialog appears. Example: a user with counts 1, 2 and 1 sees it once, and after a
    // version change the key differs so it can show again.
    if (authHouseCount <= 0 || authVehicleCount <= 0 || authVideoCount <= 0) {
      return;
    }
    String showKey = "isFirst" + DensityUtils.getVersionName(App.appContext) + user.getUid();
    boolean isNotFirstShow = !PrefsUtils.getBoolean2("MFragment", showKey, true);
    if (isNotFirstShow) {
      return;
    }
    PrefsUtils.putBoolean("MFragment", showKey, false);
    BaseDialog dialog = new BaseDialog(getActivity()) {
      @Override
      public View createContentView(ViewGroup parent) {
        // The three count lines reuse the user_member_hint format, filled with the house, vehicle
        // and video counts respectively.
        ViewGroup root = (ViewGroup) LayoutInflater.from(MineFragment.this.getActivity()).inflate(R.layout.dialog_member_hint, parent, false);
        ((TextView) root.findViewById(R.id.tv_hint)).setTypeface(ViewUtils.getCustomFont(App.appContext), Typeface.ITALIC);
        ((TextView) root.findViewById(R.id.tv_auth_f_time)).setText(MineFragment.this.getString(R.string.user_member_hint, authHouseCount));
        ((TextView) root.findViewById(R.id.tv_auth_c_time)).setText(MineFragment.this.getString(R.string.user_member_hint, authVehicleCount));
        ((TextView) root.findViewById(R.id.tv_auth_v_time)).setText(MineFragment.this.getString(R.string.user_member_hint, authVideoCount));
        ViewUtils.setDefaultTouchFeedback(root.findViewById(R.id.btn_confirm));
        return root;
      }

      @Override
      public void onConfirmClick(View v) {
        super.onConfirmClick(v);
      }
    };
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  private void refreshUserData() {
    // Returns early when the fragment is detached or no session user exists, because every binding
    // below needs both.
    if (getActivity() == null || user == null) {
      return;
    }
    userInfoItem.setUser(user);
    progressInfoItem.setUser(user);

    // The heart count and nickname come straight from the user. The real name goes through
    // UserDataUtils.maskName before it is shown.
    heartCountView.setText(String.valueOf(user.getHeartCount()));
    titleText.setText(user.getNick());

    nameText.setText(UserDataUtils.maskName(user.getName()));
    ViewUtils.fillUserTags(baseInfoFlow, user);

    signInfoItem.setInfo(user.getToSay());
    familyInfoItem.setInfo(user.getFamilySituation());
    leisureInfoItem.setInfo(user.getFreeTime());

    CenterFlowInfoEditItem standardItem = findCachedView(R.id.flow_mate_standard);
    ViewUtils.fillMateStandardTags(standardItem, user.getMateStandard());

    TextView plusButton = findCachedView(R.id.btn_plus_v);
    // The membership button has three texts: non-lifelong members see their end time formatted
    // yyyy-MM-dd, lifelong members see a fixed label, and non-members see the upgrade label.
    if (user.isMember()) {
      if (!user.isLifelongMember()) {
        plusButton.setText(getString(R.string.user_btn_plus_v_2, StringUtils.formatTime(user.getMemberEndTime(), "yyyy-MM-dd")));
      } else {
        plusButton.setText(R.string.user_btn_lifelong_member);
      }
    } else {
      plusButton.setText(R.string.user_btn_plus_v);
    }

    // These helpers need the view fields assigned in initViews, which calls this method only at
    // its end.
    bindAvatar();
    bindVoiceItem();
    bindLabelFlows();
    bindVideoState();

    bindDegreeAuth();
    bindHouseAuth();
    bindCarAuth();
    bindGiftItem();
  }

  private void bindGiftItem() {
    CenterGiftItem giftItem = findCachedView(R.id.info_gift);
    giftItem.setData(user);
  }

  private void bindVoiceItem() {
    voiceInfoItem.setData(user);
  }

  @Override
  public ImageView findImageView(String url, int position) {
    // Maps a preview URL back to its album cell so the preview can locate the on-screen thumbnail.
    // It returns null when the URL is not in the album, or when its cell is not laid out or is not
    // an image cell.
    int index = photos.indexOf(url);
    if (index == -1) {
      return null;
    }
    // 适配器首项不是照片时，位置需后移一位
    if (photoAdapter.isAddEnabled()) {
      index += 1;
    }
    RecyclerView.ViewHolder holder = albumList.findViewHolderForAdapterPosition(index);
    if (holder != null && holder instanceof AlbumAdapter.ImageViewHolder) {
      return (ImageView) holder.itemView;
    }
    return null;
  }

  public void showAddPhotoMenu() {
    // The 15-photo cap is checked first, so members and non-members at 15 both get the album-full
    // toast. Example: a non-member with 9 photos gets the membership toast, while a member with 12
    // gets the source menu.
    int size = user.getPhotos().size();
    // 最多可上传 15 张
    if (size >= 15) {
      ToastManager.showErrorRes(R.string.toast_album_is_full);
      return;
    }
    // 非会员最多可上传 9 张
    if (!user.isMember() && size >= 9) {
      ToastManager.show(ViewUtils.getBadgedString(App.appContext, R.string.toast_album_full_plus));
      return;
    }
    BottomListDialog dialog = new BottomListDialog(getActivity());
    dialog.setItems(getResources().getStringArray(R.array.select_img_source));
    dialog.setItemClickListener(this::pickPicture);
    dialog.show();
  }

  private void handlePictureResult(Intent data, boolean selectAvatar) {
    // The fetch time is marked before uploading, so onResume skips its refetch inside the 2000 ms
    // window while the upload runs.
    ClickThrottle.markFragmentTime(this, R.id.getUserInfo);
    List<PictureMedia> photos = PictureSelector.obtainResult(data);
    // Only the cropped path of the first result is used. An empty result or an empty path falls
    // through to the error toast, shown after 500 ms.
    if (photos.size() > 0) {
      String path = photos.get(0).getCutPath();
      if (!FileUtils.isEmptyPath(path)) {
        if (selectAvatar) {
          uploadAvatar(path);
        } else {
          uploadPhoto(path);
        }
        return;
      }
    }
    ToastManager.showErrorResDelayed(selectAvatar ? R.string.toast_head_upload_error : R.string.toast_album_upload_error, 500);
  }

  private void uploadAvatar(String path) {
    // On success the user is re-read from the session, only the avatar is rebound and the page
    // scrolls to the top. onFinish removes the task from tasks whether the upload succeeded or
    // failed.
    ApiTask task = uploader.uploadImage(path, 3, true, null)
            .startWithListener(new DefaultTaskListener() {
              @Override
              public void onSuccess(ApiResult rs) {
                ToastManager.showResDelayed(R.string.toast_album_set_avatar_success, 100);
                user = UserSession.getUser();
                bindAvatar();
                scrollToTop();
              }

              @Override
              public void onFinish(ApiTask task) {
                super.onFinish(task);
                tasks.remove(task);
              }
            });
    tasks.add(task);
  }

  private void uploadPhoto(String path) {
    // Same flow as uploadAvatar but with type 2. Success refills the album rather than the avatar.
    ApiTask task = uploader.uploadImage(path, 2, true, null)
            .startWithListener(new DefaultTaskListener() {
              @Override
              public void onSuccess(ApiResult rs) {
                ToastManager.showResDelayed(R.string.toast_album_upload_success, 100);
                user = UserSession.getUser();
                refreshPhotos();
                scrollToTop();
              }

              @Override
              public void onFinish(ApiTask task) {
                super.onFinish(task);
                tasks.remove(task);
              }
            });
    tasks.add(task);
  }

  private void fetchUserInfo(boolean isInit) {
    // isInit is forwarded to getAuthInfo. onLazyLoad passes firstLoad, while onRefresh and
    // onResume pass false.
    ApiTask task = uploader.getAuthInfo(isInit).startWithListener(new DefaultTaskListener() {
      @Override
      public void onSuccess(ApiResult rs) {
        // Success records the fetch time for the throttles in onLazyLoad and onResume. If the
        // session user is null after that, binding stops here.
        hasFetched = true;
        ClickThrottle.markFragmentTime(MineFragment.this, R.id.getUserInfo);
        user = UserSession.getUser();
        if (user == null) {
          return;
        }
        refreshPhotos();
        refreshUserData();
        // Ends the refresh state after 300 ms. The response's authHouse, authVehicle and authVideo
        // counts feed only the one-time member hint.
        onDataLoaded(300, false);
        int authHouseCount = rs.getInt("authHouse");
        int authVehicleCount = rs.getInt("authVehicle");
        int authVideoCount = rs.getInt("authVideo");
        showMemberHint(authHouseCount, authVehicleCount, authVideoCount);
        super.onSuccess(rs);
      }

      @Override
      public void onFailure(ApiResult rs, boolean userError) {
        // The second argument is replaced by whether this was the first load or a pull-to-refresh
        // in progress, instead of the incoming userError.
        super.onFailure(rs, MineFragment.this.firstLoad || getRefreshLayout().isRefreshing());
        // Resetting the recorded time to 0 lets the next lazy load or resume refetch at once
        // instead of waiting out the throttle window.
        ClickThrottle.setFragmentTime(MineFragment.this, 0, R.id.getUserInfo);
        onDataLoaded(0, false);
      }

      @Override
      public void onFinish(ApiTask task) {
        super.onFinish(task);
        tasks.remove(task);
      }
    });
    tasks.add(task);
  }

  private boolean onTitleTouch(View v, MotionEvent event) {
    // Scrolls to the top only on finger up. The bar is disabled for 500 ms to absorb repeated
    // taps, and false is returned so the touch is not consumed.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      ViewUtils.disableClickTemporarily(v, 500);
      scrollToTop();
    }
    return false;
  }

  private boolean onAvatarLongClick(View v) {
    // Requests storage read and write. The rationale shows a confirm dialog that can resume the
    // request through its executor, denial goes to onStorageDenied and approval saves the avatar.
    // Returning false leaves the long press unconsumed.
    AndPermission.with(this)
        .runtime()
        .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .rationale(this::onStoragePermissionDenied)
        .onDenied(this::onStorageDenied)
        .onGranted(this::showAvatarPreview)
        .start();
    return false;
  }

  private void showAvatarPreview(List<String> permissions) {
    // Saves the avatar through ViewUtils.saveImage, using a download URL sized to the screen
    // width.
    String url = StringUtils.getDownloadImageUrl(user.getImgUrl(), ViewUtils.getScreenWidthDefault());
    ViewUtils.saveImage(getActivity(), url);
  }

  private void onRecordPermissionDenied(List<String> permission) {
    // A permanently denied permission can only be changed in system settings, so that case opens
    // the settings dialog. An ordinary denial shows only a toast.
    if (AndPermission.hasAlwaysDeniedPermission(getActivity(), permission)) {
      ViewUtils.showPermissionSettingsDialog(getActivity(), "需要录音权限才能开始录音，去设置一下？", false);
    } else {
      ToastManager.showError("需要录音权限才能开始录音！");
    }
  }

  private void onAudioPermissionDenied(Context context, List<String> permissions, RequestExecutor executor) {
    // The executor passed to the dialog lets the user continue or cancel the pending microphone
    // request.
    ViewUtils.showConfirmDialog(getActivity(), "需要录音权限才能开始录音！", executor);
  }

  private void onRecordPermissionGranted(List<String> permission) {
    showRecordDialog();
  }

  private void onStoragePermissionDenied(Context context, List<String> permissions, RequestExecutor executor) {
    ViewUtils.showConfirmDialog(getActivity(), "需要存储卡读取权限才能保存照片", executor);
  }

  private void onStorageDenied(List<String> permission) {
    // Same split as the recording case, applied to the storage permission used for saving the
    // avatar.
    if (AndPermission.hasAlwaysDeniedPermission(getActivity(), permission)) {
      ViewUtils.showPermissionSettingsDialog(getActivity(), "需要存储卡权限才能保存照片，去设置一下？", false);
    } else {
      ToastManager.showError("需要存储卡权限才能保存照片！");
    }
  }

  /*--- initialize start ---*/

  @SuppressLint("ClickableViewAccessibility")
  private void initViews() {
    // Binds every view field and click listener, then sizes the album, builds the adapter and
    // scroll listener, binds the user data and offsets the refresh header. The order matters:
    // refreshUserData reads the fields assigned here, and the adapter needs photoSize.
    userInfoItem = findViewById(R.id.view_user_info);
    progressInfoItem = findViewById(R.id.view_user_progress_info);

    scrollView = findViewById(R.id.scroll_view);
    scrollView.setInterceptEnabled(true);
    scrollView.setDisallowInterceptEnabled(false);
    // Bottom padding equal to the tab bar height, with clipToPadding off, lets the last content
    // scroll fully above the tab bar while still drawing beneath it.
    scrollView.setClipToPadding(false);
    int bottomPadding = (int) getActivity().getResources().getDimension(R.dimen.tab_height);
    scrollView.setPadding(scrollView.getPaddingLeft(),
        scrollView.getPaddingTop(),
        scrollView.getPaddingRight(),
        bottomPadding);

    portraitView = findViewById(R.id.iv_portraits);
    albumList = findViewById(R.id.user_album);
    setClickListeners(this, R.id.btn_plus_v);

    nameText = findViewById(R.id.tv_name);
    baseInfoFlow = findViewById(R.id.flow_base_info);
    baseInfoFlow.setHorizontalSpacing(DensityUtils.dp2px(10.0f));
    baseInfoFlow.setVerticalSpacing(DensityUtils.dp2px(10.0f));

    titleBar = findViewById(R.id.title_bar);
    titleBar.setOnTouchListener(this::onTitleTouch);

    titleShadow = findViewById(R.id.shadow);
    // Starts fully transparent. updateTitleAlpha raises it to at most 0.5 as the page scrolls.
    titleShadow.setAlpha(0f);
    titleText = findViewById(R.id.tv_title);

    settingsButton = findViewById(R.id.btn_settings);
    ViewUtils.setDefaultTouchFeedback(settingsButton);
    settingsButton.setOnClickListener(this);

    View btnCamera = findViewById(R.id.btn_camera);
    btnCamera.setOnClickListener(this);
    ViewUtils.setDefaultTouchFeedback(btnCamera);

    findViewById(R.id.btn_user_info).setOnClickListener(this); // 基本资料

    videoStateView = findViewById(R.id.tv_video_state);
    videoStateView.setOnClickListener(this);

    View btnVideo = findViewById(R.id.btn_video);
    btnVideo.setOnClickListener(this);
    ViewUtils.setDefaultTouchFeedback(btnVideo);

    // 官方学历认证
    btnDegree = findViewById(R.id.btn_degree);
    tvDegree = findViewById(R.id.tv_degree);
    tvDegreeUnit = findViewById(R.id.tv_degree_unit);
    findViewById(R.id.degree_layout).setOnClickListener(this);

    // 房产认证
    btnHouse = findViewById(R.id.btn_house);
    tvHouse = findViewById(R.id.tv_house);
    btnHouse.setOnClickListener(this);
    // 车辆认证
    btnCar = findViewById(R.id.btn_car);
    tvCar = findViewById(R.id.tv_car);
    btnCar.setOnClickListener(this);

    voiceInfoItem = findViewById(R.id.info_voice);
    voiceInfoItem.setOnClickListener(this);
    signInfoItem = findViewById(R.id.info_sign); // 个性签名
    signInfoItem.setOnClickListener(this);
    leisureInfoItem = findViewById(R.id.info_leisure); // 闲暇时光
    leisureInfoItem.setOnClickListener(this);
    familyInfoItem = findViewById(R.id.info_family); // 家庭情况
    familyInfoItem.setOnClickListener(this);
    setClickListeners(this,
        R.id.flow_mate_standard
    );

    setClickListeners(this, R.id.flow_footmark); // 爱去足迹
    setClickListeners(this, R.id.flow_sport); // 爱运动
    setClickListeners(this, R.id.flow_pet); // 爱萌宠
    setClickListeners(this, R.id.flow_food); // 吃货
    heartCountView = findViewById(R.id.tv_heart_count);
    heartCountView.setOnClickListener(this);

    // initAlbumSize must run before initScrollAndAlbum, because the adapter created there takes
    // photoSize.
    initAlbumSize();
    initScrollAndAlbum();
    refreshUserData();
    adjustTitleOffset();
  }

  private void adjustTitleOffset() {
    RefreshHeader header = getRefreshLayout().getHeader();
    if (header instanceof SvgRefreshHeader) {
      SvgRefreshHeader svgHeader = (SvgRefreshHeader) header;
      // Each call adds the status bar height to the header's refreshOffset. Headers of any other
      // type are left untouched.
      svgHeader.refreshOffset += StatusBarUtils.getStatusBarHeight(App.appContext);
    }
  }

  private void initScrollAndAlbum() {
    scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
      // Computed on the first scroll event, once titleBar has a height, and recomputed while it is
      // still 0.
      int threshold = 0;

      @Override
      public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldX, int oldY) {
        if (threshold == 0) {
          threshold = ViewUtils.getScreenWidthDefault() - titleBar.getHeight();
        }
        // Alpha is 0 up to half the threshold, then rises linearly to 1 at the threshold. Example:
        // width 1080 and a bar height of 180 give a threshold of 900 and a half of 450, so scrollY
        // 675 gives (675 - 450) / 450 = 0.5, and anything past 900 gives 1.
        if (scrollY > threshold) {
          updateTitleAlpha(1f);
        } else {
          if (scrollY >= threshold / 2) {
            float value = (scrollY - threshold / 2) * 1.0f / (threshold / 2);
            updateTitleAlpha(value);
          } else {
            updateTitleAlpha(0f);
          }
        }
      }
    });

    albumList.setLayoutManager(new FixLinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
    new GravitySnapHelper(Gravity.START).attachToRecyclerView(albumList);
    // The adapter receives the photos list, the computed photoSize and a final true. Its item
    // clicks come back to onClick(Object, View, int).
    photoAdapter = new AlbumAdapter(albumList, getActivity(), photos, photoSize, true);
    photoAdapter.setHasStableIds(AppFlags.isFlagThree());
    photoAdapter.setItemClickListener(this);
    albumList.setAdapter(photoAdapter);

    // A long press on the avatar goes through the storage permission request before saving.
    portraitView.setOnLongClickListener(this::onAvatarLongClick);
  }

  private void showRecordDialog() {
    // Both the success and the error listeners rebind the voice item from the current user field
    // once recording ends.
    RecordDialog dialog = new RecordDialog(getActivity());
    dialog.setRecordListener(this::bindVoiceItem);
    dialog.setRecordErrorListener(this::bindVoiceItem);
    dialog.show();
  }

  private void openSettings() {
    // Without a loaded client config, the config is fetched first and the settings screen opens in
    // onFinish, whether the fetch succeeded or failed. With a config, it opens at once.
    if (SettingsManager.loadConfig() == null) {
      new AppApi(getActivity()).getClientConfig(true)
          .startWithListener(new DefaultTaskListener() {
            @Override
            public void onFinish(ApiTask task) {
              super.onFinish(task);
              startActivity(new Intent(getActivity(), SettingsActivity.class));
              dismissLoadingDialog();
            }
          });
    } else {
      startActivity(new Intent(getActivity(), SettingsActivity.class));
      dismissLoadingDialog();
    }
  }

  private void checkSettingsPermission() {
    // Where dark status bar text is unsupported, the status bar color is set to 0 instead.
    // Otherwise the current titleDark state is applied again.
    boolean unsupported = StatusBarUtils.isDarkModeUnsupported();
    if (unsupported) {
      StatusBarUtils.setStatusBarColor(getActivity(), 0);
    } else {
      applyTitleStyle();
    }
  }

  private void applyTitleStyle() {
    StatusBarUtils.setDarkMode(getActivity(), titleDark);
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_m;
  }

  @Override
  protected void initData() {
    // Hides the soft keyboard, using the title bar view as the anchor.
    hideSoftInput(findViewById(R.id.title_bar));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results other than RESULT_OK are ignored entirely, including the super call. Request codes
    // other than 1, 3 and 4 reach only super.
    if (resultCode == Activity.RESULT_OK) {
      // 1：头像；3、4：相册照片
      switch (requestCode) {
        case 1:
          handlePictureResult(data, true);
          break;
        case 3:
        case 4:
          handlePictureResult(data, false);
          break;
      }
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onClick(View v) {
    // Every click briefly disables its view to absorb double taps. The voice case adds its own
    // one-second check on top.
    ViewUtils.disableClickTemporarily(v);
    Intent intent;
    switch (v.getId()) {
      case R.id.btn_camera: // 设置头像
        PictureConfig config = new PictureConfig.Builder()
                .setShowCamera(false)
                .setEnableCrop(true)
                .setCropSize(1080)
                .setSelectMode(2)
                .build();
        PictureSelector.open((BaseActivity) getActivity(), config, 1);
        break;

      case R.id.degree_layout: // 官方学历认证
        DegreeActivity.startDegreeAuth((BaseActivity) getActivity());
        break;

      case R.id.btn_house: // 房产认证
        List<HouseBean> houseList = user.getHouseList();
        // A user who already has houses goes to the house list. One with none goes straight to the
        // manual auth editor with type 1, while cars below use type 2.
        if (houseList != null && houseList.size() > 0) {
          intent = new Intent(getActivity(), HouseActivity.class);
        } else {
          intent = new Intent(getActivity(), EditArtificialAuthActivity.class);
          intent.putExtra("type", 1);
        }
        startActivity(intent);
        dismissLoadingDialog();

        break;
      case R.id.btn_car: // 车辆认证
        List<CarBean> carList = user.getCarList();
        if (carList != null && carList.size() > 0) {
          intent = new Intent(getActivity(), CarActivity.class);
        } else {
          intent = new Intent(getActivity(), EditArtificialAuthActivity.class);
          intent.putExtra("type", 2);
        }
        startActivity(intent);
        dismissLoadingDialog();
        break;
      case R.id.info_voice: // 录音
        if (ViewUtils.isRecentlyClickedWithin(v, 1000)) {
          return;
        }
        // With RECORD_AUDIO already granted the dialog opens directly. Otherwise the runtime
        // request routes to the rationale, denial and grant handlers.
        if (AndPermission.hasPermissions(getActivity(), Manifest.permission.RECORD_AUDIO)) {
          showRecordDialog();
        } else {
          AndPermission.with(getActivity()).runtime()
              .permission(Manifest.permission.RECORD_AUDIO)
              .rationale(this::onAudioPermissionDenied)
              .onDenied(this::onRecordPermissionDenied)
              .onGranted(this::onRecordPermissionGranted)
              .start();
        }
        break;
      case R.id.info_sign: // 个性签名
        EditInfoActivity.startSignEdit((BaseActivity) getActivity());
        break;
      case R.id.info_family: // 家庭情况
        EditInfoActivity.startFamilyEdit((BaseActivity) getActivity());
        break;
      case R.id.info_leisure: // 闲暇时光
        EditInfoActivity.startLeisureEdit((BaseActivity) getActivity());
        break;
      case R.id.info_gift:
        ToastManager.showError("");
        break;
      case R.id.flow_footmark: // 足迹
        EditLabelInfoActivity.startTravelLabels((BaseActivity) getActivity());
        break;
      case R.id.flow_pet: // 爱萌宠
        EditLabelInfoActivity.startPetLabels((BaseActivity) getActivity());
        break;
      case R.id.flow_sport: // 爱运动
        EditLabelInfoActivity.startSportLabels((BaseActivity) getActivity());
        break;
      case R.id.flow_food: // 吃货
        EditLabelInfoActivity.startFoodLabels((BaseActivity) getActivity());
        break;
      case R.id.flow_mate_standard: // 择偶标准
        intent = new Intent(getActivity(), EditMateStandardActivity.class);
        startActivity(intent);
        dismissLoadingDialog();
        break;
      case R.id.btn_user_info: // 编辑个人资料
        intent = new Intent(getActivity(), EditUserInfoActivity.class);
        startActivity(intent);
        dismissLoadingDialog();
        break;
      case R.id.btn_settings: // 设置
        openSettings();
        break;
      case R.id.btn_plus_v:// 升级vip
        // The member products are fetched first and handed to PlusVActivity together with
        // memberPermList. The purchase screen therefore opens only after a successful response,
        // which is also when the pay-entry event is tracked.
        ApiTask task = new PaymentApi(getActivity()).getMemberProducts().startWithListener(new DefaultTaskListener() {
          @Override
          public void onSuccess(ApiResult rs) {
            super.onSuccess(rs);
            EventTracker.trackPayEnter(getActivity(), EventTracker.ProfileTab.MINE);
            Intent intent = new Intent(getActivity(), PlusVActivity.class);
            intent.putParcelableArrayListExtra("products", rs.getParcelableList("products"));
            intent.putStringArrayListExtra("memberPermList", rs.getStringList("memberPermList"));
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
        break;
      case R.id.btn_video:
      case R.id.tv_video_state:
        // The upload button and the state marker both open the video submission screen.
        VideoSubmitActivity.start((BaseActivity) getActivity());
        break;
      case R.id.tv_heart_count: // 心动数量
        FragmentActivity activity = getActivity();
        Intent heartIntent = new Intent(activity, HeartActivity.class);
        activity.startActivity(heartIntent);
        // The transition is set on the host activity right after the launch, so it applies to this
        // screen change.
        activity.overridePendingTransition(R.anim.fade_right_in, R.anim.fade_left_out);
        break;
    }
  }

  @Override
  public void onClick(Object item, View v, int position) {
    ViewUtils.disableClickTemporarily(v);
    // A null item is the adapter's add cell and opens the add-photo menu.
    if (item == null) {
      showAddPhotoMenu();
      return;
    }
    ArrayList<String> photoList = new ArrayList<>();
    ArrayList<String> thumbPhotoList = new ArrayList<>();
    for (String pic : photos) {
      photoList.add(pic);
      // Each photo gets its full URL plus a thumbnail URL sized to photoSize. The preview starts
      // at the clicked position.
      thumbPhotoList.add(StringUtils.getDownloadImageUrl(pic, photoSize));
    }
    AdoreImagePreview.showUrlsWithOptions((BaseActivity) getActivity(), photoList, thumbPhotoList, position, true, true, this);
  }

  @Override
  protected void onLazyLoad() {
    // The status bar style is applied again on every lazy load. The fetch runs on the first load,
    // or when the last recorded fetch is more than 1000 ms old.
    checkSettingsPermission();
    if (!hasFetched || !ClickThrottle.isClickTooFast(this, 1000, R.id.getUserInfo)) {
      fetchUserInfo(firstLoad);
    }
    super.onLazyLoad();
  }

  @Override
  public void onItemScrolled(View view, int position) {
    if (getRefreshLayout() == null) return;
    // Calls within 300 ms of the previous one are ignored. Otherwise the page scrolls to the top
    // now, and 20 ms later the reload is scheduled.
    if (ClickThrottle.isClickTooFast(this, 300)) {
      return;
    }
    scrollToTop();
    getRefreshLayout().postDelayed(this::scrollToTopDelayed, 20);
  }

  @Override
  public void onRefresh() {
    // Pull-to-refresh always fetches, bypassing the throttle, with isInit false.
    fetchUserInfo(false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs only after the first lazy load. The session user is bound at once so the views match
    // the session before the network refresh, which is throttled to once per 2000 ms.
    if (lazyLoaded) {
      User user = UserSession.getUser();
      if (user != null) {
        this.user = user;
        refreshUserData();
        if (!hasFetched || !ClickThrottle.isClickTooFast(this, 2000, R.id.getUserInfo)) {
          fetchUserInfo(false);
        }
      }
    }
  }

  @Override
  public void onPageChanged(int type, int value) {
    // Only the case where both arguments are negative is handled: it re-reads the session user and
    // refills the album.
    if (type < 0 && value < 0) {
      user = UserSession.getUser();
      refreshPhotos();
    }
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // uploader is created and the photos list filled before initViews, so the adapter built there
    // starts with the current photos.
    uploader = new UserApi(getActivity());
    refreshPhotos();
    initViews();
  }
}
