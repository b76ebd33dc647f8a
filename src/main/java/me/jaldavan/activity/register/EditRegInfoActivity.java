/*
 * Registration form for the profile: avatar, nickname, height, income, marriage, children,
 * occupation and location. Fields are prefilled from the shared AccountApi user. Each field click
 * hides the keyboard and calls showDialog with an id, and onCreateDialog builds the matching
 * picker dialog: 1 income, 2 height, 3 marriage, 4 children, 5 occupation, 6 location, 7 photo
 * source. A chosen photo goes through onActivityResult: request 2 fills photoFile, request 3 crops
 * it, and the cropped file is then uploaded. nextStep requires an avatar URL, stores the trimmed
 * nickname, and calls updateUser only after IdCardValidator.validateUser accepts the user.
 */
package me.jaldavan.activity.register;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.api.AccountApi;
import me.jaldavan.entity.District;
import me.jaldavan.entity.User;
import me.jaldavan.entity.event.ExitAppEvent;
import me.jaldavan.image.ImageLoader;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.DictUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.IdCardValidator;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.watcher.ForegroundWatcher;
import me.jaldavan.view.ToastMaker;
import me.jaldavan.view.WheelPicker;
import me.jaldavan.view.font.EditText;
import me.jaldavan.view.font.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 填写个人资料页
 */
public class EditRegInfoActivity extends BaseActivity {
	View nextButton;
	private EditText nickEdit;
	TextView heightView;
	TextView incomeView;
	TextView marriageView;
	View childrenLayout;
	TextView childrenView;
	TextView occupationView;
	TextView locationView;
	ImageView photoView;

	private AccountApi accountApi;
	User user;
	/**
	 * The file a picked image is written into. Request 3 hands it to tempPhotoFile and sets it to
	 * null before uploading.
	 */
	File photoFile;
	private File tempPhotoFile;
	/**
	 * Second-column location picker, built in dialog case 6 for the first district.
	 */
	WheelPicker locationPicker = null;
	int dialogIndex;

	/**
	 * 根据地区列表构造下级地区Picker
	 *
	 * @param districts 地区列表
	 * @param index 地区Index
	 * @return 下级地区Picker
	 */
	private WheelPicker buildDistrictPicker(ArrayList<District> districts, int index) {
		// The index must point into districts; e.g. index 0 lists the names of the first
		// district's children, in their stored order.
		WheelPicker picker = new WheelPicker(context);
		picker.setCyclic(false);

		ArrayList<String> list = new ArrayList<>();
		for (District district : districts.get(index).getChild()) {
			list.add(district.getName());
		}
		picker.setValues(list);

		return picker;
	}

	/**
	 * 构造简单的Picker
	 *
	 * @param input 输入内容
	 * @return 构造的Picker
	 */
	private WheelPicker buildSimplePicker(List<String> input) {
		WheelPicker picker = new WheelPicker(context);
		picker.setCyclic(false);
		picker.setValues(input);

		return picker;
	}

	/**
	 * 设置文本，文本非空时标题只保留底部图标
	 *
	 * @param view 显示文本的view
	 * @param text 显示的文本
	 */
	private void setFieldText(TextView view, String text) {
		view.setText(text);

		// Non-empty text strips the label (the parent's first child) down to its bottom drawable,
		// index 3 in left, top, right, bottom order. Empty text leaves the label unchanged.
		if (StringUtils.isNotEmpty(text)) {
			ViewGroup parent = (ViewGroup) view.getParent();
			TextView firstView = (TextView) parent.getChildAt(0);
			firstView.setCompoundDrawablesWithIntrinsicBounds(null, null,
				null, firstView.getCompoundDrawables()[3]);
		}
	}

