/*
 * Base for the picture picker screens. During setup it loads a PictureConfig and exposes its
 * selected-media list and check-box drawable to subclasses, and it saves the config so it survives
 * recreation. It also runs one runtime request for camera and storage permissions. The result goes
 * to overridable hooks: onPermissionsReady when the permissions are granted, or one of two error
 * toasts when they are denied.
 */
package me.jaldavan.component.picture.ui;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.widget.toast.ToastManager;

public abstract class BaseActivity2 extends BaseActivity {

    /**
     * 当前已选的图片
     */
    protected List<PictureMedia> selectedMedias = new ArrayList<>();
    protected int checkDrawableRes;
    protected PictureConfig config;


    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    protected void setupActivity(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState);
        // The intent extra wins over saved state. The bundle copy is read only when the intent
        // carries no config, and a default-built config is used when neither has one.
        config = getIntent().getParcelableExtra("function_config");
        if (config == null) {
            config = savedInstanceState != null
                    ? savedInstanceState.<PictureConfig>getParcelable("function_config")
                    : new PictureConfig.Builder().build();
        }
        // Replaces the empty list created at field initialization with the config's selection.
        selectedMedias = config.getSelectMedia();
        // checkDrawableRes is assigned only in number mode; otherwise it keeps its default of 0.
        if (config.isCheckNumMode()) {
            checkDrawableRes = R.drawable.checkbox_num_selector;
        }
    }

    public void requestCameraPermissions() {
        // Asks for camera, read storage and write storage together. The rationale dialog receives
        // the RequestExecutor, so the request can be continued or cancelled from there.
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .rationale(this::showPermissionRationale)
                .onDenied(this::onPermissionDenied)
                .onGranted(this::onPermissionGranted)
                .start();
    }

    private void showPermissionRationale(Context context, List permissions,
                                         final RequestExecutor rationale) {
        ViewUtils.showConfirmDialog(this, "需要相机和照片读取权限权限", rationale);
    }

    private void onPermissionGranted(List permissions) {
        onPermissionsReady();
    }

    private void onPermissionDenied(List permissions) {
        // hasAlwaysDeniedPermission separates a permanent denial from a plain refusal. Both hints
        // show the same toast text, but subclasses can override each one separately.
        if (AndPermission.hasAlwaysDeniedPermission(activity, permissions)) {
            // 权限被永久拒绝
            showCameraHint();
        } else {
            // 用户拒绝过这个权限了
            showPermissionHint();
        }
    }

    /**
     * Empty hook, called once all requested permissions are granted. Subclasses override it to
     * continue the action that needed the permissions.
     */
    protected void onPermissionsReady() {

    }

    protected void showPermissionHint() {
        ToastManager.showError("需要相机和图片读取才能拍照！");
    }

    protected void showCameraHint() {
        ToastManager.showError("需要相机和图片读取才能拍照！");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that setupActivity reads back.
        outState.putParcelable("function_config", config);
    }

}
