/*
 * Lets the user attach up to two photos as proof for one of three manual verifications (chosen by
 * the "type" extra) and upload them through UserApi. Photos come from the camera or the album
 * through a list dialog. The result is copied or written into a fresh cache file, compressed, and
 * appended to files. Each change to files triggers refreshImgsLayout, which rebuilds the thumbnail
 * row from that list, so the list is the only source of truth for what gets shown and submitted.
 */
package me.jaldavan.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.ApiTask;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.UserApi;
import me.jaldavan.cache.Cache;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.IOUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.ListDialog;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.TextView;

/**
 * 人工认证：上传海外学历、住房或车辆的照片
 */
public class EditArtificialAuthActivity extends BaseActivity {

    /**
     * Selected photos in display order; a thumbnail's position in layoutImgs equals its index
     * here, which the delete and preview listeners rely on.
     */
    private ArrayList<File> files = new ArrayList<>();
    private ViewGroup layoutImgs;
    private LinearLayout btnAdd;
    /**
     * Two items share the row with a 10 margin between them; for example, if getScreenWidth
     * returns 1080 and Utils.d2p(40) returns 120, each item is 480 wide.
     */
    private int itemW = (ViewUtils.getScreenWidth() - Utils.d2p(40)) / 2;
    private int exampleResId = -1;
    private TextView tvTitle, tvTip;
    private ImageView ivExample;
    /**
     * Destination chosen when a source is picked in the dialog, read again in onActivityResult and
     * cleared once its photo is added to files.
     */
    private File tempFile;
    private int type;
    private UserApi userApi;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(23);
        setContentView(2130903076);
        // type must be read before initLayout, which picks the title, tip and example image from
        // it.
        type = getIntent().getIntExtra("type", 0);
        initLayout();
        userApi = new UserApi(mContext);
    }

    /**
     * Refuses to submit with no photos; otherwise sends the whole list to the endpoint matching
     * type, then closes the screen and shows a toast once the call completes.
     */
    public void submit(View v) {
        ViewUtils.preventMultipleClicks(v);
        if (files.size() < 1) {
            TopToast.makeError(2131165430).show();
        } else {
            ApiTask apiTask = null;
            if (type==0){
                apiTask = userApi.authOverseasDegree(files);
            }else if (type==1){
                apiTask = userApi.authHouse(files);
            }else if (type==2){
                apiTask = userApi.authCar(files);
            }
            apiTask.exec(new BaseCallBack() {
                @Override
                public void onComplete(ApiResult apiResult) {
                    onBackPressed();
                    TopToast.make(2131165431).show();
                    super.onComplete(apiResult);
                }
            });
        }
    }

    private void initLayout() {
        tvTitle = findViewById(R.id.tv_title);
        tvTip = findViewById(R.id.tv_tip);
        ivExample = findViewById(R.id.iv_example);
        int titleResId = -1;
        int tipResId = -1;
        // The example image's size is changed per type, so the params are edited here and set
        // again after the switch.
        ViewGroup.LayoutParams params = ivExample.getLayoutParams();
        switch (type) {
            case 0:    //海外学历
                titleResId = 2131165256;
                tipResId = 2131165255;
                exampleResId = 2130837639;
                params.width = Utils.d2p(100);
                params.height = Utils.d2p(130);
                break;
            case 1:    //住房
                titleResId = 2131165414;
                tipResId = 2131165309;
                exampleResId = 2130837638;
                params.width = Utils.d2p(100);
                params.height = Utils.d2p(73);
                break;
            case 2:    //车
                titleResId = 2131165412;
                tipResId = 2131165237;
                exampleResId = 2130837637;
                params.width = Utils.d2p(100);
                params.height = Utils.d2p(65);
                break;
            default:
                break;
        }
        tvTitle.setText(titleResId);
        tvTip.setText(tipResId);
        ivExample.setImageResource(exampleResId);
        ivExample.setLayoutParams(params);

        // btnAdd must exist before the first refresh, because refreshImgsLayout may add it to the
        // row.
        layoutImgs = findViewById(R.id.layout_imgs);
        initAddButton();
        refreshImgsLayout();
    }

    /**
     * Builds the add tile once; the same instance is detached and re-added on every refresh rather
     * than recreated.
     */
    private void initAddButton() {
        btnAdd = new LinearLayout(mContext);
        ImageView img = new ImageView(mContext);
        img.setImageResource(2130837647);
        img.setBackgroundResource(2130837594);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the managed dialog with id 1, built in onCreateDialog, to choose the photo
                // source.
                showDialog(1);
            }
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.rightMargin = Utils.d2p(11);
        params.topMargin = Utils.d2p(11);
        params.bottomMargin = Utils.d2p(0);
        btnAdd.addView(img, params);
    }

    /**
     * index is captured by both listeners, so it is only valid until the next refresh;
     * refreshImgsLayout rebuilds every item so these captured indexes stay aligned with files
     * after a removal.
     */
    private View createItem(String file, final int index) {
        RelativeLayout layout = new RelativeLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemW,
                LinearLayout.LayoutParams.MATCH_PARENT);
        if (index > 0) {
            params.leftMargin = Utils.d2p(10);
        }
        layout.setLayoutParams(params);

        LinearLayout imgLayout = new LinearLayout(mContext);
        imgLayout.setPadding(Utils.d2p(1), Utils.d2p(1), Utils.d2p(1), Utils.d2p(1));
        imgLayout.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.rightMargin = layoutParams.topMargin = Utils.d2p(11);
        layout.addView(imgLayout, layoutParams);
        imgLayout.setBackgroundResource(2130837594);

        final ImageView imageView = new ImageView(mContext);
        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // The thumbnail is decoded with a bound of Utils.d2p(130) in both directions instead of at
        // full size.
        Bitmap bm = BitmapUtils.decodeFileToBitmap(file, Utils.d2p(130), Utils.d2p(130));

        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setImageBitmap(bm);
        imgLayout.addView(imageView, imgParams);
        ImageView btnDelete = new ImageView(mContext);
        btnDelete.setImageResource(2130837648);
        RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        deleteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(btnDelete, deleteParams);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing by position shifts later photos down, which is why the row is rebuilt
                // right after.
                files.remove(index);
                refreshImgsLayout();
            }
        });
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewExample(imageView, files.get(index).getAbsolutePath());
            }
        });
        return layout;
    }

    private void refreshImgsLayout() {
        // Clearing all children also detaches btnAdd, so it can be added again below without
        // already having a parent.
        layoutImgs.removeAllViews();
        for (int i = 0; i < files.size(); i++) {
            View item = createItem(files.get(i).getAbsolutePath(), i);
            layoutImgs.addView(item);
        }

        // The add tile is shown only while there are fewer than two photos; with one photo it gets
        // the same 10 left margin as a second item, and with two it is left out, so the UI caps
        // the list at two.
        if (layoutImgs.getChildCount() < 2) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(itemW,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            if (layoutImgs.getChildCount() == 1) {
                params.leftMargin = Utils.d2p(10);
            }
            layoutImgs.addView(btnAdd, params);
        }
    }

    /**
     * Opens a full preview of a picked photo file, passing the thumbnail's on-screen geometry so
     * the next screen can start from it.
     */
    public void viewExample(ImageView imageView, String filePath) {
        ViewUtils.preventMultipleClicks(imageView);
        Intent intent = new Intent(mContext, SinglePhotoActivity.class);
        intent.putExtra("filePath", filePath);
        setIntent(imageView, intent);
        startActivity(intent);
        clearOverridePendingTransition();
    }

    /**
     * Writes the size and top-left corner of the drawn image, not of the view, into the intent.
     * values[0] and values[4] are the image matrix's x and y scale.
     */
    private void setIntent(ImageView imageView, Intent intent) {
        int[] location = new int[2];
        imageView.getLocationOnScreen(location);
        float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);

        // 图片实际宽度,高度
        int width = (int) (imageView.getDrawable().getIntrinsicWidth() * values[0]);
        int height = (int) (imageView.getDrawable().getIntrinsicHeight() * values[4]);
        intent.putExtra("width", width);
        intent.putExtra("height", height);

        // Centres the image inside the view: for a view 300 high showing an image 200 high at
        // screen y 500, locationY is 500 + 50 = 550.
        intent.putExtra("locationY", location[1] + (imageView.getHeight() - height) / 2);
        intent.putExtra("locationX", location[0] + (imageView.getWidth() - width) / 2);
    }

    /**
     * Previews the bundled example for the current type; the view passed in is cast to ImageView,
     * so it must be one.
     */
    public void viewExample(View v) {
        ViewUtils.preventMultipleClicks(v);
        ImageView imageView = (ImageView) v;
        Intent intent = new Intent(mContext, SinglePhotoActivity.class);
        intent.putExtra("resId", exampleResId);
        setIntent(imageView, intent);
        startActivity(intent);
        clearOverridePendingTransition();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            //照片来源
            case 1:
                ListDialog listDialog = new ListDialog(mContext);
                dialog = listDialog;
                listDialog.setData(getResources().getStringArray(2131492876));
                listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // A new timestamped file in the disk cache is chosen on every pick, so an
                        // earlier photo's file is never overwritten.
                        tempFile = new File(Cache.getFileDiskCacheDir(mContext).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
                        switch (position) {
                            case 0:              //照相
                                // Request code 2 for the camera and 1 for the album;
                                // onActivityResult handles both the same way.
                                ViewUtils.getPhotoFromCamera(mContext, tempFile, 2);
                                break;
                            case 1:
                                ViewUtils.getPhotoFromAlbum(mContext, tempFile, 1);
                                break;
                            default:
                                break;
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                    // If nothing was written to tempFile, the result is recovered from the
                    // returned intent: first by copying the file its URI points to, otherwise by
                    // saving a Bitmap passed in the "data" extra.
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
                    // Only a non-empty file is accepted; a cancelled or failed capture leaves
                    // files unchanged.
                    if (!IOUtils.isEmpty(tempFile)) {
                        // The photo is compressed to a new file with a limit of 2000, and that
                        // result, not tempFile, is what is uploaded.
                        File uploadFile = BitmapUtils.compressImage(tempFile, 2000);
                        // Clearing tempFile keeps a later result from adding the same file twice.
                        tempFile = null;
                        files.add(uploadFile);
                        refreshImgsLayout();
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back transition is applied after finishing, both for the back key and when submit
        // closes the screen.
        overridePendingTransitionBack();
    }

    //状态栏透明化
    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // Grows the top bar's padding and height by the status bar height so its content sits
        // below the transparent status bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.top_bar), statusBarH);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
