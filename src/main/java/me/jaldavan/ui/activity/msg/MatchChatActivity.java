/*
 * Runs a time-limited chat with one matched user on top of the ChatActivity2 chat screen.
 * shouldAbortCreate loads the current MatchTimeBean from MatchApi and builds the peer User, and
 * initData sends the user back to the main screen's index 2 when no usable match exists. DateEvent
 * ticks and onResume both feed updateCountDown, which shows the remaining time, posts a one-time
 * near-close tip and closes the match once the end time passes. Every message add, arrival or
 * delete calls updateSoundModeIcon, which recounts stored messages to set the heart button and
 * reacts to the mutual or one-sided good-impression flags held in MatchApi. Tapping the heart runs
 * a chain of checks before a good impression is sent to the server.
 */
package me.jaldavan.ui.activity.msg;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Date;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.ServerClock;
import me.jaldavan.api.MatchApi;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.EnterSource;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.model.bean.MatchTimeBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.message.Message;
import me.jaldavan.model.event.DateEvent;
import me.jaldavan.service.audio.VibrationHelper;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.other.ReportActivity;
import me.jaldavan.ui.adapter.ChatAdapter;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.ShineLayoutView;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ConfirmDialog;
import me.jaldavan.widget.dialog.ItemClickListener;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.toast.ToastManager;

import org.greenrobot.eventbus.Subscribe;

public class MatchChatActivity extends ChatActivity2 {

	private ShineLayoutView shineLayout;
	private TextView timeView;
	private ImageView heartButton;
	private ImageView goodImpressView;

	/**
	 * Guards finishMatch. It is set before the first MatchApi.closeMatch call and nothing in this
	 * class clears it, so later countdown ticks past the end time do not close the match again.
	 */
	private boolean requesting = false;
	private ChatAdapter adapter;

	/**
	 * Created in initData only after the match and its uid pass the checks. onClickHeart and the
	 * block confirmation dialog both call it.
	 */
	private MatchApi matchApi = null;
	private MatchTimeBean matchTime;
	private User user;

	private Calendar calendar = Calendar.getInstance();

	/**
	 * Greets the peer through MatchApi. onClickHeart calls it only after the server reports that
	 * both sides sent a good impression.
	 */
	private void initViews() {
		MatchApi.greetUser(matchTime.getUid());
	}

	/**
	 * Fetches the peer's simple profile for the normalized match uid and, on success, opens
	 * ChatActivity with that User as the "user" extra, sliding in from the right. Only success is
	 * handled here.
	 */
	private void refreshInputState() {
		new UserApi(this).getSimpleUserInfo(StringUtils.normalize(matchTime.getUid()), true).startWithListener(new DefaultTaskListener() {
			@Override
			public void onSuccess(ApiResult result) {
				super.onSuccess(result);
				User userSimple = result.getParcelable("user");
				Intent intent = new Intent(MatchChatActivity.this, ChatActivity.class);
				intent.putExtra("user", userSimple);
				startActivity(intent);
				enterFromRight();
			}
		});
	}

	/**
	 * Returns true when the local message store holds at least 15 sent and 15 received messages
	 * for this uid; for example, 20 sent and 14 received gives false. The first time the threshold
	 * is met, as tracked by MatchApi's first-reach flag, it also posts a system tip after 100 ms
	 * and pulses the heart button. updateSoundModeIcon uses the result to choose the enabled or
	 * disabled heart image, and onClickHeart refuses to send without it.
	 */
	private boolean addStopRecordTask() {
		String uid = matchTime.getUid();
		int countSent = MessageDao.countMessagesBySender(uid, true);
		int countReceived = MessageDao.countMessagesBySender(matchTime.getUid(), false);
		// 双方都至少有15条消息
		boolean isGood = countReceived >= 15 && countSent >= 15;
		if (isGood) {
			if (MatchApi.isFirstReachGoodMatch()) {
				MatchApi.setFirstReachGoodMatch(false);
				showDelayedMessage("默契还可以哦，对TA有好感吗？", -1L, 100);
				ViewUtils.pulseView(heartButton);
			}
		}
		return isGood;
	}

	/**
	 * Runs 2000 ms after the good-impression animation in tryShowGoodImpress. It opens the
	 * one-to-one chat through refreshInputState and hides the heart image that was sliding out.
	 */
	private void scrollToBottomIfNear() {
		refreshInputState();
		goodImpressView.setVisibility(View.GONE);
	}

	/**
	 * Posts a system tip on the main thread after delay ms. time is passed on as sendMessage's
	 * delayMillis, and the callers in this class pass -1.
	 */
	private void showDelayedMessage(final String text, final long time, int delay) {
		ThreadUtils.runOnMainThread(() -> sendMessage(text, time), delay);
	}

