/*
 * Singleton facade that picks a push provider from a stored type code and forwards start, pause,
 * stop and state calls to it, while keeping the device's push id bound on the server. The type is
 * read lazily from preferences and cached in pushType. initService builds the matching provider
 * through PushServiceFactory and holds it in service. setPushType saves a new type, swaps the
 * provider and can start it. savePushId and clearPushId track the last bound id under the same
 * preference group.
 */
package me.jaldavan.service.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import me.jaldavan.App;
import me.jaldavan.api.DeviceApi;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.PrefsUtils;

public final class PushManager2 extends PushService {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads see a
     * fully built instance.
     */
    private static volatile PushManager2 instance;

    private PushService service;
    private PushType pushType;

    private PushManager2() {
    }

    public static void clearPushId(boolean isUnbind) {
        Logger.logf("clearPushId: unbind:%s", isUnbind);
        if (isUnbind) {
            String token = UserSession.getToken();
            if (token != null) {
                DeviceApi.unbindDevice(token);
            }
        }
        // Storing an empty id means the next non-empty id passed to savePushId never matches it,
        // so that id is bound again.
        PrefsUtils.putString("PushManager", "pushID", "");
    }

    public static PushManager2 getInstance() {
        if (instance == null) {
            synchronized (PushManager2.class) {
                if (instance == null) {
                    PushManager2 created = new PushManager2();
                    // getType returns UNKNOWN rather than null while service is unset, so a new
                    // instance goes on to initService.
                    if (created.getType() != null) {
                        created.initService();
                    }
                    instance = created;
                }
            }
        }
        return instance;
    }

    private void initService() {
        String msg;
        PushType type = getPushType();
        if (type == null) {
            msg = "控制器类型为空";
        } else {
            // The old provider is stopped only when the type changes, but a new provider is
            // created either way.
            if (service != null && service.getType() != type) {
                service.stop(App.appContext);
            }
            service = PushService.PushServiceFactory.create(type);
            msg = "当前选择推送服务类型:" + service.getType();
        }
        Logger.log(msg);
    }

    @Override
    public final PushType getType() {
        return service == null ? PushType.UNKNOWN : service.getType();
    }

    @Override
    public final void pause(Context context1) {
        Context context = DensityUtils.resolveContext(context1);
        if (service == null) {
            return;
        }
        service.pause(context);
        Log.i("push", "pushmanager pausePush " + service.getType());
    }

    @Override
    public final void start(Context context1, String uid) {
        Context context = DensityUtils.resolveContext(context1);
        if (service == null) {
            return;
        }
        service.start(context, uid);
        Log.i("push", "pushmanager startPush " + service.getType());
    }

    public final synchronized void savePushId(PushType type, String pushId) {
        Logger.logf("startPushSuccess: pushID(%s)", pushId);
        if (TextUtils.isEmpty(pushId)) {
            return;
        }

        // Binding is skipped when the id equals the stored one, so repeated callbacks with the
        // same id make one server call.
        String oldPushId = PrefsUtils.getString2("PushManager", "pushID", null);
        if (pushId.equals(oldPushId)) {
            return;
        }
        PrefsUtils.putString("PushManager", "pushID", pushId);
        // The code sent is the active provider's type, not the type argument.
        DeviceApi.bindDevice(getType().getCode(), pushId);
    }

    @Override
    public void setState(PushType type, PushState state) {
        service.setState(type, state);
    }

    public void setPushType(PushType type, boolean isStart) {
        if (type == null) {
            return;
        }

        if (this.pushType == type) {
            return;
        }
        this.pushType = type;
        PrefsUtils.putInt("PushManager", "pushType", pushType.getCode());
        initService();

        // A freshly created provider starts in UNSTART, so this normally starts it with the app
        // context and the session uid.
        if (isStart && !isStarted()) {
            start(App.appContext, UserSession.getUid());
        }
    }

    @Override
    public PushState getState() {
        return service.getState();
    }

    @Override
    public final void stop(Context context1) {
        Context context = DensityUtils.resolveContext(context1);
        if (service == null) {
            return;
        }
        service.stop(context);
        Log.i("push", "pushmanager endPush " + service.getType());
    }

    public PushType getPushType() {
        if (pushType != null) {
            return pushType;
        }
        // A missing preference yields -1, which fromCode maps to GT_PUSH.
        pushType = PushType.fromCode(PrefsUtils.getInt2("PushManager", "pushType", -1));
        return pushType;
    }

    public final boolean isStarted() {
        if (service == null) {
            return false;
        }
        return service.getState() == PushService.PushState.START;
    }

}