	private void initViews() {
		nextButton = findViewById(R.id.btn_next);
		nickEdit = (EditText) findViewById(R.id.edit_nick);
		heightView = (TextView) findViewById(R.id.tv_height);
		incomeView = (TextView) findViewById(R.id.tv_income);
		marriageView = (TextView) findViewById(R.id.tv_marriage);
		childrenLayout = findViewById(R.id.layout_children);
		childrenView = (TextView) findViewById(R.id.tv_children);
		occupationView = (TextView) findViewById(R.id.tv_occupation);
		locationView = (TextView) findViewById(R.id.tv_location);
		photoView = (ImageView) findViewById(R.id.iv_photo);

		nickEdit.addInputFilter(new me.jaldavan.view.filter.BlankFilter());
		// Input passes the blank filter, a 20-character length limit and the emoji filter, in that
		// order.
		nickEdit.addInputFilter(new me.jaldavan.view.filter.LengthFilter(20));
		nickEdit.addInputFilter(new me.jaldavan.view.filter.EmojiFilter());

		if (user != null) {
			fillUserInfo();
		}
	}

	/**
	 * 用户信息填入各项目
	 */
	private void fillUserInfo() {

		loadAvatar();

		if (StringUtils.isNotEmpty(user.getNick())) {
			nickEdit.setText(user.getNick());
		}

		// A negative income skips every field except the avatar and nickname.
		if (user.getIncome() >= 0) {
			setFieldText(incomeView, DictUtils.getIncomeText(user.getIncome()));
			setFieldText(marriageView, DictUtils.getMarriageText(user.getMarriage()));
			// Children text is only filled in when marriage is above 0. The children row is then
			// revealed by a runnable 300 ms later.
			if (user.getMarriage() > 0) {
				setFieldText(childrenView, DictUtils.getChildrenText(user.getHasChild()));
				new Handler().postDelayed(new ShowChildrenRunnable(this), 300);
			}
			setFieldText(occupationView, DictUtils.getOccupationText(user));
			setFieldText(heightView, user.getHeight() + "cm");
			String[] location = DictUtils.getAddressNames(user.getAddress());
			// The first two address names are shown, joined by a space.
			setFieldText(locationView, location[0] + " " + location[1]);
		}
	}

	final void loadAvatar() {
		ImageLoader imageLoader = new ImageLoader(context);
		// Asks for an image URL sized to 70dp. A null URL leaves the photo view untouched.
		String userProfileImgUrl = StringUtils.getSizedImageUrl(user.getImgUrl(), DensityUtils.dp2px(70.f));
		if (userProfileImgUrl != null) {
			photoView.setTag(userProfileImgUrl);
			imageLoader.display(userProfileImgUrl, photoView);
		}
	}

	public void sizeExamplePhotos(ViewGroup container) {
		// Five equal cells after 60dp of margin, e.g. 1080 px with 60dp = 180 px gives (1080 -
		// 180) / 5 = 180 px. All fourteen views share this one LayoutParams object, so they always
		// stay the same size.
		int width = (ViewUtils.getScreenWidth() - DensityUtils.dp2px(60.f)) / 5;
		View exampleTop1 = container.findViewById(R.id.iv_example_top1);
		View exampleTop2 = container.findViewById(R.id.iv_example_top2);
		View exampleTop3 = container.findViewById(R.id.iv_example_top3);
		View exampleTop4 = container.findViewById(R.id.iv_example_top4);
		LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) exampleTop1.getLayoutParams();
		topParams.height = width;
		topParams.width = width;
		exampleTop1.setLayoutParams(topParams);
		exampleTop2.setLayoutParams(topParams);
		exampleTop3.setLayoutParams(topParams);
		exampleTop4.setLayoutParams(topParams);

