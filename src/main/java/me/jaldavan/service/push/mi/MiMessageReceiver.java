/*
 * Handles Xiaomi push callbacks for MI_PUSH, and each callback logs with a timestamp. The
 * register-result method only keeps the first argument in registerId. The command-result method
 * marks MI_PUSH as START and saves the id through PushManager2, and only while a user uid exists.
 * Pass-through payloads reach PushNotifier only while MI_PUSH is the active type and a uid is
 * present.
 */
package me.jaldavan.service.push.mi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mipush.sdk.j;
import com.xiaomi.mipush.sdk.k;
import com.xiaomi.mipush.sdk.o;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import me.jaldavan.data.cache.UserSession;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.service.push.PushNotifier;
import me.jaldavan.service.push.PushService;
import me.jaldavan.util.Logger;

public class MiMessageReceiver extends o {

    private String registerId;

    /**
     * Formats the current time for log lines; hh is a 12-hour field and no AM/PM marker is
     * printed.
     */
    @SuppressLint("SimpleDateFormat")
    private static String currentTimeText() {
        return new SimpleDateFormat("MM-dd hh:mm:ss").format(new Date());
    }

    // 注册结果
    @Override
    public void a(Context context, j cmdMessage) {
        String command = cmdMessage.a();
        List<String> arguments = cmdMessage.b();
        // First argument, or null when the list is null or empty, so the branch below can assign
        // it without an index check.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);

        String log;
        if ("register".equals(command)) {
            // A result of 0 is the branch logged as success; only then is registerId overwritten,
            // and on failure it keeps any earlier value.
            if (cmdMessage.c() == 0) {
                registerId = cmdArg1;
                log = "Register push success.";
            } else {
                log = "Register push fail";
            }
        } else {
            log = cmdMessage.d();
        }

        Logger.info("push:%s  小米推送", "xiaomiPush onReceiveRegisterResult:" + log + "   " + currentTimeText() + "    " + cmdMessage.toString());
    }

    // 透传消息
    @Override
    public void a(Context context, k message) {
        Logger.info("push:%s  小米推送", "xiaomiPush onReceivePassThroughMessage:" + message.toString() + "  " + currentTimeText());

        // Payloads are dropped unless MI_PUSH is active, so after switching providers this
        // receiver stops feeding PushNotifier.
        if (PushManager2.getInstance().getType() != PushService.PushType.MI_PUSH) {
            return;
        }

        // The message also needs a non-null uid, so nothing is handed on while no user session
        // exists.
        if (message.c() != null && UserSession.getUid() != null) {
            String payload = message.c();

            PushNotifier.getInstance().handlePushMessage(payload);
        }
    }

    // 通知到达
    @Override
    public void c(Context context, k message) {
        Logger.info("push:%s  小米推送", "xiaomiPush onNotificationMessageArrived:" + message.toString() + "   " + currentTimeText());

        if (PushManager2.getInstance().getType() != PushService.PushType.MI_PUSH) {
            return;
        }
    }

    // 通知被点击
    @Override
    public void b(Context context, k message) {
        Logger.info("push:%s  小米推送", "xiaomiPush onNotificationMessageClicked:" + message.toString() + "  " + currentTimeText());

        if (PushManager2.getInstance().getType() != PushService.PushType.MI_PUSH) {
            return;
        }
    }

    // 命令结果
    @Override
    public void b(Context context, j cmdMessage) {
        // When another type is active, only the raw command is logged and the state and id below
        // are left alone.
        if (PushManager2.getInstance().getType() != PushService.PushType.MI_PUSH) {
            Logger.info("push:%s  小米推送", "xiaomiPush onCommandResult:" + cmdMessage.toString());
            return;
        }

        String command = cmdMessage.a();
        List<String> arguments = cmdMessage.b();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        if ("register".equals(command)) {
            // An empty uid blocks this too, as TextUtils.isEmpty treats null and empty alike;
            // cmdArg1 can still be null if no arguments came back.
            if (cmdMessage.c() == 0 && !TextUtils.isEmpty(UserSession.getUid())) {
                PushManager2.getInstance().setState(PushService.PushType.MI_PUSH, PushService.PushState.START);
                PushManager2.getInstance().savePushId(PushService.PushType.MI_PUSH, cmdArg1);
            }
        }
    }
}
