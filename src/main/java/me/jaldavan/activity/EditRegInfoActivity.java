/*
 * Collects a newly registered user's profile and submits it before moving on to AuthIDActivity;
 * the profile covers avatar, nickname, income, height, marriage, children, occupation and
 * location. The logged-in User is loaded once in onCreate. Each picker writes its choice both into
 * a row's TextView, through setInfoViewValue, and into that shared User object, which nextStep
 * later validates and sends. Each row click calls showDialog with a fixed id, and onCreateDialog
 * builds the matching ScrollPicker or ListDialog. The avatar goes from the list dialog to the
 * camera or album, then through onActivityResult to cropping and upload, and only the upload
 * callback puts on the User the image URL that nextStep requires.
 */
package me.jaldavan.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.cache.Cache;
import me.jaldavan.entity.District;
import me.jaldavan.entity.User;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DataUtils;
import me.jaldavan.util.IOUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.ListDialog;
import me.jaldavan.view.LoopView;
import me.jaldavan.view.ScrollPicker;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.filter.EmojiFilter;
import me.jaldavan.view.filter.EnterFilter;
import me.jaldavan.view.filter.LengthFilter;
import me.jaldavan.view.font.EditText;
import me.jaldavan.view.font.TextView;

public class EditRegInfoActivity extends BaseActivity {

    private View btnNext;
    private EditText editNick;
    /**
     * Last height in centimetres confirmed in the height dialog; it is written only there and
     * copied into user, so it stays 0 until a height is picked.
     */
    private int height;
    private TextView tvHeight, tvIncome, tvLocation, tvMarriage, tvChildren, tvOccupation;
    private ImageView photoView;
    private View layoutChildren;
    /**
     * Shared draft profile: initialised from UserApi.getLoginUser in onCreate, filled by the
     * picker callbacks and the upload callback, and sent as it stands by nextStep.
     */
    private User user;
    private UserApi userApi;

