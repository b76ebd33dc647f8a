/*
 * Shows a bundled HTML agreement page from the app's assets in a WebView with zoom turned off,
 * under a status bar made transparent from Android M upward. Pressing back closes the screen with
 * the bottom-back transition.
 */
package me.jaldavan;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebSettings;
import android.webkit.WebView;

import me.jaldavan.util.ViewUtils;

/**
 * @packageName me.jaldavan
 * @className: AgreementActivity
 */
public class AgreementActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparency applies only from Android M on; when it applies, transparentStatusBar below
        // pads the top bar by the status bar height.
        setTransparentStatusBarVersion(Build.VERSION_CODES.M);
        setContentView(R.layout.activity_agreement);

        webView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(false);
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
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.top_layout), statusBarH);
    }
}
