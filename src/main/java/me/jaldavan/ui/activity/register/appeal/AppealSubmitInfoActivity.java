/*
 * Collects identity details for an account appeal (name, document number, document type and two
 * document photos) and sends them with the old and new phone numbers. A bottom list dialog opens
 * PictureSelector for the photos. isLeftPhotoSelected remembers which slot is being filled,
 * handlePickedPhoto stores the result, and refreshPhotoPreviews redraws both slots.
 * refreshPhotoPreviews also stores each path as a view tag, which the click handlers read to
 * decide between previewing and picking. Keyboard height callbacks shrink and restore the scroll
 * view against the height measured in onFirstFocus. A successful submit saves the new number and
 * opens AppealSubmitResultActivity in a cleared task.
 */
package me.jaldavan.ui.activity.register.appeal;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.EnterSource;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.SinglePhotoActivity;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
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

public class AppealSubmitInfoActivity extends BaseActivity implements KeyboardHeightHelper.KeyboardHeightListener {

    /**
     * These ids are passed to showDialog and switched on in onCreateDialog.
     */
    private static final int REQ_PHOTO_DIALOG = 1;
    private static final int REQ_CERTIFICATE_TYPE_DIALOG = 2;

    private View exampleView;
    private ScrollView scrollView;
    /**
     * The full height of the scroll view, measured in onFirstFocus. It stays 0 until then, and
     * onKeyboardHidden relies on that to skip restoring.
     */
    private int scrollRange;

    private EditText nameEdit;
    private EditText numberEdit;
    private TextView certificateView;

    private LinearLayout photoLayout;

    private ImageView leftPhoto;
    private ImageView rightPhoto;
    private View leftDeleteButton;
    private View rightDeleteButton;
    private String leftPhotoPath;
    /**
     * Paths of the compressed picked images. A null value means the slot is empty, and onSubmit
     * requires both to be set.
     */
    private String rightPhotoPath;

    private String passportName;
    private String passportNo;
    /**
     * A value of -1 means no type has been picked yet. onSubmit rejects any negative value, and
     * setPickerIndex shows a negative value as index 0.
     */
    private int certificateType = -1;

    private User user;
    private String oldPhone;
    /**
     * areaCode and phoneNumber are the new number, while oldAreaCode and oldPhone identify the
     * account being appealed.
     */
    private String areaCode;
    private String oldAreaCode;
    private String phoneNumber;

    private ValueAnimator scrollAnimator;
    /**
     * The photo click handlers set this just before opening the source dialog, so
     * handlePickedPhoto knows which slot the returned image fills.
     */
    boolean isLeftPhotoSelected;

    private void setPickerIndex(final WheelPicker mPicker, int index, int defaultIndex) {
        // For example, certificateType -1 with default 0 opens the wheel on its first entry, and a
        // stored 2 reopens it on the third entry.
        if (index < 0) {
            index = defaultIndex;
        }
        mPicker.setInitIndex(index);
    }

    private void selectPhotoSource(int sourceIndex) {
        switch (sourceIndex) {
            case 0:
                // Both sources compress to fit within 2000 by 2000 with no crop and no camera
                // tile. Request code 2 here and 1 below both go to handlePickedPhoto through
                // onActivityResult.
                PictureConfig config = new PictureConfig.Builder()
                        .setCompressH(2000)
                        .setCompressW(2000)
                        .setShowCamera(false)
                        .setEnableCrop(false)
                        .setCompress(true)
                        .setSelectMode(3)
                        .build();
                PictureSelector.open(this, config, 2);
                break;
            case 1:
                config = new PictureConfig.Builder()
                        .setCompressFlag(2)
                        .setCompressH(2000)
                        .setCompressW(2000)
                        .setShowCamera(false)
                        .setEnableCrop(false)
                        .setCompress(true)
                        .setSelectMode(2)
                        .build();
                PictureSelector.open(this, config, 1);
                break;
        }
    }

