/*
 * Base for one platform's share logic, plus a factory that maps channels to handlers.
 * ShareRequest.share asks HandlerFactory for a fresh handler, then calls share with itself and a
 * listener. Later it forwards activity results to onActivityResult.
 */
package me.jaldavan.component.share.platform;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import me.jaldavan.component.share.ShareChannel;
import me.jaldavan.component.share.ShareListener;
import me.jaldavan.component.share.ShareRequest;

/**
 * 分享平台处理抽象
 */
public abstract class ShareHandler {

    /**
     * The activity that created the handler; subclasses use it for SDK calls and cache paths.
     */
    protected Activity activity;

    public abstract void share(@NonNull ShareRequest request,
                               @NonNull ShareListener listener);

    public abstract void onActivityResult(int requestCode,
                                          int resultCode,
                                          Intent data);

    public ShareHandler(Activity activity) {
        this.activity = activity;
    }

    public static class HandlerFactory {

        public static ShareHandler create(Activity activity, ShareChannel channel) {
            ShareHandler handler;
            // Paired channels share a class: WEIXIN and WEIXIN_CIRCLE get WeixinHandler, and QQ
            // and QZONE get QqHandler. Each of these handlers reads the request's channel to pick
            // its target.
            switch (channel) {
                case WEIXIN:
                case WEIXIN_CIRCLE:
                    handler = new WeixinHandler(activity);
                    break;
                case QQ:
                case QZONE:
                    handler = new QqHandler(activity);
                    break;
                case SINA:
                    handler = new SinaHandler(activity);
                    break;
                case SYSTEM:
                    handler = new SystemHandler(activity);
                    break;
                case SMS:
                    handler = new SmsHandler(activity);
                    break;
                default:
                    handler = null;
                    break;
            }
            return handler;
        }
    }

}
