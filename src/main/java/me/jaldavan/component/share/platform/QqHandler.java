/*
 * Sends web page and text shares to QQ or QZone through the Tencent SDK, choosing the call by the
 * request's channel. Results return through the host activity's onActivityResult, which
 * ShareRequest forwards here and this class hands to the SDK's UIListenerManager. The QqListener
 * passed at share time relays SDK callbacks to the caller's ShareListener.
 */
package me.jaldavan.component.share.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.tencent.connect.common.UIListenerManager;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;

import me.jaldavan.component.share.ShareChannel;
import me.jaldavan.component.share.ShareListener;
import me.jaldavan.component.share.ShareRequest;
import me.jaldavan.component.share.ShareType;
import me.jaldavan.component.share.image.ShareImage;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.Utils;

/**
 * QQ平台处理类
 */
public class QqHandler extends ShareHandler {

    Tencent tencent;

    QqHandler(Activity activity) {
        super(activity);
        tencent = Tencent.createInstance("",
                activity.getApplicationContext());
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        UIListenerManager.getInstance().onActivityResult(requestCode,
                responseCode, intent, null);
    }

    @Override
    public void share(@NonNull ShareRequest share, @NonNull ShareListener listener) {
        final ShareChannel channel = share.getChannel();
        ShareType shareType = share.getShareType();
        // Web page and text requests build the same bundle of title, summary and target url; only
        // the image handling and the SDK call differ by channel.
        if (shareType == ShareType.SHARE_TYPE_WEB_PAGER
                || shareType == ShareType.SHARE_TYPE_TEXT) {
            Bundle bundle = new Bundle();
            if (channel == ShareChannel.QQ) {
                bundle.putInt("req_type", 1);
                bundle.putString("title", share.getTitle());
                bundle.putString("summary", share.getDescription());
                bundle.putString("targetUrl", share.getUrl());
                ShareImage image = share.getImage();
                // Prefers a local image path, and getFile may first write bitmap or resource
                // images to disk. When no non-empty file results, the image name is sent as a
                // remote url.
                if (image != null) {
                    File file = image.getFile();
                    if (!FileUtils.isEmptyFile(file)) {
                        bundle.putString("imageLocalUrl", file.getAbsolutePath());
                    } else if (image.getName() != null) {
                        bundle.putString("imageUrl", image.getName());
                    }
                }
                bundle.putString("appName", "");
                tencent.shareToQQ(share.getActivity(), bundle, new QqListener(listener, channel));
            } else {
                bundle.putInt("req_type", 1);
                bundle.putString("title", share.getTitle());
                bundle.putString("summary", share.getDescription());
                bundle.putString("targetUrl", share.getUrl());
                ShareImage image = share.getImage();
                if (image != null && image.getName() != null) {
                    bundle.putStringArrayList("imageUrl",
                            Utils.asArrayList(image.getName()));
                } else {
                    bundle.putStringArrayList("imageUrl",
                            Utils.asArrayList("http://"));
                }
                bundle.putString("appName", "");
                tencent.shareToQzone(share.getActivity(), bundle, new QqListener(listener, channel));
            }
        } else if (shareType == ShareType.SHARE_TYPE_IMAGE) {
            // image-only content is not sent to QQ
        } else {
            // Only SHARE_TYPE_NONE reaches here, and it fails through the listener.
            listener.onFailure(share.getChannel(), new IllegalStateException(""));
        }
    }

    /**
     * Adapts the Tencent callbacks to ShareListener and carries the channel, because the SDK
     * callbacks do not report it.
     */
    private class QqListener implements IUiListener {

        ShareListener listener;
        ShareChannel channel;

        public QqListener(ShareListener listener, ShareChannel channel) {
            this.listener = listener;
            this.channel = channel;
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                listener.onCancel(channel);
            }
        }

        @Override
        public void onError(UiError uiError) {
            if (listener != null) {
                // The SDK's error message is wrapped in a plain Throwable; the other UiError
                // fields are not passed on.
                listener.onFailure(channel, new Throwable(uiError.errorMessage));
            }
        }

        @Override
        public void onComplete(Object o) {
            if (listener != null) {
                listener.onSuccess(channel);
            }
        }
    }
}