    private void handlePickedPhoto(Intent data) {
        List<PictureMedia> list = PictureSelector.obtainResult(data);
        // Only the first picked item is used. An empty list or a missing compressed path falls
        // through to the error toast, which is shown after a 500 delay.
        if (list.size() > 0) {
            String tmpPath = list.get(0).getCompressPath();
            if (!FileUtils.isEmptyPath(tmpPath)) {
                if (isLeftPhotoSelected) {
                    leftPhotoPath = tmpPath;
                } else {
                    rightPhotoPath = tmpPath;
                }
                refreshPhotoPreviews();
                return;
            }
        }
        ToastManager.showErrorResDelayed(R.string.toast_album_upload_error, 500L);
    }

    /**
     * This only finds the views and adds name filters. It must run before any other method
     * touches those fields.
     */
    private void bindViews() {
        leftDeleteButton = findViewById(R.id.delete_left);
        rightDeleteButton = findViewById(R.id.delete_right);
        photoLayout = (LinearLayout) findViewById(R.id.layout_photo);
        exampleView = findViewById(R.id.layout_photo_example);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        certificateView = (TextView) findViewById(R.id.tv_passport_certificate);
        nameEdit = (EditText) findViewById(R.id.et_name);
        numberEdit = (EditText) findViewById(R.id.et_passport_number);
        leftPhoto = (ImageView) findViewById(R.id.photo_left);
        rightPhoto = (ImageView) findViewById(R.id.photo_right);
        nameEdit.addInputFilter(new SimplifyFilter());
        nameEdit.addInputFilter(new NormalizeFilter());
    }

    private void updateCertificateText() {
        certificateView.setText(UserDataUtils.getCertificateTypeName(certificateType));
    }

    // Shows the picked photos, or the placeholders when none is set or decoding fails
    private void refreshPhotoPreviews() {
        // success is reused for each slot. It becomes true only when a path decodes to a bitmap;
        // otherwise the placeholder is restored, the tag is cleared and the delete button is
        // hidden.
        boolean success = false;
        if (leftPhotoPath != null) {
            // Decodes at a 130dp by 130dp bound, which is enough for the preview.
            Bitmap bmp = BitmapUtils.decodeBitmap(leftPhotoPath,
                    (float) DensityUtils.dp2px(130.0F), (float) DensityUtils.dp2px(130.0F));
            if (bmp != null) {
                leftPhoto.setImageBitmap(bmp);
                // The tag holds the path. onClickPhotoLeft opens the preview instead of the picker
                // only while this tag is non-null.
                leftPhoto.setTag(R.id.url, leftPhotoPath);
                success = true;
                leftDeleteButton.setVisibility(View.VISIBLE);
            }
        }
        if (!success) {
            leftPhoto.setImageResource(R.drawable.bg_passport_left);
            leftPhoto.setTag(R.id.url, null);
            leftDeleteButton.setVisibility(View.GONE);
        }

        success = false;
        if (rightPhotoPath != null) {
            Bitmap bmp = BitmapUtils.decodeBitmap(rightPhotoPath,
                    (float) DensityUtils.dp2px(130.0F), (float) DensityUtils.dp2px(130.0F));
            if (bmp != null) {
                rightPhoto.setImageBitmap(bmp);
                rightPhoto.setTag(R.id.url, rightPhotoPath);
                success = true;
                rightDeleteButton.setVisibility(View.VISIBLE);
            }
        }
        if (!success) {
            rightPhoto.setImageResource(R.drawable.bg_passport_right);
            rightPhoto.setTag(R.id.url, null);
            rightDeleteButton.setVisibility(View.GONE);
        }
    }

