/*
 * Closing screen of the appeal flow: it shows a fixed layout, and both its button and the back key
 * return to HomeActivity.
 */
package me.jaldavan.ui.activity.register.appeal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import me.jaldavan.R;
import me.jaldavan.ui.activity.HomeActivity;
import me.jaldavan.ui.activity.base.BaseActivity;

public class AppealSubmitResultActivity extends BaseActivity {
	
	@Override
	protected boolean shouldAbortCreate(Bundle state) {
		return super.shouldAbortCreate(state);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_appeal_result;
	}
	
	@Override
	protected void initData(Bundle state) {
	}

	public void buttonClick(View v){
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		//清空栈
		Intent intent = new Intent(this,HomeActivity.class);
		intent.putExtra("clearTop", true);
		// CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity and removes the activities
		// above it; super.onBackPressed is not called.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		afterCloseActivity();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected boolean shouldCheckRegister() {
		return false;
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		// Swipe-back is off, so the screen is left only through the button or back key.
		return false;
	}
	
}
