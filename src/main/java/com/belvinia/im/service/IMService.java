/*
 * Starts the IMClient singleton's connection with the stored token and forwards its events to the
 * app as broadcasts limited to this package. Message content goes out under the message action,
 * and every status change goes out under the state action. With no token nothing connects, but the
 * service still returns START_STICKY. onDestroy closes the client.
 */
package com.belvinia.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.belvinia.im.Constact;
import com.belvinia.im.IMClient;
import com.belvinia.im.Message;
import com.belvinia.im.MessageHander;
import com.belvinia.im.StateHander;
import com.belvinia.im.Token;

/**
 * 推送服务（运行在 :IMService 进程）：用保存的token启动 IMClient 长连接，把收到的推送内容和token失效
 * 以广播（Constact.ACTION_RECEVIER_MSG / ACTION_CLIENT_STATE_CHANGE）发给应用的 PushReceiver.
 */
public class IMService extends Service {
    private static final String TAG = "IMService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = Token.getIMToken(this);
        if (!TextUtils.isEmpty(token)) {
            IMClient client = IMClient.getInstance();
            client.addMessageHander(TAG, new MessageHander() {
                @Override
                public void handle(Message message) {
                    // Frames without content are not forwarded.
                    if (message.getContent() != null) {
                        Intent intent = new Intent(Constact.ACTION_RECEVIER_MSG);
                        sendToApp(intent.putExtra(Constact.SDK_INTENT_NAME, message.getContent()));
                    }
                }
            });
            // Every status is broadcast; PushReceiver acts only on the invalid-token one.
            client.addStateHander(new StateHander() {
                @Override
                public void stateChage(int status) {
                    Intent intent = new Intent(Constact.ACTION_CLIENT_STATE_CHANGE);
                    sendToApp(intent.putExtra(Constact.SDK_INTENT_NAME, status));
                }
            });
            client.setToken(token);
        } else {
            Log.i(TAG, "no token");
        }
        return START_STICKY;
    }

    /**
     * 广播限定在本应用的包内（应用的 PushReceiver 在另一个进程）.
     */
    private void sendToApp(Intent intent) {
        // Setting the package makes the broadcast explicit to this app, so receivers in other apps
        // do not get the push content.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        IMClient.getInstance().close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