	/**
	 * Handles the block-and-report menu built as dialog 1. Position 0 opens the block confirmation
	 * dialog 3, and position 1 opens ReportActivity with type 0 and the peer uid. Any other
	 * position does nothing.
	 */
	private void scrollToLastDelayed(final int position) {
		switch (position) {
			case 0:
				showDialog(3);
				break;
			case 1:
				Intent intent = new Intent(activity, ReportActivity.class);
				intent.putExtra("KEY_TYPE", 0);
				intent.putExtra("KEY_ID", matchTime.getUid());
				activity.startActivity(intent);
				activity.enterFromTop();
				break;
		}
	}

	/**
	 * Shows text as a system tip in the chat with the peer User built in shouldAbortCreate.
	 */
	private void sendMessage(String text, long delayMillis) {
		MessageApi.sendSystemTipMessage(text, user, delayMillis);
	}

	/**
	 * Calls onBlankAreaTap first, then reveals the shine layout 200 ms later through
	 * showShineLayout.
	 */
	private void showChatAfterDelay(final boolean scrollToBottom) {
		onBlankAreaTap();
		ThreadUtils.runOnMainThread(() -> showShineLayout(scrollToBottom), 200);
	}

	/**
	 * Opens the one-to-one chat directly when the first-time good-impression presentation has
	 * already been used up.
	 */
	private void handleGoodImpress(boolean scrollToBottom) {
		if (!tryShowGoodImpress(scrollToBottom)) refreshInputState();
	}

	/**
	 * Plays the first mutual good-impression presentation once and returns false if MatchApi's
	 * first flag is already cleared. Otherwise it clears the flag and vibrates for 150 ms. With
	 * scrollToBottom false it only shows the shine layout after a delay. With true it picks the
	 * heart image by the local user's sex (0 gets the man image), hides the shine layout, slides
	 * the image out, and opens the one-to-one chat 2000 ms later. Because the flag is cleared
	 * before any UI work, later calls return false.
	 */
	private boolean tryShowGoodImpress(final boolean scrollToBottom) {
		if (MatchApi.isFirstGoodImpress()) {
			MatchApi.setFirstGoodImpress(false);
			VibrationHelper.getInstance(App.appContext).vibrate(150);
			if (!scrollToBottom) {
				showChatAfterDelay(false);
				return true;
			}
			if (UserSession.getUser().getSex() == 0)
				goodImpressView.setImageResource(R.drawable.ic_match_heart_man);
			else goodImpressView.setImageResource(R.drawable.ic_match_heart_women);
			onBlankAreaTap();
			shineLayout.setVisibility(View.GONE);
			ViewUtils.slideOutToRight(goodImpressView, 500, 200, 2000);
			ThreadUtils.runOnMainThread(this::scrollToBottomIfNear, 2000);
			return true;
		}
		return false;
	}

	/**
	 * Called from updateCountDown once the end time has passed, and from initData when a
	 * notification names a user other than the current match.
	 */
	private void finishMatch(boolean scrollToBottom) {
		if (requesting) return;
		requesting = true;
		MatchApi.closeMatch(this, scrollToBottom);
	}

	/**
	 * The single & evaluates both sides, so isGoneToBottom is queried even when scrollToBottom is
	 * false. The flag is cleared only when both are true.
	 */
	private void showShineLayout(boolean scrollToBottom) {
		shineLayout.setVisibility(View.VISIBLE);
		if (scrollToBottom & MatchApi.isGoneToBottom())
			MatchApi.setGoneToBottom(false);
	}

	/**
	 * Checks run in order. The tap is ignored without a match or outside [startTime, endTime] by
	 * server time. An existing mutual impression replays the presentation or opens the chat.
	 * Otherwise the 15/15 message threshold is required, the analytics event is logged, and a
	 * repeat within 3 * 60 * 1000 = 180000 ms, keyed to R.id.request_match, is refused with a
	 * toast. Because the event is logged before the throttle check, throttled taps are still
	 * counted.
	 */
	private void onClickHeart() {
		if (matchTime == null || ServerClock.getInstance().currentTimeMillis() < matchTime.getStartTime() || ServerClock.getInstance().currentTimeMillis() > matchTime.getEndTime())
			return;
		if (MatchApi.isGoodImpress()) {
			if (!tryShowGoodImpress(true)) refreshInputState();
			return;
		}
		if (!addStopRecordTask()) {
			ToastManager.showErrorRes(R.string.match_impress_error);
			return;
		}
		EventTracker.trackMatchClickFavour(App.appContext);
		if (ClickThrottle.isClickTooFast(this, 3L * 60 * 1000, R.id.request_match)) {
			ToastManager.showErrorRes(R.string.match_impress_repeat);
			return;
		}
		// A mutual result greets the peer and runs the good-impression flow, while a one-sided
		// result only shows the shine layout. Either way the heart button is refreshed.
		matchApi.sendGoodImpress(matchTime.getUid()).startWithListener(new DefaultTaskListener() {
			@Override
			public void onSuccess(ApiResult result) {
				super.onSuccess(result);
				boolean isBothGoodImpress = result.getBoolean("isBothGoodImpress");
				if (isBothGoodImpress) {
					initViews();
					handleGoodImpress(true);
				} else
					showChatAfterDelay(false);
				updateSoundModeIcon(true);
			}
		});
	}

