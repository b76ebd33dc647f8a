/*
 * Collects an overseas identity-document application: region address, document type, sex, birth
 * date, name, number and two photos. All of it is held in one PassportBean that the pickers,
 * dialogs and photo results write into and the refresh methods read back. Submitting validates the
 * bean, then posts it at once if the registration step already counts as paid. Otherwise it opens
 * the pay screen with a payment product that was prefetched at creation or is fetched on demand,
 * and a StateEvent delivered on the main thread triggers the post once the step reports paid. The
 * birth dialog shares month and day pickers held in fields, so the day list is rebuilt whenever
 * the year or month changes.
 */
package me.jaldavan.ui.activity.register;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.PaymentApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.EnterSource;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.PassportBean;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.model.event.StateEvent;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.SinglePhotoActivity;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.widget.PickerDialog;
import me.jaldavan.widget.ScrollView;
import me.jaldavan.widget.WheelPicker;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.filter.NormalizeFilter;
import me.jaldavan.widget.filter.SimplifyFilter;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PassportApplyActivity extends BaseActivity
		implements KeyboardHeightHelper.KeyboardHeightListener
{

	/**
	 * Dialog ids for showDialog; id 1, used without a constant, is the photo-source list.
	 */
	private static final int CERTIFICATE_DIALOG = 2;
	private static final int SEX_DIALOG = 3;
	private static final int BIRTH_DIALOG = 4;

	private View leftDeleteView;
	private View rightDeleteView;
	private LinearLayout photoContainer;
	private View exampleView;
	private ScrollView scrollView;
	private TextView countryView;
	private TextView certificateView;
	private TextView sexView;
	private TextView birthView;
	private EditText nameEdit;
	private EditText numberEdit;
	private ImageView leftPhotoView;
	private ImageView rightPhotoView;

	private UserApi presenter;
	private PaymentApi payPresenter;

	/**
	 * Single mutable form model; every refresh method renders from it and every dialog confirm
	 * writes into it.
	 */
	private PassportBean passport = new PassportBean();
	private PayProductBean payProduct;

	/**
	 * Stays 0 until onFirstFocus measures the scroll view, so keyboard callbacks before that do
	 * nothing.
	 */
	private int scrollHeight;
	private ValueAnimator animator;
	/**
	 * Year selected in the birth dialog, kept so the month listener can compute that month's day
	 * count.
	 */
	private int birthYear;

	/**
	 * Created lazily and reused by the birth dialog, which is why they must be detached from any
	 * previous parent before being added again.
	 */
	private WheelPicker monthPicker;
	private WheelPicker dayPicker;
	/**
	 * Set by the photo click handlers just before the source dialog opens; handlePickedPhoto reads
	 * it to choose file1 or file2.
	 */
	boolean uploadingLeftPhoto;

	/**
	 * Builds labels "1日".."N日", where N is DensityUtils.getDaysInMonth(year, month), and
	 * currentDay is a zero-based index. On reuse the label list is swapped only when its length
	 * changes, and the index is clamped. For example, index 30 (the 31st) moving to a 30-day month
	 * gives a list of size 30, so the index becomes 29, the 30th.
	 */
	private WheelPicker createDayPicker(int currentDay, int year, int month) {
		List<String> days = new ArrayList<>();

		int daysInMonth = DensityUtils.getDaysInMonth(year, month);

		for (int i = 1; i <= daysInMonth; i++) {
			days.add(i + "日");
		}
		if (dayPicker != null) {
			List<String> dayList = dayPicker.getValues();
			if (daysInMonth != dayList.size()) {
				dayList.clear();
				dayList.addAll(days);
			}
			// Clamp keeps the previous selection valid after the list shrinks.
			if (currentDay >= dayList.size()) {
				currentDay = dayList.size() - 1;
			}
			// Reset, new initial index, then redraw so the wheel shows the rebuilt list.
			dayPicker.reset();
			dayPicker.setInitIndex(currentDay);
			dayPicker.invalidate();
		} else {
			dayPicker = new WheelPicker(this);
			dayPicker.setValues(days);
			dayPicker.setInitIndex(currentDay);
			dayPicker.setCyclic(false);
		}
		return dayPicker;
	}

	/**
	 * Parses the year from its label, e.g. "1992年" gives 1992, and rebuilds the days for the
	 * current month while keeping the day index, so February follows leap years.
	 */
	private void onYearChanged(int index, String item) {
		birthYear = Integer.parseInt(item.split("年")[0]);
		int month = Integer.parseInt(monthPicker.getCurrentValue().split("月")[0]);
		createDayPicker(dayPicker.getCurrentIndex(), birthYear, month);
	}

	/**
	 * Negative stored values mean "not chosen yet", e.g. sex -1 opens the wheel at defIndex.
	 */
	private void setPickerIndex(WheelPicker picker, int index, int defIndex) {
		if (index < 0) {
			index = defIndex;
		}
		picker.setInitIndex(index);
	}

	/**
	 * First call builds "1月".."12月" and a listener that rebuilds the days using birthYear; later
	 * calls only reset the existing picker to the given index.
	 */
	private WheelPicker getMonthPicker(int index) {
		if (monthPicker != null) {
			monthPicker.reset();
			monthPicker.setInitIndex(index);
		} else {
			List<String> monthList = new ArrayList<>();
			for (int i = 1; i <= 12; i++) {
				monthList.add(i + "月");
			}
			monthPicker = new WheelPicker(this);
			monthPicker.setValues(monthList);
			monthPicker.setInitIndex(0);
			monthPicker.setCyclic(false);
			monthPicker.setOnChangeListener(new WheelPicker.OnChangeListener() {
				@Override
				public void onChange(int index, String item) {
					int month = Integer.parseInt(item.split("月")[0]);
					createDayPicker(dayPicker.getCurrentIndex(), birthYear, month);
				}
			});
		}
		return monthPicker;
	}

	/**
	 * Takes only the first selected item's compressed path. An empty result or empty path shows
	 * the upload error toast after 500 ms instead of changing the bean.
	 */
	private void handlePickedPhoto(Intent data) {
		List<PictureMedia> list = PictureSelector.obtainResult(data);
		if (list.size() > 0) {
			PictureMedia media = list.get(0);
			String path = media.getCompressPath();
			if (!FileUtils.isEmptyPath(path)) {
				if (uploadingLeftPhoto) {
					passport.setFile1(path);
				} else {
					passport.setFile2(path);
				}
				refreshPhotos();
				return;
			}
		}
		ToastManager.showErrorResDelayed(R.string.toast_album_upload_error, 500L);
	}

	/**
	 * which follows the item order of R.array.select_img_source. Both branches compress within
	 * 2000×2000 without cropping, and both request codes (2 and 1) end in handlePickedPhoto via
	 * onActivityResult.
	 */
	private void onPhotoSourceChosen(int which) {
		switch (which) {
			case 0:
				PictureSelector.open(this, new PictureConfig.Builder()
						.setCompressH(2000)
						.setCompressW(2000)
						.setShowCamera(false)
						.setEnableCrop(false)
						.setCompress(true)
						.setSelectMode(3)
						.build(), 2);
				break;
			case 1:
				PictureSelector.open(this, new PictureConfig.Builder()
						.setCompressFlag(2)
						.setCompressH(2000)
						.setCompressW(2000)
						.setShowCamera(false)
						.setEnableCrop(false)
						.setCompress(true)
						.setSelectMode(2)
						.build(), 1);
				break;
		}
	}

	private void bindViews() {
		leftDeleteView = findViewById(R.id.delete_left);
		rightDeleteView = findViewById(R.id.delete_right);
		photoContainer = findViewById(R.id.layout_photo);
		exampleView = findViewById(R.id.layout_photo_example);
		scrollView = findViewById(R.id.scroll_view);
		countryView = findViewById(R.id.tv_passport_country);
		certificateView = findViewById(R.id.tv_passport_certificate);
		sexView = findViewById(R.id.tv_sex);
		birthView = findViewById(R.id.tv_passport_birth);
		nameEdit = findViewById(R.id.et_name);
		numberEdit = findViewById(R.id.et_passport_number);
		leftPhotoView = findViewById(R.id.photo_left);
		rightPhotoView = findViewById(R.id.photo_right);

		// Both filters are added to the name field so every typed or pasted name passes through
		// them.
		nameEdit.addInputFilter(new SimplifyFilter());
		nameEdit.addInputFilter(new NormalizeFilter());
	}

	private void refreshCertificate() {
		certificateView.setText(UserDataUtils.getCertificateTypeName(passport.getIdCardTypeTemp()));
	}

	private void refreshAddress() {
		countryView.setText(passport.getAddress());
	}

	/**
	 * -1 shows nothing; 0 shows the first label and anything else the second, matching the wheel
	 * order in SEX_DIALOG, whose index is stored as sex directly.
	 */
	private void refreshSex() {
		int sex = passport.getSex();
		if (sex == -1) {
			sexView.setText("");
		} else {
			sexView.setText(sex == 0 ? "女" : "男");
		}
	}

	private void refreshBirth() {
		birthView.setText(passport.getBornTimeFormat());
	}

	/**
	 * For each side, the stored path is decoded to about 130 dp square. On success the bitmap is
	 * shown, the path goes into the R.id.url tag and the delete button appears; a null path or
	 * failed decode restores the placeholder, clears the tag and hides delete. The click handlers
	 * use that tag to choose between preview and picking.
	 */
	private void refreshPhotos() {

		int px = DensityUtils.dpToPx(130);
		if (passport.getFile1() != null) {
			Bitmap bitmap1 = BitmapUtils.decodeBitmap(passport.getFile1(),
					px, px);
			if (bitmap1 != null) {
				leftPhotoView.setImageBitmap(bitmap1);
				leftPhotoView.setTag(R.id.url, passport.getFile1());
				leftDeleteView.setVisibility(View.VISIBLE);
			} else {
				leftPhotoView.setImageResource(R.drawable.bg_passport_left);
				leftPhotoView.setTag(R.id.url, null);
				leftDeleteView.setVisibility(View.GONE);
			}
		} else {
			leftPhotoView.setImageResource(R.drawable.bg_passport_left);
			leftPhotoView.setTag(R.id.url, null);
			leftDeleteView.setVisibility(View.GONE);
		}

		if (passport.getFile2() != null) {
			Bitmap bitmap2 = BitmapUtils.decodeBitmap(passport.getFile2(),
					px, px);
			if (bitmap2 != null) {
				rightPhotoView.setImageBitmap(bitmap2);
				rightPhotoView.setTag(R.id.url, passport.getFile2());
				rightDeleteView.setVisibility(View.VISIBLE);
			} else {
				rightPhotoView.setImageResource(R.drawable.bg_passport_right);
				rightPhotoView.setTag(R.id.url, null);
				rightDeleteView.setVisibility(View.GONE);
			}
		} else {
			rightPhotoView.setImageResource(R.drawable.bg_passport_right);
			rightPhotoView.setTag(R.id.url, null);
			rightDeleteView.setVisibility(View.GONE);
		}
	}

	/**
	 * Without a network connection only a toast is shown; otherwise payProduct is handed to
	 * PayActivity under the "PayProductBean" key.
	 */
	private void goToPay() {
		if (!NetworkUtils.isNetworkAvailable(this)) {
			ToastManager.showErrorRes(R.string.toast_net_error);
			return;
		}
		Intent intent = new Intent(activity, PayActivity.class);
		intent.putExtra("PayProductBean", payProduct);
		startActivity(intent);
		enterFromTop();
	}

	/**
	 * Only success is handled here, moving on to the result screen; everything else is left to
	 * DefaultTaskListener.
	 */
	private void submitPassport() {
		presenter.setOverseasCertificate(passport).startWithListener(new DefaultTaskListener() {
			@Override
			public void onSuccess(ApiResult result) {
				super.onSuccess(result);
				goToResult();
			}
		});
	}

	private void goToResult() {
		Intent intent = new Intent(activity, PassportApplyResultActivity.class);
		// Clearing the task makes the result screen the root, so back cannot return to this form.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		enterFromRight();
		finish();
	}

	/**
	 * Any running padding animation is cancelled first so that two animations never fight over the
	 * same view. The scroll view height animates to scrollHeight minus the keyboard height, once
	 * scrollHeight is known.
	 */
	@Override
	public void onHeightChanged(int height) {
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}
		if (scrollHeight > 0) {
			animator = ViewUtils.animateHeightTo(scrollView, scrollHeight - height, 200);
		}
	}

	/**
	 * The API objects are created before the base class decides on creation. When the step is not
	 * paid, the product is prefetched; the task is tracked in requestTasks and removed once it
	 * finishes.
	 */
	@Override
	protected boolean shouldAbortCreate(Bundle state) {
		payPresenter = new PaymentApi(activity);
		presenter = new UserApi(activity);
		if (!UserSession.getRegStep().isPay()) {
			ApiTask task = payPresenter.getAuthProduct(false).startWithListener(new DefaultTaskListener() {
				@Override
				public void onSuccess(ApiResult result) {
					super.onSuccess(result);
					payProduct = (PayProductBean) result.getParcelable("product");
				}

				@Override
				public void onFinish(ApiTask task) {
					super.onFinish(task);
					requestTasks.remove(task);
				}
			});
			requestTasks.add(task);
		}
		return super.shouldAbortCreate(state);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_passport_auth;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		bindViews();
		KeyboardHeightHelper.attach(this, this);
		RegStep step = UserSession.getRegStep();
		// An already-paid step with idCardState 1 skips this form and goes straight to
		// MainActivity's first tab.
		if (step.isPay() && step.getIdCardState() == 1) {
			Intent intent = new Intent(activity, MainActivity.class);
			intent.putExtra("initFragmentIndex", 0);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Views only have real sizes once the window has focus, so the full scroll height is captured
	 * here. The photo container is then sized to the example layout plus 12 dp.
	 */
	@Override
	protected void onFirstFocus() {
		super.onFirstFocus();
		scrollHeight = scrollView.getHeight();
		ViewGroup.LayoutParams params = photoContainer.getLayoutParams();
		params.height = exampleView.getHeight() + DensityUtils.dpToPx(12);
		photoContainer.setLayoutParams(params);
	}

	/**
	 * The delete button is visible only after file1 decoded, so the path is non-null here. It goes
	 * to FileUtils.ensureCacheFile before the bean forgets it.
	 */
	public void deleteLeftPhoto(View view) {
		ViewUtils.disableClickTemporarily(view);
		FileUtils.ensureCacheFile(new File(passport.getFile1()));
		passport.setFile1(null);
		refreshPhotos();
	}

	public void deleteReftPhoto(View view) {
		ViewUtils.disableClickTemporarily(view);
		FileUtils.ensureCacheFile(new File(passport.getFile2()));
		passport.setFile2(null);
		refreshPhotos();
	}

	/**
	 * Restores the full captured height over 300 ms, cancelling any height animation still
	 * running.
	 */
	@Override
	public void onKeyboardHidden() {
		if (animator != null && animator.isRunning()) {
			animator.cancel();
		}
		if (scrollHeight > 0) {
			animator = ViewUtils.animateHeightTo(scrollView, scrollHeight, 300);
		}
	}

	@Override
	protected boolean isEventBusEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results change nothing. Request 0 comes from onClickCountry and carries the
		// chosen region in the "name" extra.
		if (resultCode == RESULT_OK) {
			if (requestCode == 0) {
				String address = data.getStringExtra("name");
				passport.setAddress(address);
				refreshAddress();
			} else if (requestCode == 1 || requestCode == 2) {
				handlePickedPhoto(data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exitToBottom();
	}

	public void onClickCountry(View view) {
		startActivityForResult(new Intent(this, AbroadRegionalActivity.class), 0);
		enterFromTop();
	}

	public void onClickPassportBirth(View view) {
		showDialog(BIRTH_DIALOG);
	}

	/**
	 * A set tag means a photo is shown, so tapping previews it; otherwise the left side is marked
	 * and the source list opens.
	 */
	public void onClickPhotoLeft(View view) {
		ViewUtils.disableClickTemporarily(view);
		if (view.getTag(R.id.url) != null) {
			viewExample((ImageView) view, passport.getFile1());
		} else {
			uploadingLeftPhoto = true;
			showDialog(1);
		}
	}

	public void onClickPhotoRight(View view) {
		ViewUtils.disableClickTemporarily(view);
		if (view.getTag(R.id.url) != null) {
			viewExample((ImageView) view, passport.getFile2());
		} else {
			uploadingLeftPhoto = false;
			showDialog(1);
		}
	}

	public void onClickSex(View view) {
		showDialog(SEX_DIALOG);
	}

	/**
	 * Activity.showDialog calls this only the first time an id is shown and reuses the dialog
	 * afterwards. Initial indices such as the sex wheel position and birthYear are therefore set
	 * once per activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case SEX_DIALOG: {

				WheelPicker wheelPicker = new WheelPicker(this);
				List<String> list = new ArrayList<>();
				list.add("女");
				list.add("男");
				wheelPicker.setValues(list);
				wheelPicker.setCyclic(false);

				int sex = passport.getSex();
				setPickerIndex(wheelPicker, sex, 0);

				PickerDialog pickerDialog = new PickerDialog(this) {
					@Override
					protected void onConfirm(PickerDialog dialog) {
						super.onConfirm(dialog);
						// Stores the wheel index (0 or 1) as sex, the same encoding refreshSex
						// reads.
						passport.setSex(wheelPicker.getCurrentIndex());
						refreshSex();
					}
				};
				pickerDialog.addPicker(wheelPicker);
				return pickerDialog;
			}
			case BIRTH_DIALOG: {
				List<String> list = new ArrayList<>();
				// Years 1956 through 2001, since the bound is exclusive.
				for (int i = 1956; i < 2002; i++) {
					list.add(i + "年");
				}
				final WheelPicker wheelPicker = new WheelPicker(this);
				wheelPicker.setValues(list);
				wheelPicker.setCyclic(false);
				// Default 1990 sits at index 34 (1990 − 1956).
				birthYear = 1990;
				int birthIndex = list.indexOf(birthYear + "年");
				if (birthIndex < 0) {
					birthIndex = list.indexOf("2002年");
				}
				wheelPicker.setInitIndex(birthIndex);

				PickerDialog pickerDialog = new PickerDialog(this) {
					@Override
					protected void onConfirm(PickerDialog dialog) {
						super.onConfirm(dialog);
						// Labels from all three wheels are parsed back to numbers by splitting on
						// their suffix characters.
						String bornYear = wheelPicker.getCurrentValue().split("年")[0];
						String bornMonth = monthPicker.getCurrentValue().split("月")[0];
						String bornDay = dayPicker.getCurrentValue().split("日")[0];
						passport.setBornYear(Integer.valueOf(bornYear));
						passport.setBornMonth(Integer.valueOf(bornMonth));
						passport.setBorndate(Integer.valueOf(bornDay));
						refreshBirth();
					}
				};

				// Resets the shared month picker to January and builds January's days for
				// birthYear, starting on the 1st.
				getMonthPicker(0);
				createDayPicker(0, birthYear, 1);

				// pickers are reused between dialogs, detach them from the previous one
				ViewParent parent = monthPicker.getParent();
				if (parent != null && parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(monthPicker);
				}
				parent = dayPicker.getParent();
				if (parent != null && parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(dayPicker);
				}

				pickerDialog.addPicker(wheelPicker);
				pickerDialog.addPicker(monthPicker);
				pickerDialog.addPicker(dayPicker);

				// The year listener is attached last, because onYearChanged reads the month and
				// day pickers that are created above.
				wheelPicker.setOnChangeListener(this::onYearChanged);

				return pickerDialog;
			}
			case CERTIFICATE_DIALOG: {
				WheelPicker wheelPicker = new WheelPicker(this);
				wheelPicker.setValues(DensityUtils.toDisplayList(UserDataUtils.getCertificateTypes()));
				wheelPicker.setCyclic(false);
				// Stores and restores the wheel index as the type; an unset (negative) value opens
				// at index 1.
				setPickerIndex(wheelPicker, passport.getIdCardTypeTemp(), 1);

				PickerDialog pickerDialog = new PickerDialog(this) {

					@Override
					protected void onConfirm(PickerDialog dialog) {
						super.onConfirm(dialog);
						passport.setIdCardTypeTemp(wheelPicker.getCurrentIndex());
						refreshCertificate();
					}
				};
				pickerDialog.addPicker(wheelPicker);
				return pickerDialog;
			}
			case 1: {
				BottomListDialog listDialog = new BottomListDialog(activity);
				listDialog.setItems(getResources().getStringArray(R.array.select_img_source));
				listDialog.setItemClickListener(which ->
						onPhotoSourceChosen(which));
				return listDialog;
			}
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Any StateEvent lands here. It submits only if the step now reports paid and the bean, whose
	 * name and number were copied in by onSubmit, still validates.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPaySuccess(StateEvent event) {
		if (UserSession.getRegStep().isPay()) {
			if (!ValidateUtils.validatePassport(passport)) {
				return;
			}
			submitPassport();
		}
	}

	/**
	 * Text fields are copied into the bean before validating. If the step is paid it submits
	 * directly; otherwise it pays with the cached product, or first fetches one (passing true) and
	 * pays once that succeeds.
	 */
	public void onSubmit(View view) {
		passport.setIdCard(numberEdit.getText().toString());
		passport.setName(nameEdit.getText().toString());
		if (!ValidateUtils.validatePassport(passport)) {
			return;
		}
		if (UserSession.getRegStep().isPay()) {
			submitPassport();
		} else {
			if (payProduct != null) {
				goToPay();
			} else {
				ApiTask task = payPresenter.getAuthProduct(true).startWithListener(new DefaultTaskListener() {
					@Override
					public void onSuccess(ApiResult result) {
						super.onSuccess(result);
						payProduct = (PayProductBean) result.getParcelable("product");
						goToPay();
					}

					@Override
					public void onFinish(ApiTask task) {
						super.onFinish(task);
						requestTasks.remove(task);
					}
				});
				requestTasks.add(task);
			}
		}
	}

	public void onclickCertificate(View view) {
		showDialog(CERTIFICATE_DIALOG);
	}

	public void previewExampleLeft(View view) {
		viewExample(view, R.drawable.ic_passport_left);
	}

	public void previewExampleRight(View view) {
		viewExample(view, R.drawable.ic_passport_right);
	}

	@Override
	protected boolean shouldCheckRegister() {
		return false;
	}

	@NonNull
	@Override
	protected EnterSource getDefaultSource() {
		return EnterSource.FROM_PASSPORT_APPLY;
	}

	/**
	 * Previews a bundled example drawable, passing no path.
	 */
	public void viewExample(View v, @DrawableRes int resId) {
		ViewUtils.disableClickTemporarily(v);
		SinglePhotoActivity.launch(this, null, resId, (ImageView) v);
	}

	/**
	 * Previews a chosen photo file by path, with -1 as the drawable id.
	 */
	public void viewExample(ImageView imageview, String url) {
		ViewUtils.disableClickTemporarily(imageview);
		SinglePhotoActivity.launch(this, url, -1, imageview);
	}
}
