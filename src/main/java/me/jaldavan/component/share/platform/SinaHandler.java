/*
 * Sends shares to Weibo through the Weibo SDK and relays the outcome to the caller. share picks a
 * route from whether the Weibo app is installed and what API level it reports. Newer clients get a
 * multi-message with text and an optional image; older clients get a single text or image message.
 * When the app is missing, a stored OAuth token goes with the request, and any token the SDK
 * returns is saved. After a send, this handler registers itself with SinaActivity and forwards
 * that activity's callback to the caller's listener.
 */
package me.jaldavan.component.share.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import me.jaldavan.component.share.ShareChannel;
import me.jaldavan.component.share.ShareListener;
import me.jaldavan.component.share.ShareRequest;
import me.jaldavan.component.share.ShareType;
import me.jaldavan.component.share.image.ShareImage;
import me.jaldavan.component.share.other.SinaActivity;

/**
 * 新浪微博分享处理类
 */
public class SinaHandler extends ShareHandler implements ShareListener {

    private IWeiboShareAPI weiboApi;
    /**
     * The caller's listener, stored only after a request was sent; the ShareListener overrides
     * relay to it.
     */
    private ShareListener listener;

    /**
     * Persists the OAuth token fields in a private SharedPreferences file, one key per field.
     */
    private static class SinaTokenStore {

        /**
         * Returns null only for a null context; missing keys give a token with empty strings and a
         * zero expiry.
         */
        public static Oauth2AccessToken loadToken(Context context) {
            if (context == null) {
                return null;
            }
            Oauth2AccessToken token = new Oauth2AccessToken();
            SharedPreferences pref = context.getSharedPreferences(
                    "com_weibo_sdk_android", Context.MODE_PRIVATE);
            token.setUid(pref.getString("uid", ""));
            token.setToken(pref.getString("access_token", ""));
            token.setRefreshToken(pref.getString("refresh_token", ""));
            token.setExpiresTime(pref.getLong("expires_in", 0));
            return token;
        }

        public static void saveToken(Context context, Oauth2AccessToken token) {
            if (context == null || token == null) {
                return;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences(
                    "com_weibo_sdk_android", Context.MODE_PRIVATE).edit();
            editor.putString("uid", token.getUid());
            editor.putString("access_token", token.getToken());
            editor.putString("refresh_token", token.getRefreshToken());
            editor.putLong("expires_in", token.getExpiresTime());
            // commit writes synchronously, so the token is stored when this returns.
            editor.commit();
        }
    }