	/**
	 * Remaining time is endTime minus the given server date. While it is positive, the formatted
	 * countdown is shown, and the first time it drops below 600000 ms a tip is posted once; for
	 * example, 9 minutes left is 540000 ms and qualifies. At zero or below, the match is closed,
	 * passing the inherited resumed flag to closeMatch.
	 */
	protected void updateCountDown(Date server) {
		calendar.setTime(server);
		if (matchTime == null)
			return;
		long countDownTime = matchTime.getEndTime() - server.getTime();
		if (countDownTime > 0) {
			String time = StringUtils.formatCountDown(countDownTime, "%02d:%02d:%02d 后对话空间关闭");
			timeView.setText(time);
			if (countDownTime < 10 * 60 * 1000 && MatchApi.isFirstCloseTip()) {
				MatchApi.setFirstCloseTip(false);
				showDelayedMessage("对话时间快到了，抓紧时间哦。", -1L, 100);
			}
		} else {
			finishMatch(resumed);
		}
	}

	@Override
	protected void addMessageToList(Message message) {
		super.addMessageToList(message);
		updateSoundModeIcon(true);
	}

	/**
	 * Runs before the layout is built. It loads the match, builds the peer User only when a match
	 * exists, and marks the match as opened in MatchApi. It returns false, so creation continues,
	 * and a missing match is handled in initData.
	 */
	@Override
	protected boolean shouldAbortCreate(Bundle savedInstanceState) {
		super.shouldAbortCreate(savedInstanceState);
		matchTime = MatchApi.getMatchTime();
		if (matchTime != null) {
			user = new User(matchTime.getUid());
		}
		MatchApi.setOpenedMatch(true);
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_match_chat;
	}

	@Override
	protected boolean hasTitleBar() {
        // The translucent status bar and title-bar fitting apply only on KitKat (API 19) and
        // later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            StatusBarUtils.setTranslucent(this);
            StatusBarUtils.fitTitleBar(this, findViewById(R.id.title_bar));
        }
        return false;
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		// Without a match, the user goes to the main screen at index 2 and base setup is skipped.
		if (matchTime == null) {
			MainActivity.startWithIndex(this, 2, true);
			return;
		}
		// When entered from a notification, it redirects if the intent carries no user and closes
		// the match if the notified uid differs from the match uid.
		if (fromSource == EnterSource.FROM_NOTIFICATION.getValue()) {
			//从通知栏进入
			MainActivity.currentIndex = 2;
			User user = getIntent().getParcelableExtra("user");
			if (user == null)
				MainActivity.startWithIndex(this, 2, true);
			else if (!user.getUid().equals(matchTime.getUid()))
				finishMatch(true);
		}
		if (!StringUtils.isNotEmpty(matchTime.getUid())) {
			MainActivity.startWithIndex(this, 2, true);
			return;
		}

