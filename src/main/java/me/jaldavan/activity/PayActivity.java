/*
 * Shows the price of a paid package and takes the user through paying for it. regPay is the state
 * everything shares: it is filled from the "PayProduct" intent extra or loaded from the server,
 * and it must be non-null before either dialog is shown, because both read its price or id. The
 * confirm button opens dialog 3, where the user picks Alipay or WeChat, and that dialog requests
 * an order. When the order's cash differs from the shown price, dialog 4 asks the user to confirm
 * the new amount before the payment call. A successful payment, reported through payListener,
 * finishes the activity with RESULT_OK.
 */
package me.jaldavan.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.analytics.TrackerEvent;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.PayApi;
import me.jaldavan.entity.PayProduct;
import me.jaldavan.entity.WeiXinPayInfo;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.AlertDialog;

/**
 * 套餐显示 支付
 */
public class PayActivity extends BaseActivity
{
    /**
     * Confirm button; while the soft keyboard is open it is moved up so it stays visible.
     */
    private View mBtnOk;

    private TextView mTvOriginalPrice;

    private TextView mTvPrice;

    private PayApi payApi;

    /**
     * Product being paid for. It stays null until the intent extra or a server response supplies
     * it, and onClickOk checks it before opening dialog 3.
     */
    private PayProduct regPay = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        payApi = new PayApi(mContext);

        initLayout();

