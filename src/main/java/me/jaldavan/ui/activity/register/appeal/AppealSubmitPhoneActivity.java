/*
 * Collects a new phone number and a verification code during an account appeal, then checks the
 * code with the server. On success it forwards the new number, the old number and the user to
 * AppealSubmitInfoActivity. Creation aborts unless the launching intent carries the "user",
 * "oldPhone" and "oldAreaCode" extras. The area code picked in AreaCodeActivity sets the phone
 * length limit, whether the voice button is shown, and how many digits enable the code buttons.
 * Send-code countdowns live in UserSession and are read back on resume and on each DateEvent tick.
 */
package me.jaldavan.ui.activity.register.appeal;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;

import me.jaldavan.R;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.event.DateEvent;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.register.AreaCodeActivity;
import me.jaldavan.util.ValidateUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.widget.font.EditText;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.Subscribe;

public class AppealSubmitPhoneActivity extends BaseActivity {
	
	private TextView areaCodeButton;
	private EditText phoneInput;
	private EditText authCodeInput;
	private TextView msgCodeButton, voiceCodeButton;
	
	/**
	 * Starts empty, so until an area code is picked the 6-digit threshold applies and the voice
	 * button is invisible.
	 */
	private String areaCode = "";
	private String phoneNumber;
	/**
	 * Starts at -1 so the first refreshCountdown call always differs from the session value and
	 * redraws the button, unless the session also reports -1.
	 */
	private int msgCountdown = -1;
	private int voiceCountdown = -1;
	
	private String oldPhone;
	private String oldAreaCode;
	private User user;
	private UserApi requestHelper;
	private TextView submitButton;

	private void updateButtons(int count) {
		// The minimum length is 11 digits for "+86" and 6 for any other code; with "+86" and 10
		// digits typed, both buttons stay disabled.
		int limit = "+86".equals(areaCode) ? 11 : 6;
		// A button is enabled only when the length threshold is met and its own countdown has run
		// out (<= 0).
		msgCodeButton.setEnabled(count >= limit && msgCountdown <= 0);
		voiceCodeButton.setEnabled(count >= limit && voiceCountdown <= 0);
	}
	
	/**
	 * Swaps the background of the phone field's parent container between the focused and default
	 * drawables.
	 */
	private void onPhoneFocusChanged(View v, boolean hasFocus) {
		(hasFocus ? (View) phoneInput.getParent() : (View) phoneInput.getParent()).setBackgroundResource(hasFocus ? R.drawable.bg_reg_edit_focused : R.drawable.bg_edit_default);
	}
	
