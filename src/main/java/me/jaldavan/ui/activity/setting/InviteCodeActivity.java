/*
 * Lets the user enter an invitation code, either by typing it or by scanning a QR code, and
 * submits it through AppApi. Scanning asks for camera permission and opens ZXingActivity with
 * request code 1. onActivityResult then passes the scanned text to handleScanResult, which fills
 * the input field. The keyboard's go action and a button click both submit through onSubmit.
 */
package me.jaldavan.ui.activity.setting;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;

import me.jaldavan.R;
import me.jaldavan.api.AppApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.ZXingActivity;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.toast.ToastManager;

public class InviteCodeActivity extends BaseActivity {

    private EditText inviteCodeInput;

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_invite_code;
    }

    private void showCameraRationale(Context context, List<String> data, RequestExecutor executor) {
        ViewUtils.showConfirmDialog(this,
                getResources().getString(R.string.permission_take_qrcode_rationale), executor);
    }

    /**
     * Accepts only a web URL with a non-empty code query parameter; a URL whose query is code=AB12
     * puts AB12 in the field. Any other text shows a delayed invalid-QR toast.
     */
    private void handleScanResult(String code) {
        if (!TextUtils.isEmpty(code) && StringUtils.isWebUrl(code)) {
            Uri uri = Uri.parse(code);
            String data = uri.getQueryParameter("code");
            if (!TextUtils.isEmpty(data)) {
                inviteCodeInput.setText(data);
            } else {
                ToastManager.showErrorDelayed("无效二维码", 500L);
            }
        } else {
            ToastManager.showErrorDelayed("无效二维码", 500L);
        }
    }

    private void onScanPermissionGranted(List<String> data) {
        Intent intent = new Intent(activity, ZXingActivity.class);
        // Request code 1 must match the case in onActivityResult that reads the result extra.
        intent.putExtra("KEY_TYPE", 1);
        startActivityForResult(intent, 1);
        zoomIn();
    }

    private void onScanPermissionDenied(List<String> data) {
        // A permission the user denied for good can only be changed in settings, so a settings
        // dialog appears; a one-off denial shows a toast.
        boolean isDeclined = AndPermission.hasAlwaysDeniedPermission(activity, data);
        if (isDeclined) {
            ViewUtils.showPermissionSettingsDialog(this,
                    getResources().getString(R.string.permission_take_qrcode_always_denied),
                    true);
        } else {
            ToastManager.showErrorRes(R.string.permission_take_qrcode_denied);
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        bindInputField();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs before the RESULT_OK check, so the base class sees every result, cancelled
        // ones included.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            case 1:
                String result = data.getStringExtra("result");
                handleScanResult(result);
                break;
        }
    }

    private void bindInputField() {
        inviteCodeInput = (EditText) findViewById(R.id.et_invite_code);
        // The keyboard's go action submits the same way as the submit button.
        KeyboardUtils.setGoAction(activity, inviteCodeInput, () -> submitFromKeyboard());
    }

    private void submitFromKeyboard() {
        // Passes a null view, so on this path disableClickTemporarily receives null.
        onSubmit(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        enterFromLeft();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void onSubmit(View view) {
        ViewUtils.disableClickTemporarily(view);
        String inviteCode = inviteCodeInput.getText().toString();
        // An invalid code stops here without any request; validateInviteCode decides the rule and
        // any message shown.
        if (!ValidateUtils.validateInviteCode(inviteCode)) return;
        ApiTask task = new AppApi(this).setInvitationRecord(inviteCode);
        task.startWithListener(new DefaultTaskListener() {

            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                // A successful submit closes the screen with the same left transition as the back
                // key.
                onBackPressed();
            }

            @Override
            public void onFinish(ApiTask task) {
                super.onFinish(task);
                // Paired with addRequest below, so the task is tracked only while it runs.
                removeRequest(task);
            }
        });
        addRequest(task);
    }

    public void toQR(View v) {
        // Requests only the camera; the rationale, denial and grant callbacks go to the handlers
        // above.
        AndPermission.with(this)
                .runtime()
                .permission(Manifest.permission.CAMERA)
                .rationale((context, data, executor) -> showCameraRationale(context, data, executor))
                .onDenied(data -> onScanPermissionDenied(data))
                .onGranted(data -> onScanPermissionGranted(data))
                .start();
    }
}
