/*
 * Shows either a remote page or an inline HTML string in an AdoreWebView. The static open and
 * openSecure helpers pack the URL, title, content, secure flag and optional POST parameters into
 * intent extras, and shouldAbortCreate reads them back into fields. initData wires the view and
 * its clients, but nothing loads until onFirstFocus calls loadContent, which POSTs form-encoded
 * parameters when present and otherwise GETs the URL or renders the content. In secure mode the
 * nested WebViewClient2 watches request URLs for payment markers and sets payStarted and
 * paySucceeded. The back handlers read these flags to return RESULT_OK to the caller and to stop
 * stepping back through web history once a payment has begun.
 */
package me.jaldavan.ui.activity.other;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cmb.pb.util.CMBKeyboardFunc;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.NetworkUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.AdoreWebView;
import me.jaldavan.widget.toast.ToastManager;

public class WebActivity extends BaseActivity implements AdoreWebView.OnSaveImageListener {

    /**
     * When url is non-empty it wins; content is rendered only when url is empty.
     */
    protected String url;
    protected String title;
    protected String content;
    protected AdoreWebView webView;
    /**
     * Secure mode disables saved form data and passwords, clears all cookies before loading,
     * enables payment-marker tracking and routes URLs through CMBKeyboardFunc.
     */
    private boolean safe;
    /**
     * Set together with payStarted in shouldInterceptRequest and read by onBackPressed and
     * onKeyDown.
     */
    private boolean paySucceeded;
    private boolean payStarted;
    /**
     * When non-null the page is loaded by POST, even if the list is empty, which sends an empty
     * body.
     */
    private ArrayList<NameValuePair> postParams;

    /**
     * Plain mode with empty content, no POST parameters and request code -1; a null context
     * returns here, so launch's current-activity fallback is never reached from this path.
     */
    public static void open(Context activity, @NonNull String url, @Nullable String title) {
        if (activity == null) {
            return;
        }
        launch(activity, url, "", title, false, null, -1);
    }

    /**
     * A null context falls back to the current activity from AppManager, and nothing starts if
     * there is none. A BaseActivity starts this for a result so the RESULT_OK set on back press
     * reaches it. Any other context, including a non-BaseActivity Activity, gets
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private static void launch(Context context, String url, String content, String title, boolean safe, ArrayList<NameValuePair> postParams, int requestCode) {
        if (context == null) {
            context = AppManager.getInstance().getCurrentActivity();
            if (context == null) {
                return;
            }
        }
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", title);
        intent.putExtra("extra_content", content);
        intent.putExtra("extra_safe", safe);
        intent.putParcelableArrayListExtra("post_params", postParams);
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            activity.startActivityForResult(intent, requestCode);
            activity.zoomIn();
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Passes the context through unchecked, so a null context uses launch's fallback.
     */
    public static void openSecure(Context activity, @NonNull String url, @Nullable String title, ArrayList<NameValuePair> postParams, int requestCode) {
        launch(activity, url, "", title, true, postParams, requestCode);
    }

