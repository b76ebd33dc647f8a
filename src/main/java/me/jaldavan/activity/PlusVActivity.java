/*
 * Shows the membership purchase page. Product and permission lists arrive through the intent, and
 * the screen closes at once if there are no products. It builds a title with an inline icon, the
 * permission text, the member end date when the user is already a member, and one card per
 * product. Tapping a card opens a payment dialog. The chosen option requests an order from PayApi.
 * If the server's `cash` differs from the local price, a price-change dialog must be confirmed
 * before the payment call starts. On payment success, payListener writes the end time from the
 * order response into the saved login user and sets RESULT_OK.
 */
package me.jaldavan.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.PayApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.entity.PayProduct;
import me.jaldavan.entity.User;
import me.jaldavan.entity.WeiXinPayInfo;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.view.AlertDialog;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.TextView;

public class PlusVActivity extends BaseActivity {


    private PayApi payApi;

    /**
     * A snapshot of the login user taken when the activity is constructed. refreshInfo reads this
     * snapshot, while payListener loads the user again before saving.
     */
    private User user = UserApi.getLoginUser();
    private ArrayList<PayProduct> products = null;
    private ArrayList<String> memberPermList = null;
    private View layoutEndTime;
    private TextView tvEndTime;
    private ViewGroup layoutMemberProduct;
    private TextView tvMemberPerm;
    /**
     * Set by each order response, with 0 when the response has no "memberEndTime", and read later
     * by payListener. If two orders are requested, the last response decides the saved end time.
     */
    private long memberEndTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_plus_v);
        products = getIntent().getParcelableArrayListExtra("products");
        memberPermList = getIntent().getStringArrayListExtra("memberPermList");
        // Without products nothing is inflated and payApi stays null. finish closes the screen
        // before any card could be tapped.
        if (products != null && products.size() > 0) {
            payApi = new PayApi(mContext);
            initLayout();
        } else {
            finish();
        }
    }


    /**
     * refreshInfo comes last because it builds the product cards into layoutMemberProduct, which
     * must already be looked up.
     */
    private void initLayout() {
        layoutEndTime = findViewById(R.id.layoutEndTime);
        tvEndTime = (TextView) findViewById(R.id.tvEndTime);
        layoutMemberProduct = (ViewGroup) findViewById(R.id.layoutMemberProduct);
        tvMemberPerm = (TextView) findViewById(R.id.tvMemberPerm);
        initTitle();
        initMemberContentTitle();
        initMemberPerm();
        refreshInfo();
    }

    /**
     * Puts every entry on its own line with a trailing newline, for example ["A", "B"] gives
     * "A\nB\n".
     */
    private void initMemberPerm() {
        String perm = "";
        for (String s : memberPermList) {
            perm += s + "\n";
        }
        tvMemberPerm.setText(perm);
    }

    private void refreshProducts() {
        // Clears old cards first, so calling this again rebuilds the list instead of adding
        // duplicates.
        layoutMemberProduct.removeAllViews();
        for (PayProduct product : products) {
            layoutMemberProduct.addView(createProductView(product));
        }
    }

    private View createProductView(final PayProduct product) {
        // Inflated with attachToRoot false so it takes the parent's layout params. refreshProducts
        // adds it to the parent.
        View view = getLayoutInflater().inflate(R.layout.card_plusv_product, layoutMemberProduct, false);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        tvName.setText(product.getName());

        TextView tvPrice = (TextView) view.findViewById(R.id.tvPrice);
        // A non-clickable price view lets taps on it reach the card's own click listener.
        tvPrice.setClickable(false);
        tvPrice.setText(getString(R.string.price_Y, StringUtils.formatMoney(product.getPrice())));
        TextView tvRemark = (TextView) view.findViewById(R.id.tvRemark);
        // The daily price is formatted with the "0.0" pattern. The color span covers index 4 up
        // to, but not including, the last character of the formatted text.
        SpannableString remark = new SpannableString(getString(R.string.remark_X_perday, StringUtils.formatMoney(product.getDayPrice(), "0.0")));
        remark.setSpan(new ForegroundColorSpan(0xffeb6300), 4, remark.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tvRemark.setText(remark);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.preventMultipleClicks(view);
                showPayDialog(product);
            }
        });
        return view;
    }

    /**
     * 显示支付弹窗
     */
    private void showPayDialog(final PayProduct product) {

        // Both confirm paths capture `product`, so a price corrected by the server stays on that
        // shared object. Later dialogs for the same card show the corrected value.
        new AlertDialog(mContext) {
            @Override
            public View onCreateView(ViewGroup parentView) {
                ViewGroup rootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_alert_pay, parentView, false);
                TextView tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
                tvPrice.setText(product.getPrice() + "元");
                return rootView;
            }

            @Override
            public void onConfirm(View view) {
                // Radio index 0 requests an order through getAliPayOrder and index 1 through
                // getWinXinPayOrder. Any other index sends no request.
                if (getRadioIndex() == 0) {
                    payApi.getAliPayOrder(product.getId()).exec(new BaseCallBack() {
                        @Override
                        public void onComplete(ApiResult apiResult) {
                            super.onComplete(apiResult);
                            String payInfo = apiResult.getString("payInfo");
                            String orderNo = apiResult.getString("orderNo");
                            memberEndTime = apiResult.getLong("memberEndTime", 0);
                            float cash = apiResult.getFloat("cash");
                            // Exact float comparison: any difference, for example a local 30.0
                            // against a server 25.0, stores 25.0 in the product and routes through
                            // the confirm dialog. Equal values start callAliPay directly with the
                            // order's payInfo and orderNo.
                            if (cash != product.getPrice()) {
                                product.setPrice(cash);
                                showPayChangeDialog(product, orderNo, payInfo);
                            } else {
                                payApi.callAliPay(mContext, payListener, payInfo, orderNo);
                            }
                        }
                    });
                } else if (getRadioIndex() == 1) {
                    payApi.getWinXinPayOrder(product.getId()).exec(new BaseCallBack() {
                        @Override
                        public void onComplete(ApiResult apiResult) {
                            super.onComplete(apiResult);
                            WeiXinPayInfo payInfo = apiResult.getParcelable("payInfo");
                            String orderNo = apiResult.getString("orderNo");
                            memberEndTime = apiResult.getLong("memberEndTime", 0);
                            float cash = apiResult.getFloat("cash");
                            // Same rule as the other path, but payInfo here is a parcelable
                            // WeiXinPayInfo. That type picks the showPayChangeDialog overload that
                            // ends in callWeiXinPay.
                            if (cash != product.getPrice()) {
                                product.setPrice(cash);
                                showPayChangeDialog(product, orderNo, payInfo);
                            } else {
                                payApi.callWeiXinPay(mContext, payListener, payInfo, orderNo);
                            }
                        }
                    });

                }
                super.onConfirm(view);
            }
        }.show();
    }


    /**
     * 支付成功事件
     */
    PayApi.PayListener payListener = new PayApi.PayListener() {
        @Override
        public void onSuccess(String orderNo) {
            User user = UserApi.getLoginUser();
            user.setMemberEndTime(memberEndTime);
            UserApi.saveLoginUser(user);
            setResult(RESULT_OK);
            TopToast.make(R.string.toast_buy_member_success).show();
        }
    };


    /**
     * The two showPayChangeDialog overloads build the same view and differ only in their payInfo
     * type and the payment call made on confirm.
     */
    private void showPayChangeDialog(final PayProduct product,
                                     final String orderNo,
                                     final WeiXinPayInfo payInfo) {
        new AlertDialog(mContext) {
            @Override
            public View onCreateView(ViewGroup parentView) {
                ViewGroup rootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_alert_pay_change, parentView, false);
                TextView tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
                String priceStr = "" + product.getPrice();
                SpannableString price = new SpannableString(getString(R.string.text_pay_price,
                        priceStr));
                // Colors the first place priceStr appears in the formatted text. If the template
                // already contains those characters earlier, that earlier occurrence gets the
                // color.
                int start = price.toString().indexOf(priceStr);
                price.setSpan(new ForegroundColorSpan(0xfffb5233),
                        start, start + priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPrice.setText(price);
                return rootView;
            }

            @Override
            public void onConfirm(View view) {
                payApi.callWeiXinPay(mContext, payListener, payInfo, orderNo);
                super.onConfirm(view);
            }
        }.show();
    }

    private void showPayChangeDialog(final PayProduct product,
                                     final String orderNo,
                                     final String payInfo) {
        new AlertDialog(mContext) {
            @Override
            public View onCreateView(ViewGroup parentView) {
                ViewGroup rootView = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_alert_pay_change, parentView, false);
                TextView tvPrice = (TextView) rootView.findViewById(R.id.tvPrice);
                String priceStr = "" + product.getPrice();
                SpannableString price = new SpannableString(getString(R.string.text_pay_price,
                        priceStr));
                int start = price.toString().indexOf(priceStr);
                price.setSpan(new ForegroundColorSpan(0xfffb5233),
                        start, start + priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tvPrice.setText(price);
                return rootView;
            }

            @Override
            public void onConfirm(View view) {
                payApi.callAliPay(mContext, payListener, payInfo, orderNo);
                super.onConfirm(view);
            }
        }.show();
    }

    private void initMemberContentTitle() {
        TextView tvMemberContentTitle = (TextView) findViewById(R.id.tvMemberContentTitle);
        SpannableString contentTitle = new SpannableString(getString(R.string.text_member_content_title));
        // The ImageSpan over [2, 3) draws ic_v_member in place of the single character at index 2,
        // aligned to the text baseline.
        contentTitle.setSpan(new ImageSpan(mContext, me.jaldavan.R.drawable.ic_v_member, DynamicDrawableSpan.ALIGN_BASELINE), 2, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tvMemberContentTitle.setText(contentTitle);
    }

    private void initTitle() {
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        SpannableString title = new SpannableString(getString(R.string.title_plusv_page));
        title.setSpan(new ImageSpan(mContext, me.jaldavan.R.drawable.ic_v_member, DynamicDrawableSpan.ALIGN_BASELINE), 2, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tvTitle.setText(title);
    }


    /**
     * Uses the snapshot taken at construction. A purchase made on this page does not change the
     * shown end date here.
     */
    private void refreshInfo() {
        if (user.isMember()) {
            layoutEndTime.setVisibility(View.VISIBLE);
            // The end time is shown as a date only, in "yyyy-MM-dd" form.
            tvEndTime.setText(getString(R.string.text_member_endtime, StringUtils.formatTime(user.getMemberEndTime(), "yyyy-MM-dd")));
        } else {
            layoutEndTime.setVisibility(View.GONE);
        }
        refreshProducts();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarHeight) {
        super.transparentStatusBar(statusBarHeight);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.base_header),
                statusBarHeight);
    }

    @Override
    protected int swipeBackMode() {
        return 1;
    }
}
