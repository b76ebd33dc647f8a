/*
 * Shows the logged-in user's own profile screen. It covers the square portrait, a horizontal photo
 * album, nickname, sign text and base-info and mate-standard tags, plus membership, couple video
 * and the degree, house and car authentication states. onViewCreated creates the UserApi and
 * ImageLoader, binds views, then requests fresh user info. Each server callback rereads the login
 * user from UserApi and reruns the matching refresh, so the shared user field and photos list are
 * what every refresh reads. Photo uploads move through onActivityResult by request code: a pick (1
 * to 4) fills tempFile, a crop (5 or 6) uploads tempFile and clears it, and code 8 uploads a
 * recorded video.
 */
package me.jaldavan.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.duanqu.qupai.android.app.QupaiServiceImpl;
import com.duanqu.qupai.projectclient.EditResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.AlbumNewActivity;
import me.jaldavan.activity.CarActivity;
import me.jaldavan.activity.DegreeActivity;
import me.jaldavan.activity.EditArtificialAuthActivity;
import me.jaldavan.activity.EditMateStandardActivity;
import me.jaldavan.activity.EditSignActivity;
import me.jaldavan.activity.EditUserInfoActivity;
import me.jaldavan.activity.HouseActivity;
import me.jaldavan.activity.PlusVActivity;
import me.jaldavan.activity.SettingsActivity;
import me.jaldavan.activity.VideoPlayActivity;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.adapter.AlbumAdapter;
import me.jaldavan.adapter.BaseRecyclerViewAdapter;
import me.jaldavan.analytics.TrackerEvent;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.PayApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.cache.Cache;
import me.jaldavan.entity.Car;
import me.jaldavan.entity.Degree;
import me.jaldavan.entity.House;
import me.jaldavan.entity.User;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.IOUtils;
import me.jaldavan.util.QuPaiUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.FlowLayout;
import me.jaldavan.view.ListDialog;
import me.jaldavan.view.ScrollView;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.emoji.EmojiTextView;
import me.jaldavan.view.font.TextView;

/**
 * 我的页面
 */
public class MFragment extends BaseFragment implements OnClickListener, BaseRecyclerViewAdapter.OnItemClickListener {
	/**
	 * Taken from UserApi when the fragment is built and replaced after every server call;
	 * refreshPhotosData is the only reader that checks it for null.
	 */
	private User                 user            = UserApi.getLoginUser();
	/**
	 * The same list instance is handed to AlbumAdapter and AlbumNewActivity, so it is cleared and
	 * refilled in place rather than reassigned.
	 */
	private ArrayList<String>    photos          = new ArrayList<String>();
	private View                 titleBar, headState, btnMetaStandard, btnNoMetaStandard, layoutNoSign;
	private TextView             tvTitle, btnPlusV, tvName, tvLocation, btnDegree, tvDegree, btnCar, tvCar, btnHouse,
			tvHouse, tvVideoState, tv_degree_unit, btnVideoRecord;
	private FlowLayout           flowBaseInfo, flowMateStandard;
	private EmojiTextView        tvNick, tvSign;
	private ImageView            ivPortraits, btnSettings, ivVideo;
	private ImageLoader          mImageLoader;
	private RecyclerView         mUserAlbum;
	private ScrollView           scrollView;
	private AlbumAdapter         mAlbumAdapter;
	/**
	 * Target of the current photo pick: created on each dialog choice, filled by camera, album or
	 * copy, cropped in place, then handed to an upload and set to null.
	 */
	private File                 tempFile;
	private UserApi              userApi;

	@Override
	public int onCreateView() {
		return R.layout.fragment_m_new;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		userApi = new UserApi(getActivity());
		mImageLoader = new ImageLoader(getActivity());
		// Fills photos from the cached user before the adapter exists (mAlbumAdapter is still
		// null, so no notify happens), so the adapter built in initAlbumView starts with them.
		refreshPhotosData();
		initLayout();
		// Views already show cached data via refreshInfo in initLayout; this request shows a
		// loading indicator and redraws when the server answers.
		loadUserInfo(true);
	}

