/*
 * Collects a real name and ID card number for identity verification. In onCreate, a user whose
 * config is not paid is forwarded to SubmitIDActivity and this screen finishes without a layout.
 * Otherwise the views are built, a foreground watcher is attached and intent extras are filled in.
 * The ID field uses an in-layout key panel (idInputView), which is slid up and down by
 * translation. dispatchTouchEvent lowers that panel when the user taps outside the field, and back
 * lowers it before leaving. onClickOk validates the input and writes it into the shared user, then
 * either submits it or shows the limit dialog.
 */
package me.jaldavan.activity.register;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import me.jaldavan.BaseActivity;
import me.jaldavan.R;
import me.jaldavan.api.AccountApi;
import me.jaldavan.entity.User;
import me.jaldavan.entity.event.ExitAppEvent;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.IdCardValidator;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.watcher.ForegroundWatcher;
import me.jaldavan.view.IDInputView;
import me.jaldavan.view.ToastMaker;
import me.jaldavan.view.font.EditText;
import me.jaldavan.view.font.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 实名认证页
 */
public class AuthIDActivity extends BaseActivity {
	View confirmButton;
	private EditText nameEdit;
	EditText idCardEdit;
	private IDInputView idInputView;
	private TextView countHintView;
	/**
	 * Comes from the "identityCount" extra, defaulting to -1. It chooses the error hint, and a
	 * value of exactly 2 blocks submission with dialog 0.
	 */
	int identityCount;
	boolean keyboardVisible;

	private AccountApi accountApi;
	/**
	 * Taken from AccountApi when the activity is constructed. onClickOk writes the name and ID
	 * into it, and submitAuth reads them back from it, so those setters must run before
	 * submitAuth.
	 */
	private User user = AccountApi.getUser();
	private boolean educationRequired;

	final void goToRegComplete() {
		Intent intent = new Intent(context, RegCompleteActivity.class);
		// CLEAR_TASK with NEW_TASK drops the whole registration stack, so back cannot return to
		// this form.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		clearTaskAnimation();
	}

	final void showIdErrorHint(int authIdCount) {
		// A negative count (the -1 default when no extra is sent) shows the first-attempt hint, 0
		// shows the no-attempts-left hint, and e.g. 2 is formatted into the count hint.
		if (authIdCount < 0) {
			countHintView.setText(R.string.auth_id_error_first_hint);
		} else if (authIdCount == 0) {
			countHintView.setText(R.string.auth_id_error_hint_empty);
		} else {
			countHintView.setText(getString(R.string.auth_id_error_hint, authIdCount));
		}
	}

	/**
	 * 初始化布局
	 */
	private void initViews() {
		confirmButton = findViewById(R.id.btn_ok);
		nameEdit = (EditText) findViewById(R.id.edit_name);
		idCardEdit = (EditText) findViewById(R.id.edit_ID);
		idInputView = (IDInputView) findViewById(R.id.input_view);

		nameEdit.setText(user.getName());
		idCardEdit.setText(user.getIdCard());

		countHintView = (TextView) findViewById(R.id.tv_count_hint);

		// The system keyboard is hidden for both fields, leaving ID entry to the key panel.
		ViewUtils.hideKeyboard(nameEdit);
		ViewUtils.hideKeyboard(idCardEdit);

		idInputView.setOnKeyListener(new IdInputKeyListener(this));

		idCardEdit.setOnFocusChangeListener(new IdCardFocusListener(this));
		idCardEdit.setOnClickListener(new IdCardClickListener(this));
		idCardEdit.setLongClickable(false);
	}

	private void fillFromIntent() {
		String userName = getIntent().getStringExtra("username");
		String idCard = getIntent().getStringExtra("idcard");

		identityCount = getIntent().getIntExtra("identityCount", -1);
		// Education defaults to true when the extra is absent and is passed unchanged to
		// authIdentity.
		educationRequired = getIntent().getBooleanExtra("education", true);

		// Intent values override what initViews copied from the user, but only when they are
		// non-empty.
		if (!TextUtils.isEmpty(userName)) {
			nameEdit.setText(userName);
		}
		if (!TextUtils.isEmpty(idCard)) {
			idCardEdit.setText(idCard);
		}

		showIdErrorHint(identityCount);
	}

	/**
	 * 判断键盘是否打开
	 *
	 * @return true 是 false 否
	 */
	private boolean isInputViewRaised() {
		// slideInputDown parks the panel at 249dp and slideInputUp moves it to 0, so anything
		// above 247dp counts as raised. A panel still sliding down past 247dp already reads as
		// lowered.
		return idInputView.getTranslationY() < DensityUtils.dp2px(247.f);
	}

