/*
 * Loads pages without a rendering engine. Each open bumps a load counter and posts onPageStarted
 * to the main looper. It then fetches the page on a thread of its own. If no newer load has begun
 * by then, show passes the title to the chrome client and keeps the tag-stripped text for state,
 * or reports an error, and then calls onPageFinished.
 */
package me.jaldavan.host;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The phone's web view (Robolectric's neither lays out nor loads): it takes the size its layout
 * gives it and loads what the app hands it, a file:///android_asset/ page from the app's assets or
 * an http(s) page from its address, on a thread of its own. The app's WebViewClient and
 * WebChromeClient hear the page start, its title, an error for a page it can't fetch, and its end.
 * Each page it opens joins the back list; going back loads the page before again.
 * {@link #state} is what the screen shows of the page.
 */
@Implements(WebView.class)
public class Browser extends ShadowWebView {

    @ForType(View.class)
    private interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @RealObject
    private WebView view;
    private int loads;
    private String title;
    private String text;
    private String failed;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, view).setFrame(left, top, right, bottom);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        pushEntryToHistory(url);
        open(url, null, null);
    }

    @Implementation
    protected void postUrl(String url, byte[] data) {
        super.loadUrl(url, null);
        pushEntryToHistory(url);
        open(url, URLUtil.isNetworkUrl(url) ? data : null, null);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        pushEntryToHistory(historyUrl == null ? "about:blank" : historyUrl);
        open(baseUrl == null ? "about:blank" : baseUrl, null, data);
    }

    @Implementation
    @Override
    protected void goBack() {
        boolean can = canGoBack();
        super.goBack();
        if (can) {
            open(getUrl(), null, null);
        }
    }

    /** Starts the page, then fetches it on a thread and hands the app its title or the error. */
    private void open(String url, byte[] post, String given) {
        int load = ++loads;
        title = null;
        text = null;
        failed = null;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (load == loads && getWebViewClient() != null) {
                getWebViewClient().onPageStarted(view, url, null);
            }
        });
        new Thread(() -> {
            String html = null;
            Exception error = null;
            try {
                html = given != null ? given : fetch(url, post);
            } catch (IOException | RuntimeException e) {
                error = e;
            }
            String page = html;
            Exception cause = error;
            main.post(() -> {
                if (load == loads) {
                    show(url, page, cause);
                }
            });
        }, "web view").start();
    }

    private void show(String url, String html, Exception error) {
        if (html == null) {
            failed = url;
            if (getWebViewClient() != null) {
                getWebViewClient().onReceivedError(view, request(url), new WebResourceError() {
                    @Override
                    public int getErrorCode() {
                        return error instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                                : WebViewClient.ERROR_CONNECT;
                    }

                    @Override
                    public CharSequence getDescription() {
                        return String.valueOf(error);
                    }
                });
            }
        } else {
            String head = html.replaceAll("(?is).*?<title>(.*?)</title>.*", "$1");
            title = head.equals(html) ? url : unescape(head).trim();
            text = unescape(html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", " ").replaceAll("<[^>]*>", " "))
                    .replaceAll("\\s+", " ").trim();
            if (getWebChromeClient() != null) {
                getWebChromeClient().onReceivedTitle(view, title);
            }
        }
        if (getWebViewClient() != null) {
            getWebViewClient().onPageFinished(view, url);
        }
    }

    private String fetch(String url, byte[] post) throws IOException {
        InputStream in;
        if (url.startsWith("file:///android_asset/")) {
            in = view.getContext().getAssets().open(url.substring("file:///android_asset/".length()));
        } else if (url.startsWith("file:")) {
            in = new FileInputStream(Uri.parse(url).getPath());
        } else if (URLUtil.isNetworkUrl(url)) {
            // the phone's network reaches this machine only, where the server stand-in runs
            String host = Uri.parse(url).getHost();
            // Only loopback hosts are reached. Any other host fails with an IOException, which
            // show reports as ERROR_CONNECT, where a real WebView would fetch the page.
            if (!"127.0.0.1".equals(host) && !"localhost".equals(host)) {
                throw new IOException("no route to " + host);
            }
            // A response with status 400 or more is read from its error stream and shown as an
            // ordinary page, with no onReceivedHttpError call, unlike a real WebView.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if (post != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(post);
                }
            }
            in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        } else {
            throw new IOException("no page at " + url);
        }
        try (InputStream page = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = page.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Bytes are always decoded as UTF-8, whatever charset the page or the response
            // declares.
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static String unescape(String s) {
        return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&amp;", "&");
    }

    /** What the screen shows: "[page 用户协议: 用户协议 欢迎使用…]", "[page can't load <address>]"; null before a page. */
    public String state() {
        if (failed != null) {
            return "[page can't load " + failed + "]";
        }
        if (title == null) {
            return loads == 0 ? null : "[page loading]";
        }
        return "[page " + title + ": " + (text.length() > 200 ? text.substring(0, 200) + "…" : text) + "]";
    }
}