    private boolean shareWithAuth(ShareRequest share, ShareListener listener,
                                  AuthInfo auth, String token) {
        // The text joins title, description and url with spaces, so a null part shows as "null".
        // The image is attached only if ImageObject.checkArgs accepts it, so a rejected image
        // still leaves a text share.
        final WeiboMultiMessage message = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = share.getTitle() + " " + share.getDescription() + " " + share.getUrl();
        message.textObject = textObject;
        ShareImage image = share.getImage();
        Bitmap bitmap = null;
        if (image != null) {
            // A decoded bitmap is preferred; the file path is tried only when no bitmap comes
            // back.
            bitmap = image.getBitmap();
        }
        ImageObject imageObject = new ImageObject();
        if (bitmap != null) {
            imageObject.setImageObject(bitmap);
        } else if (image != null && image.getFile() != null) {
            imageObject.imagePath = image.getFile().getAbsolutePath();
        }
        if (imageObject.checkArgs()) {
            message.imageObject = imageObject;
        }
        // On invalid content the caller gets a failure, and false tells share to stop before
        // registering for callbacks.
        if (!message.checkArgs()) {
            listener.onFailure(share.getChannel(), new IllegalStateException(""));
            return false;
        }
        final SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds serves as the transaction id.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = message;
        // With auth info and a token, the auth-aware sendRequest is used. Its listener only saves
        // a returned token and ignores auth errors and cancels.
        if (auth != null && token != null) {
            weiboApi.sendRequest(activity, request, auth, token, new WeiboAuthListener() {
                @Override
                public void onComplete(Bundle bundle) {
                    Oauth2AccessToken authInfo = Oauth2AccessToken.parseAccessToken(bundle);
                    SinaTokenStore.saveToken(activity.getApplicationContext(), authInfo);
                }

                @Override
                public void onWeiboException(WeiboException wbConnectErrorMessage) {

                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            weiboApi.sendRequest(activity, request);
        }
        // True means the request was handed to the SDK, not that the share succeeded.
        return true;
    }

    private boolean shareWithoutAuth(ShareRequest share, ShareListener listener) {
        return shareWithAuth(share, listener, null, null);
    }

    /**
     * Builds the single-message form: text for web page and text requests, an image for image-only
     * requests. For SHARE_TYPE_NONE, mediaObject stays unset and message.checkArgs decides.
     */
    private boolean shareLegacy(ShareRequest share, ShareListener listener) {
        WeiboMessage message = new WeiboMessage();
        ShareType shareType = share.getShareType();
        if (shareType == ShareType.SHARE_TYPE_WEB_PAGER
                || shareType == ShareType.SHARE_TYPE_TEXT) {
            TextObject textObject = new TextObject();
            textObject.text = share.getTitle() + " " + share.getDescription() + " " + share.getUrl();
            message.mediaObject = textObject;
        } else if (shareType == ShareType.SHARE_TYPE_IMAGE) {
            ShareImage image = share.getImage();
            Bitmap bitmap = null;
            if (image != null) {
                bitmap = image.getBitmap();
            }
            ImageObject imageObject = new ImageObject();
            if (bitmap != null) {
                imageObject.setImageObject(bitmap);
            } else if (image != null && image.getFile() != null) {
                imageObject.imagePath = image.getFile().getAbsolutePath();
            }
            if (imageObject.checkArgs()) {
                message.mediaObject = imageObject;
            }
        }
        if (!message.checkArgs()) {
            listener.onFailure(share.getChannel(), new IllegalStateException(""));
            return false;
        }
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = message;
        // Unlike the multi-message path, the SDK's own boolean result decides whether share goes
        // on to register for callbacks.
        return weiboApi.sendRequest(activity, request);
    }

    public SinaHandler(Activity activity) {
        super(activity);
        weiboApi = WeiboShareSDK.createWeiboAPI(activity, "");
        weiboApi.registerApp();
    }

    /**
     * Nothing to forward here: the Weibo result arrives through SinaActivity, which calls this
     * handler's ShareListener methods.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    @Override
    public void share(@NonNull ShareRequest share, @NonNull ShareListener listener) {
        // Without the Weibo app, the stored token, or an empty string when none loads, goes with
        // the auth-aware send.
        if (!isInstalled()) {
            AuthInfo auth = new AuthInfo(
                    share.getActivity(), "",
                    "", "");
            Oauth2AccessToken token = SinaTokenStore.loadToken(
                    share.getActivity().getApplicationContext());
            String tokenStr = "";
            if (token != null) {
                tokenStr = token.getToken();
            }
            if (!shareWithAuth(share, listener, auth, tokenStr)) {
                return;
            }
        } else {
            if (!isSupported()) {
                listener.onFailure(share.getChannel(), new IllegalStateException("你的微博版本不支持分享"));
                return;
            }
        }
        // Both branches above continue here unless they returned. A reported API level of 10351 or
        // more selects the multi-message path; anything lower uses the legacy single message.
        if (weiboApi.getWeiboAppSupportAPI() >= 10351) {
            if (!shareWithoutAuth(share, listener)) {
                return;
            }
        } else {
            if (!shareLegacy(share, listener)) {
                return;
            }
        }
        // Reached only after a send was accepted; a failed send returns earlier and never
        // registers with SinaActivity.
        this.listener = listener;
        SinaActivity.setCallback(this);
    }

    /**
     * All three callbacks relay in the same way and call SinaActivity.clearCallback even when no
     * listener was stored.
     */
    @Override
    public void onSuccess(ShareChannel channel) {
        if (listener != null) {
            listener.onSuccess(channel);
        }
        SinaActivity.clearCallback(this);
    }

    @Override
    public void onFailure(ShareChannel channel, Throwable throwable) {
        if (listener != null) {
            listener.onFailure(channel, throwable);
        }
        SinaActivity.clearCallback(this);
    }

    public boolean isSupported() {
        return weiboApi.isWeiboAppSupportAPI();
    }

    @Override
    public void onCancel(ShareChannel channel) {
        if (listener != null) {
            listener.onCancel(channel);
        }
        SinaActivity.clearCallback(this);
    }

    public boolean isInstalled() {
        return weiboApi.isWeiboAppInstalled();
    }

}