	/**
	 * 向下动画隐藏键盘
	 */
	private void slideInputDown() {
		keyboardVisible = false;

		// The panel drops over 200 ms and the confirm button returns to its resting offset over
		// 300 ms.
		ViewUtils.animateTranslation(idInputView, 1, idInputView.getTranslationY(), DensityUtils.dp2px(249.f), 200);

		ViewUtils.animateTranslation(confirmButton, 1, confirmButton.getTranslationY(), 0, 300);
	}

	/**
	 * 向上动画显示键盘
	 */
	final void slideInputUp() {
		keyboardVisible = true;

		// The ShowInputRunnable is posted 10 ms later on the ID field rather than run inline.
		idCardEdit.postDelayed(new ShowInputRunnable(this), 10L);

		ViewUtils.animateTranslation(idInputView, 1, idInputView.getTranslationY(), 0, 200);
	}

	private void handleBack() {
		// With clearTop, back opens EditRegInfoActivity and passes the flag on, instead of
		// popping. That screen does the same toward RegActivity, so the registration chain is
		// rebuilt step by step.
		if (getIntent().getBooleanExtra("clearTop", false)) {
			Intent intent = new Intent(context, EditRegInfoActivity.class);
			intent.putExtra("clearTop", true);
			startActivity(intent);
			finish();
		} else {
			super.onBackPressed();
		}
		backAnimation();
	}

	final void submitAuth() {
		accountApi.authIdentity(user.getName(), user.getIdCard(), educationRequired, false).execute(new AuthSubmitCallback(this));
	}

	@Override
	protected void setStatusBarHeight(int height) {
		super.setStatusBarHeight(height);
		ViewUtils.setTopPadding(findViewById(R.id.title_bar), height);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float y = ev.getY();

		int statusBarHeight = 0;
		// The status bar height is only subtracted when the status bar is translucent; otherwise
		// it stays 0.
		if (DensityUtils.isTranslucentStatusBar()) {
			statusBarHeight = DensityUtils.getStatusBarHeight(getBaseContext());
		}

		//点击相应区域，下滑软键盘
		if (ev.getAction() == MotionEvent.ACTION_DOWN && idInputView != null) {
			// Only a press above the raised panel is considered, e.g. screen 1920, panel 600,
			// status bar 60 gives y < 1260. Presses inside the ID field's vertical bounds are then
			// excluded. The event always continues to super, so the tap still reaches its target.
			if (isInputViewRaised() && y < ViewUtils.getScreenHeight() - idInputView.getHeight() - statusBarHeight) {
				int[] location = new int[2];
				idCardEdit.getLocationOnScreen(location);
				if (y > location[1] + idCardEdit.getHeight() || y < location[1] - statusBarHeight) {
					slideInputDown();
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected boolean isTitleBarDisabled() {
		return false;
	}

	public void needHelp(View view) {
		ViewUtils.hideKeyboard(view);

		startActivity(new Intent(context, FeedBackActivity.class));
		openAnimation();
	}

	@Override
	public void onBackPressed() {
		// The first back press only lowers a raised panel; the next one leaves the screen.
		if (isInputViewRaised()) {
			slideInputDown();
		} else {
			handleBack();
		}
	}

	public void onClickOk(View view) {
		ViewUtils.hideKeyboard(view);

		//检查输入是否合法
		String userName = nameEdit.getText().toString();

		if (StringUtils.isEmpty(userName)) {
			ToastMaker.warning(R.string.toast_auth_id_name_null).show();
			return;
		}

		// The ID is upper-cased before validation, so a lowercase check letter is both validated
		// and stored in upper case.
		String idCard = idCardEdit.getText().toString().toUpperCase();
		if (!IdCardValidator.validateIdCard(idCard)) {
			// An invalid ID returns before anything is written into the user.
			return;
		}

		user.setName(userName);
		user.setIdCard(idCard);

		//检查上传认证是否收费
		if (AccountApi.getConfig().isPay()) {
			if (identityCount == 2) {
				showDialog(0);
			} else {
				submitAuth();
			}
		} else {
			ToastMaker.error(R.string.toast_pay_error).show();
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//判断是否是充值用户
		if (!AccountApi.getConfig().isPay()) {
			Intent intent = new Intent(context, SubmitIDActivity.class);
			intent.putExtra("clearTop", getIntent().getBooleanExtra("clearTop", false));
			startActivity(intent);
			replaceAnimation();
			finish();
		} else {
			setWindowStyle(23);
			setContentView(R.layout.activity_auth_id);
			accountApi = new AccountApi(context);
			initViews();
			// fillFromIntent must follow initViews, because it writes into the edit fields and the
			// hint view found there.
			ForegroundWatcher.watch(this, new AuthIdForegroundListener(this));
			fillFromIntent();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 0) {
			// Dialog id 0 is the attempt-limit dialog shown from onClickOk.
			return new AuthLimitDialog(this, this, R.string.dialog_auth_error_limit);
		}
		return super.onCreateDialog(id);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onExitApp(ExitAppEvent event) {
		finish();
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}
}