		// super.initData runs only after the checks above have passed.
		matchApi = new MatchApi(this);
		super.initData(savedInstanceState);
	}

	@Override
	protected void handleNewMessage(Message message) {
		super.handleNewMessage(message);
		updateSoundModeIcon(true);
	}

	@Override
	protected void onFirstFocus() {
		super.onFirstFocus();
	}

	/**
	 * Refreshes the heart button from MatchApi state. With a mutual impression, it may play the
	 * first-time presentation, but only while the app is in the foreground, and it shows the
	 * completed heart deselected, so onClick routes taps to the one-to-one chat. Otherwise it
	 * reveals the shine layout once for a one-sided impression, keeps the button selected so taps
	 * reach onClickHeart, and picks the enabled or disabled image from the 15/15 message check.
	 */
	public void updateSoundModeIcon(boolean animate) {
		if (MatchApi.isGoodImpress()) {
			//更新红心
			if (App.isAppOnForeground())
				tryShowGoodImpress(animate);
			heartButton.setSelected(false);
			heartButton.setImageResource(R.drawable.bg_match_heart_complete);
		} else {
			if (MatchApi.isGoodImpressSingle() && MatchApi.isFirstGoodImpressSingle()) {
				MatchApi.setFirstGoodImpressSingle(false);
				showChatAfterDelay(true);
			}
			heartButton.setSelected(true);
			if (addStopRecordTask()) {
				heartButton.setImageResource(R.drawable.bg_match_heart_enable);
			} else {
				heartButton.setImageResource(R.drawable.bg_match_heart_unable);
			}
		}
	}

	@Override
	protected int recordDefaultBackground() {
		return R.drawable.btn_chat_match_record_default;
	}

	@Override
	protected int recordPressedBackground() {
		return R.drawable.btn_chat_match_record_pressed;
	}

	@Override
	protected int keyboardIconRes() {
		return R.drawable.ic_chat_match_keyboard;
	}

	@Override
	protected int voiceIconRes() {
		return R.drawable.ic_chat_match_voice;
	}

	@Override
	protected BaseRecyclerAdapter createAdapter() {
		// Built once and reused. Mode 1 and the stable-id setting are applied only when it is
		// created.
		if (adapter == null) {
			adapter = new ChatAdapter(activity, recyclerView, messages);
			adapter.setHasStableIds(false);
			adapter.setMode(1);
		}
		return adapter;
	}

	@Override
	protected void deleteMessage(Message message) {
		super.deleteMessage(message);
		updateSoundModeIcon(true);
	}

	@Override
	protected void initChildViews() {
		findViewById(R.id.btn_more).setOnClickListener(this);
		heartButton = findViewById(R.id.btn_heart);
		heartButton.setOnClickListener(this);
		goodImpressView = (ImageView) findViewById(R.id.iv_goodimpress);
		goodImpressView.setOnClickListener(this);
		shineLayout = findViewById(R.id.shine_layout);
		timeView = findViewById(R.id.tv_time);
		ImageView head = findViewById(R.id.iv_head);
		int res = UserSession.getUser().getSex() == 1 ? R.drawable.ic_match_head_woman_small : R.drawable.ic_match_head_man_small;
		head.setImageResource(res);
	}

	@Override
	public User currentUser() {
		return user;
	}

	@Override
	protected boolean isEventBusEnabled() {
		return true;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.iv_head:
				onTitleClick();
				break;
			case R.id.btn_more:
				showDialog(1);
				break;
			case R.id.btn_heart:
				// The selected state set in updateSoundModeIcon decides the route: selected means
				// there is no mutual impression yet.
				if (heartButton.isSelected())
					onClickHeart();
				else refreshInputState();
				break;
		}
	}

	@Subscribe
	public void onCountDown(final DateEvent event) {
		// Ticks are ignored until the window has first gained focus and after the activity is
		// destroyed.
		if (hasFocused && !isDestroyed())
			updateCountDown(event.getDate());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 1) {
			BottomListDialog dialog = new BottomListDialog(activity);
			String[] items = getResources().getStringArray(R.array.block_and_report);
			dialog.setItems(items);
			dialog.setItemClickListener(position -> scrollToLastDelayed(position));
			return dialog;
		} else if (id == 2) {
			BottomListDialog dialog = new BottomListDialog(activity);
			String[] items = getResources().getStringArray(R.array.report);
			dialog.setItems(items);
			dialog.setItemClickListener(new ItemClickListener() {
				@Override
				public void onItemClick(final int position) {
					ApiTask task = new UserApi(MatchChatActivity.this).reportUser(matchTime.getUid(), position).startWithListener(new DefaultTaskListener() {
						@Override
						public void onSuccess(ApiResult result) {
							super.onSuccess(result);
							ToastManager.showRes(R.string.toast_others_center_report_success);
						}

						@Override
						public void onFinish(ApiTask finished) {
							super.onFinish(finished);
							requestTasks.remove(finished);
						}
					});
					requestTasks.add(task);
				}
			});
			return dialog;
		} else if (id == 3) {
			return new ConfirmDialog(activity, R.string.match_unimpress) {
				@Override
				public void onConfirmClick(View view) {
					super.onConfirmClick(view);
					ApiTask task = matchApi.sendTempBlank(matchTime.getUid()).startWithListener(new DefaultTaskListener() {
						@Override
						public void onSuccess(ApiResult result) {
							super.onSuccess(result);
							ToastManager.showRes(R.string.toast_block_success);
						}

						@Override
						public void onFinish(ApiTask finished) {
							super.onFinish(finished);
							requestTasks.remove(finished);
						}
					});
					requestTasks.add(task);
				}
			};
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing the countdown from the server clock on resume closes the match right away if
		// its end time passed while the screen was away.
		updateCountDown(ServerClock.getInstance().currentDate());
		updateSoundModeIcon(false);
	}

	@Override
	public void onBackPressed() {
		// Goes back to the main screen at index 2 when swipe-back is off, and otherwise just
		// finishes. Both paths use the left-entry transition.
		if (!isSwipeBackEnabled()) {
			MainActivity.startWithIndex(this, 2, true);
		} else
			finish();
		enterFromLeft();
	}

	@Override
	protected void onTitleClick() {

	}

	@NonNull
	@Override
    protected EnterSource getDefaultSource() {
		return EnterSource.FROM_MATCH_CHAT;
	}
}