    @NonNull
    private String encodeParams(ArrayList<NameValuePair> postParams) {
        StringBuilder builder = new StringBuilder();
        for (NameValuePair pair : postParams) {
            String value = null;
            try {
                value = URLEncoder.encode(pair.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (value != null) {
                builder.append(pair.getName());
                builder.append("=");
                builder.append(value);
                builder.append("&");
            }
        }
        return builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
    }

    private void setupWebClients() {
        webView.setWebChromeClient(new ChromeClient());
        webView.setWebViewClient(new WebViewClient2());
    }

    protected void setPageTitle(String title) {
        setTitle(title);
    }

    /**
     * Subclass hook, consulted after the scheme and secure-mode checks; returning true consumes
     * the URL.
     */
    protected boolean interceptUrl(WebView view, String url) {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    @Override
    protected boolean shouldCheckRegister() {
        return false;
    }

    @Override
    protected boolean isSwipeBackEnabled() {
        return true;
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // The extras are read here so that the fields are set before initData and loadContent run;
        // the abort decision itself is left to the superclass.
        url = getIntent().getStringExtra("extra_url");
        title = getIntent().getStringExtra("extra_title");
        content = getIntent().getStringExtra("extra_content");
        safe = getIntent().getBooleanExtra("extra_safe", false);
        postParams = getIntent().getParcelableArrayListExtra("post_params");
        return super.shouldAbortCreate(savedInstanceState);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        webView = (AdoreWebView) findViewById(R.id.web_view);
        webView.setSupportSavePhoto(this);
        setupWebClients();
        if (title != null) {
            setTitle(title);
        }
        if (safe) {
            webView.getSettings().setSaveFormData(false);
            webView.getSettings().setSavePassword(false);
        }
    }

    @Override
    public final void onImageUrl(String url) {
        ViewUtils.showSaveImageSheet(this, url, true, R.string.photo_save_to_phone);
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        // Loading waits until the window first has focus.
        loadContent();
    }

    protected void loadContent() {
        if (safe) {
            try {
                // Cookies are wiped so a secure page starts with no stored session; any failure is
                // printed and loading continues.
                CookieSyncManager.createInstance(getApplicationContext());
                CookieManager.getInstance().removeAllCookie();
                CookieSyncManager.getInstance().sync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(url)) {
            if (NetworkUtils.isNetworkConnected(this)) {
                if (postParams != null) {
                    String params = encodeParams(postParams);
                    webView.postUrl(url, params.getBytes());
                } else {
                    webView.loadUrl(url);
                }
            } else {
                // When offline only a toast is shown, and content is not used as a fallback.
                ToastManager.showErrorRes(R.string.str_net_error);
            }
        } else if (!TextUtils.isEmpty(content)) {
            // With a null base URL and no history URL the HTML is rendered with no origin of its
            // own.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    @Override
    public void onBackPressed() {
        if (paySucceeded) {
            // The original launch intent is returned as the result data.
            setResult(RESULT_OK, getIntent());
        }
        super.onBackPressed();
        zoomOut();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (paySucceeded) {
                    setResult(RESULT_OK, getIntent());
                }
                // Once payStarted is set, back finishes the activity instead of going back through
                // web history; the event is consumed either way.
                if (!payStarted && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                    zoomOut();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    private class WebViewClient2 extends WebViewClient {

        private void showPageUnavailable() {
            ToastManager.showError("当前页面无法加载");
        }

        private void showLoadError() {
            ToastManager.showError("加载错误");
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Resource callbacks that arrive after the activity is destroyed are ignored.
            if (!isDestroyed()) {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // An empty back-forward list after a load means no page entered history, which is
            // reported as an unavailable page.
            if (webView.copyBackForwardList().getSize() < 1) {
                ThreadUtils.runOnMainThread(this::showPageUnavailable);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Every reported error, including failed sub-resources, posts a toast on the main
            // thread.
            ThreadUtils.runOnMainThread(this::showLoadError);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error aborts the load.
            handler.cancel();
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Track the payment state from the marker in the bank page's requests
            if (!TextUtils.isEmpty(url) && safe) {
                // The checks run in order, so a URL holding the OK marker is treated as a success
                // even if it also holds another marker.
                if (url.contains("MB_EUserP_PayOK")) {
                    paySucceeded = true;
                    payStarted = true;
                } else if (url.contains("MB_EUserP_PayError")) {
                    payStarted = true;
                    paySucceeded = false;
                } else if (url.contains("MB_DoPay_EUserP_Pay")) {
                    payStarted = true;
                    paySucceeded = true;
                }
            }
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This URL acts as a close command: the activity backs out and the default handling
            // decides the return value.
            if ("http://back/".equals(url)) {
                onBackPressed();
                return super.shouldOverrideUrlLoading(view, url);
            }
            //微信
            if (url.startsWith("weixin://")) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivityForResult(intent, 0x2711);
                    return true;
                } catch (ActivityNotFoundException ignore) {
                    ToastManager.showError("请安装最新版微信！");
                }
                //支付宝
            } else if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivityForResult(intent, 0x2712);
                } catch (Exception e) {
                    ToastManager.showError("请安装最新版支付宝！");
                }
                // These schemes are always consumed, whether or not an external app handled them.
                return true;
            }

            if (safe) {
                if (!new CMBKeyboardFunc(WebActivity.this).HandleUrlCall(webView, url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else if (url.startsWith("http://cmbls/")) {
                    return true;
                }
            }
            if (interceptUrl(view, url)) {
                return true;
            }
            // URLs rejected by isHttpUrl are consumed and never loaded; the rest go to the default
            // handling.
            return !webView.isHttpUrl(url) || super.shouldOverrideUrlLoading(view, url);
        }
    }

    /*chrome client*/
    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Titles starting with "http", such as a bare URL, are skipped so the title passed at
            // launch stays.
            if (!title.startsWith("http")) {
                setPageTitle(title);
            }
        }
    }
}
