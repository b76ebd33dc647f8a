/*
 * Drives the registration profile form. initData loads the session user, or sends the person back
 * to RegActivity when there is none, and onFirstFocus fills the rows from that user. Each row's
 * click handler opens a numbered managed dialog built in onCreateDialog, and that dialog's confirm
 * callback writes both the row text and the matching User field. The avatar row opens a
 * photo-source list; the cropped image comes back through onActivityResult, and uploadAvatar
 * copies the new image URL onto the user. nextStep requires a photo, validates, posts the user
 * through UserApi and picks the next screen from the session's RegStep, and every network task
 * sits in requestTasks until it finishes.
 */
package me.jaldavan.ui.activity.register;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.DistrictBean;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.model.bean.User;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.widget.WheelPicker;
import me.jaldavan.widget.PickerDialog;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.filter.NormalizeFilter;
import me.jaldavan.widget.filter.SimplifyFilter;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.toast.ToastManager;

public class EditRegInfoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Built once in initData and used by both nextStep and uploadAvatar for their requests.
     */
    private UserApi loaderHelper;
    /**
     * Working copy of the profile taken from UserSession; every dialog confirm and the avatar
     * upload write into it, and nextStep sends it.
     */
    private User user;

    private EditText nickInput;
    private TextView heightView;
    private TextView incomeView;
    private TextView marriageView;
    private TextView childrenView;
    private TextView occupationView;
    private TextView locationView;
    private View childrenLayout;
    private View nextButton;
    private AdoreImageView photoView;

    /**
     * Written only by the height dialog's confirm, which also copies it into user.
     */
    private int height;
    /**
     * Always the district column currently shown in the location dialog; it is set when the dialog
     * is built and replaced by updateChildDistricts on each province change, so the confirm
     * callback can index into the selected province's children with it.
     */
    private WheelPicker districtPicker;

    /**
     * Builds the second location column from the children of the province at index, so index must
     * be a valid position in districts and that province's child list must exist; the names keep
     * the child order, so a wheel index maps straight back to getChild().get(index).
     */
    private WheelPicker createDistrictPicker(ArrayList<DistrictBean> districts, int index) {
        WheelPicker newPicker = new WheelPicker(activity);
        newPicker.setCyclic(false);
        List<DistrictBean> newList = districts.get(index).getChild();
        List<String> districtNames = new ArrayList<>();
        for (DistrictBean district : newList) {
            districtNames.add(district.getName());
        }
        newPicker.setValues(districtNames);
        return newPicker;
    }

    /**
     * Plain non-cyclic wheel over the given strings, used for the occupation column that follows
     * the selected industry.
     */
    private WheelPicker createListPicker(List<String> list) {
        WheelPicker newPicker = new WheelPicker(activity);
        newPicker.setCyclic(false);
        newPicker.setValues(list);
        return newPicker;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_edit_reg_info;
    }

    @Override
    protected void initData(@Nullable Bundle savedInstanceState) {
        loaderHelper = new UserApi(activity);
        user = UserSession.getUser();
        // With no session user, ensureRegUser has already redirected and finished this screen, so
        // returning here skips bindViews and the keyboard hook; onFirstFocus checks user for the
        // same reason.
        if (!ensureRegUser()) return;
        bindViews();
        // Keeps the next button above the soft keyboard by animating its vertical translation from
        // wherever it is now to minus the keyboard height over 300 ms, and back to 0 when the
        // keyboard hides.
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int keyboardHeight) {
                ViewUtils.animateTranslationAxis(nextButton, 1,
                        nextButton.getTranslationY(), -keyboardHeight, 300);
            }

            @Override
            public void onKeyboardHidden() {
                ViewUtils.animateTranslationAxis(nextButton, 1,
                        nextButton.getTranslationY(), 0, 300);
            }
        });
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        if (user != null) {
            fillForm();
        }
    }

    /**
     * Returns true when a session user exists; otherwise it opens RegActivity, forwards this
     * screen's clearTop extra (false if absent), plays the right-entry transition, finishes, and
     * returns false so callers stop.
     */
    private boolean ensureRegUser() {
        if (user == null) {
            Intent intent = new Intent(activity, RegActivity.class);
            boolean clearTop = getIntent().getBooleanExtra("clearTop", false);
            intent.putExtra("clearTop", clearTop);
            startActivity(intent);
            enterFromRight();
            finish();
            return false;
        }
        return true;
    }

    /**
     * Only the photo view gets this activity as its click listener; the other rows call the public
     * onClick* methods directly.
     */
    private void bindViews() {
        nextButton = findViewById(R.id.btn_next);
        nickInput = (EditText) findViewById(R.id.edit_nick);
        heightView = (TextView) findViewById(R.id.tv_height);
        incomeView = (TextView) findViewById(R.id.tv_income);
        marriageView = (TextView) findViewById(R.id.tv_marriage);
        childrenLayout = findViewById(R.id.layout_children);
        childrenView = (TextView) findViewById(R.id.tv_children);
        occupationView = (TextView) findViewById(R.id.tv_occupation);
        locationView = (TextView) findViewById(R.id.tv_location);
        photoView = (AdoreImageView) findViewById(R.id.iv_photo);
        photoView.setOnClickListener(this);
        // 长度限制
        nickInput.addInputFilter(new LengthLimitFilter(10));
        nickInput.addInputFilter(new SimplifyFilter());
        nickInput.addInputFilter(new NormalizeFilter());
    }

    /**
     * Everything except the photo and nickname is filled only when income is non-negative, so an
     * income below 0 leaves those rows empty and keeps their unfilled markers.
     */
    private void fillForm() {
        // 头像地址
        showPhoto();
        // 用户昵称
        if (StringUtils.isNotEmpty(user.getNick())) {
            nickInput.setText(user.getNick());
        }
        // 用户收入
        if (user.getIncome() >= 0) {
            setValueText(incomeView, UserDataUtils.getIncomeName(user.getIncome()));
            setValueText(marriageView, UserDataUtils.getMarriageName(user.getMarriage()));
            // A marriage index above 0 shows the children row and fills it; 0 hides it, which
            // matches the expand or collapse done by the marriage dialog.
            if (user.getMarriage() > 0) {
                childrenLayout.setVisibility(View.VISIBLE);
                setValueText(childrenView, UserDataUtils.getHasOrNoName(user.getHasChild()));
            } else {
                childrenLayout.setVisibility(View.GONE);
            }
            setValueText(occupationView, UserDataUtils.getIndustryText(user));
            setValueText(heightView, user.getHeight() + "cm");
            // Uses the first two entries of the names derived from the address id, shown as
            // province then district with a space between.
            String[] addressArr = UserDataUtils.getDistrictNames(user.getAddress());
            setValueText(locationView, addressArr[0] + " " + addressArr[1]);
        }
    }

    /**
     * Expects valueView's parent to be a ViewGroup whose first child is the row's title TextView.
     * Non-empty text rebuilds the title's compound drawables with only the bottom one kept (index
     * 3 of getCompoundDrawables is bottom), so the left, top and right marks go away. Empty text
     * changes the value but leaves the marker as it was.
     */
    private void setValueText(TextView valueView, String text) {
        valueView.setText(text);
        if (StringUtils.isNotEmpty(text)) {
            ViewGroup parentView = (ViewGroup) valueView.getParent();
            TextView titleView = (TextView) parentView.getChildAt(0);
            // 设置未填写标记隐藏
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    null, titleView.getCompoundDrawables()[3]);
        }
    }

    /**
     * Does nothing when there is no image URL; the circle shaper is set before displayImage so the
     * avatar is drawn round.
     */
    private void showPhoto() {
        if (!TextUtils.isEmpty(user.getImgUrl())) {
            photoView.getOptions().setImageShaper(new com.allaren.image.shaper.CircleImageShaper());
            photoView.displayImage(user.getImgUrl());
        }
    }

    /**
     * All seven handlers first block repeat taps for a short time, then show a managed dialog: 1
     * income, 2 height, 3 marriage, 4 children, 5 occupation, 6 location, 7 photo source.
     */
    public void onClickHeight(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(2);
    }

    public void onClickIncome(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(1);
    }

    public void onClickMarriage(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(3);
    }

    public void onClickChildren(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(4);
    }

    public void onClickOccupation(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(5);
    }

    public void onClickLocation(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(6);
    }

    public void onClickCamera(View v) {
        ViewUtils.disableClickTemporarily(v);
        showDialog(7);
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    public void nextStep(View v) {
        ViewUtils.disableClickTemporarily(v);
        // Runs the session check again because the session user may be gone since the screen
        // opened; a missing user redirects to RegActivity here too.
        if (!ensureRegUser()) return;
        // A photo is required before anything is sent; the nickname is only checked by
        // ValidateUtils.validateUserInfo.
        if (StringUtils.isEmpty(user.getImgUrl())) {
            ToastManager.showErrorRes(R.string.toast_info_img_null);
            return;
        }
        // The trimmed nickname is written into user before validation, so user carries the typed
        // text even when validateUserInfo rejects it.
        String nickText = nickInput.getText().toString().trim();
        user.setNick(nickText);
        user.setImgUrl(user.getImgUrl());
        if (!ValidateUtils.validateUserInfo(user)) {
            return;
        }
        // On success the next screen depends on the session RegStep. Unpaid goes to
        // SubmitIDActivity. Paid with ID-card state 1 goes to MainActivity as a fresh task. States
        // 2, 3 or 4 go to PassportApplyResultActivity, and any other state goes to AuthIDActivity.
        // This activity is not finished in any branch.
        ApiTask task = loaderHelper.updateUserInfo(user).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                RegStep step = UserSession.getRegStep();
                Intent intent;
                if (!step.isPay()) {
                    intent = new Intent(activity, SubmitIDActivity.class);
                } else if (step.getIdCardState() == 1) {
                    intent = new Intent(activity, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else if (step.getIdCardState() == 2
                        || step.getIdCardState() == 3
                        || step.getIdCardState() == 4) {
                    intent = new Intent(activity, PassportApplyResultActivity.class);
                } else {
                    intent = new Intent(activity, AuthIDActivity.class);
                }
                startActivity(intent);
                enterFromRight();
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                // Drops the task from requestTasks once it completes, whatever the outcome; it was
                // added just after it started.
                requestTasks.remove(task);
            }
        });
        requestTasks.add(task);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only OK results for request code 1 or 2 reach the photo handler; every result, handled
        // or not, still goes on to super afterwards.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                    handlePhotoResult(intent);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Takes the cropped file path of the first picked item and uploads it. An empty list, a null
     * first item or an empty crop path all fall through to an error toast that appears after 500
     * ms.
     */
    private void handlePhotoResult(Intent intent) {
        List<PictureMedia> selectList = PictureSelector.obtainResult(intent);
        if (selectList.size() > 0) {
            PictureMedia media = selectList.get(0);
            if (media != null) {
                String cutPath = media.getCutPath();
                if (!FileUtils.isEmptyPath(cutPath)) {
                    uploadAvatar(cutPath);
                    return;
                }
            }
        }
        ToastManager.showErrorResDelayed(R.string.toast_head_upload_error, 500);
    }

    /**
     * Only item 0 of the photo-source list does anything: it opens the picker with no camera, no
     * GIFs, crop on at size 1080, select mode 2 and request code 1, which onActivityResult routes
     * back to handlePhotoResult.
     */
    private void openPhotoSource(int which) {
        switch (which) {
            case 0:
                PictureSelector.open(this, new PictureConfig.Builder()
                        .setShowCamera(false)
                        .setLoadGif(false)
                        .setEnableCrop(true)
                        .setCropSize(1080)
                        .setSelectMode(2)
                        .build(), 1);
                break;
        }
    }

    /**
     * Upload request for the cropped file, with the arguments 1, true and null passed to
     * uploadImage.
     */
    private void uploadAvatar(final String path) {
        ApiTask task = loaderHelper.uploadImage(path,
                1, true, null)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        // Copies the image URL and its state from the session user into this
                        // screen's user, which is the field nextStep checks before submitting; if
                        // the session has no user, the local user is left as it was.
                        User finalUser = UserSession.getUser();
                        if (finalUser != null) {
                            user.setImgUrl(finalUser.getImgUrl());
                            user.setImgUrlState(finalUser.getImgUrlState());
                            showPhoto();
                        }
                        super.onSuccess(result);
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isGlobal) {
                        // Always passes true to the base handler, whatever isGlobal the task
                        // reported.
                        super.onFailure(result, true);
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
    public void onBackPressed() {
        // With clearTop set, back goes forward to a new RegActivity that also gets clearTop true,
        // and this screen finishes; otherwise back works as usual. The left-entry transition runs
        // in both cases.
        boolean clearTop = getIntent().getBooleanExtra("clearTop", false);
        if (clearTop) {
            Intent intent = new Intent(activity, RegActivity.class);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
        enterFromLeft();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The photo view is the only view given this listener, and it opens the same
            // photo-source dialog as onClickCamera.
            case R.id.iv_photo:
                onClickCamera(v);
                break;
        }
    }

    /**
     * 调整示例图片大小,保持宽高比例相同
     */
    public void adjustExampleImages(ViewGroup contentView) {
        // Each example image gets a square side of one fifth of the screen width minus 60 dp; for
        // example, a 1080 px screen where 60 dp is 180 px gives (1080 - 180) / 5 = 180 px.
        int screenWidth = ViewUtils.getScreenWidthDefault();
        int leftWidth = DensityUtils.dpToPx(60);
        int size = (screenWidth - leftWidth) / 5;
        View top1 = contentView.findViewById(R.id.iv_example_top1);
        View top2 = contentView.findViewById(R.id.iv_example_top2);
        View top3 = contentView.findViewById(R.id.iv_example_top3);
        View top4 = contentView.findViewById(R.id.iv_example_top4);
        // One params object, taken from the first top image and resized, is set on all fourteen
        // example views (four top, ten bottom), so all of them get the same width and height.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) top1.getLayoutParams();
        params.height = size;
        params.width = size;
        top1.setLayoutParams(params);
        top2.setLayoutParams(params);
        top3.setLayoutParams(params);
        top4.setLayoutParams(params);
        View bottom1 = contentView.findViewById(R.id.iv_example1);
        View bottom2 = contentView.findViewById(R.id.iv_example2);
        View bottom3 = contentView.findViewById(R.id.iv_example3);
        View bottom4 = contentView.findViewById(R.id.iv_example4);
        View bottom5 = contentView.findViewById(R.id.iv_example5);
        View bottom6 = contentView.findViewById(R.id.iv_example6);
        View bottom7 = contentView.findViewById(R.id.iv_example7);
        View bottom8 = contentView.findViewById(R.id.iv_example8);
        View bottom9 = contentView.findViewById(R.id.iv_example9);
        View bottom10 = contentView.findViewById(R.id.iv_example10);
        bottom1.setLayoutParams(params);
        bottom2.setLayoutParams(params);
        bottom3.setLayoutParams(params);
        bottom4.setLayoutParams(params);
        bottom5.setLayoutParams(params);
        bottom6.setLayoutParams(params);
        bottom7.setLayoutParams(params);
        bottom8.setLayoutParams(params);
        bottom9.setLayoutParams(params);
        bottom10.setLayoutParams(params);
    }

    /**
     * Called when create dialog for this activity.
     * You can use {@link #showDialog} put integer param which you
     * define as <var>id</var> to create.
     *
     * @param id The id of the dialog.
     * @return The dialog to be shown.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // Activity's managed-dialog mechanism calls this only the first time an id is shown and
        // reuses that dialog afterwards, so each picker, its listeners and the districtPicker
        // value made here last for the life of the activity.
        PickerDialog dialog;
        switch (id) {
            case 2:
                ArrayList<String> heightList = new ArrayList<>();
                // Offers 140 to 230 cm, which is 91 entries; "170cm" is at index 30, so the wheel
                // opens there.
                for (int i = 140; i <= 230; i++) {
                    heightList.add(i + "cm");
                }
                final WheelPicker heightPicker = new WheelPicker(activity);
                heightPicker.setValues(heightList);
                heightPicker.setCyclic(false);
                heightPicker.setInitIndex(heightList.indexOf("170cm"));
                dialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = heightPicker.getCurrentValue();
                        // Splitting on "cm" turns, for example, "175cm" into "175", which is then
                        // parsed to the int 175.
                        height = Integer.parseInt(value.split("cm")[0]);
                        setValueText(heightView, value);
                        user.setHeight(height);
                    }
                };
                dialog.addPicker(heightPicker);
                return dialog;
            case 1:
                final WheelPicker incomePicker = new WheelPicker(activity);
                incomePicker.setValues(UserDataUtils.getIncomeList());
                incomePicker.setCyclic(false);
                // The income wheel opens on its second entry; the saved income is the wheel index,
                // which fillForm maps back to text with getIncomeName.
                incomePicker.setInitIndex(1);
                dialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = incomePicker.getCurrentValue();
                        setValueText(incomeView, value);
                        user.setIncome(incomePicker.getCurrentIndex());
                    }
                };
                dialog.addPicker(incomePicker);
                return dialog;
            case 3:
                final WheelPicker marriagePicker = new WheelPicker(activity);
                marriagePicker.setValues(UserDataUtils.getMarriageList());
                marriagePicker.setCyclic(false);
                dialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        // Any marriage index above 0 expands the children row over 200 ms, and
                        // index 0 collapses it; the index itself is stored as the marriage value.
                        if (marriagePicker.getCurrentIndex() > 0) {
                            ViewUtils.expandFromZero(childrenLayout, LinearLayout.VERTICAL, 200);
                        } else {
                            ViewUtils.collapseToZero(childrenLayout, LinearLayout.VERTICAL, 200);
                        }
                        String value = marriagePicker.getCurrentValue();
                        setValueText(marriageView, value);
                        user.setMarriage(marriagePicker.getCurrentIndex());
                    }
                };
                dialog.addPicker(marriagePicker);
                return dialog;
            case 4:
                final WheelPicker childrenPicker = new WheelPicker(activity);
                childrenPicker.setValues(UserDataUtils.getHasOrNoList());
                childrenPicker.setCyclic(false);
                dialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String value = childrenPicker.getCurrentValue();
                        setValueText(childrenView, value);
                        user.setHasChild(childrenPicker.getCurrentIndex());
                    }
                };
                dialog.addPicker(childrenPicker);
                return dialog;
            case 5:
                final WheelPicker industryPicker = new WheelPicker(activity);
                industryPicker.setValues(UserDataUtils.getOccupationNames());
                industryPicker.setCyclic(false);
                PickerDialog occupationDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String industryText = industryPicker.getCurrentValue();
                        // The second column is read from the dialog rather than through a kept
                        // reference, because updateChildOccupations swaps that column whenever the
                        // industry changes.
                        String occupationText = dialog.getPicker(1).getCurrentValue();
                        setValueText(occupationView, industryText + "·" + occupationText);
                        // Stores the industry as its wheel index but the profession as the text
                        // shown in the second column.
                        user.setIndustry(industryPicker.getCurrentIndex());
                        user.setProfession(occupationText);
                    }
                };
                occupationDialog.addPicker(industryPicker);
                // The second column starts with the children of industry 0, which matches the
                // industry wheel's first position before any change.
                occupationDialog.addPicker(createListPicker(UserDataUtils.getChildOccupationNames(0)));
                industryPicker.setOnChangeListener((index, value) -> updateChildOccupations(occupationDialog, index, value));
                return occupationDialog;
            case 6:
                List<String> provincesList = new ArrayList<>();
                for (DistrictBean districtBean : UserDataUtils.getDistricts()) {
                    provincesList.add(districtBean.getName());
                }
                final WheelPicker provincePicker = new WheelPicker(activity);
                provincePicker.setValues(provincesList);
                provincePicker.setCyclic(false);
                PickerDialog locationDialog = new PickerDialog(activity) {
                    @Override
                    protected void onConfirm(PickerDialog dialog) {
                        super.onConfirm(dialog);
                        String provinceText = provincePicker.getCurrentValue();
                        String regionText = dialog.getPicker(1).getCurrentValue();
                        setValueText(locationView, provinceText + " " + regionText);
                        DistrictBean province = UserDataUtils.getDistricts().get(provincePicker.getCurrentIndex());
                        // The address id packs the province id in the thousands and the district
                        // id below it; for example, province 11 with district 5 gives 11 * 1000 +
                        // 5 = 11005.
                        int addressId = province.getId() * 1000;
                        // districtPicker must be the district column currently in the dialog;
                        // updateChildDistricts replaces it on every province change, so reading
                        // picker 1 and this field gives the same column.
                        addressId += province.getChild().get(districtPicker.getCurrentIndex()).getId();
                        user.setAddress(addressId);
                    }
                };
                locationDialog.addPicker(provincePicker);
                // The first district column lists the children of province 0, which matches the
                // province wheel's opening position.
                districtPicker = createDistrictPicker(UserDataUtils.getDistricts(), 0);
                locationDialog.addPicker(districtPicker);
                provincePicker.setOnChangeListener((i, s) -> updateChildDistricts(locationDialog, i, s));
                return locationDialog;
            case 7:
                BottomListDialog listDialog = new BottomListDialog(activity) {
                    @Override
                    protected int getLayoutId() {
                        return R.layout.dialog_list_photo;
                    }

                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        // Resizes the example images once the dialog's content view exists, which
                        // is why the call sits after super.onCreate.
                        adjustExampleImages(contentView);
                    }
                };
                // The list entries come from the select_img_album string array; a tapped position
                // goes to openPhotoSource.
                listDialog.setItems(getResources().getStringArray(R.array.select_img_album));
                listDialog.setItemClickListener(which -> openPhotoSource(which));
                return listDialog;
        }
        // Any id not handled above falls back to the base Activity behaviour.
        return super.onCreateDialog(id);
    }

    /**
     * Asks the dialog to keep one column, then appends a fresh second wheel with the occupations
     * of the newly selected industry index; value is not used.
     */
    private void updateChildOccupations(PickerDialog dialog, int index, String value) {
        dialog.setColumnCount(1);
        dialog.addPicker(createListPicker(UserDataUtils.getChildOccupationNames(index)));
    }

    /**
     * Does the same for districts and also stores the new wheel in districtPicker, so the location
     * confirm reads the district column that is actually shown.
     */
    private void updateChildDistricts(PickerDialog dialog, int index, String value) {
        dialog.setColumnCount(1);
        districtPicker = createDistrictPicker(UserDataUtils.getDistricts(), index);
        dialog.addPicker(districtPicker);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }
}
