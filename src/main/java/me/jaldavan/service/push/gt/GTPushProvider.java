/*
 * Connects the igexin push SDK to the shared PushService lifecycle. start initializes the SDK with
 * GTPushService and registers GTReceiveService for callbacks but sets no state; GTReceiveService
 * sets START once a client id arrives. pause and stop both stop the SDK and then mark GT_PUSH as
 * UNSTART.
 */
package me.jaldavan.service.push.gt;

import android.content.Context;

import com.igexin.sdk.PushManager;

import me.jaldavan.service.push.PushService;
import me.jaldavan.util.helper.ErrorLogger;

/***
 * 个推推送服务提供类
 */
public class GTPushProvider extends PushService {

    @Override
    protected PushType getType() {
        return PushType.GT_PUSH;
    }

    @Override
    protected void start(Context context, String pushId) {
        try {
            PushManager.getInstance().initialize(context, GTPushService.class);
            PushManager.getInstance().registerPushIntentService(context, GTReceiveService.class);
        } catch (Exception e) {
            ErrorLogger.reportException(e);
            e.printStackTrace();
        }
    }

    @Override
    protected void pause(Context context) {
        // Pausing is the same as stopping here, so a later start runs initialize again.
        stop(context);
    }

    @Override
    protected void stop(Context context) {
        try {
            PushManager.getInstance().stopService(context);
        } catch (Exception e) {
            ErrorLogger.reportException(e);
            e.printStackTrace();
        }

        setState(getType(), PushState.UNSTART);
    }
}