        // Moves mBtnOk up by the keyboard height over 300 ms when the keyboard opens, and back to
        // 0 when it closes.
        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                ViewUtils.translationAnimator(mBtnOk, 1, mBtnOk.getTranslationY(), -softInputHeight, 300);
            }

            @Override
            public void onSoftInputHidden() {
                ViewUtils.translationAnimator(mBtnOk, 1, mBtnOk.getTranslationY(), 0, 300);
            }
        });

        // Runs after initLayout because setData writes into the TextViews that initLayout looks
        // up.
        parseData();
    }

    // 如果不是从套餐选择页面过来的，则加载套餐
    private void parseData() {
        PayProduct payProduct = getIntent().getParcelableExtra("PayProduct");
        if (payProduct == null) {
            // No product came in the intent, so the "regPay" parcelable from the server response
            // becomes regPay and fills the price views.
            payApi.getAuthProduct(false).exec(new BaseCallBack() {
                @Override
                public void onComplete(ApiResult apiResult) {
                    super.onComplete(apiResult);
                    regPay = (PayProduct) apiResult.getParcelable("regPay");
                    setData(regPay);
                }
            });
        } else {
            regPay = payProduct;
            setData(regPay);
        }
    }

    private void setData(PayProduct payProduct) {
        // The old price is prefixed with ￥ and struck through, so it reads as the price before the
        // discount.
        mTvOriginalPrice.setText("￥" + payProduct.getOriginalPrice());
        mTvOriginalPrice.getPaint().setFlags(mTvOriginalPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // The price float is turned into text by concatenation, so 9.9f becomes "9.9" inside the
        // auth_price string.
        SpannableString price = new SpannableString(getString(R.string.auth_price, payProduct.getPrice() + ""));
        // Characters from index 4 to the end are drawn at 16dp (the true flag means dip units), so
        // the first four characters of the formatted text keep the view's own size.
        price.setSpan(new AbsoluteSizeSpan(16, true), 4, price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvPrice.setText(price);
    }

    private void initLayout()
    {
        mBtnOk         = findViewById(R.id.btn_next);
        mTvOriginalPrice = (TextView) findViewById(R.id.tv_original_price);
        mTvPrice         = (TextView) findViewById(R.id.tv_price);

        // On screens under 1000 px tall the tip text is hidden.
        if (ViewUtils.getScreenHeight() < 1000)
        { // 如果高度小于1000 不显示提示
            findViewById(R.id.tv_tip).setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TrackerEvent.startService(this, false);
        overridePendingTransitionBottomBack();
    }

    /**
     * Dialog 3 needs a price and an id, so when regPay is still null it is loaded first and the
     * dialog is shown from the callback.
     */
    public void onClickOk(View v) {
        ViewUtils.preventMultipleClicks(v);
        TrackerEvent.startService(this, true);
        if (regPay != null) {
            this.showDialog(3);
        } else {
            payApi.getAuthProduct(true).exec(new BaseCallBack() {
                @Override
                public void onComplete(ApiResult apiResult) {
                    super.onComplete(apiResult);
                    regPay = (PayProduct) apiResult.getParcelable("regPay");
                    setData(regPay);
                    PayActivity.this.showDialog(3);
                }
            });
        }
    }

    @Override
    @Nullable
    protected Dialog onCreateDialog(int id, final Bundle args) {
        // Dialog 4 is shown only when the server's order amount differs from the displayed price.
        // Its args hold payType (0 for Alipay, 1 for WeChat), orderNo, and payInfo, which is a
        // String for Alipay and a WeiXinPayInfo for WeChat.
        if (id == 4) {
            Dialog dialog = new me.jaldavan.view.AlertDialog(mContext) {
                @Override
                public View onCreateView(ViewGroup parent) {
                    ViewGroup rootView = (ViewGroup) LayoutInflater.from(PayActivity.this.mContext).inflate(R.layout.dialog_weixin_pay, parent, false);
                    TextView tvPrice = (TextView) rootView.findViewById(R.id.tv_price);
                    String priceStr = regPay.getPrice() + "";
                    SpannableString price = new SpannableString(PayActivity.this.getString(R.string.auth_price_hint, priceStr));
                    // Finds the first place the price text occurs in the hint and colours it
                    // 0xFFFB5233. For example, with priceStr "25.0" the span covers those four
                    // characters.
                    int start = price.toString().indexOf(priceStr);
                    price.setSpan(new ForegroundColorSpan(0xFFFB5233), start, start + priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    tvPrice.setText(price);
                    return rootView;
                }

                @Override
                public void onConfirm(View v) {
                    int payType = args.getInt("payType");
                    String orderNo = args.getString("orderNo");
                    // Other payType values start no payment, but the dialog's own confirm still
                    // runs.
                    if (payType == 0) {
                        String payInfo = args.getString("payInfo");
                        payApi.callAliPay(PayActivity.this.mContext, payListener, payInfo, orderNo);
                    } else if (payType == 1) {
                        WeiXinPayInfo payInfo = args.getParcelable("payInfo");
                        payApi.callWeiXinPay(PayActivity.this.mContext, payListener, payInfo, orderNo);
                    }
                    super.onConfirm(v);
                }
            };
            return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                dialog = new me.jaldavan.view.AlertDialog(mContext) {
                    @Override
                    public View onCreateView(ViewGroup parent) {
                        ViewGroup rootView = (ViewGroup) LayoutInflater.from(PayActivity.this.mContext).inflate(R.layout.dialog_pay_mode, parent, false);
                        TextView tvPrice = (TextView) rootView.findViewById(R.id.tv_price);
                        tvPrice.setText(regPay.getPrice() + "元");
                        return rootView;
                    }

                    @Override
                    public void onConfirm(View v) {
                        // Radio index 0 requests an Alipay order and index 1 a WeChat order. Any
                        // other index only runs the dialog's own confirm.
                        if (getRadioIndex() == 0) {
                            payApi.getAliPayOrder(regPay.getId()).exec(new BaseCallBack() {
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    final String payInfo = apiResult.getString("payInfo");
                                    final String orderNo = apiResult.getString("orderNo");
                                    float cash = apiResult.getFloat("cash");
                                    // The float comparison is exact. For example, if 30.0 is shown
                                    // and the server returns 25.0, regPay and the page are updated
                                    // to 25.0 and dialog 4 asks for confirmation; if the values
                                    // match, payment starts straight away.
                                    if (cash != regPay.getPrice()) {
                                        regPay.setPrice(cash);
                                        setData(regPay);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("payType", 0);
                                        bundle.putString("orderNo", orderNo);
                                        bundle.putString("payInfo", payInfo);
                                        PayActivity.this.removeDialog(4);
                                        PayActivity.this.showDialog(4, bundle);
                                    } else {
                                        payApi.callAliPay(PayActivity.this.mContext, payListener, payInfo, orderNo);
                                    }
                                }
                            });
                        } else if (getRadioIndex() == 1) {
                            // Same flow as the Alipay branch, except payInfo is a WeiXinPayInfo
                            // parcelable and payType 1 is stored for dialog 4.
                            payApi.getWinXinPayOrder(regPay.getId()).exec(new BaseCallBack() {
                                @Override
                                public void onComplete(ApiResult apiResult) {
                                    super.onComplete(apiResult);
                                    final WeiXinPayInfo payInfo = (WeiXinPayInfo) apiResult.getParcelable("payInfo");
                                    final String orderNo = apiResult.getString("orderNo");
                                    float cash = apiResult.getFloat("cash");
                                    if (cash != regPay.getPrice()) {
                                        regPay.setPrice(cash);
                                        setData(regPay);
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("payType", 1);
                                        bundle.putString("orderNo", orderNo);
                                        bundle.putParcelable("payInfo", payInfo);
                                        PayActivity.this.removeDialog(4);
                                        PayActivity.this.showDialog(4, bundle);
                                    } else {
                                        payApi.callWeiXinPay(PayActivity.this.mContext, payListener, payInfo, orderNo);
                                    }
                                }
                            });
                        }
                        super.onConfirm(v);
                    }
                };
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Only success is handled here; it closes the screen through onPaySuccess.
     */
    PayApi.PayListener payListener = new PayApi.PayListener() {
        @Override
        public void onSuccess(String orderNo) {
            onPaySuccess();
        }
    };

    /**
     * Returns the launching intent unchanged as the result, marked RESULT_OK, then closes with the
     * bottom exit animation.
     */
    private void onPaySuccess() {
        Intent intent = getIntent();
        setResult(Activity.RESULT_OK, intent);
        overridePendingTransitionBottomBack();
        finish();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
    }
}
