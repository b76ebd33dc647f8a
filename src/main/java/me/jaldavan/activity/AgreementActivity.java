/*
 * Shows a bundled HTML page from the app's assets in a WebView with zoom turned off, under a title
 * bar padded for a transparent status bar; back press adds the base class's bottom exit
 * transition.
 */
package me.jaldavan.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;

public class AgreementActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_agreement);
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setSupportZoom(false);
        webView.loadUrl("file:///android_asset/htm/agreement.html");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransitionBottomBack();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        // Grows the title bar's top padding and height by the status bar height so its content
        // sits below the transparent bar.
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.viewTitle), statusBarH);
    }
}
