/*
 * Lets the logged-in user fill in the registration profile: avatar, nickname, income, height,
 * marriage, children, industry and region, then moves on to AuthIDActivity. Each "onClick..."
 * handler opens a dialog by numeric id, and onCreateDialog builds the matching picker whose OK
 * handler writes the chosen index or value into the shared user object and shows the label. The
 * avatar is taken from the camera or album into tempFile, cropped, then uploaded in
 * onActivityResult. nextStep needs an uploaded image URL on user and a passing ValidateUtils check
 * before it sends user to the server.
 */
package me.jaldavan;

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
import me.jaldavan.view.filter.LengthFilter;
import me.jaldavan.view.filter.NickFilter;
import me.jaldavan.view.font.EditText;
import me.jaldavan.view.font.TextView;

/**
 * 完善信息activity
 */
public class EditRegInfoActivity extends BaseActivity {

    /**
     * Height in cm from the last OK in the height picker, parsed from the picked label (for
     * example "175cm" gives 175). It is written only there.
     */
    private int height; // 用户身高
    /**
     * Logged-in user object shared by initInfo, every picker's OK handler, the upload callback and
     * nextStep. Pickers change it in place, so nextStep sends whatever was picked last.
     */
    private User user;
    /**
     * File that the camera or album writes into and that is then cropped. It is replaced with a
     * new timestamped path on every source tap and set to null once the crop result has been
     * taken.
     */
    private File tempFile;
    /**
     * The cropped file being uploaded as the avatar, kept after tempFile is cleared.
     */
    private File uploadFile;
    private View btnNext;
    private ImageView photoView;
    private EditText editNick;
    private View layoutChildren;
    private TextView tvIncome, tvHeight, tvMarriage, tvChildren, tvOccupation, tvLocation;

