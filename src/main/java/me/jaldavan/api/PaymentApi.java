/*
 * Runs the in-app payment flows. Three charge-order tasks share one shape: they send productId,
 * add productType "GIFT" when type is positive, and return cash, orderNo, memberEndTime (0 when
 * absent) and payInfo. The caller passes payInfo and orderNo to payWithWeixin or payWithAlipay,
 * which drive the payment SDK and report through PayCallback. The same orderNo can then be checked
 * with getOrderState, which also updates the stored registration step, member end time and usable
 * gifts. A separate bank page is opened in a WebActivity rather than through a request.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import me.jaldavan.R;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.http.HttpResult;
import me.jaldavan.model.bean.AliPayResult;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.model.bean.PayProductBean;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.WeiXinPayInfo;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.other.WebActivity;
import me.jaldavan.util.Utils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.widget.toast.ToastManager;
import me.jaldavan.wxapi.WXPayEntryActivity;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class PaymentApi extends BaseApi {

    /**
     * onSuccess receives the orderNo that was passed to payWith*. The onFailure message may be an
     * empty string, a short fixed word, or an Alipay memo.
     */
    public interface PayCallback {
        void onSuccess(String orderNo);

        void onFailure(String errorMessage);
    }

    public PaymentApi(Context context) {
        super(context);
    }

    /**
     * 获取会员列表
     */
    public ApiTask getMemberProducts() {
        // Uses default options. On success both arrays are parsed and passed through
        // Utils.copyList before they are stored under "products" and "memberPermList".
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                HttpResult httpResult = newRequester(context).post(buildUrl("product/getMemberProduct.json"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();
                    List<PayProductBean> list = JSON.parseArray(json.optJSONArray("productList").toString(), PayProductBean.class);
                    result.putParcelableList("products", Utils.copyList(list));    // 会员产品列表

                    List<String> memberPermList = JSON.parseArray(json.optJSONArray("memberPermList").toString(), String.class);
                    result.putStringList("memberPermList", Utils.copyList(memberPermList));    //会员权限
                }
                return result;
            }
        };
    }

    /**
     * 获取微信支付定单
     */
    public ApiTask getWeixinChargeOrder(final int productId, final int type) {
        // This uses setShowProgress(false), not setShowLoading, so the loading flag keeps its
        // default.
        RequestOptions options = RequestOptions.create().setShowProgress(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("productId", productId + ""));
                // A positive type marks the product as a gift; zero or a negative type sends no
                // productType.
                if (type > 0) {
                    pairs.add(new NameValuePair("productType", "GIFT"));
                }
                HttpResult httpResult = newRequester(context).post(buildUrl("weixinCharge.json"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();
                    // cash is narrowed from double to float, and memberEndTime falls back to 0
                    // when the server omits it.
                    float realCash = (float) json.optDouble("cash");
                    String chargeOrderNo = json.optString("chargeOrderNo");
                    long memberEndTime = json.optLong("memberEndTime", 0);

                    result.putLong("memberEndTime", memberEndTime);
                    result.putFloat("cash", realCash);
                    result.putString("orderNo", chargeOrderNo);
                    // Only this channel parses payInfo into a WeiXinPayInfo parcelable; the other
                    // channels keep it as a raw string.
                    result.putParcelable("payInfo", JSON.parseObject(json.optJSONObject("payInfo").toString(),
                            WeiXinPayInfo.class));   //支付方信息
                }
                return result;
            }
        };
    }

    /**
     * 获取一网通支付定单
     */
    public ApiTask getAllInOneNetChargeOrder(final int productId, final int type) {
        // Same flow as the WeChat order, but against allInOneNetCharge.json, with payInfo stored
        // as the raw string from the response.
        RequestOptions options = RequestOptions.create().setShowProgress(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("productId", productId + ""));
                if (type > 0) {
                    pairs.add(new NameValuePair("productType", "GIFT"));
                }
                HttpResult httpResult = newRequester(context).post(buildUrl("allInOneNetCharge.json"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();
                    float realCash = (float) json.optDouble("cash");
                    String chargeOrderNo = json.optString("chargeOrderNo");
                    String payInfoString = json.optString("payInfo");
                    long memberEndTime = json.optLong("memberEndTime", 0);

                    result.putLong("memberEndTime", memberEndTime);
                    result.putFloat("cash", realCash);
                    result.putString("orderNo", chargeOrderNo);
                    result.putString("payInfo", payInfoString);   //支付方信息
                }
                return result;
            }
        };
    }

    /**
     * 使用微信支付产品
     */
    public void payWithWeixin(BaseActivity activity, PayCallback callback, WeiXinPayInfo payInfo, String orderNo) {
        // Each PayReq field is copied from the server's WeiXinPayInfo; checkArgs validates them
        // before the request is sent.
        PayReq request = new PayReq();
        request.appId = payInfo.getAppId();
        request.partnerId = payInfo.getPartnerId();
        request.prepayId = payInfo.getPrepayId();
        request.packageValue = payInfo.getPackageValue();
        request.nonceStr = payInfo.getNonceStr();
        request.timeStamp = payInfo.getTimeStamp();
        request.sign = payInfo.getSign();

        IWXAPI wxApi = WXAPIFactory.createWXAPI(activity, null);
        // The app id is registered on the new IWXAPI before the install and API-support checks
        // run.
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
        if (!(wxApi.isWXAppInstalled())) {
            // onFailure("") is sent and a toast is shown only when a callback is given; with a
            // null callback the method just returns silently.
            if (callback != null) {
                callback.onFailure("");
                ToastManager.showErrorRes(R.string.toast_noinstall_wx_error);
            }
            return;
        }

        if (!(wxApi.isWXAppSupportAPI())) {
            if (callback != null) {
                callback.onFailure("");
                ToastManager.showErrorRes(R.string.toast_nosupport_wx_error);
            }
            return;
        }

        // 微信支付结果回调
        WXPayEntryActivity.setPayListener(new WXPayEntryActivity.PayListener() {
            @Override
            public void onSuccess(String place) {
                if (callback != null) {
                    callback.onSuccess(orderNo);
                }
            }

            @Override
            public void onError(String place) {
                if (callback != null) {
                    callback.onFailure("错误");
                }
            }

            @Override
            public void onCancel(String place) {
                if (callback != null) {
                    callback.onFailure("取消");
                }
            }
        });

        // checkArgs runs first, but sendReq is still called when it fails; failure is reported if
        // either step is false.
        final boolean check = request.checkArgs();
        boolean sendReq = wxApi.sendReq(request);
        if (!(check && sendReq)) {
            if (callback != null) {
                callback.onFailure("");
                ToastManager.showErrorRes(R.string.toast_pay_wx_error);
            }
        }
    }

    /**
     * Alipay order task: identical to the one-net order except for the endpoint, with payInfo kept
     * as a raw order string.
     */
    public ApiTask getAlipayCharge(final int productId, final int type) {
        RequestOptions options = RequestOptions.create().setShowProgress(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("productId", productId + ""));
                if (type > 0) {
                    pairs.add(new NameValuePair("productType", "GIFT"));
                }
                HttpResult httpResult = newRequester(context).post(buildUrl("alipayCharge.json"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();
                    float realCash = (float) json.optDouble("cash");
                    String chargeOrderNo = json.optString("chargeOrderNo");
                    String payInfoString = json.optString("payInfo");
                    long memberEndTime = json.optLong("memberEndTime", 0);

                    result.putLong("memberEndTime", memberEndTime);
                    result.putFloat("cash", realCash);
                    result.putString("orderNo", chargeOrderNo);
                    result.putString("payInfo", payInfoString);   //支付方信息
                }
                return result;
            }
        };
    }


    public void payWithAlipay(final Activity activity, final PayCallback callback, final String orderInfo, final String orderNo) {
        // PayTask.pay blocks until Alipay finishes, so it runs off the main thread on a newly
        // created cached pool for each call.
        new AsyncTask<Integer, Integer, AliPayResult>() {
            @Override
            protected AliPayResult doInBackground(Integer... params) {
                String tradeResult = new PayTask(activity).pay(orderInfo, true);
                return new AliPayResult(tradeResult);
            }

            @Override
            protected void onPostExecute(AliPayResult resultObj) {
                // Only the status string "9000" counts as success; any other status yields
                // onFailure with the memo, or "" when the memo is empty.
                if (TextUtils.equals(resultObj.getResultStatus(), "9000")) {
                    if (callback != null) {
                        callback.onSuccess(orderNo);
                    }
                } else if (callback != null) {
                    callback.onFailure(StringUtils.isNotEmpty(resultObj.getMemo()) ? resultObj.getMemo() : "");
                }
                super.onPostExecute(resultObj);
            }
        }.executeOnExecutor(Executors.newCachedThreadPool());
    }

    /**
     * 获取认证产品信息
     */
    public ApiTask getAuthProduct(boolean showLoading) {
        // The single "product" object is parsed into a PayProductBean and stored under "product".
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                HttpResult httpResult = newRequester(context).post(buildUrl("product/getAuthProduct.json"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();
                    PayProductBean product = JSON.parseObject(json.optJSONObject("product").toString(), PayProductBean.class);
                    result.putParcelable("product", product);
                }
                return result;
            }
        };
    }

    /**
     * 招商银行支付
     */
    public void openCmbPayPage(Activity from, String jsonRequestData, int requestCode) {
        // Sends no API request: the JSON request data is posted as one form field to the bank's
        // payment page, opened in a secure WebActivity with the caller's requestCode.
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new NameValuePair("jsonRequestData", jsonRequestData));
        WebActivity.openSecure(from, "https://netpay.cmbchina.com/netpayment/BaseHttp.dll?MB_EUserPay", "", pairs, requestCode);
    }

    /**
     * 验证身份证号码是否存在
     *
     * @param idCard 身份证号码
     */
    public ApiTask verifyIdentityExists(final String idCard) {
        // Default options; the ID number is sent, and the outcome is carried only by result's
        // status.
        RequestOptions options = RequestOptions.create();
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("idCard", idCard));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/verifyIdentityExist.json"), pairs);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * 查询订单状态
     */
    public ApiTask getOrderState(final String orderNo, boolean showLoading) {
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("orderNo", orderNo));
                HttpResult httpResult = newRequester(context).post(buildUrl("pay/getOrderState.json"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();

                    // When the order response includes a registration step, it replaces the one
                    // saved in UserSession.
                    if (json.has("step")) {
                        JSONObject jsonObject = json.optJSONObject("step");
                        RegStep regStep = JSON.parseObject(jsonObject.toString(), RegStep.class);
                        UserSession.saveRegStep(regStep);
                    }

                    // optBoolean gives false when "result" is missing, so an absent field reads as
                    // not paid.
                    boolean paySuccess = json.optBoolean("result");
                    result.putBoolean("paySuccess", paySuccess);

                    if (json.has("memberEndTime")) {
                        // The stored user is reloaded, given the new member end time, and saved
                        // back, so other screens see the extended membership.
                        User user = UserSession.getUser();
                        user.setMemberEndTime(json.optLong("memberEndTime"));
                        UserSession.saveUser(user);
                    }

                    if (json.has("usableGifts")) {
                        // 将字段 giftId 改名为 id 以对应 GiftBean
                        String gifts = json.optJSONArray("usableGifts").toString()
                                .replaceAll("\"giftId\"", "\"id\"");
                        List<GiftBean> list = JSON.parseArray(gifts, GiftBean.class);
                        result.putParcelableList("usableGifts", Utils.copyList(list));
                    }
                }

                return result;
            }
        };
    }
}
