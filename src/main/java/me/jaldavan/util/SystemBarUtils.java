/*
 * Calls AppApi's version check and compares the version string the server returns with the
 * installed version name. Any difference leads to the update dialog, not only a higher number. The
 * dialog's confirm button opens the download URL with whatever app handles it.
 */
package me.jaldavan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import me.jaldavan.api.AppApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.widget.toast.ToastManager;

/**
 * The app version check: asks the server for the newest version and offers the download when it
 * differs from the installed one.
 */
public class SystemBarUtils {

    /**
     * With showResult the check shows a loading indicator and says so when no update exists.
     */
    public static void checkUpdate(final Context context, final boolean showResult) {
        if (context == null) {
            return;
        }
        // showResult also goes into the request, along with deciding whether to report when no
        // update exists.
        new AppApi(context).checkVersionUpdate(showResult).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult data) {
                // The base listener's own success handling runs before the version comparison.
                super.onSuccess(data);
                String url = data.getString("url");
                String version = data.getString("version");
                String current = DensityUtils.getVersionName(context);
                // Needs both a url and a version; if either is missing, the app is treated as up
                // to date, and the toast shows only when showResult is set.
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(version) && !version.equals(current)) {
                    showUpdateDialog(context, version, data.getString("tips"), url);
                } else if (showResult) {
                    ToastManager.show("已是最新版本");
                }
            }
        });
    }

    public static void checkVersion(Context context, boolean showResult) {
        checkUpdate(context, showResult);
    }

    private static void showUpdateDialog(final Context context, String version, String tips, final String url) {
        // No dialog is shown for an activity that is finishing, because its window may already be
        // going away.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + version)
                .setMessage(TextUtils.isEmpty(tips) ? "是否现在更新？" : tips)
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // Starting an activity from a context that is not an activity needs
                            // FLAG_ACTIVITY_NEW_TASK.
                            if (!(context instanceof Activity)) {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            context.startActivity(intent);
                        } catch (Exception e) {
                            ToastManager.showError("无法打开下载地址");
                        }
                    }
                })
                .show();
    }
}
