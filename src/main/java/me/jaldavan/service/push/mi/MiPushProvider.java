/*
 * The Xiaomi counterpart of GTPushProvider. start passes the app id and key strings to g.a, and
 * pause and stop both call g.g and then mark MI_PUSH as UNSTART. Exceptions from these calls are
 * reported through ErrorLogger and swallowed.
 */
package me.jaldavan.service.push.mi;

import android.content.Context;

import com.xiaomi.mipush.sdk.g;

import me.jaldavan.service.push.PushService;
import me.jaldavan.util.helper.ErrorLogger;

/***
 * 小米推送
 */
public class MiPushProvider extends PushService {

    @Override
    protected PushType getType() {
        return PushType.MI_PUSH;
    }

    @Override
    protected void start(Context context, String pushId) {
        try {
            g.a(context, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY");
        } catch (Exception e) {
            ErrorLogger.reportException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void pause(Context context) {
        stop(context);
    }

    @Override
    protected void stop(Context context) {
        try {
            g.g(context);
        } catch (Exception e) {
            ErrorLogger.reportException(e);
            e.printStackTrace();
        }

        setState(getType(), PushState.UNSTART);
    }
}