    /**
     * Camera, album and crop all write into this file; a fresh name is made each time a photo
     * source is picked, and it is set to null once the cropped image is handed to uploadFile.
     */
    private File tempFile;
    /**
     * Cropped image last sent for upload, taken over from tempFile.
     */
    private File uploadFile;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.edit_reg_info);
        userApi = new UserApi(mContext);
        // user must be set before initLayout, because initInfo reads it to prefill the rows.
        user = UserApi.getLoginUser();
        initLayout();
        // Slides the Next button up by the keyboard height over 300 ms while the keyboard shows,
        // and back to offset 0 when it hides; each animation starts from the current translation,
        // so a toggle mid-animation doesn't jump.
        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), 0, 300);
            }
        });
    }

    private void initLayout() {
        btnNext = findViewById(R.id.btn_next);
        editNick = (EditText) findViewById(R.id.edit_nick);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvIncome = (TextView) findViewById(R.id.tv_income);
        tvMarriage = (TextView) findViewById(R.id.tv_marriage);
        layoutChildren = findViewById(R.id.layout_children);
        tvChildren = (TextView) findViewById(R.id.tv_children);
        tvOccupation = (TextView) findViewById(R.id.tv_occupation);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        photoView = (ImageView) findViewById(R.id.photo);
        // These three filters limit what the nickname field accepts, with LengthFilter given a
        // limit of 20.
        editNick.addFilter(new EnterFilter());
        editNick.addFilter(new LengthFilter(20));
        editNick.addFilter(new EmojiFilter());
        initInfo();
    }

    private void initInfo() {
        loadPhoto();
        // A missing nick leaves the field untouched.
        if (StringUtils.isNotEmpty(user.getNick())) {
            editNick.setText(user.getNick());
        }
        // A non-negative income is taken as a sign that the profile was filled in before; only
        // then are the other rows prefilled, otherwise every row keeps its empty state.
        if (user.getIncome() >= 0) {
            setInfoViewValue(tvIncome, DataUtils.getIncome(user.getIncome()));
            setInfoViewValue(tvMarriage, DataUtils.getMarriage(user.getMarriage()));
            // Marriage index 0 keeps the children row hidden, the same rule the marriage picker
            // uses; the row is revealed 300 ms later with a 200 ms animation.
            if (user.getMarriage() > 0) {
                setInfoViewValue(tvChildren, DataUtils.getHasChild(user.getHasChild()));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.visibleAnimator(layoutChildren, 1, 200);
                    }
                }, 300);
            }
            setInfoViewValue(tvOccupation, DataUtils.getUserOccupation(user));
            setInfoViewValue(tvHeight, user.getHeight() + "cm");
            // getAddress must return at least a province name and a city name, which are shown
            // joined by a space.
            String[] names = DataUtils.getAddress(user.getAddress());
            setInfoViewValue(tvLocation, names[0] + " " + names[1]);
        }
    }

    private void loadPhoto() {
        ImageLoader imageLoader = new ImageLoader(mContext);
        // The avatar is requested at Utils.d2p(53), the same size the cropped bitmap is later
        // decoded to; the URL is set as the view's tag before loading, and a null URL leaves
        // photoView unchanged.
        String url = StringUtils.getDownloadImageUrl(user.getImgUrl(), Utils.d2p(53));
        if (url != null) {
            photoView.setTag(url);
            imageLoader.loadImage(url, photoView, Type.ROUND);
        }
    }

    /**
     * The avatar is mandatory, so an empty image URL stops here with an error toast; only the nick
     * is read from the screen because the pickers have already written every other field into
     * user.
     */
    public void nextStep(View v) {
        ViewUtils.preventMultipleClicks(v);
        if (StringUtils.isEmpty(user.getImgUrl())) {
            TopToast.makeError(R.string.error_user_img).show();
        } else {
            String nick = editNick.getText().toString().trim();
            user.setNick(nick);
            user.setImgUrl(user.getImgUrl());
            // Nothing is sent when ValidateUtils rejects the user; when regUserInfo completes, the
            // callback opens AuthIDActivity with the enter transition before passing the result to
            // the base callback.
            if (ValidateUtils.validateUserInfo(user)) {
                userApi.regUserInfo(user).exec(new BaseCallBack() {
                    @Override
                    public void onComplete(ApiResult apiResult) {
                        startActivity(new Intent(mContext, AuthIDActivity.class));
                        overridePendingTransitionEnter();
                        super.onComplete(apiResult);
                    }
                });
            }
        }
    }

    /**
     * The row handlers differ only in the dialog id they pass, which selects the branch in
     * onCreateDialog: 1 income, 2 height, 3 marriage, 4 children, 5 occupation, 6 location, 7
     * photo source.
     */
    public void onClickCamera(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(7);
    }

    public void onClickIncome(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(1);
    }

    public void onClickHeight(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(2);
    }

    public void onClickMarriage(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(3);
    }

    public void onClickChildren(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(4);
    }

    public void onClickOccupation(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(5);
    }

    public void onClickLocation(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(6);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Through the activity's managed dialogs this runs once per id, and later showDialog calls
     * reuse the same instance, so a picker keeps its last position between openings. Each OK
     * handler calls super first, then copies the picked text to the row and the picked index or
     * value to user.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1:
                LoopView loopView1 = new LoopView(mContext);
                loopView1.setValues(DataUtils.incomeList);
                loopView1.setCyclic(false);
                // Income opens at index 1, and the stored income is the list index, not the text.
                loopView1.setInitIndex(1);
                ScrollPicker c1 = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String str = loopView1.getCurrentValue();
                        setInfoViewValue(tvIncome, str);
                        user.setIncome(loopView1.getCurrentIndex());
                    }
                };
                c1.addLoopView(loopView1);
                dialog = c1;
                break;
            case 2:
                // Height choices run from 140cm through 230cm, 91 entries, and the picker opens on
                // 170cm at index 30.
                ArrayList<String> heightList = new ArrayList<>();
                for (int i = 140; i < 231; i++) {
                    heightList.add(i + "cm");
                }
                LoopView loopView2 = new LoopView(mContext);
                loopView2.setValues(heightList);
                loopView2.setCyclic(false);
                loopView2.setInitIndex(heightList.indexOf("170cm"));
                ScrollPicker c2 = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String str = loopView2.getCurrentValue();
                        // Text such as "175cm" splits on "cm" into "175", so 175 is stored.
                        height = Integer.parseInt(str.split("cm")[0]);
                        setInfoViewValue(tvHeight, str);
                        user.setHeight(height);
                    }
                };
                c2.addLoopView(loopView2);
                dialog = c2;
                break;
            case 3:
                LoopView loopView3 = new LoopView(mContext);
                loopView3.setValues(DataUtils.marriageList);
                loopView3.setCyclic(false);
                ScrollPicker c3 = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        // Any marriage index above 0 shows the children row and index 0 hides it;
                        // the index itself is stored.
                        int index = loopView3.getCurrentIndex();
                        if (index > 0) {
                            ViewUtils.visibleAnimator(layoutChildren, 1, 200);
                        } else {
                            ViewUtils.goneAnimator(layoutChildren, 1, 200);
                        }
                        String str = loopView3.getCurrentValue();
                        setInfoViewValue(tvMarriage, str);
                        user.setMarriage(loopView3.getCurrentIndex());
                    }
                };
                c3.addLoopView(loopView3);
                dialog = c3;
                break;
            case 4:
                LoopView loopView4 = new LoopView(mContext);
                loopView4.setValues(DataUtils.childList);
                loopView4.setCyclic(false);
                ScrollPicker c4 = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String str = loopView4.getCurrentValue();
                        setInfoViewValue(tvChildren, str);
                        user.setHasChild(loopView4.getCurrentIndex());
                    }
                };
                c4.addLoopView(loopView4);
                dialog = c4;
                break;
            case 5:
                // Two-column picker: column 0 lists industries and column 1 the occupations of the
                // selected industry, starting with industry 0.
                final LoopView industrysLoopView = new LoopView(mContext);
                industrysLoopView.setValues(DataUtils.getIndustrys());
                industrysLoopView.setCyclic(false);
                final ScrollPicker picker5 = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String industrysStr = industrysLoopView.getCurrentValue();
                        // Column 1 is read through the dialog because it is replaced whenever the
                        // industry changes; the industry is stored as an index but the profession
                        // as its text.
                        String occupationStr = ctDialog.getLoopViewAt(1).getCurrentValue();
                        setInfoViewValue(tvOccupation, industrysStr + "·" + occupationStr);

                        user.setIndustry(industrysLoopView.getCurrentIndex());
                        user.setProfession(occupationStr);
                    }
                };
                picker5.addLoopView(industrysLoopView);
                picker5.addLoopView(getOccupationLooperView(DataUtils.getOccupations(0)));
                // On each industry change the occupation column at position 1 is removed and
                // rebuilt from that industry's list, so the second column always matches the
                // first.
                industrysLoopView.setOnChangeListener(new LoopView.OnChangeListener() {
                    @Override
                    public void onChange(int index, String value) {
                        picker5.removeLoopView(1);
                        picker5.addLoopView(getOccupationLooperView(DataUtils.getOccupations(index)));
                    }
                });
                dialog = picker5;
                break;
            case 6:
                // Province names keep the order of DataUtils.districts, so a picker index maps
                // straight back to its District.
                ArrayList<String> provinceList = new ArrayList<>();
                for (District district : DataUtils.districts) {
                    provinceList.add(district.getName());
                }
                final LoopView provinceView = new LoopView(mContext);
                provinceView.setValues(provinceList);
                provinceView.setCyclic(false);
                final ScrollPicker picker6 = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String province = provinceView.getCurrentValue();
                        String city = ctDialog.getLoopViewAt(1).getCurrentValue();
                        setInfoViewValue(tvLocation, province + " " + city);
                        District district = DataUtils.districts.get(provinceView.getCurrentIndex());
                        int provinceId = district.getId();
                        // The city id comes from mLoopView, the city column currently attached, at
                        // the index whose name was read; province id 11 with city id 5 is stored
                        // as 11005, and the parts stay separable only while the city id is below
                        // 1000.
                        int cityId = district.getChild().get(mLoopView.getCurrentIndex()).getId();
                        // address code: province id in the thousands, city id below
                        user.setAddress(provinceId * 1000 + cityId);
                    }
                };
                picker6.addLoopView(provinceView);
                // mLoopView must always point at the attached city column because the OK handler
                // reads its index, so both this first build for province 0 and every province
                // change reassign it.
                mLoopView = reInitCity(DataUtils.districts, 0);
                picker6.addLoopView(mLoopView);
                provinceView.setOnChangeListener(new LoopView.OnChangeListener() {
                    @Override
                    public void onChange(int index, String value) {
                        picker6.removeLoopView(1);
                        mLoopView = reInitCity(DataUtils.districts, index);
                        picker6.addLoopView(mLoopView);
                    }
                });
                dialog = picker6;
                break;
            case 7:
                final ListDialog listDialog = new ListDialog(mContext);
                listDialog.setData(getResources().getStringArray(R.array.upload_img_items));
                listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Each pick makes a new cache-directory file named by the current time in
                        // milliseconds; the camera is started with request code 2 and the album
                        // with 1, both given this file.
                        tempFile = new File(Cache.getFileDiskCacheDir(mContext).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
                        switch (position) {
                            case 0:
                                ViewUtils.getPhotoFromCamera(mContext, tempFile, 2);
                                break;
                            case 1:
                                ViewUtils.getPhotoFromAlbum(mContext, tempFile, 1);
                                break;
                        }
                    }
                });
                dialog = listDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; any other result goes straight to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                    // Camera and album share this path: if nothing arrived in tempFile, the
                    // returned data is tried, first a file path resolved from its Uri and copied
                    // in, otherwise a bitmap in the "data" extra saved into the file.
                    if (IOUtils.isEmpty(tempFile)) {
                        if (data != null) {
                            Uri uri = data.getData(); //获取系统返回的照片的Uri
                            String filepath = IOUtils.getFilepathFromUri(mContext, uri);
                            if (StringUtils.isNotEmpty(filepath)) {
                                File source = new File(filepath);
                                IOUtils.copyFile(source, tempFile);
                            } else {
                                Bitmap bitmap = data.getParcelableExtra("data"); //将data中的信息流解析为Bitmap类型
                                if (bitmap != null)
                                    BitmapUtils.bitmapToFile(bitmap, tempFile);
                            }
                        }
                    }
                    // Whatever ended up in tempFile goes to cropping with request code 3, and case
                    // 3 reads the result from that same file.
                    if (!IOUtils.isEmpty(tempFile)) {
                        ViewUtils.cropPhoto(mContext, tempFile, 3);
                    }
                    break;
                case 3:
                    // The cropped image is decoded at avatar size, rounded and shown at once,
                    // before the upload finishes.
                    if (!IOUtils.isEmpty(tempFile)) {
                        Bitmap bm = BitmapUtils.decodeFileToBitmap(tempFile.getAbsolutePath(), Utils.d2p(53), Utils.d2p(53));
                        bm = BitmapUtils.getRoundedBitmap(bm);
                        photoView.setImageBitmap(bm);
                        uploadFile = tempFile;
                        tempFile = null;
                        // Upload type is 1; on completion the login user's image URL and image
                        // state are copied into the local user, which is what lets nextStep pass
                        // its avatar check.
                        userApi.updateFile(uploadFile.getAbsolutePath(), 1).exec(new BaseCallBack() {
                            @Override
                            public void onComplete(ApiResult apiResult) {
                                User u = UserApi.getLoginUser();
                                user.setImgUrl(u.getImgUrl());
                                user.setImgUrlState(u.getImgUrlState());
                                super.onComplete(apiResult);
                            }
                        });
                    }
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * City column now attached to the location picker, shared by onCreateDialog and its OK and
     * change callbacks.
     */
    LoopView mLoopView = null;

    /**
     * Builds a non-cyclic column from the names of the children of districts[index], in their
     * stored order.
     */
    private LoopView reInitCity(ArrayList<District> districts, int index) {
        LoopView cityView = new LoopView(mContext);
        cityView.setCyclic(false);
        ArrayList<String> citylList = new ArrayList<>();
        for (District district : districts.get(index).getChild()) {
            citylList.add(district.getName());
        }
        cityView.setValues(citylList);
        return cityView;
    }

    private LoopView getOccupationLooperView(List<String> districts) {
        LoopView loopView = new LoopView(mContext);
        loopView.setCyclic(false);
        loopView.setValues(districts);
        return loopView;
    }

    /**
     * Shows the value and, once it is non-empty, resets the compound drawables of the first child
     * of the row's parent so that only its bottom drawable, index 3 of getCompoundDrawables,
     * remains.
     */
    private void setInfoViewValue(TextView view, String str) {
        view.setText(str);
        if (StringUtils.isNotEmpty(str)) {
            TextView textView = (TextView) ((ViewGroup) view.getParent()).getChildAt(0);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, textView.getCompoundDrawables()[3]);
        }
    }

    @Override
    public void onBackPressed() {
        // Opened with the clearTop extra, Back starts RegActivity with the same extra and finishes
        // this screen instead of popping normally; either way the back transition follows.
        if (getIntent().getBooleanExtra("clearTop", false)) {
            Intent intent = new Intent(mContext, RegActivity.class);
            intent.putExtra("clearTop", true);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
        overridePendingTransitionBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layout_top_bar), statusBarH);
    }
}
