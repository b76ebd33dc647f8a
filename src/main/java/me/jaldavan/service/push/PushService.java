/*
 * Base type for push providers. Each subclass reports its PushType and implements start, stop and
 * pause, while the shared state field records whether it is running. PushServiceFactory maps a
 * type to a provider, and PushType converts to and from stored integer codes.
 */
package me.jaldavan.service.push;

import android.content.Context;

import me.jaldavan.service.push.gt.GTPushProvider;
import me.jaldavan.service.push.mi.MiPushProvider;

public abstract class PushService {
    PushState state = PushState.UNSTART;//push启动状态

    public PushService() {
    }

    /**
     * Updates are dropped unless the given type matches this provider, so a callback meant for a
     * replaced provider cannot change the current one's state.
     */
    public void setState(PushType logCode, PushState state) {
        if (logCode != getType()) {
            return;
        }
        this.state = state;
    }

    public PushState getState() {
        return state;
    }

    protected abstract PushType getType();

    //开启push推送
    protected abstract void start(Context context, String uid);

    //关掉推送
    protected abstract void stop(Context context);

    //暂停推送
    protected abstract void pause(Context context);


    public static class PushServiceFactory {
        /**
         * Only MI_PUSH gets the Mi provider. Every other type, including BelviNia and UNKNOWN, falls
         * back to the GT provider.
         */
        public static PushService create(PushType type) {
            if (type == PushType.MI_PUSH) {
                return new MiPushProvider();
            } else {
                return new GTPushProvider();
            }
        }
    }

    public enum PushState {
        START, UNSTART
    }

    public enum PushType {
        UNKNOWN(-1), BelviNia(1), MI_PUSH(2), GT_PUSH(3);

        int code;

        PushType(int code) {
            this.code = code;
        }

        /**
         * Codes 1 to 3 map directly. Any other value, for example -1, yields GT_PUSH, so UNKNOWN
         * is never returned.
         */
        public static PushType fromCode(int code) {
            switch (code) {
                case 1:
                    return BelviNia;
                case 2:
                    return MI_PUSH;
                case 3:
                    return GT_PUSH;
                default:
                    return GT_PUSH;
            }
        }

        public int getCode() {
            return code;
        }
    }
}