	private void initViews() {
		submitButton = (TextView) findViewById(R.id.btn_submit);
		areaCodeButton = (TextView) findViewById(R.id.btn_area_code);
		phoneInput = (EditText) findViewById(R.id.edit_phone);
		authCodeInput = (EditText) findViewById(R.id.edit_auth_code);
		
		// Pressing the keyboard's Go action in the code field submits directly.
		KeyboardUtils.setGoAction(activity, authCodeInput, this::onAuthCodeDone);
		msgCodeButton = (TextView) findViewById(R.id.btn_get_msg_code);
		voiceCodeButton = (TextView) findViewById(R.id.btn_get_voice_code);
		
		// Must run after voiceCodeButton is looked up, because it sets that view's visibility.
		updateVoiceCodeVisibility();
		
		phoneInput.setOnFocusChangeListener(this::onPhoneFocusChanged);
		phoneInput.addTextChangedListener(new SimpleTextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Uses the full text length s.length(), not the count of changed characters, so
				// deletions also disable the buttons.
				updateButtons(s.length());
				super.onTextChanged(s, start, before, count);
			}
			
		});
		
		ViewUtils.addClearButton(phoneInput);
		ViewUtils.addClearButton(authCodeInput);
		areaCodeButton.setText(areaCode);
	}

	private void updateVoiceCodeVisibility() {
		//语音验证码
		voiceCodeButton.setVisibility("+86".equals(areaCode) ? View.VISIBLE : View.INVISIBLE);
	}
	
	private boolean checkPhone() {
		// Stores the number in phoneNumber as a side effect; getMsgCode, getVoiceCode and submit
		// read that field after this check passes.
		phoneNumber = phoneInput.getText().toString();
		if (!ValidateUtils.validatePhone(phoneNumber, "+86".equals(areaCode)))
			return false;
		// oldPhone holds the area code and number joined, so it is compared with areaCode +
		// phoneNumber; for example "+86" plus the same 11 digits is rejected as a repeat.
		if(oldPhone != null && oldPhone.equals(areaCode + phoneNumber)){
			ToastManager.showErrorRes(R.string.appeal_phone_repeated);
			return false;
		}
		return true;
	}

	private void refreshMsgButton() {
		if (msgCodeButton != null) {
			// Zero or less means no countdown is running, so the default label returns; otherwise
			// the remaining count is shown and the button is disabled.
			if (msgCountdown <= 0) {
				msgCodeButton.setEnabled(true);
				msgCodeButton.setText(R.string.btn_get_msg_code);
			} else {
				msgCodeButton.setEnabled(false);
				msgCodeButton.setText(msgCountdown + "");
			}
		}
	}
	
	private void refreshVoiceButton() {
		if (voiceCodeButton != null) {
			String s = getString(R.string.btn_get_voice_code);
			if (voiceCountdown <= 0) {
				voiceCodeButton.setEnabled(true);
				voiceCodeButton.setText(s);
			} else {
				voiceCodeButton.setEnabled(false);
				// Appends the remaining count to the label and styles only the appended digits;
				// the span runs from the label's length to the end, so a 5-character label with
				// count 30 styles characters 5 to 7.
				SpannableString str = new SpannableString(s + "" + voiceCountdown + "");
				str.setSpan(new TextAppearanceSpan(activity, R.style.font_blue_middle), s.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				voiceCodeButton.setText(str);
			}
		}
	}
	
	/**
	 * Pulls both countdowns from UserSession and redraws a button only when its value changed
	 * since the last call.
	 */
	private void refreshCountdown() {
		int newAuthCountdown = UserSession.getAuthCodeRemaining();
		if (msgCountdown != newAuthCountdown) {
			msgCountdown = newAuthCountdown;
			refreshMsgButton();
		}
		
		int newVoiceCountdown = UserSession.getVoiceCodeRemaining();
		if (voiceCountdown != newVoiceCountdown) {
			voiceCountdown = newVoiceCountdown;
			refreshVoiceButton();
		}
	}
	
	/**
	 * 自动提交
	 */
	private void onAuthCodeDone(){
		submit(null);
	}
	
	@Override
	protected boolean shouldAbortCreate(Bundle state) {
		// All three extras are required: oldPhone must be non-empty, oldAreaCode only non-null;
		// returning true aborts creation.
		user = getIntent().getParcelableExtra("user");
		oldPhone = getIntent().getStringExtra("oldPhone");
		oldAreaCode = getIntent().getStringExtra("oldAreaCode");
		if(user == null || TextUtils.isEmpty(oldPhone) || oldAreaCode == null)
			return true;
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_appeal_new_phone;
	}
	
	@Override
	protected void initData(Bundle state) {
		// Must be created before initViews, since the code and submit actions use it.
		requestHelper = new UserApi(activity);
		initViews();
	}

	public void chooseAreaCode(View v) {
		ViewUtils.disableClickTemporarily(v);
		// Request code 1 is matched in onActivityResult.
		startActivityForResult(new Intent(activity, AreaCodeActivity.class), 1);
		afterOpenForResult();
	}
	
	public void getMsgCode(View v) {
		ViewUtils.disableClickTemporarily(v);
		if (!checkPhone())
			return;
		
		// The false flag requests a text message; getVoiceCode passes true for a voice call to the
		// same number.
		ApiTask task = requestHelper.sendAuthCode(areaCode + phoneNumber, false, 1)
		.startWithListener(new DefaultTaskListener() {

			@Override
			public void onSuccess(ApiResult result) {
				// Starts the shared timer first, so refreshCountdown reads a positive count and
				// disables the button at once.
				UserSession.startAuthCodeTimer();
				refreshCountdown();
				ToastManager.showRes(R.string.toast_auth_code_msg_send_success);
				super.onSuccess(result);
			}

			@Override
			public void onFinish(ApiTask task) {
				super.onFinish(task);
				// Tasks are held in requestTasks while in flight and dropped when they finish.
				requestTasks.remove(task);
			}
			
		});
		requestTasks.add(task);
	}
	
	public void getVoiceCode(View v) {
		ViewUtils.disableClickTemporarily(v);
		if (!checkPhone())
			return;
		
		ApiTask task = requestHelper.sendAuthCode(areaCode + phoneNumber,  true, 1)
		.startWithListener(new DefaultTaskListener() {

			@Override
			public void onSuccess(ApiResult result) {
				UserSession.startVoiceCodeTimer();
				refreshCountdown();
				ToastManager.showRes(R.string.toast_auth_code_voice_send_success);
				super.onSuccess(result);
			}

			@Override
			public void onFinish(ApiTask task) {
				super.onFinish(task);
				requestTasks.remove(task);
			}
			
		});
		requestTasks.add(task);
	}
	
	@Override
	protected boolean isEventBusEnabled() {
		// Registers with EventBus so onCountDown receives DateEvent ticks.
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == 1) {
			// The chosen code comes back in the "code" extra.
			areaCode = data.getStringExtra("code");
			areaCodeButton.setText(areaCode);
			if ("+86".equals(areaCode)) {
				phoneInput.setMaxLength(11);
				// Switching to "+86" with a longer entry keeps the first 11 characters and moves
				// the cursor to the end.
				if (phoneInput.length() > 11) {
					phoneInput.setText(phoneInput.getText().subSequence(0, 11));
					phoneInput.setSelection(11);
				}
			} else {
				// Any other area code allows up to 20 characters.
				phoneInput.setMaxLength(20);
			}
			updateVoiceCodeVisibility();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		afterCloseActivity();
	}
	
	@Subscribe
	public void onCountDown(DateEvent event){
		// Ticks are ignored while paused; onResume refreshes once on return.
		if(!resumed) return;
		refreshCountdown();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		refreshCountdown();
	}

	@Override
	protected boolean shouldCheckRegister() {
		return false;
	}
	

	public void submit(View v){
		ViewUtils.disableClickTemporarily(v);
		if (!checkPhone())
			return;
		
		// The code is validated locally before any server call.
		String authCode = authCodeInput.getText().toString();
		if (!ValidateUtils.validateAuthCode(authCode))
			return;
		
		ApiTask task = requestHelper.checkCode(areaCode + phoneNumber, authCode)
		.startWithListener(new DefaultTaskListener() {

			@Override
			public void onSuccess(ApiResult result) {
				super.onSuccess(result);
				
				Intent intent = new Intent(AppealSubmitPhoneActivity.this, AppealSubmitInfoActivity.class);
				// The new number is passed as separate phoneNumber and areaCode extras; the old
				// values are passed on exactly as received.
				intent.putExtra("phoneNumber", phoneNumber);
				intent.putExtra("areaCode", areaCode);
				intent.putExtra("oldAreaCode", oldAreaCode);
				intent.putExtra("oldPhone", oldPhone);
				intent.putExtra("user", user);
				startActivity(intent);
				afterOpenActivity();
			}

			@Override
			public void onFinish(ApiTask task) {
				super.onFinish(task);
				removeRequest(task);
			}
			
		});
		// Tracked through the base-class addRequest/removeRequest helpers rather than requestTasks
		// directly.
		addRequest(task);
	}

	@Override
	protected boolean isSwipeBackEnabled() {
		return true;
	}
	
}
