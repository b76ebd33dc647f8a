/*
 * Holds one share's content, channel, activity and listener, filled through chained setters and
 * then sent by share(). share() installs a logging listener if none was set, checks the channel
 * and activity, and asks ShareHandler.HandlerFactory for a platform handler. It keeps that handler
 * so onActivityResult can forward results to it. Handlers read the fields back through the getters
 * and through getShareType, which decides the kind of message they build.
 */
package me.jaldavan.component.share;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import me.jaldavan.component.share.image.ShareImage;
import me.jaldavan.component.share.platform.ShareHandler;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.Logger;
import me.jaldavan.util.helper.ErrorLogger;

/**
 * 分享内容
 */
public class ShareRequest {

    private Activity activity;
    private ShareChannel channel;
    private String title;
    private String description;
    private String url;
    private ShareImage image;
    private ShareListener listener;

    /**
     * Set only by share(), so activity results arriving before a share are dropped.
     */
    private ShareHandler handler;

    /**
     * Shared fallback that share() installs when the caller gave no listener; it only logs.
     */
    private static ShareListener defaultListener = new ShareListener() {
        @Override
        public void onSuccess(ShareChannel channel) {
            Logger.info("");
        }

        @Override
        public void onFailure(ShareChannel channel, Throwable throwable) {
            Logger.error(throwable, "");
        }

        @Override
        public void onCancel(ShareChannel channel) {
            Logger.info("");
        }
    };

    public ShareRequest(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public ShareRequest setDescription(String subTitle) {
        this.description = subTitle;
        return this;
    }

    public ShareRequest setImage(ShareImage image) {
        this.image = image;
        return this;
    }

    public ShareRequest setListener(ShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareRequest setChannel(ShareChannel channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Must be called from the host activity's onActivityResult after share(), because the QQ
     * handler receives its results this way.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (handler != null) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String getUrl() {
        return url;
    }

    public ShareRequest setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public ShareRequest setUrl(String url) {
        this.url = url;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public ShareImage getImage() {
        return image;
    }

    public ShareListener getListener() {
        return listener;
    }

    public ShareChannel getChannel() {
        return channel;
    }

    /**
     * Checks the fields in a fixed priority: a non-empty url, then a non-null title or
     * description, then an image. For example, url "" with title "Hi" and an image gives
     * SHARE_TYPE_TEXT, since TextUtils.isEmpty treats "" as empty and the image is never checked.
     */
    public ShareType getShareType() {
        if (!TextUtils.isEmpty(url)) {
            return ShareType.SHARE_TYPE_WEB_PAGER;
        }
        if (title != null || description != null) {
            return ShareType.SHARE_TYPE_TEXT;
        }
        if (image != null) {
            return ShareType.SHARE_TYPE_IMAGE;
        }
        return ShareType.SHARE_TYPE_NONE;
    }

    public void share() {
        // The default listener is also stored on the request, so later getListener calls return
        // it.
        ShareListener listener = getListener();
        if (listener == null) {
            setListener(defaultListener);
            listener = defaultListener;
        }
        // A missing channel or activity is only reported; the listener is not called.
        if (getChannel() == null) {
            ErrorLogger.reportMessage("");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            ErrorLogger.reportMessage("");
            return;
        }
        // Only BaseActivity subclasses are checked for destruction; other activities skip this
        // check.
        if (activity instanceof BaseActivity
                && ((BaseActivity) activity).isDestroyed()) {
            listener.onFailure(getChannel(), new IllegalArgumentException(""));
            return;
        }
        // A new handler replaces any earlier one, so only the latest share receives forwarded
        // activity results.
        handler = ShareHandler.HandlerFactory.create(activity, getChannel());
        // An exception from the handler is printed and swallowed; the listener is not told.
        try {
            handler.share(this, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
