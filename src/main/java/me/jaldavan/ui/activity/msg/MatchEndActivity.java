/*
 * Shows the screen displayed when a match has ended. When its window first gains focus, clicks on
 * the center layout are briefly disabled. Back and closeClick both reload the match through
 * MatchApi and return to the main screen at index 2 with a fade-out.
 */
package me.jaldavan.ui.activity.msg;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.api.MatchApi;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.ViewUtils;

public class MatchEndActivity extends BaseActivity {

	LinearLayout centerLayout;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_match_end;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		centerLayout = (LinearLayout) findViewById(R.id.center_layout);
	}

	@Override
	protected boolean hasTitleBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyStatusBarMode(findViewById(R.id.layout_content), 1);
        }
        return false;
	}

	@Override
	protected void onFirstFocus() {
		super.onFirstFocus();
		// Brief click blocking on the center layout keeps a tap that lands while the screen
		// appears from acting at once.
		ViewUtils.disableClickTemporarily(centerLayout);
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Briefly disables the tapped view to absorb repeated taps, then takes the back path.
	 */
	public void closeClick(View view) {
		ViewUtils.disableClickTemporarily(view);
		onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		fadeOut();
	}

	@Override
	public void onBackPressed() {
		// super is not called. It asks MatchApi to load the match again, then brings MainActivity
		// to the front at index 2, with CLEAR_TOP clearing activities stacked above it and
		// SINGLE_TOP reusing a running instance.
		new MatchApi(App.appContext).loadMatch(false);
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("initFragmentIndex", 2);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		fadeOut();
	}
}
