/*
 * Sends caught exceptions and messages to the Bugly crash report service and sets up that SDK. The
 * report methods wrap a message in an exception, log it under the "bugly" tag and post it. init
 * sets the upgrade icons, a patch listener that only logs, the developer-device flag and the
 * distribution channel, and then starts the SDK. isDeveloper decides from the stored session phone
 * number, and init uses its result both for the device flag and as an argument to the SDK.
 */
package me.jaldavan.util.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.interfaces.BetaPatchListener;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Locale;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.util.PackerNg;

public class ErrorLogger {

    public static void reportBadArgument(String message) {
        reportException(new IllegalArgumentException(message));
    }

    public static void reportInvalidArgument(String message) {
        reportException(new IllegalArgumentException(message));
    }

    public static void reportMessage(String msg) {
        reportException(new IllegalStateException(msg));
    }

    public static void reportException(Exception e) {
        Log.e("bugly", e.getMessage(), e);
        postException(e);
    }

    /**
     * Posts without writing to logcat; reportException logs first and then calls this.
     */
    public static void postException(Exception e) {
        CrashReport.postCatchedException(e);
    }

    /**
     * Set on the first isDeveloper call and kept for the life of the process, so a later change of
     * the session phone number is not seen.
     */
    private static Boolean developerCache;

    public static boolean isDeveloper() {
        if (developerCache == null) {
            String phone = UserSession.getPhoneNumber();
            // True only for a non-empty number that equals one fixed value or starts with one
            // fixed prefix.
            developerCache = !TextUtils.isEmpty(phone) && (phone.equals("13000000000") || phone.startsWith("13900000"));
        }
        return developerCache;
    }

    public static void init(Context context) {
        if (context == null) {
            return;
        }
        //升级
        Beta.largeIconId = R.drawable.ic_launcher;
        Beta.smallIconId = R.drawable.ic_launcher;
        Beta.betaPatchListener = new BetaPatchListener() {
            @Override
            public void onPatchReceived(String s) {
                Log.i("bugly", "onPatchReceived" + s);
            }

            @Override
            public void onDownloadReceived(long l, long l1) {
                // Percent of bytes received; a zero total gives 0 instead of dividing by zero.
                // Example: 512 of 2048 gives 25.
                Log.i("bugly", String.format(Locale.getDefault(), "%s %d%%", Beta.strNotificationDownloading,
                        (int) (l1 == 0 ? 0 : l * 100 / l1)));
            }

            @Override
            public void onDownloadSuccess(String s) {
                Log.i("bugly", "补丁下载成功");
            }

            @Override
            public void onDownloadFailure(String s) {
                Log.i("bugly", "onDownloadFailure");
            }

            @Override
            public void onApplySuccess(String s) {
                Log.i("bugly", "onApplySuccess");
            }

            @Override
            public void onApplyFailure(String s) {
                Log.i("bugly", "onApplyFailure");
            }

            @Override
            public void onPatchRollback() {
                Log.i("bugly", "onPatchRollback");
            }
        };

        // The development-device flag is set before the SDK is initialized below.
        if (isDeveloper()) {
            Log.i("bugly", "开发者用户");
            Bugly.setIsDevelopmentDevice(context, true);
        }

        // The market is read through the application context held by App, with "10000" as the
        // default.
        String market = PackerNg.getMarket(App.appContext, "10000");
        CrashReport.setAppChannel(context.getApplicationContext(), market);

        Bugly.init(context.getApplicationContext(), "YOUR_BUGLY_APP_ID", isDeveloper()); // 初始化SDK
    }
}