	private void loadUserInfo(boolean isShowLoading) {
		// The callback ignores the fields of apiResult and rereads the login user from UserApi,
		// then rebuilds the album list and all profile views before the base completion handling.
		userApi.getUserInfo(isShowLoading).exec(new BaseCallBack() {

			@Override
			public void onComplete(ApiResult apiResult) {
				user = UserApi.getLoginUser();
				refreshPhotosData();
				refreshInfo();
				super.onComplete(apiResult);
			}
		});
	}

	/**
	 * Binds every view field and click listener; initAlbumView needs scrollView, titleBar,
	 * ivPortraits and mUserAlbum bound, and the closing refreshInfo needs all text views bound, so
	 * both stay at the end.
	 */
	private void initLayout() {
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		ivPortraits = (ImageView) findViewById(R.id.ivPortraits);
		mUserAlbum = (RecyclerView) findViewById(R.id.mUserAlbum);

		tvNick = (EmojiTextView) findViewById(R.id.tvNick);
		btnPlusV = (TextView) findViewById(R.id.btnPlusV);
		btnPlusV.setOnClickListener(this);
		tvName = (TextView) findViewById(R.id.tvName);
		tvLocation = (TextView) findViewById(R.id.tvLocation);

		flowBaseInfo = (FlowLayout) findViewById(R.id.flowBaseInfo);
		flowBaseInfo.setHorizontalSpacing(Utils.d2p(15));
		flowBaseInfo.setVerticalSpacing(Utils.d2p(15));
		titleBar = findViewById(R.id.titleBar);
		tvTitle = (TextView) findViewById(R.id.tvTitle);

		btnSettings = (ImageView) findViewById(R.id.btnSettings);

		findViewById(R.id.btnScan).setOnClickListener(this);
		btnSettings.setOnClickListener(this);
		findViewById(R.id.layoutEditUserInfo).setOnClickListener(this);

		btnVideoRecord = (TextView) findViewById(R.id.btnVideoRecord);
		tvVideoState = (TextView) findViewById(R.id.tvVideoState);
		ivVideo = (ImageView) findViewById(R.id.ivVideo);
		btnVideoRecord.setOnClickListener(this);
		ivVideo.setOnClickListener(this);

		btnDegree = (TextView) findViewById(R.id.btnDegree);
		tvDegree = (TextView) findViewById(R.id.tvDegree);
		tv_degree_unit = (TextView) findViewById(R.id.tv_degree_unit);
		findViewById(R.id.btnLaunchDegree).setOnClickListener(this);

		btnHouse = (TextView) findViewById(R.id.btnHouse);
		tvHouse = (TextView) findViewById(R.id.tvHouse);
		btnHouse.setOnClickListener(this);

		btnCar = (TextView) findViewById(R.id.btnCar);
		tvCar = (TextView) findViewById(R.id.tvCar);
		btnCar.setOnClickListener(this);

		findViewById(R.id.btnEditSign).setOnClickListener(this);
		layoutNoSign = findViewById(R.id.layoutNoSign);
		tvSign = (EmojiTextView) findViewById(R.id.tvSign);
		tvSign.setOnClickListener(this);

		btnMetaStandard = findViewById(R.id.btnMetaStandard);
		btnNoMetaStandard = findViewById(R.id.btnNoMetaStandard);
		btnMetaStandard.setOnClickListener(this);
		btnNoMetaStandard.setOnClickListener(this);

		flowMateStandard = (FlowLayout) findViewById(R.id.flowMateStandard);
		flowMateStandard.setHorizontalSpacing(Utils.d2p(10));
		flowMateStandard.setVerticalSpacing(Utils.d2p(10));
		initAlbumView();
		refreshInfo();
	}

