package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.api.a.c;
import com.sina.weibo.sdk.api.a.e;
import com.sina.weibo.sdk.api.a.f;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Stands in for the Weibo SDK's share API, under both the names the app uses (IWeiboShareAPI and
 * the obfuscated com.sina.weibo.sdk.api.a.f); no registry serves the SDK. The Weibo client is
 * not installed here and the web share page cannot be shown, so every share is cancelled: the web
 * sign-in hears onCancel, and a plain share sends the app's response activity (the one that
 * handles ACTION_SDK_REQ_ACTIVITY) a cancel response, which handleWeiboResponse (f.a) reads back.
 */
public class WeiboShareAPIImpl implements IWeiboShareAPI, f {

    /** The action of the app activity that receives share responses. */
    public static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";
    static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    static final String EXTRA_ERR_STR = "_weibo_resp_errstr";
    /** The response code for a share the user cancelled. */
    static final int ERR_CANCEL = 1;

    private final Context context;

    WeiboShareAPIImpl(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public boolean registerApp() {
        return true;
    }

    @Override
    public boolean d() {
        return registerApp();
    }

    @Override
    public boolean isWeiboAppInstalled() {
        return false;
    }

    @Override
    public boolean isWeiboAppSupportAPI() {
        return false;
    }

    @Override
    public int getWeiboAppSupportAPI() {
        return -1;
    }

    @Override
    public boolean sendRequest(final Activity activity, BaseRequest request) {
        // Posted, like the real round trip, so the caller can register its listener first.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ACTION_SDK_REQ_ACTIVITY);
                intent.setPackage(activity.getPackageName());
                intent.putExtra(EXTRA_ERR_CODE, ERR_CANCEL);
                intent.putExtra(EXTRA_ERR_STR, "");
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No activity takes responses, so nobody waits for one.
                }
            }
        });
        return true;
    }

    @Override
    public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo, String token,
                               final WeiboAuthListener authListener) {
        if (authListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    authListener.onCancel();
                }
            });
        }
        return true;
    }

    /**
     * handleWeiboResponse: hands the response an intent carries to the handler.
     *
     * @return whether the intent carried a response
     */
    @Override
    public boolean a(Intent intent, e.a handler) {
        if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
            return false;
        }
        c response = new c();
        response.b = intent.getIntExtra(EXTRA_ERR_CODE, ERR_CANCEL);
        response.c = intent.getStringExtra(EXTRA_ERR_STR);
        handler.a(response);
        return true;
    }
}
