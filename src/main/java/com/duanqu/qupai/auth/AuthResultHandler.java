/*
 * Reads a stored authentication result code and message from GlobalConfig once, when constructed
 * from any view's context, and later shows it. showAuthResult chooses the display by code range: a
 * centered toast for codes strictly between 1000 and 2000, and a dialog with a single confirm
 * button for codes above 2000. The success code 200, the exact values 1000 and 2000, and every
 * other code up to 1000 show nothing.
 */
package com.duanqu.qupai.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duanqu.qupai.common.GlobalConfig;
import com.duanqu.qupai.res.AppResources;

public class AuthResultHandler {
    /**
     * int QUPAI_MINI_AUTH_SUCCESS : auth success
     * int QUPAI_MINI_AUTH_FAIL_TOAST : auth failed,when error code is in this range,toast error data
     * int QUPAI_MINI_AUTH_FAIL_DIALOG : auth failed,when error code is in this range, show error message in dialog
     */
    private static final int QUPAI_MINI_AUTH_SUCCESS = 200;
    /**
     * Both bounds are exclusive in showAuthResult, so these two values themselves fall in neither
     * range.
     */
    private static final int QUPAI_MINI_AUTH_FAIL_TOAST = 1000;
    private static final int QUPAI_MINI_AUTH_FAIL_DIALOG = 2000;

    private int authCode;
    private String authMessage;

    public AuthResultHandler(View rootView) {
        GlobalConfig globalConfig = new GlobalConfig(rootView.getContext());
        // 从全局配置中获取签权信息
        authCode = globalConfig.getIntGlobalItem("qupai.minisdk.auth.error.code", QUPAI_MINI_AUTH_SUCCESS);
        authMessage = globalConfig.getStringGlobalItem("qupai.minisdk.auth.error.message", "");
    }

    /**
     * 显示签权失败对话框
     */
    private void showAuthDialogFragment(Context context) {
        // The only button is a negative button whose handler just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(authMessage)
                .setNegativeButton(AppResources.StringRes2.qupai_dlg_button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    /**
     * 显示签权结果
     */
    public void showAuthResult(Context context) {
        // Worked cases: 1500 gives a toast, 2500 gives a dialog, and 200, 404, 1000 and 2000 give
        // nothing.
        if (authCode != QUPAI_MINI_AUTH_SUCCESS) {
            if (authCode > QUPAI_MINI_AUTH_FAIL_TOAST && authCode < QUPAI_MINI_AUTH_FAIL_DIALOG) {
                Toast toast = Toast.makeText(context, authMessage, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                // The message view inside the toast's own layout is centered as well, so
                // multi-line text is not left-aligned.
                TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
                tv.setGravity(Gravity.CENTER);
                toast.show();
            } else if (authCode > QUPAI_MINI_AUTH_FAIL_DIALOG) {
                showAuthDialogFragment(context);
            }
        }
    }
}
