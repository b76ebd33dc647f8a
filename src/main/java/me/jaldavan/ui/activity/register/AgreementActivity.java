/*
 * Shows the user agreement in a WebView, loading the URL passed in the "agreement" extra, or a
 * bundled asset page when that extra is missing or empty.
 */
package me.jaldavan.ui.activity.register;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;

/**
 * 用户协议
 */
public class AgreementActivity extends BaseActivity {

    private String agreementUrl = "file:///android_asset/htm/user_agreement.html";

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected boolean shouldCheckRegister() {
        // The URL is resolved here, and initData later loads whatever agreementUrl holds; the
        // field's initial value points to the same asset page in case this has not run.
        agreementUrl = getIntent().getStringExtra("agreement");
        if (TextUtils.isEmpty(agreementUrl)) {
            agreementUrl = "file:///android_asset/htm/user_agreement.html";
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_agreement;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        WebView webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // Zoom is turned off; nothing else in the WebView settings is changed before loading.
        settings.setSupportZoom(false);
        webView.loadUrl(agreementUrl);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitToBottom();
    }

}
