/*
 * A WebView subclass that applies a fixed set of WebSettings at construction and layers gesture
 * handling on top of normal touch handling. Every touch goes to a GestureDetector whose listener
 * hides the soft keyboard on scroll and tap. On long press, the listener asks the WebView for the
 * pressed image's URL through a message routed to messageHandler, which hands the URL to the
 * registered OnSaveImageListener. destroy() stops loading, clients and script before detaching and
 * destroying the view.
 */
package me.jaldavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import me.jaldavan.util.helper.KeyboardUtils;

public class AdoreWebView extends WebView {
    private final String[] urlPrefixes = {"http://", "https://",};
    private GestureDetector gestureDetector;
    private float swipeVelocity;
    private float swipeDistance;
    /**
     * Set by release() so that a second destroy() does not repeat the teardown.
     */
    private boolean destroyed;
    private OnSaveImageListener saveImageListener;

    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Only message 100, sent by saveImage, is read. The URL comes from the message's data
            // bundle under "url", and an empty or missing one is ignored. super.dispatchMessage
            // still runs for every message.
            if ((msg != null) && (msg.what == 100)) {
                Bundle bundle = msg.getData();
                if (bundle != null) {
                    String imageUrl = bundle.getString("url");
                    if (!TextUtils.isEmpty(imageUrl)) {
                        if (saveImageListener != null) {
                            saveImageListener.onImageUrl(imageUrl);
                        }
                    }
                }
            }
            super.dispatchMessage(msg);
        }
    };

    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (((e1.getX() - e2.getX() > swipeDistance)) && (Math.abs(velocityX) > swipeVelocity)) {
            } else if ((e2.getX() - e1.getX() > swipeDistance)) {
                if ((Math.abs(velocityX) > swipeVelocity)) {
                } else {
                }
            } else {
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            saveImage();
            super.onLongPress(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scrolling or tapping the page closes any open soft keyboard for this view.
            KeyboardUtils.hideKeyboard(getContext(), AdoreWebView.this);
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            KeyboardUtils.hideKeyboard(getContext(), AdoreWebView.this);
            return super.onSingleTapUp(e);
        }
    };

    public AdoreWebView(Context context) {
        super(context);
        init(context);
    }

    public AdoreWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AdoreWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Both thresholds are half the view width, by integer division; for example, w = 1081
        // gives 540.
        this.swipeDistance = this.swipeVelocity = w / 2;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's return value is ignored, so gestures never consume the event and the
        // WebView still handles every touch.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Stops loading, blocks network images and detaches the clients and script so no further page
     * callbacks arrive. The cache is cleared only below KitKat.
     */
    private void release() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        stopLoading();
        getSettings().setBlockNetworkImage(true);
        setWebChromeClient(null);
        setWebViewClient(null);
        getSettings().setJavaScriptEnabled(false);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            try {
                clearCache(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void init(Context context) {
        this.gestureDetector = new GestureDetector(context, gestureListener);
        configureSettings();
        // Uses a hardware layer from KitKat on and a software layer on older versions.
        setLayerType((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
    }

    private void configureZoom(WebSettings webSettings) {
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
    }

    private void configureSettings() {
        WebSettings webSettings = getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Available only from Lollipop. Compatibility mode lets an HTTPS page load some HTTP
            // content.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        configureLayout(webSettings);
        configureCache(webSettings);
        configureScript(webSettings);
        configureZoom(webSettings);
    }

    private void configureLayout(WebSettings webSettings) {
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setLoadWithOverviewMode(true);
    }

    public void setSupportSavePhoto(OnSaveImageListener listener) {
        this.saveImageListener = listener;
    }

    private void saveImage() {
        if (saveImageListener == null) {
            return;
        }
        // The message targets messageHandler, and requestImageRef sends it back there with the
        // image URL.
        Message message = new Message();
        message.what = 100;
        message.setTarget(this.messageHandler);
        requestImageRef(message);
    }

    private void configureCache(WebSettings webSettings) {
        webSettings.setDomStorageEnabled(true);
        // 8 MB
        webSettings.setAppCacheMaxSize(8388608L);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    private void configureScript(WebSettings webSettings) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    public boolean isHttpUrl(String url) {
        if (url == null) {
            return false;
        }
        url = url.toLowerCase();
        for (String prefix : urlPrefixes) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        // Content height is in CSS pixels, and multiplying by the scale gives view pixels. Zero
        // means nothing is laid out, so neither direction can scroll.
        int offset = (int) (getContentHeight() * getScale());
        if (offset == 0) {
            return false;
        }
        if (direction < 0) {
            return getScrollY() > 0;
        }
        // Downward scrolling counts only while more than 10 px remain. For example, height 1000,
        // scrollY 2000 and content 3100 give 3000 < 3090, which is true; at scrollY 2095 it is
        // false.
        return ((getHeight() + getScrollY()) < (offset - 10));
    }

    @Override
    public void destroy() {
        // release() runs first, so loading and script stop before the view leaves its parent and
        // is destroyed.
        release();
        ViewParent parent = this.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        try {
            // Failures from child removal or WebView destruction are printed and swallowed, so
            // destroy() itself does not throw.
            removeAllViews();
            super.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnSaveImageListener {
        void onImageUrl(String url);
    }
}
