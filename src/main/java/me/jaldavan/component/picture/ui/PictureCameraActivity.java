/*
 * Captures a single photo or video with the system camera app and returns it to the caller as a
 * list of PictureMedia under the "result" extra. Once permissions are ready, the configured type
 * picks image or video capture. The camera writes into a temp file whose path is kept in
 * capturePath, which also survives recreation through the saved state. onActivityResult routes a
 * finished capture to handleCaptureResult, which may pass an image to the crop screen or the
 * compress task, and every successful path ends in finishWithResults. Cancelled or failed steps
 * back out through onBackPressed.
 */
package me.jaldavan.component.picture.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.BaseFileProvider;
import me.jaldavan.component.picture.compress.CompressTask;
import me.jaldavan.component.picture.compress.PictureCropImageActivity;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.task.core.TaskCallback;
import me.jaldavan.util.task.core.TaskManager;
import me.jaldavan.widget.toast.ToastManager;

public class PictureCameraActivity extends BaseActivity2 {
    /**
     * Absolute path of the file the camera was told to write to; set just before launching capture
     * and read back in handleCaptureResult.
     */
    private String capturePath;

    @Override
    protected int getLayoutId() {
        // Sets the window to fullscreen here, before the layout id is returned.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return -1;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            capturePath = savedInstanceState.getString("capture_path");
        }
        // A restored path means a capture is in flight; its result comes to onActivityResult.
        if (capturePath == null) requestCameraPermissions();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the path lets a recreated activity find the captured file when the camera result
        // arrives.
        outState.putString("capture_path", capturePath);
    }

    /**
     * 跳转相机，只进行调用，结果在 OnActivityResult 中接收
     */
    @Override
    public void onPermissionsReady() {
        // Type 1 captures an image and type 2 a video; any other type launches nothing.
        switch (config.getType()) {
            case 1:
                captureImage();
                break;
            case 2:
                captureVideo();
                break;
        }
    }

    /**
     * 返回选择的图片或者视频
     *
     * @param object 返回的数据对象
     */
    public void returnSingleResult(PictureMedia object) {
        // A null object yields an empty list, which is still returned with RESULT_OK.
        ArrayList<PictureMedia> results = new ArrayList<>();
        if (object != null) {
            results.add(object);
        }
        finishWithResults(results);
    }

    /**
     * 跳转系统相机拍照
     */
    public void captureImage() {
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // If no app handles the intent, nothing is launched and capturePath keeps its previous
        // value.
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            File temp = CacheUtil.getTempMediaFile(this, "", config.getType());
            // Stored before launch because the camera result carries no path; handleCaptureResult
            // reads this field instead.
            capturePath = temp.getAbsolutePath();
            // Android 6.0 及以上授予相机 Uri 读写权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // The camera gets a FileProvider Uri for the temp file, and the grant flags above let
            // it write there.
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, BaseFileProvider.getFileUri(context,temp));
            startActivityForResult(captureIntent, 99);
        }
    }

    // 权限申请自定提示
    @Override
    protected void showCameraHint() {
        ViewUtils.showPermissionSettingsDialog(this, "需要相机权限才能拍照，去设置一下？", true);
    }

    @Override
    protected void showPermissionHint() {
        super.showPermissionHint();
        // Closes the screen after the base hint, so a missing permission ends the flow without a
        // result.
        finish();
        applyCloseTransition();
    }

    /**
     * 处理拍照和裁剪的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 99 is a camera capture and 100 is a crop; a non-OK result, or any other
        // code, falls through to onBackPressed.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 99:
                    handleCaptureResult();
                    return;
                case 100:
                    handleCropResult(data);
                    return;
            }
        }
        // 取消或其他结果时直接返回
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        applyCloseTransition();
    }

    /**
     * 拍照完成回调
     */
    private void handleCaptureResult() {
        // Notify system
        File file = new File(capturePath);
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        int type = config.getType();
        PictureMedia bean = new PictureMedia(capturePath, type);
        // Crop is checked before compress, so an image with both enabled is only cropped; both
        // apply only to type 1, so a video is always returned unchanged.
        if (config.isEnableCrop() && type == 1) {
            startCrop(bean);
        } else {
            if (config.isCompress() && type == 1) {
                List<PictureMedia> medias = new ArrayList<>();
                medias.add(bean);
                compressAndReturn(medias);
            } else {
                List<PictureMedia> medias = new ArrayList<>();
                medias.add(bean);
                finishWithResults(medias);
            }
        }
    }

    /**
     * 处理裁剪结果
     */
    private void handleCropResult(Intent data) {
        // Without data this returns without finishing or showing an error.
        if (data == null) {
            return;
        }
        String path = data.getStringExtra("path");
        String cutPath = data.getStringExtra("resultPath");
        // Both extras must come back; the cropped image is returned with its original path and the
        // crop output as cutPath.
        if (path != null && cutPath != null) {
            PictureMedia bean = new PictureMedia(path, config.getType());
            bean.setCutPath(cutPath);
            returnSingleResult(bean);
        } else {
            ToastManager.showError("图片裁切失败！");
        }
    }

    protected void startCrop(PictureMedia bean) {
        // A bean that already has a cut path is returned as is instead of being cropped again.
        if (bean.getCutPath() != null) {
            returnSingleResult(bean);
            return;
        }
        final Intent intent = new Intent(App.appContext, PictureCropImageActivity.class);
        intent.putExtra("path", bean.getPath());
        int size = config.getCropSize();
        // The result file name carries the crop size; for example, a size of 300 gives the suffix
        // "_camera_crop_300.jpg" for the source path.
        final String resultPath = CacheUtil.getCachePath(this, bean.getPath(),
                "_camera_crop_" + size + ".jpg");
        intent.putExtra("resultPath", resultPath);
        intent.putExtra("targetSize", size);
        startActivityForResult(intent, 100);
        applyCropOpenTransition();
    }

    /**
     * 压缩所选图片后返回结果
     *
     * @param selectedPicPaths 待压缩的图片
     */
    private void compressAndReturn(List<PictureMedia> selectedPicPaths){
        // A null or empty list returns without showing loading or finishing.
        if (selectedPicPaths == null || selectedPicPaths.size() == 0) {
            return;
        }

        showLoading(false);
        CompressTask task = new CompressTask("图片选择结果压缩",
                new CompressTask.CompressOptions(selectedPicPaths,
                        config.getCompressH(),
                        config.getCompressW(), config.getCompressFlag())
        );
        task.setCallback(new TaskCallback<List<PictureMedia>>() {
            @Override
            public void onSuccess(List<PictureMedia> result) {
                super.onSuccess(result);
                // The compressed list, not the input list, becomes the result.
                finishWithResults(result);
                hideLoading();
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                hideLoading();
                // On failure the loading view is dismissed and the screen backs out.
                onBackPressed();
            }
        });
        TaskManager.getInstance().executePriority(task);
    }

    public void finishWithResults(List<PictureMedia> data) {
        // Copied into an ArrayList because putParcelableArrayListExtra takes that type.
        ArrayList<PictureMedia> result = new ArrayList<>();
        for(PictureMedia it:data){
            result.add(it);
        }

        // Reuses the launching intent, so the caller's own extras travel back together with
        // "result".
        Intent intent = getIntent();
        intent.putParcelableArrayListExtra("result", result);

        setResult(RESULT_OK, intent);
        finish();
        applyCloseTransition();
    }

    public void captureVideo() {
        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if (captureIntent.resolveActivity(getPackageManager()) != null) {
            File temp = CacheUtil.getTempMediaFile(this, "", config.getType());
            capturePath = temp.getAbsolutePath();
            // Android 6.0 及以上授予相机 Uri 读写权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, BaseFileProvider.getFileUri(context,temp));
            // Besides the output file, video capture passes the configured length limit and
            // quality to the camera app.
            captureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, config.getRecordVideoSecond());
            captureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, config.getRecordVideoQuality());
            startActivityForResult(captureIntent, 99);
        }
    }
}
