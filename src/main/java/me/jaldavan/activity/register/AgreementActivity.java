/*
 * Shows the user agreement, an HTML page bundled in the app's assets, in a WebView under a title
 * bar padded for the status bar. A back press plays the closing transition.
 */
package me.jaldavan.activity.register;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.webkit.WebView;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.util.ViewUtils;

/**
 * 用户协议页
 */
public class AgreementActivity extends BaseActivity {
	private WebView webView;

	@Override
	protected void setStatusBarHeight(int height) {
		super.setStatusBarHeight(height);
		ViewUtils.setTopPadding(findViewById(R.id.title_bar), height);
	}

	@Override
	protected boolean isTitleBarDisabled() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finishAnimation();
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setWindowStyle(23);
		setContentView(R.layout.activity_agreement);

		webView = (WebView) findViewById(R.id.web_view);
		// Zoom is switched off before the page is loaded, so the agreement keeps a fixed scale.
		webView.getSettings().setSupportZoom(false);
		webView.loadUrl("file:///android_asset/htm/agreement.html");
	}
}
