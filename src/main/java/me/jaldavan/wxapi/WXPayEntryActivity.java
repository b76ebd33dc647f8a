/*
 * Receives the payment result the WeChat client delivers by intent, turns its error code into one
 * call on the static listener the paying screen set, and closes. The listener is shared static
 * state: setPayListener stores it, and onResp clears it before calling it.
 */
package me.jaldavan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调页面（微信客户端支付完成后打开），把结果交给支付页面设置的监听，然后关闭
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /**
     * 支付结果监听，参数为结果来源
     */
    public interface PayListener {
        void onSuccess(String place);

        void onError(String place);

        void onCancel(String place);
    }

    private static PayListener payListener;

    private IWXAPI api;

    /**
     * 设置支付结果监听；页面销毁时传 null 清除
     */
    public static void setPayListener(PayListener listener) {
        payListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // An intent that carries no answer leaves nothing to wait for, so the screen closes.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Applies the same rule to an intent arriving while the screen is already open; setIntent
        // runs first so that getIntent returns the latest intent.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    /**
     * Requests are ignored, since only responses matter here.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    /**
     * The listener is taken before it is called, so one payment reports at most once.
     */
    @Override
    public void onResp(BaseResp resp) {
        PayListener listener = payListener;
        payListener = null;
        if (listener != null) {
            // ERR_OK maps to success, ERR_USER_CANCEL to cancel, and any other code to error. The
            // place passed is "weixin" in every case.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                listener.onSuccess("weixin");
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                listener.onCancel("weixin");
            } else {
                listener.onError("weixin");
            }
        }
        // Closes whether or not a listener was set.
        finish();
    }
}