		View example1 = container.findViewById(R.id.iv_example1);
		View example2 = container.findViewById(R.id.iv_example2);
		View example3 = container.findViewById(R.id.iv_example3);
		View example4 = container.findViewById(R.id.iv_example4);
		View example5 = container.findViewById(R.id.iv_example5);
		View example6 = container.findViewById(R.id.iv_example6);
		View example7 = container.findViewById(R.id.iv_example7);
		View example8 = container.findViewById(R.id.iv_example8);
		View example9 = container.findViewById(R.id.iv_example9);
		View example10 = container.findViewById(R.id.iv_example10);
		example1.setLayoutParams(topParams);
		example2.setLayoutParams(topParams);
		example3.setLayoutParams(topParams);
		example4.setLayoutParams(topParams);
		example5.setLayoutParams(topParams);
		example6.setLayoutParams(topParams);
		example7.setLayoutParams(topParams);
		example8.setLayoutParams(topParams);
		example9.setLayoutParams(topParams);
		example10.setLayoutParams(topParams);
	}

	@Override
	protected void setStatusBarHeight(int height) {
		super.setStatusBarHeight(height);
		ViewUtils.setTopPadding(findViewById(R.id.title_bar), height);
	}

	public void clickNotice(View view) {
	}

	@Override
	protected boolean isTitleBarDisabled() {
		return false;
	}

	public void nextStep(View view) {
		ViewUtils.hideKeyboard(view);

		// An uploaded avatar URL is required before anything else is checked.
		if (StringUtils.isEmpty(user.getImgUrl())) {
			ToastMaker.warning(R.string.toast_info_img_null).show();
			return;
		}

		//检查设置的个人资料，如果错误则输出错误信息
		String nick = nickEdit.getText().toString().trim();


		user.setNick(nick);
		user.setImgUrl(user.getImgUrl());

		// The update request is only sent when validateUser accepts the whole user.
		if (IdCardValidator.validateUser(user)) {
			accountApi.updateUser(user).execute(new UpdateInfoCallback(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed result skips every request code, but super still runs.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Request 1 has an empty block and falls through, so it is handled exactly like
				// request 2.
				case 1: {
				}
				case 2: {
					// If photoFile already has content it is used as is. Otherwise the result's
					// URI is resolved to a path and copied in, and failing that a "data" bitmap
					// extra is saved into it.
					if (FileUtils.isEmptyFile(photoFile)) {
						if (data != null) {
							Uri uri = data.getData();

							String path = FileUtils.getPath(context, uri);
							if (StringUtils.isNotEmpty(path)) {
								File file = new File(path);

								FileUtils.copy(file, photoFile);
							} else {
								Bitmap bitmap = (Bitmap) data.getParcelableExtra("data");
								if (bitmap != null) {
									BitmapUtils.saveToFile(bitmap, photoFile);
								}
							}
						}
					}
					if (!FileUtils.isEmptyFile(photoFile)) {
						// The filled file goes on to cropping with request code 3, which the next
						// case handles.
						ViewUtils.startCrop(context, photoFile, 3);
					}
					break;
				}
				case 3: {
					if (!FileUtils.isEmptyFile(photoFile)) {
						String oldPath = photoFile.getAbsolutePath();
						// The original path is kept for the callback, and photoFile is cleared
						// before the upload starts.
						tempPhotoFile = photoFile;
						photoFile = null;

						accountApi.uploadImage(tempPhotoFile.getAbsolutePath(), 1, true, null)
							.execute(new PhotoUploadCallback(this, oldPath));
					}
					break;
				}
				default:
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// With clearTop, back rebuilds the previous registration step (RegActivity) instead of
		// popping.
		if (getIntent().getBooleanExtra("clearTop", false)) {
			Intent intent = new Intent(context, RegActivity.class);
			intent.putExtra("clearTop", true);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
		backAnimation();
	}

	public void onClickCamera(View view) {
		ViewUtils.hideKeyboard(view);
		showDialog(7);
	}

	public void onClickChildren(View view) {
		ViewUtils.hideKeyboard(view);

		showDialog(4);
	}

	public void onClickHeight(View view) {
		ViewUtils.hideKeyboard(view);

		showDialog(2);
	}

	public void onClickIncome(View view) {
		ViewUtils.hideKeyboard(view);

		showDialog(1);
	}

	public void onClickLocation(View view) {
		ViewUtils.hideKeyboard(view);

		showDialog(6);
	}

	public void onClickMarriage(View view) {
		ViewUtils.hideKeyboard(view);

		showDialog(3);
	}

	public void onClickOccupation(View view) {
		ViewUtils.hideKeyboard(view);

		showDialog(5);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWindowStyle(23);
		setContentView(R.layout.activity_edit_reg_info);

		accountApi = new AccountApi(context);
		user = AccountApi.getUser();
		initViews();
		ForegroundWatcher.watch(this, new EditRegInfoForegroundListener(this));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 1: {
				WheelPicker picker = new WheelPicker(context);
				picker.setValues(DictUtils.incomes);
				picker.setCyclic(false);
				// Income opens on the second entry.
				picker.setInitIndex(1);
				dialog = new IncomeDialog(this, context, picker);
				((IncomeDialog) dialog).addPicker(picker);
				break;
			}
			case 2: {
				ArrayList<String> heightList = new ArrayList<>();
				// Heights run from 140 to 230 cm, 91 entries, and the picker opens at "170cm",
				// index 30.
				for (int i = 140; i < 231; i++) {
					heightList.add(i + "cm");
				}
				WheelPicker picker = new WheelPicker(context);
				picker.setValues(heightList);
				picker.setCyclic(false);
				picker.setInitIndex(heightList.indexOf("170cm"));
				dialog = new HeightDialog(this, context, picker);
				((HeightDialog) dialog).addPicker(picker);
				break;
			}
			case 3: {
				WheelPicker picker = new WheelPicker(context);
				picker.setValues(DictUtils.marriages);
				picker.setCyclic(false);
				dialog = new MarriageDialog(this, context, picker);
				((MarriageDialog) dialog).addPicker(picker);
				break;
			}
			case 4: {
				WheelPicker picker = new WheelPicker(context);
				picker.setValues(DictUtils.childStates);
				picker.setCyclic(false);
				dialog = new ChildrenDialog(this, context, picker);
				((ChildrenDialog) dialog).addPicker(picker);
				break;
			}
			case 5: {
				WheelPicker picker1 = new WheelPicker(context);
				picker1.setValues(DictUtils.getOccupations());
				picker1.setCyclic(false);
				dialog = new OccupationDialog(this, context, picker1);
				((OccupationDialog) dialog).addPicker(picker1);
				final OccupationDialog occupationDialog = (OccupationDialog) dialog;
				// The second occupation column starts with the sub-occupations of entry 0. The
				// change listener on the first column is bound to this dialog.
				occupationDialog.addPicker(buildSimplePicker(DictUtils.getSubOccupations(0)));
				picker1.setOnChangeListener(new OccupationChangeListener(this, occupationDialog));
				break;
			}
			case 6: {
				ArrayList<String> list = new ArrayList<>();
				for (District district : DictUtils.districts) {
					list.add(district.getName());
				}
				final WheelPicker picker1 = new WheelPicker(context);
				picker1.setValues(list);
				picker1.setCyclic(false);
				dialog = new LocationDialog(this, context, picker1);
				((LocationDialog) dialog).addPicker(picker1);
				// The second location column starts with the children of district 0 and is also
				// kept in locationPicker.
				locationPicker = buildDistrictPicker(DictUtils.districts, 0);
				((LocationDialog) dialog).addPicker(locationPicker);
				picker1.setOnChangeListener(new LocationChangeListener(this, (LocationDialog) dialog));
				break;
			}
			case 7: {
				// Photo source dialog listing the select_img_album strings, with clicks going to a
				// PhotoSourceListener.
				dialog = new PhotoSourceDialog(this, context);
				((PhotoSourceDialog) dialog).setItems(getResources().getStringArray(R.array.select_img_album));
				((PhotoSourceDialog) dialog).setOnItemClickListener(new PhotoSourceListener(this));
				break;
			}
			default: {
				// Any other id is left to the base activity.
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onExitApp(ExitAppEvent event) {
		finish();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}
}
