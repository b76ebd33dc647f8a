/*
 * Receives callbacks from the igexin SDK service registered by GTPushProvider. A new client id
 * marks GT_PUSH as START and stores the id through PushManager2. Transmitted payloads are turned
 * into text, handed to PushNotifier and then acknowledged to the SDK. Both of these paths return
 * early when PushManager2's active type is not GT_PUSH, so a late callback leaves another
 * provider's state alone. The remaining callbacks only log.
 */
package me.jaldavan.service.push.gt;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import me.jaldavan.service.push.PushManager2;
import me.jaldavan.service.push.PushNotifier;
import me.jaldavan.service.push.PushService;
import me.jaldavan.util.Logger;

/***
 * 个推接收SDK服务 1.获取cid(设备唯一标示) 2.接受来自个推服务器的消息、命令
 */
public class GTReceiveService extends GTIntentService {

    /**
     * 输出回执命令的结果
     */
    private void logFeedback(FeedbackCmdMessage cmdMessage) {
        // Collects every field of the receipt into one multi-line string, so the whole receipt
        // goes out in a single debug log call.
        String appid = cmdMessage.getAppid();// 应用的appId
        String taskid = cmdMessage.getTaskId();// 任务id
        String actionid = cmdMessage.getActionId();// 执行动作id
        String result = cmdMessage.getResult();// 操作是否成功
        long timestamp = cmdMessage.getTimeStamp();// 时间戳
        String cid = cmdMessage.getClientId();// 第三方应用的cid
        String info = "onReceiveCommandResult -> appid = " + appid
                + "\ntaskid = " + taskid
                + "\nactionid = " + actionid
                + "\nresult = " + result
                + "\ncid = " + cid
                + "\ntimestamp = " + timestamp;

        Logger.debug("push:%s  个推", info);
    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Logger.debug("push:%s  个推", "onReceiveServicePid -> " + pid);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Logger.debug("push:%s  个推", "onReceiveCommandResult -> " + cmdMessage);

        int action = cmdMessage.getAction();

        // Only action 10006 is cast to FeedbackCmdMessage and logged in detail. Other command
        // results are logged above and otherwise ignored, so the cast is not tried on them.
        if (action == 10006) {
            logFeedback((FeedbackCmdMessage) cmdMessage);
        }
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Logger.error("push:%s  个推", "onReceiveClientId -> " + "clientid = " + clientid);

        // Ignore the id when GT_PUSH is not the active type; otherwise the state and the stored id
        // would be written for a provider that is not in use.
        if (PushManager2.getInstance().getType() != PushService.PushType.GT_PUSH) {
            return;
        }

        PushManager2.getInstance().setState(PushService.PushType.GT_PUSH, PushService.PushState.START);
        PushManager2.getInstance().savePushId(PushService.PushType.GT_PUSH, clientid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransData) {
        Logger.debug("push:%s  个推", "onReceiveMessageData");

        if (PushManager2.getInstance().getType() != PushService.PushType.GT_PUSH) {
            return;
        }

        // A null payload is only logged, but the feedback call below runs on both branches, so the
        // message is still acknowledged.
        byte[] payload = gtTransData.getPayload();
        if (payload == null) {
            Logger.error("push:%s  个推", "个推收到 payload = null");
        } else {
            // new String(byte[]) uses the platform default charset, because no charset is passed.
            String payloadStr = new String(payload);
            Logger.debug("push:%s  个推", "个推收到 payload = " + payloadStr);

            PushNotifier.getInstance().handlePushMessage(payloadStr);
        }

        String taskId = gtTransData.getTaskId();
        String messageId = gtTransData.getMessageId();

        // 向个推反馈消息已收到
        PushManager.getInstance().sendFeedbackMessage(context, taskId, messageId, 90001);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {
        Logger.debug("push:%s  个推", "onReceiveOnlineState -> " + (b ? "online" : "offline"));
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {
    }
}