    // Shrinks the scroll view by the keyboard height
    @Override
    public void onHeightChanged(int keyboardHeight) {
        // A running animation is cancelled first so two height animations don't fight over the
        // same view.
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        // The animation always starts from the full measured height. For example, with scrollRange
        // 1600 and a 700 keyboard, it animates from 1600 to 900 with a duration argument of 200.
        scrollAnimator = ViewUtils.animateHeightBetween(scrollView, scrollRange, scrollRange - keyboardHeight, 200);
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // Only the user and the old phone are required here. phoneNumber, areaCode and oldAreaCode
        // may be absent, and onSubmit checks phoneNumber again before sending.
        user = getIntent().getParcelableExtra("user");
        oldPhone = getIntent().getStringExtra("oldPhone");
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        areaCode = getIntent().getStringExtra("areaCode");
        oldAreaCode = getIntent().getStringExtra("oldAreaCode");
        return user == null || TextUtils.isEmpty(oldPhone);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_appeal_info;
    }

    @Override
    protected void initData(Bundle state) {
        bindViews();
        // The keyboard listener is attached after the views are bound, because its callbacks
        // resize scrollView.
        KeyboardHeightHelper.attach(this, this);
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // Heights are read here rather than in initData, because views have their measured size
        // only after layout. photoLayout is sized to the example block's height plus 12dp.
        scrollRange = scrollView.getHeight();
        ViewGroup.LayoutParams params = photoLayout.getLayoutParams();
        params.height = exampleView.getHeight() + DensityUtils.dp2px(12.0F);
        photoLayout.setLayoutParams(params);
    }

    public void deleteLeftPhoto(View v) {
        ViewUtils.disableClickTemporarily(v);
        File file = new File(leftPhotoPath);
        FileUtils.ensureCacheFile(file);
        // Clearing the path and redrawing shows the placeholder again and hides the delete button,
        // so the next tap on the slot opens the picker.
        leftPhotoPath = null;
        refreshPhotoPreviews();
    }

    public void deleteReftPhoto(View v) {
        ViewUtils.disableClickTemporarily(v);
        File file = new File(rightPhotoPath);
        FileUtils.ensureCacheFile(file);
        rightPhotoPath = null;
        refreshPhotoPreviews();
    }

    @Override
    public void onKeyboardHidden() {
        if (scrollAnimator != null && scrollAnimator.isRunning()) {
            scrollAnimator.cancel();
        }
        // A scrollRange of 0 means onFirstFocus has not run yet. Skipping here avoids animating
        // the scroll view to zero height.
        if (scrollRange > 0) {
            scrollAnimator = ViewUtils.animateHeightTo(scrollView, scrollRange, 300);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled pick, leave both photos unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                    handlePickedPhoto(data);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    public void onClickPhotoLeft(View v) {
        ViewUtils.disableClickTemporarily(v);
        // refreshPhotoPreviews sets this tag only for a photo that decoded, so an empty slot
        // always opens the source dialog.
        if (v.getTag(R.id.url) != null) {
            viewExample((ImageView) v, leftPhotoPath);
        } else {
            isLeftPhotoSelected = true;
            showDialog(REQ_PHOTO_DIALOG);
        }
    }

    public void onClickPhotoRight(View v) {
        ViewUtils.disableClickTemporarily(v);
        if (v.getTag(R.id.url) != null) {
            viewExample((ImageView) v, rightPhotoPath);
        } else {
            isLeftPhotoSelected = false;
            showDialog(REQ_PHOTO_DIALOG);
        }
    }

    @Override
    protected Dialog onCreateDialog(int i) {
        // The framework creates managed dialogs once per id and reuses them. As a result, the
        // picker's initial index is set only on the first show, and later shows keep the wheel
        // where it was left.
        switch (i) {
            case REQ_CERTIFICATE_TYPE_DIALOG:
                final WheelPicker picker = new WheelPicker(this);
                // Wheel positions line up with certificate type values, so onConfirm stores the
                // wheel index directly as certificateType.
                picker.setValues(DensityUtils.toStringArray(UserDataUtils.getCertificateTypes()));
                picker.setCyclic(false);
                setPickerIndex(picker, certificateType, 0);
                PickerDialog pickerDialog = new PickerDialog(this) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        certificateType = picker.getCurrentIndex();
                        updateCertificateText();
                    }
                };
                pickerDialog.setPicker(picker);
                return pickerDialog;
            case REQ_PHOTO_DIALOG:
                BottomListDialog listDialog = new BottomListDialog(activity);
                listDialog.setItems(getResources().getStringArray(R.array.select_img_source));
                // The chosen row index is passed to selectPhotoSource, which acts only on 0 and 1.
                listDialog.setItemClickListener(index -> selectPhotoSource(index));
                return listDialog;
        }
        return super.onCreateDialog(i);
    }

