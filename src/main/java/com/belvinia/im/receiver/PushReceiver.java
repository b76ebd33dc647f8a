/*
 * Base broadcast receiver that sorts broadcasts by action. A message broadcast passes its string
 * extra to receiveMsg. A state-change broadcast calls invalidToken only when its int extra equals
 * the invalid-token type. Both hooks only log here, and subclasses override them.
 */
package com.belvinia.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belvinia.im.Constact;
import com.belvinia.im.config.Constant;

/**
 * 应用接收推送的广播接收者：IMService 发来的推送内容交给 receiveMsg，token失效交给 invalidToken；
 * 应用继承它并在清单中注册两个 Constact 广播.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = "PushReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Constact.ACTION_RECEVIER_MSG.equals(action)) {
            receiveMsg(intent.getStringExtra(Constact.SDK_INTENT_NAME), context);
        } else if (Constact.ACTION_CLIENT_STATE_CHANGE.equals(action)
                && intent.getIntExtra(Constact.SDK_INTENT_NAME, 0) == Constant.MESSAGE_TYPE_INVALID_TOKEN) {
            invalidToken(context);
        }
    }

    /**
     * token失效，应用应重新获取token并调用 IMPush.setToken.
     */
    public void invalidToken(Context context) {
        Log.i(TAG, "invalidToken");
    }

    /**
     * 收到推送内容（JSON字符串）.
     */
    public void receiveMsg(String msg, Context context) {
        Log.i(TAG, "receiveMsg");
    }
}
