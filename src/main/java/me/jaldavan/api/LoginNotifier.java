package me.jaldavan.api;

import me.jaldavan.App;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.service.push.PushManager2;

/**
 * 登录成功后的通知：按新账号刷新本地前缀并启动推送
 */
public class LoginNotifier {

    private LoginNotifier() {
    }

    /**
     * Called once a login or a re-login has stored the new session; the match state is keyed by
     * uid, so its prefix is rebuilt before push starts for the new account.
     */
    public static void notifyLogin() {
        MatchApi.updatePrefix();
        String uid = UserSession.getUid();
        if (uid != null && uid.length() > 0) {
            PushManager2.getInstance().start(App.appContext, uid);
        }
    }
}