    public void onSubmit(View v) {
        passportNo = numberEdit.getText().toString();
        passportName = nameEdit.getText().toString();
        // The checks run in order: name, number, type, photos, then the intent data. The first one
        // that fails shows its toast and stops the submit.
        if (TextUtils.isEmpty(passportName)) {
            ToastManager.showErrorRes(R.string.toast_passport_name_error);
            return;
        }
        if (TextUtils.isEmpty(passportNo)) {
            ToastManager.showErrorRes(R.string.toast_passport_no_error);
            return;
        }
        if (certificateType < 0) {
            ToastManager.showErrorRes(R.string.toast_passport_type_error);
            return;
        }

        if (TextUtils.isEmpty(leftPhotoPath) || TextUtils.isEmpty(rightPhotoPath)) {
            ToastManager.showErrorRes(R.string.toast_passport_photo_error);
            return;
        }

        if (phoneNumber == null || oldPhone == null || user == null) {
            ToastManager.showErrorRes(R.string.toast_app_date_error);
            return;
        }

        UserApi api = new UserApi(this);
        // Both full numbers are built by joining area code and number. The request is registered
        // with addRequest and removed again in onFinish.
        addRequest(api.setAccountAppeal(
                user.getUid(),
                oldAreaCode + oldPhone,
                areaCode + phoneNumber,
                passportName,
                passportNo,
                certificateType,
                leftPhotoPath,
                rightPhotoPath)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        // Saves the new number, not the old one, once the appeal is accepted.
                        UserSession.savePhoneNumber(phoneNumber);
                        Intent intent = new Intent(activity, AppealSubmitResultActivity.class);
                        // NEW_TASK with CLEAR_TASK replaces the whole task with the result screen,
                        // so Back can't return into the appeal flow. This screen is also finished
                        // explicitly.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        enterFromRight();
                        AppealSubmitInfoActivity.this.finish();
                    }

                    @Override
                    public void onFinish(ApiTask task) {
                        super.onFinish(task);
                        removeRequest(task);
                    }
                }));
    }

    public void onclickCertificate(View v) {
        // The dialog's wheel starts at the current type, or at the first entry when none is
        // picked.
        showDialog(REQ_CERTIFICATE_TYPE_DIALOG);
    }

    public void previewExampleLeft(View v) {
        // The example images are drawable resources, so SinglePhotoActivity is launched with a
        // null path and the resource id.
        viewExample(v, R.drawable.ic_passport_left);
    }

    public void previewExampleRight(View v) {
        viewExample(v, R.drawable.ic_passport_right);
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

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    public void viewExample(View v, @DrawableRes int res) {
        ViewUtils.disableClickTemporarily(v);
        // This overload passes the resource with no path. The overload below passes the path with
        // -1 as the resource.
        SinglePhotoActivity.launch(this, null, res, (ImageView) v);
    }

    public void viewExample(ImageView v, String filePath) {
        ViewUtils.disableClickTemporarily(v);
        // Opens the picked file full size, with the tapped ImageView as the source view for the
        // launch.
        SinglePhotoActivity.launch(this, filePath, -1, v);
    }
}
