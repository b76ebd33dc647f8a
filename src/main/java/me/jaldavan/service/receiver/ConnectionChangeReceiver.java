/*
 * On each broadcast, refreshes the cached network state. When mobile or Wi-Fi is connected and a
 * user is logged in with a non-empty uid, it pauses push, fetches unread chat messages through
 * MessageApi and restarts push for that uid.
 */
package me.jaldavan.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import me.jaldavan.App;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.util.NetworkUtils;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || App.appContext == null) {
            return;
        }

        // This runs before the action check, so the cached network state is refreshed for any
        // intent delivered here, not only CONNECTIVITY_ACTION.
        NetworkUtils.refreshNetworkState(App.appContext);

        String action = intent.getAction();
        if (action == null || !action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            return;
        }

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return;
        }

        // getNetworkInfo returns null when the device does not support that network type, hence
        // the null checks before isConnected.
        NetworkInfo mobNet = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNet = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((mobNet != null && mobNet.isConnected()) || (wifiNet != null && wifiNet.isConnected())) {
            // The uid is captured now as a final, so both callbacks restart push for the same user
            // even if the session changes while the request runs.
            final String uid = UserSession.getUid();
            if (!TextUtils.isEmpty(uid) && UserSession.isLoggedIn()) {
                // Push is paused first and started again once the unread-chat fetch has
                // ended, whether it succeeded or failed.
                PushManager2.getInstance().pause(App.appContext);

                MessageApi api = new MessageApi(App.appContext);
                api.getUnreadChatMessageList(false).startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        PushManager2.getInstance().start(App.appContext, uid);
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean isCancel) {
                        // Unlike onSuccess there is no super call here; push is restarted anyway,
                        // including when the request was cancelled.
                        PushManager2.getInstance().start(App.appContext, uid);
                    }
                });
            }
        }
    }
}