    private UserApi userApi;
    /**
     * City selector now shown in the region picker. The province listener replaces it on every
     * province change, and the OK handler reads its index to find the city id.
     */
    LoopView cityView = null; // 地区第2个selector

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_editreginfo);
        // userApi and user must be set before initLayout, because initLayout calls initInfo, which
        // reads user straight away.
        userApi = new UserApi(mContext);
        user = UserApi.getLoginUser();
        initLayout();
        // Moves the next button up by the keyboard height over 300 ms while the soft keyboard is
        // shown, and back to 0 when it hides, so the button stays above the keyboard.
        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(btnNext, 1, btnNext.getTranslationY(), 0.0F, 300);
            }
        });
    }

    /**
     * 初始化界面
     */
    private void initLayout() {
        btnNext = findViewById(R.id.btnNext);
        editNick = (EditText) findViewById(R.id.edit_nick);
        tvHeight = (TextView) findViewById(R.id.tv_height);
        tvIncome = (TextView) findViewById(R.id.tv_income);
        tvMarriage = (TextView) findViewById(R.id.tv_marriage);
        layoutChildren = findViewById(R.id.layout_children);
        tvChildren = (TextView) findViewById(R.id.tv_children);
        tvOccupation = (TextView) findViewById(R.id.tv_occupation);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        photoView = (ImageView) findViewById(R.id.imageView);
        // 过滤器
        editNick.addFilter(new NickFilter());
        editNick.addFilter(new LengthFilter(12));
        initInfo();
    }

    /**
     * 初始化已填写信息
     */
    private void initInfo() {
        loadPhoto();
        // The nickname is filled only when one exists, so an empty one leaves the field's own text
        // in place.
        if (StringUtils.isNotEmpty(user.getNick())) {
            editNick.setText(user.getNick());
        }
        // A non-negative income is taken as the sign that the profile fields were already filled.
        // Only then are income, marriage, industry, height and region labels filled from the
        // stored indexes and codes.
        if (user.getIncome() >= 0) {
            setInfoViewValue(tvIncome, DataUtils.getIncome(user.getIncome()));
            setInfoViewValue(tvMarriage, DataUtils.getMarriage(user.getMarriage()));
            // Marriage index 0 keeps the children row hidden; any higher index shows it, matching
            // the marriage picker's rule.
            if (user.getMarriage() > 0) {
                setInfoViewValue(tvChildren, DataUtils.getHasChild(user.getHasChild()));
                // 先设置子女信息，动画效果
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.visibleAnimator(layoutChildren, 1, 200);
                    }
                }, 300);
            }
            setInfoViewValue(tvOccupation, DataUtils.getIndustry(user.getIndustry()));
            setInfoViewValue(tvHeight, user.getHeight() + "cm");
            // getAddress turns the stored address code into names; the first two entries are shown
            // as "province city".
            String[] names = DataUtils.getAddress(user.getAddress());
            setInfoViewValue(tvLocation, names[0] + " " + names[1]);
        }
    }

    /**
     * 加载头像
     */
    private void loadPhoto() {
        ImageLoader imageLoader = new ImageLoader(mContext, new Handler());
        // The image URL is built for a 53 dp size in pixels. When no URL comes back, nothing is
        // loaded and the view keeps its layout image.
        String url = StringUtils.getDownloadImageUrl(user.getImgUrl(), Utils.d2p(53.0F));
        if (url != null) {
            // The view is tagged with the URL before the loader gets the view and URL.
            photoView.setTag(url);
            imageLoader.loadImage(url, photoView, Type.ROUND);
        }
    }

    public void nextStep(View v) {
        ViewUtils.preventMultipleClicks(v);
        // An uploaded avatar URL is required first. It is set only by the upload callback in
        // onActivityResult, or was already on the login user.
        if (StringUtils.isEmpty(user.getImgUrl())) {
            TopToast.makeError(R.string.addphoto).show();
            return;
        }
        String nick = editNick.getText().toString();
        user.setNick(nick);
        user.setImgUrl(user.getImgUrl());
        // Nothing is sent unless ValidateUtils accepts the whole user object. The next screen
        // starts in onComplete, before the result goes to the base callback.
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

    // 上传头像
    public void onClickCamera(View v) {
        ViewUtils.preventMultipleClicks(v);
        // Dialog ids: 1 income, 2 height, 3 marriage, 4 children, 5 industry, 6 region, 7 photo
        // source. Each must match a case in onCreateDialog.
        showDialog(7);
    }

    // 月收入
    public void onClickIncome(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(1);
    }

    // 身高
    public void onClickHeight(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(2);
    }

    // 婚姻状况
    public void onClickMarriage(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(3);
    }

    // 子女
    public void onClickChildren(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(4);
    }

    // 行业
    public void onClickOccupation(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(5);
    }

    // 地区
    public void onClickLocation(View v) {
        ViewUtils.preventMultipleClicks(v);
        showDialog(6);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Reached through Activity.showDialog, which calls this only the first time for an id and
        // reuses the dialog after that. So each picker and its LoopView keep their scroll position
        // between openings, and the lists are read only once.
        Dialog dialog;
        switch (id) {
            case 1: { // 月收入
                final LoopView loopView = new LoopView(mContext);
                loopView.setValues(DataUtils.incomeList);
                loopView.setCyclic(false);
                // Income opens on the second entry instead of the first.
                loopView.setInitIndex(1);
                ScrollPicker picker = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String str = loopView.getCurrentValue();
                        setInfoViewValue(tvIncome, str);
                        // The list index, not the label, is stored. initInfo maps it back with
                        // DataUtils.getIncome.
                        user.setIncome(loopView.getCurrentIndex());
                    }
                };
                picker.addLoopView(loopView);
                dialog = picker;
                break;
            }
            case 2: { // 身高
                ArrayList<String> heightList = new ArrayList<>();
                // Builds labels from 140cm through 230cm, 91 entries. "170cm" is at index 30,
                // which becomes the start position.
                for (int i = 140; i < 231; i++) {
                    heightList.add(i + "cm");
                }
                final LoopView loopView = new LoopView(mContext);
                loopView.setValues(heightList);
                loopView.setCyclic(false);
                loopView.setInitIndex(heightList.indexOf("170cm"));
                ScrollPicker picker = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String str = loopView.getCurrentValue();
                        // Splitting "182cm" on "cm" leaves "182", which parses to 182.
                        height = Integer.parseInt(str.split("cm")[0]);
                        setInfoViewValue(tvHeight, str);
                        user.setHeight(height);
                    }
                };
                picker.addLoopView(loopView);
                dialog = picker;
                break;
            }
            case 3: { // 婚姻状况
                final LoopView loopView = new LoopView(mContext);
                loopView.setValues(DataUtils.marriageList);
                loopView.setCyclic(false);
                ScrollPicker picker = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        // Index 0 hides the children row and any other index shows it. The row is
                        // only animated, so a children value picked earlier stays on user.
                        int index = loopView.getCurrentIndex();
                        // 非首项时显示子女信息，否则隐藏
                        if (index > 0)
                            ViewUtils.visibleAnimator(layoutChildren, 1, 200);
                        else
                            ViewUtils.goneAnimator(layoutChildren, 1, 200);
                        String str = loopView.getCurrentValue();
                        setInfoViewValue(tvMarriage, str);
                        user.setMarriage(loopView.getCurrentIndex());
                    }
                };
                picker.addLoopView(loopView);
                dialog = picker;
                break;
            }
            case 4: { // 子女
                final LoopView loopView = new LoopView(mContext);
                loopView.setValues(DataUtils.childList);
                loopView.setCyclic(false);
                ScrollPicker picker = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String str = loopView.getCurrentValue();
                        setInfoViewValue(tvChildren, str);
                        user.setHasChild(loopView.getCurrentIndex());
                    }
                };
                picker.addLoopView(loopView);
                dialog = picker;
                break;
            }
            case 5: { // 行业
                final LoopView loopView = new LoopView(mContext);
                loopView.setValues(DataUtils.occupationList);
                loopView.setCyclic(false);
                ScrollPicker picker = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String str = loopView.getCurrentValue();
                        setInfoViewValue(tvOccupation, str);
                        user.setIndustry(loopView.getCurrentIndex());
                    }
                };
                picker.addLoopView(loopView);
                dialog = picker;
                break;
            }
            case 6: { // 地区
                ArrayList<String> provinceList = new ArrayList<>();
                // Province names follow DataUtils.districts order, so provinceView's index is also
                // the index into districts used by the OK handler.
                for (District district : DataUtils.districts) {
                    provinceList.add(district.getName());
                }
                final LoopView provinceView = new LoopView(mContext);
                provinceView.setValues(provinceList);
                provinceView.setCyclic(false);
                final ScrollPicker picker = new ScrollPicker(mContext) {
                    @Override
                    protected void onOkButtonClicked(ScrollPicker ctDialog) {
                        super.onOkButtonClicked(ctDialog);
                        String province = provinceView.getCurrentValue();
                        // The city label is read from the loop view at slot 1, while the id below
                        // comes from cityView. Both point to the view added last by the province
                        // listener.
                        String city = ctDialog.getLoopViewAt(1).getCurrentValue();
                        setInfoViewValue(tvLocation, province + " " + city);
                        District district = DataUtils.districts.get(provinceView.getCurrentIndex());
                        int provinceId = district.getId();
                        int cityId = district.getChild().get(cityView.getCurrentIndex()).getId();
                        // Packs both ids into one code: province 11 with city 5 gives 11 * 1000 +
                        // 5 = 11005.
                        user.setAddress(provinceId * 1000 + cityId);
                    }
                };
                picker.addLoopView(provinceView);
                // The first city list is for province 0, which is where provinceView starts.
                cityView = reInitCity(DataUtils.districts, 0);
                picker.addLoopView(cityView);
                provinceView.setOnChangeListener(new LoopView.OnChangeListener() {
                    @Override
                    public void onChange(int index, String value) {
                        // On each province change, the city selector in slot 1 is removed and
                        // rebuilt for the new province, so its scroll position resets to the first
                        // city.
                        picker.removeLoopView(1);
                        cityView = reInitCity(DataUtils.districts, index);
                        picker.addLoopView(cityView);
                    }
                });
                dialog = picker;
                break;
            }
            case 7: { // 从相册、摄像头获取图片
                final ListDialog listDialog = new ListDialog(mContext);
                listDialog.setData(getResources().getStringArray(R.array.myphoto));
                listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // A new timestamped .jpg path in the file disk cache on each tap, so
                        // earlier captures are not overwritten. Request code 2 means camera and 1
                        // means album; onActivityResult handles both the same way.
                        tempFile = new File(Cache.getFileDiskCacheDir(mContext).getAbsolutePath()
                                + File.separator + System.currentTimeMillis() + ".jpg");
                        switch (position) {
                            case 0: // 从相机获取
                                ViewUtils.getPhotoFromCamera(mContext, tempFile, 2);
                                break;
                            case 1: //从相册获取
                                ViewUtils.getPhotoFromAlbum(mContext, tempFile, 1);
                                break;
                        }
                    }
                });
                dialog = listDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip all handling and go only to the super call.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2: // 从相册、照相得到的数据均要剪切
                    // When the camera or album did not fill tempFile itself, the image is copied
                    // from the returned Uri's file path. Failing that, the "data" bitmap extra is
                    // written into tempFile.
                    if (IOUtils.isEmpty(tempFile) && data != null) {
                        Uri uri = data.getData();
                        String filepath = IOUtils.getFilepathFromUri(mContext, uri);
                        if (StringUtils.isNotEmpty(filepath)) {
                            File source = new File(filepath);
                            IOUtils.copyFile(source, tempFile);
                        } else {
                            Bitmap bitmap = data.getParcelableExtra("data");
                            if (bitmap != null) {
                                BitmapUtils.bitmapToFile(bitmap, tempFile);
                            }
                        }
                    }
                    if (!IOUtils.isEmpty(tempFile)) {
                        // Any non-empty image is then cropped in place, with request code 3
                        // bringing control back below.
                        ViewUtils.cropPhoto(mContext, tempFile, 3);
                    }
                    break;
                case 3:
                    if (!IOUtils.isEmpty(tempFile)) {
                        // 获取Bitmap,设置圆形图像
                        Bitmap bm = BitmapUtils.decodeFileToBitmap(tempFile.getAbsolutePath(), Utils.d2p(53.0F),
                                Utils.d2p(53.0F));
                        bm = BitmapUtils.getRoundedBitmap(bm);
                        photoView.setImageBitmap(bm);
                        uploadFile = tempFile;
                        // Clearing tempFile means a repeated crop result finds nothing and does
                        // not upload twice. The file stays reachable through uploadFile.
                        tempFile = null;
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
     * 更新地区列表
     *
     * @param districts 地区列表
     * @param index     省的索引
     * @return LoopView
     */
    private LoopView reInitCity(ArrayList<District> districts, int index) {
        // Builds a new non-cyclic selector each call from the child districts of the province at
        // index. index must be a valid position in districts.
        LoopView cityView = new LoopView(mContext);
        cityView.setCyclic(false);
        ArrayList<String> cityList = new ArrayList<>();
        for (District district : districts.get(index).getChild()) {
            cityList.add(district.getName());
        }
        cityView.setValues(cityList);
        return cityView;
    }

    /**
     * 添加已选信息
     *
     * @param view selector
     * @param str  选中的值
     */
    private void setInfoViewValue(TextView view, String str) {
        view.setText(str);
        // An empty value only sets the text. A non-empty one takes the first child of the view's
        // parent, keeps its bottom compound drawable and removes the left, top and right ones.
        if (StringUtils.isNotEmpty(str)) {
            TextView textView = (TextView) ((ViewGroup) view.getParent()).getChildAt(0);
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, textView.getCompoundDrawables()[3]);
        }
    }

    @Override
    public void onBackPressed() {
        // When started with "clearTop", back reopens RegActivity with the same flag and finishes
        // this screen instead of popping normally. The back transition is applied in both cases.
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
        // Adds the status bar height as top padding and height to the top bar so its content sits
        // below the transparent status bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.layout_top), statusBarH);
    }
}
