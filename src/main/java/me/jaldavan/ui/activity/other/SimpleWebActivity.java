/*
 * Shows a web page full screen with no title bar; the top strip and the WebView get one fixed
 * background color. launch passes the URL with an empty title. It starts the page from a
 * BaseActivity with zoomIn, or as a new task from any other context.
 */
package me.jaldavan.ui.activity.other;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;

import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;

/**
 * <p>简易 WebView 界面</p>
 *
 */

public class SimpleWebActivity extends WebActivity {
    private boolean isTopTransparent = true;

    public static void launch(Context context, @NonNull String url) {
        Intent intent = new Intent(context, SimpleWebActivity.class);
        intent.putExtra("extra_url", url);
        intent.putExtra("extra_title", "");
        if (context instanceof BaseActivity) {
            BaseActivity activity = (BaseActivity) context;
            activity.startActivity(intent);
            activity.zoomIn();
        } else {
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_simple_webview;
    }

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        webView.setBackgroundColor(-15263191);
        // isTopTransparent is true at declaration, so top_view receives the same color value as
        // the WebView; false would make it transparent.
        findViewById(R.id.top_view).setBackgroundColor(isTopTransparent ? -15263191 : Color.TRANSPARENT);
    }

    @Override
    protected boolean hasTitleBar() {
        // Besides answering false, it pads top_view for the status bar through fitStatusBar on
        // KitKat and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            fitStatusBar(findViewById(R.id.top_view), 0);
        }
        return false;
    }
}
