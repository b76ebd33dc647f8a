/*
 * Sends a share to WeChat chats or Moments through the WeChat SDK. share checks that the app is
 * installed and supports the API, then turns the request's share type into a web page, text or
 * image object. It wraps that object in a message with title, description and an optional
 * thumbnail, and sends it with a scene chosen by channel. Only the checks before sendReq fail
 * through the listener; this class reports no outcome after sending.
 */
package me.jaldavan.component.share.platform;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

import me.jaldavan.component.share.ShareListener;
import me.jaldavan.component.share.ShareRequest;
import me.jaldavan.component.share.ShareChannel;
import me.jaldavan.component.share.ShareType;
import me.jaldavan.component.share.image.ShareImage;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.util.BitmapUtils;

/**
 * 微信平台处理类
 */
public class WeixinHandler extends ShareHandler {

    private IWXAPI api;

    WeixinHandler(Activity activity) {
        super(activity);
        api = WXAPIFactory.createWXAPI(activity, "");
        api.registerApp("");
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {

    }

    @Override
    public void share(@NonNull ShareRequest share, @NonNull ShareListener listener) {
        if (!isInstalled()) {
            listener.onFailure(share.getChannel(), new IllegalStateException("你还没有安装微信"));
            return;
        } else if (!isSupported()) {
            listener.onFailure(share.getChannel(), new IllegalStateException("你的微信版本不支持分享"));
            return;
        }
        ShareType shareType = share.getShareType();
        ShareImage shareImage = share.getImage();
        Bitmap image = null;
        if (shareImage != null) {
            // The bitmap is decoded for every share type, because it also serves as the message
            // thumbnail below.
            image = shareImage.getBitmap();
        }
        WXMediaMessage.IMediaObject mediaObject = null;
        WXImageObject imgObj = null;
        if (shareType == ShareType.SHARE_TYPE_WEB_PAGER) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = share.getUrl();
            mediaObject = webpage;
        } else if (shareType == ShareType.SHARE_TYPE_TEXT) {
            WXTextObject text = new WXTextObject();
            // Title and description are concatenated with no separator.
            text.text = share.getTitle() + share.getDescription();
            mediaObject = text;
        } else if (shareType == ShareType.SHARE_TYPE_IMAGE) {
            // Image sources are tried in order: bitmap, then local file path, then the name as a
            // remote url. If none yields an object that passes checkArgs, the share fails.
            if (image != null) {
                imgObj = new WXImageObject(image);
            } else {
                if (shareImage != null && shareImage.getFile() != null) {
                    imgObj = new WXImageObject();
                    imgObj.imagePath = shareImage.getFile().getAbsolutePath();
                } else if (shareImage != null && shareImage.getName() != null) {
                    imgObj = new WXImageObject();
                    imgObj.imageUrl = shareImage.getName();
                }
            }
            if (imgObj == null || !imgObj.checkArgs()) {
                listener.onFailure(share.getChannel(), new IllegalStateException(""));
                return;
            }
            mediaObject = imgObj;
        }
        // Only SHARE_TYPE_NONE reaches here with a null object.
        if (mediaObject == null) {
            listener.onFailure(share.getChannel(), new IllegalStateException(""));
            return;
        }
        WXMediaMessage message = new WXMediaMessage();
        // Prefixing "" turns a null title or description into the text "null" rather than a null
        // field.
        message.title = "" + share.getTitle();
        message.mediaObject = mediaObject;
        message.description = "" + share.getDescription();
        if (image != null) {
            // An image is shrunk only when both sides exceed 300. For example, 800x600 gets a
            // thumbnail from BitmapUtils.createThumbnail, cached under a name taken from the
            // bitmap's toString, while 800x200 is attached as is.
            if (image.getHeight() > 300 && image.getWidth() > 300) {
                File cache = new File(CacheUtil.getCacheFile(activity, image.toString()));
                message.setThumbImage(BitmapUtils.createThumbnail(image, cache, 300f));
            } else {
                message.setThumbImage(image);
            }
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = message;
        // WEIXIN goes to a chat session; any other channel, which from the factory means
        // WEIXIN_CIRCLE, goes to the timeline.
        req.scene = share.getChannel() == ShareChannel.WEIXIN
                ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
    }

    /**
     * Whether the WeChat client supports the share API.
     *
     * @return true if it supports
     */
    public boolean isSupported() {
        return api.isWXAppSupportAPI();
    }

    /**
     * Whether the WeChat client is installed.
     *
     * @return true if it is installed
     */
    public boolean isInstalled() {
        return api.isWXAppInstalled();
    }
}