	private void initAlbumView() {
		scrollView.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
			// Computed on the first scroll event, after layout, as screen width (the portrait
			// height set in initHeightParams) minus the title bar height, then cached for this
			// listener.
			int maxHeight = 0;

			@Override
			public void onScrollChange(ScrollView scrollView, int scrollX, int scrollY) {
				if (maxHeight == 0) {
					maxHeight = ViewUtils.getScreenWidth() - titleBar.getHeight();
				}
				// Maps scroll to title bar opacity with integer halving: for maxHeight 1000,
				// scrollY 1200 gives 1, 400 gives 0, and 750 gives (750 - 500) / 500 = 0.5.
				if (scrollY > maxHeight) {
					refreshTitleBar(1f);
				} else if (scrollY < (maxHeight / 2)) {
					refreshTitleBar(0);
				} else {
					refreshTitleBar((scrollY - maxHeight / 2) * 1f / (maxHeight / 2));
				}
			}
		});

		mUserAlbum.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
		mAlbumAdapter = new AlbumAdapter(mUserAlbum, getActivity(), photos, mImageLoader, true);
		mAlbumAdapter.setOnItemClickListener(this);
		mUserAlbum.setAdapter(mAlbumAdapter);
		// Long press saves the screen-width version of the portrait; returning false leaves the
		// event unconsumed.
		ivPortraits.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ViewUtils.savePhoto(getActivity(),
						StringUtils.getDownloadImageUrl(user.getImgUrl(), ViewUtils.getScreenWidth()));
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		ViewUtils.preventMultipleClicks(v);
		switch (v.getId()) {
			case R.id.btnScan:
				// Opens the upload dialog in portrait mode, so the camera and gallery request
				// codes are 2 and 1.
				onSelectUpload(true);
				break;
			case R.id.btnSettings:
				startActivity(new Intent(getActivity(), SettingsActivity.class));
				overridePendingTransitionEnter();
				break;
			case R.id.layoutEditUserInfo:
				startActivity(new Intent(getActivity(), EditUserInfoActivity.class));
				overridePendingTransitionEnter();
				break;
			case R.id.tvSign:
			case R.id.btnEditSign:
				startActivity(new Intent(getActivity(), EditSignActivity.class));
				overridePendingTransitionEnter();
				break;
			case R.id.btnMetaStandard:
			case R.id.btnNoMetaStandard:
				startActivity(new Intent(getActivity(), EditMateStandardActivity.class));
				overridePendingTransitionEnter();
				break;
			case R.id.btnPlusV:
				final PayApi payApi = new PayApi(getActivity());
				// Member products are fetched before PlusVActivity opens, and the result's
				// products and memberPermList lists are passed on as extras.
				payApi.getMemberProduct().exec(new BaseCallBack() {

					@Override
					public void onComplete(ApiResult apiResult) {
						super.onComplete(apiResult);
						// The request is asynchronous, so the fragment may have lost its activity
						// by the time it completes; nothing is started then.
						if (getActivity() == null) {
							return;
						}
						TrackerEvent.payEnter(getActivity(), TrackerEvent.PayEnter.MINE);
						Intent i = new Intent(getActivity(), PlusVActivity.class);
						i.putParcelableArrayListExtra("products", apiResult.getParcelableArrayList("products"));
						i.putStringArrayListExtra("memberPermList", apiResult.getStringArrayList("memberPermList"));
						startActivity(i);
						overridePendingTransitionEnter();

					}
				});
				break;
			case R.id.btnVideoRecord:
				// Both cache files are named by the current time in milliseconds and differ by
				// extension; the recorder writes into these paths, and request code 8 routes its
				// result to onActivityResult.
				File file = new File(Cache.getFileDiskCacheDir(getActivity()).getAbsolutePath() + File.separator
						+ System.currentTimeMillis() + ".mp4");
				File fileImg = new File(Cache.getFileDiskCacheDir(getActivity()).getAbsolutePath() + File.separator
						+ System.currentTimeMillis() + ".jpg");

				new QupaiServiceImpl.Builder().setEditorCreateInfo(QuPaiUtils.getEditorCreateInfo(file.getAbsolutePath(),
						fileImg.getAbsolutePath())).build().showRecordPage(MFragment.this, 8);

				break;
			case R.id.ivVideo:
				Intent intent = new Intent(getActivity(), VideoPlayActivity.class);
				String videoUrl = user.getVideo();
				// Without an uploaded video a built-in sample plays instead: sex 0 picks the first
				// URL, any other value the second.
				if (StringUtils.isEmpty(videoUrl)) {
					if (user.getSex() == 0) {
						videoUrl = "http://img.media.example/app/ec86224296e5441d97322c4fb7327f10.mp4";
					} else {
						videoUrl = "http://img.media.example/app/ed845b02747d49a79599fcf11f4a2367.mp4";
					}
				}
				intent.putExtra("video", videoUrl);
				startActivity(intent);
				((BaseActivity) getActivity()).overridePendingTransitionBottomEnter();

				break;
			case R.id.btnLaunchDegree:
				startActivity(new Intent(getActivity(), DegreeActivity.class));
				overridePendingTransitionEnter();
				break;
			case R.id.btnHouse:
				List<House> houses = user.getHouseList();
				// Any stored house opens the house list; a null or empty list opens the manual
				// authentication screen with type 1 (cars use type 2).
				if (houses != null && houses.size() > 0) {
					startActivity(new Intent(getActivity(), HouseActivity.class));
				} else {
					Intent intent2 = new Intent(getActivity(), EditArtificialAuthActivity.class);
					intent2.putExtra("type", 1);
					startActivity(intent2);
				}
				overridePendingTransitionEnter();
				break;
			case R.id.btnCar:
				List<Car> cars = user.getCarList();
				if (cars != null && cars.size() > 0) {
					startActivity(new Intent(getActivity(), CarActivity.class));
				} else {
					Intent intent2 = new Intent(getActivity(), EditArtificialAuthActivity.class);
					intent2.putExtra("type", 2);
					startActivity(intent2);
				}
				overridePendingTransitionEnter();
				break;

		}
	}

	@Override
	public void onResume() {
		// Rereads the cached login user on every resume so edits made in screens launched from
		// here show at once, then reloads quietly without a loading indicator; with no login user
		// both steps are skipped.
		User userTemp = UserApi.getLoginUser();
		if (userTemp != null) {
			user = userTemp;
			refreshInfo();
			loadUserInfo(false);
		}
		super.onResume();
	}

	private void refreshInfo() {
		// getString and getResources below need an attached activity, so a detached fragment skips
		// the whole redraw.
		if (getActivity() == null) {
			return;
		}
		tvNick.setTextForEmoji(user.getNick());
		tvTitle.setText(user.getNick());

		tvLocation.setText(DataUtils.getUserLocationAndOccupation(user));

		tvName.setText(DataUtils.getEncryptedName(user.getName()));
		ViewUtils.createBaseInfoFlowLayout(flowBaseInfo, user);
		if (StringUtils.isEmpty(user.getToSay())) {
			tvSign.setVisibility(View.GONE);
			layoutNoSign.setVisibility(View.VISIBLE);
		} else {
			tvSign.setVisibility(View.VISIBLE);
			tvSign.setTextForEmoji(user.getToSay());
			layoutNoSign.setVisibility(View.GONE);
		}
		// The filled and empty mate-standard entries are chosen by whether
		// createMateStandardFlowLayout added any child views.
		ViewUtils.createMateStandardFlowLayout(flowMateStandard, user.getMateStandard());

		if (flowMateStandard.getChildCount() > 0) {
			btnMetaStandard.setVisibility(View.VISIBLE);
			btnNoMetaStandard.setVisibility(View.GONE);
		} else {

			btnMetaStandard.setVisibility(View.GONE);
			btnNoMetaStandard.setVisibility(View.VISIBLE);
		}

		if (user.isMember()) {
			tvNick.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.ic_plus_v_14dp), null);

			// The end time is formatted as yyyy-MM-dd into the label, and the arrow ImageSpan is
			// drawn over the character at index 0, so this string resource must keep a placeholder
			// there.
			SpannableString sp = new SpannableString(
					getString(R.string.str_plus_v_due_time, StringUtils.formatTime(user.getMemberEndTime(), "yyyy-MM-dd")));
			ImageSpan imageSpan = new ImageSpan(getActivity(), R.drawable.ic_arrow_right_12dp, DynamicDrawableSpan.ALIGN_BASELINE);
			sp.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			btnPlusV.setText(sp);
		} else {
			tvNick.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			SpannableString sp = new SpannableString(getString(R.string.str_open_plus_v));
			ImageSpan imageSpan = new ImageSpan(getActivity(), R.drawable.ic_arrow_right_12dp, DynamicDrawableSpan.ALIGN_BASELINE);
			// Here the arrow covers the character at index 4 of the open-membership label, so that
			// string must keep a placeholder at that position.
			sp.setSpan(imageSpan, 4, 5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			btnPlusV.setText(sp);
		}

		refreshVideoInfo();
		refreshDegreeInfo();
		refreshHouseInfo();
		refreshCarInfo();
		refreshHead();
	}

	private void refreshHead() {

		refreshHeadState();
		String url = StringUtils.getDownloadImageUrl(user.getImgUrl(), ViewUtils.getScreenWidth());
		ivPortraits.setTag(url);
		// A memory-cache hit is set at once; otherwise the default background shows while
		// ImageLoader loads the url into the view tagged with it.
		Bitmap bm = mImageLoader.getBitmapFromMemory(Type.NORMAL, url);
		if (bm == null) {
			ivPortraits.setImageResource(R.drawable.bg_image_default);
			mImageLoader.loadImage(url, ivPortraits,Type.NORMAL);
		} else {
			ivPortraits.setImageBitmap(bm);
		}
	}

	private void refreshHeadState() {
		// Looked up once on first use and kept; an image state of 0 shows the overlay and any
		// other value hides it.
		if (headState == null) {
			headState = findViewById(R.id.headState);
		}
		headState.setVisibility(user.getImgUrlState() == 0 ? View.VISIBLE : View.GONE);
	}

	private void refreshVideoInfo() {
		// With a video the record button reads as update, and state 2 shows authed, 0 shows not
		// authed, any other state shows no text; without a video only the state text changes and
		// the button keeps its current text.
		if (StringUtils.isNotEmpty(user.getVideo())) {
			btnVideoRecord.setText(R.string.btn_update_couple_video);
			if (user.getVideoState() == 2) {
				tvVideoState.setText(R.string.str_couple_video_authed);
			} else if (user.getVideoState() == 0) {
				tvVideoState.setText(R.string.str_couple_video_un_auth);
			} else {
				tvVideoState.setText("");
			}

		} else {
			tvVideoState.setText(R.string.str_make_couple_video);
		}
		String thumb = user.getVideoThumbnail();
		// A missing thumbnail falls back by sex the same way as the sample video in onClick.
		if (StringUtils.isEmpty(thumb)) {
			if (user.getSex() == 0) {
				thumb = "http://img.media.example/app/82d47b885df843bb913ba76543db28cd.jpg";
			} else {
				thumb = "http://img.media.example/app/d772d771984f4aba8c47b783b522567c.jpg";
			}
		}
		ivVideo.setTag(thumb);
		mImageLoader.loadImage(thumb, ivVideo);

	}

	/**
	 * Counts cars whose state is 1: with three cars, two in state 1, the text is the count 2 plus
	 * a counting suffix; cars but none in state 1 give the authing text; a null or empty list
	 * gives the un-auth text.
	 */
	private void refreshCarInfo() {
		List<Car> cars = user.getCarList();
		String text;
		boolean isUnAuth = true;
		if (cars != null && cars.size() > 0) {
			int count = 0;
			for (Car car : cars) {
				if (car.getState() == 1) {
					count++;
				}
			}
			if (count > 0) {
				text = count + "辆";
				isUnAuth = false;
			} else {
				text = getString(R.string.str_authing);
				isUnAuth = false;
			}
		} else {
			text = getString(R.string.str_un_auth);
		}

		// isUnAuth is false whenever the list is non-empty, and that branch uses Theme_TvUnAuth
		// with the authing icon; only an empty list gets Theme_TvAuth and the authed icon. The
		// existing right-hand drawable (index 2) is kept in both.
		if (!isUnAuth) {
			tvCar.setTextAppearance(getActivity(), R.style.Theme_TvUnAuth);
			Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_car_authing_16dp);
			btnCar.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, btnCar.getCompoundDrawables()[2], null);
		} else {
			tvCar.setTextAppearance(getActivity(), R.style.Theme_TvAuth);
			Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_car_authed_16dp);
			btnCar.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, btnCar.getCompoundDrawables()[2], null);
		}
		tvCar.setText(text);
	}

	/**
	 * Same rules as refreshCarInfo, applied to houses with their own suffix and icons.
	 */
	private void refreshHouseInfo() {
		List<House> houses = user.getHouseList();
		String text;
		boolean isUnAuth = true;
		if (houses != null && houses.size() > 0) {
			int count = 0;
			for (House house : houses) {
				if (house.getState() == 1) {
					count++;
				}
			}
			if (count > 0) {
				text = count + "套";
				isUnAuth = false;
			} else {
				text = getString(R.string.str_authing);
				isUnAuth = false;
			}
		} else {
			text = getString(R.string.str_un_auth);
		}

		if (!isUnAuth) {
			tvHouse.setTextAppearance(getActivity(), R.style.Theme_TvUnAuth);
			Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_house_authing_16dp);
			btnHouse.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, btnHouse.getCompoundDrawables()[2], null);
		} else {
			tvHouse.setTextAppearance(getActivity(), R.style.Theme_TvAuth);
			Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_house_authed_16dp);
			btnHouse.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, btnHouse.getCompoundDrawables()[2], null);
		}
		tvHouse.setText(text);
	}

	private void refreshDegreeInfo() {
		List<Degree> degrees = user.getDegreeList();
		boolean isUnAuth = true;
		String text = null;
		String unit = null;
		if (degrees != null && degrees.size() > 0) {

			// A degree with degreeType 1 and state 1 wins and stops the loop; otherwise the last
			// state-1 degree wins. For [state 1 school A, state 1 school B] it shows B; for [type
			// 1 state 1 school A, state 1 school B] it shows A.
			for (Degree degree : degrees) {
				if (degree.getDegreeType() == 1 && degree.getState() == 1) {
					isUnAuth = false;
					text = degree.getSchool();
					unit = " / " + DataUtils.getDegree(degree.getDegree());
					break;
				} else if (degree.getState() == 1) {
					isUnAuth = false;
					text = degree.getSchool();
					unit = " / " + DataUtils.getDegree(degree.getDegree());
				}
			}
			// No degree in state 1 shows the authing text with an empty unit, and isUnAuth is
			// cleared so the non-empty style below still applies.
			if (isUnAuth) {
				text = getString(R.string.str_authing);
				unit = "";
				isUnAuth = false;
			}
			// A length of 3 means the unit is only the " / " prefix because DataUtils.getDegree
			// returned an empty string, so the separator is dropped.
			if (unit.length() == 3) {
				unit = "";
			}
		} else {
			text = getString(R.string.str_un_auth);
			unit = "";
		}

		// Both branches differ only in text style and icon; isUnAuth is still true here only when
		// the degree list is null or empty.
		if (!isUnAuth) {
			tvDegree.setTextAppearance(getActivity(), R.style.Theme_TvUnAuth);
			Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_degree_authing_16dp);
			btnDegree.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
			tvDegree.setText(text);
			tv_degree_unit.setText(unit);
		} else {
			tvDegree.setTextAppearance(getActivity(), R.style.Theme_TvAuth);
			Drawable drawableLeft = getResources().getDrawable(R.drawable.ic_degree_authed_16dp);
			btnDegree.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
			tvDegree.setText(text);
			tv_degree_unit.setText(unit);
		}

	}

	@Override
	protected void onFirstVisible() {
		// Sizing is deferred to the first time the fragment becomes visible: the portrait becomes
		// a screen-width square and the album height is derived from the width.
		initHeightParams();
	}

	private void refreshTitleBar(float percent) {
		int color = getResources().getColor(R.color.colorPrimary);
		// percent is both the background alpha of colorPrimary and the title text alpha; above 0.7
		// the settings icon switches from white to black.
		color = Utils.setColorAlpha(color, percent);
		titleBar.setBackgroundColor(color);
		tvTitle.setAlpha(percent);
		if (percent > 0.7f) {
			btnSettings.setImageResource(R.drawable.ic_settings_black_24dp);
		} else {
			btnSettings.setImageResource(R.drawable.ic_settings_white_24dp);
		}

	}

	private void initHeightParams() {
		int screenWidth = ViewUtils.getScreenWidth();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivPortraits.getLayoutParams();
		params.height = screenWidth;
		ivPortraits.setLayoutParams(params);

		// The album height scales with the screen width: width minus five d2p(2) gaps, divided by
		// 4.1 and truncated, plus d2p(4).
		int recycleViewHeight = (int) ((screenWidth - Utils.d2p(2) * 5) * 1f / 4.1) + Utils.d2p(4);
		ViewGroup.LayoutParams layoutParams = mUserAlbum.getLayoutParams();
		layoutParams.height = recycleViewHeight;
		mUserAlbum.setLayoutParams(layoutParams);
	}

	/**
	 * Portrait uploads use camera 2 and gallery 1; album uploads use camera 4 and gallery 3 and
	 * are refused with an error toast once the user already has 9 or more photos.
	 */
	public void onSelectUpload(boolean isUploadHead) {
		int cameraReqCode, galleryReqCode;
		if (isUploadHead) {
			cameraReqCode = 2;
			galleryReqCode = 1;
		} else {
			cameraReqCode = 4;
			galleryReqCode = 3;
			if (user.getPhotos().size() >= 9) {
				TopToast.makeError(R.string.error_album_enough).show();
				return;
			}
		}
		final ListDialog dialogUploadAlbum = new ListDialog(getActivity());
		dialogUploadAlbum.setData(getResources().getStringArray(R.array.pick_photo_item));
		final int cameraCode = cameraReqCode;
		final int galleryCode = galleryReqCode;
		dialogUploadAlbum.setItemClickListener(new ListDialog.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// A new timestamped file is made on each choice so every pick starts from an empty
				// file; dialog position 0 is the camera, 1 the gallery, and any other position
				// does nothing.
				tempFile = new File(Cache.getFileDiskCacheDir(getActivity()).getAbsolutePath() + File.separator
						+ System.currentTimeMillis() + ".jpg");
				switch (position) {
					case 0:
						ViewUtils.getPhotoFromCamera(MFragment.this, tempFile, cameraCode);
						break;
					case 1:
						ViewUtils.getPhotoFromAlbum(MFragment.this, tempFile, galleryCode);
						break;
				}
			}
		});
		dialogUploadAlbum.show();
	}

	private void onSeletePhotoResult(Intent data, boolean isUploadHead) {
		int cropReqCode;
		if (isUploadHead) {
			cropReqCode = 5;
		} else {
			cropReqCode = 6;
		}
		// When the picker left tempFile empty, it is filled from the returned Uri's file path, or
		// else from a Bitmap in the "data" extra; if both fail, tempFile stays empty and no crop
		// starts.
		if (IOUtils.isEmpty(tempFile) && data != null) {
			Uri uri = data.getData();
			String filepath = IOUtils.getFilepathFromUri(getActivity(), uri);
			if (StringUtils.isNotEmpty(filepath)) {
				File source = new File(filepath);
				IOUtils.copyFile(source, tempFile);
			} else {
				Bitmap bitmap = ((Bitmap) data.getParcelableExtra("data"));
				if (bitmap != null) {
					BitmapUtils.bitmapToFile(bitmap, tempFile);
				}
			}
		}
		if (!IOUtils.isEmpty(tempFile)) {
			// The crop request code decides where the crop result lands: 5 for the portrait, 6 for
			// the album.
			ViewUtils.cropPhoto(this, tempFile, cropReqCode);
		}
	}

	private void onCropHeadResult() {
		if (!IOUtils.isEmpty(tempFile)) {
			// tempFile is cleared before the asynchronous upload, which uses only the local
			// reference; type 3 marks a portrait upload (album uploads use 2).
			File resultFile = tempFile;
			tempFile = null;
			userApi.updateFile(resultFile.getAbsolutePath(), 3).exec(new BaseCallBack() {
				@Override
				public void onComplete(ApiResult apiResult) {
					TopToast.make(R.string.toast_head_update_successed).show();
					user = UserApi.getLoginUser();
					refreshHead();
					super.onComplete(apiResult);
				}
			});
		} else {
			TopToast.make(R.string.error_head_update_faild).show();
		}
	}

	private void onCropAlbumResult() {
		if (!IOUtils.isEmpty(tempFile)) {
			File resultFile = tempFile;
			tempFile = null;
			// Type 2 marks an album upload; onComplete rereads the user and rebuilds the photo
			// list from it.
			userApi.updateFile(resultFile.getAbsolutePath(), 2).exec(new BaseCallBack() {
				@Override
				public void onComplete(ApiResult apiResult) {
					TopToast.make(R.string.toast_album_update_successed).show();
					user = UserApi.getLoginUser();
					refreshPhotosData();
					overridePendingTransitionEnter();
					super.onComplete(apiResult);
				}
			});
		} else {
			TopToast.make(R.string.error_album_update_faild).show();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled, and the superclass also receives the result only in that
		// case.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
				// Gallery (1) and camera (2) portrait picks fall through to the same handler, as
				// do album codes 4 and 3 below.
				case 1:
					// 相册选取头像
				case 2:
					// 拍照选取头像
					onSeletePhotoResult(data, true);
					break;
				case 4:
					// 拍照选取封面
				case 3:
					// 相册选取封面
					onSeletePhotoResult(data, false);
					break;
				case 6:
					// 裁剪封面完成后
					onCropAlbumResult();
					break;
				case 5:
					// 裁剪头像完成后
					onCropHeadResult();
					break;
				case 8: {
					// 视频录制完成后上传
					EditResult result = new EditResult(data);
					String videoPath = result.getPath();
					String[] thumbs = result.getThumbnail();
					String thumb = "";
					if (thumbs != null && thumbs.length > 0) {
						thumb = thumbs[0];
					}
					userApi.uploadVideo(videoPath, thumb).exec(new BaseCallBack() {
						@Override
						public void onComplete(ApiResult apiResult) {
							super.onComplete(apiResult);
							user = UserApi.getLoginUser();
							refreshVideoInfo();
						}
					});

					break;
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void refreshPhotosData() {
		// A null user leaves the previous list untouched; notify runs only once initAlbumView has
		// created the adapter.
		if (user != null) {
			photos.clear();
			photos.addAll(user.getPhotos());
			if (mAlbumAdapter != null)
				mAlbumAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void transparentStatusBar(int statusBarHeight) {
		super.transparentStatusBar(statusBarHeight);
		// The title bar gets top padding and extra height equal to the status bar height so its
		// content sits below the transparent status bar.
		ViewUtils.addTopPaddingAndHeight(findViewById(R.id.titleBar), (int) statusBarHeight);
	}

	@Override
	public void onClick(Object item, View itemView, int position) {
		// A null item opens the album upload dialog; any other item opens the viewer at that
		// position with the shared photos list.
		if (item == null) {
			onSelectUpload(false);
		} else {
			ViewUtils.preventMultipleClicks(itemView);
			AlbumNewActivity.toAlbumForSelf((BaseActivity) getActivity(), photos, position, (ImageView) itemView,
					Utils.d2p(2));
			// The delete listener is set after the viewer is launched; on each delete it rereads
			// the login user and rebuilds the album list.
			AlbumNewActivity.setOnDeletePhotoListener(new AlbumNewActivity.OnDeletePhotoListener() {
				@Override
				public void onDeleteComplete(int position, String url) {
					user = UserApi.getLoginUser();
					refreshPhotosData();
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

}
