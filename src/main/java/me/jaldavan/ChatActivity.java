/*
 * Runs a one-to-one chat screen: it pages stored messages out of MsgManager into a RecyclerView
 * through ChatAdapter, and sends text, image and voice messages through MsgApi. Every outgoing
 * message goes through prepareSendMessage, which stamps it, decides its time label and appends it,
 * and then through sendMessage, which uploads it and refreshes the list. The `messages` list is
 * the same instance the adapter renders, so each change to it is followed by a notify call.
 * lastMsg and lastShowTimeMsg carry the time-label state across loads, sends and incoming
 * messages. Lifecycle hooks register the proximity sensor, the MsgManager listener and the push
 * chatting uid, and save the draft on pause.
 */
package me.jaldavan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nineoldandroids.animation.ValueAnimator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.adapter.BaseRecyclerViewAdapter;
import me.jaldavan.adapter.ChatAdapter;
import me.jaldavan.api.ApiResult;
import me.jaldavan.api.BaseCallBack;
import me.jaldavan.api.MsgApi;
import me.jaldavan.api.UserApi;
import me.jaldavan.cache.Cache;
import me.jaldavan.db.BaseMessageListener;
import me.jaldavan.db.MsgManager;
import me.jaldavan.entity.User;
import me.jaldavan.entity.message.ImageMessage;
import me.jaldavan.entity.message.Message;
import me.jaldavan.entity.message.TextMessage;
import me.jaldavan.entity.message.VoiceMessage;
import me.jaldavan.loader.ChatImageParams;
import me.jaldavan.loader.ImageLoader;
import me.jaldavan.loader.Type;
import me.jaldavan.service.PushNotificationManager;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.IOUtils;
import me.jaldavan.util.SharedPreferencesUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.Utils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.helper.BaseTextWatcher;
import me.jaldavan.util.helper.InputMethodManager;
import me.jaldavan.util.helper.MD5;
import me.jaldavan.util.helper.SoftInputListenerHelper;
import me.jaldavan.view.ListDialog;
import me.jaldavan.view.SwipeRefreshLayout;
import me.jaldavan.view.TopToast;
import me.jaldavan.view.font.EditText;
import me.jaldavan.view.font.TextView;
import me.jaldavan.voice.CueTone;
import me.jaldavan.voice.CueTonePlayer;
import me.jaldavan.voice.MessagePlayer;
import me.jaldavan.voice.Recorder;

public class ChatActivity extends BaseActivity implements SensorEventListener, View.OnClickListener {

	/**
	 * The chat partner, read from the "user" extra; when it is missing the activity finishes in
	 * onCreate before any other field is set up.
	 */
	private User user = null;
	/**
	 * When true, tapping the avatar goes back to the profile screen instead of opening another
	 * copy of it.
	 */
	private boolean fromOthersCenter = false;//是否来自其他人的中心页面
	private MsgApi msgApi = null;

	private TextView btnBack;
	private TextView tvTitle;
	private ImageView ivHead;
	private SwipeRefreshLayout swipeLayout;
	private RecyclerView recyclerView;
	private ChatAdapter adapter;
	private List<Message> messages = new ArrayList<Message>();

	private ViewGroup layoutBottom;
	private View layoutRecordTip;
	private TextView btnRecord;
	private TextView tvRecordCancelTip;
	private TextView tvRecordTime;
	private ImageView btnBottomLeft;
	private ImageView btnBottomRight;
	private EditText editText;

	/**
	 * Written by the bottom-right button and by the soft-input callback, and read by
	 * refreshBottomLayout and onClick; only 0 and 1 are handled.
	 */
	private int inputType;// 0:文字 1：语音

	/**
	 * Target file for a camera or album pick, created fresh each time the photo dialog item is
	 * chosen and reset to null once it has been compressed.
	 */
	private File tempFile;

	private LinearLayoutManager layoutManager;
	private ImageLoader imageLoader;
	private GestureDetector gestureDetector;

	private SensorManager mSensorManager;
	/**
	 * Proximity sensor read in onSensorChanged to switch playback between speaker and earpiece.
	 */
	private Sensor mSensor;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTransparentStatusBarVersion(23);
		setContentView(R.layout.chat_activity);
		user = getIntent().getParcelableExtra("user");
		fromOthersCenter = getIntent().getBooleanExtra("fromOthersCenter", false);
		// Everything below dereferences user, so without it nothing is initialised and the
		// activity only finishes.
		if (user == null) {
			finish();
		} else {
			msgApi = new MsgApi(mContext);
			imageLoader = new ImageLoader(mContext, new Handler());
			gestureDetector = new GestureDetector(mContext, onGestureListener);
			mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
			mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			// initLayout must come first because initRecord and the soft-input callbacks use the
			// views it looks up.
			initLayout();
			setSoftKeyBoardListener();
			initRecord();
			// Only for this one fixed uid is the start of the chat reported through
			// startChatWithCustomerService; failures are ignored.
			if (user.getUid().equals("A6UNX8894302203621GD")) {
				msgApi.startChatWithCustomerService().exec(new BaseCallBack() {
					@Override
					public void onError(ApiResult apiResult) {

					}
				});
			}
		}
	}

	/**
	 * Tells the server that the messages from this uid are read; it runs on every resume and after
	 * every incoming message, and errors are ignored.
	 */
	private void setMessagesRead() {
		msgApi.setMessagesReadByUid(user.getUid(), false).exec(new BaseCallBack() {
			@Override
			public void onError(ApiResult apiResult) {

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		setMessagesRead();
		// Registered only while in the foreground and paired with the unregister in onPause, so
		// the sensor is not polled in the background.
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		// Records this uid as the one being chatted with; onDestroy clears it back to "".
		PushNotificationManager.getInstanse().setChattingUserId(user.getUid());
		// messageListener delivers new, updated and unread-count events into this screen; it is
		// removed in onDestroy.
		MsgManager.addListener(messageListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
		// Saves the trimmed input as this uid's draft, which initLayout restores through getDraft.
		MsgManager.editDraft(user.getUid(), getEditTextString());
	}

	@Override
	protected void onDestroy() {
		MsgManager.removeListener(messageListener);
		Recorder.setListener(null);
		PushNotificationManager.getInstanse().setChattingUserId("");
		// Stops any voice message still playing so that audio does not outlive the screen.
		MessagePlayer.stop();
		super.onDestroy();
	}

	private void initRecord() {
		// Hold-to-talk: pressing starts recording, dragging off the button arms a cancel, and
		// releasing either sends or discards the recording.
		btnRecord.setOnTouchListener(new View.OnTouchListener() {
			// Lives in the anonymous listener, so its value carries across the events of one
			// gesture; it is only updated on MOVE while recording.
			boolean isOutside = false;

			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						MessagePlayer.stop();
						Recorder.start();
						break;

					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						// Release only acts while Recorder.STATE equals 1, so a stray UP or CANCEL
						// with no recording does nothing.
						if (Recorder.STATE == 1) {
							if (isOutside) {
								Recorder.cancle();
							} else {
								Recorder.end();
							}
						}
						break;

					case MotionEvent.ACTION_MOVE:
						if (Recorder.STATE == 1) {
							// The coordinates are relative to the button, so any x or y below 0 or
							// past its width or height means the finger has left it; for example,
							// sliding up to y = -20 arms the cancel.
							if (ev.getX() < 0 || ev.getY() < 0 || ev.getX() > btnRecord.getWidth() || ev.getY() > btnRecord.getHeight()) {
								isOutside = true;
								tvRecordCancelTip.setText(R.string.chat_text_release_to_cancel);
								btnRecord.setText(R.string.chat_text_release_to_cancel);
							} else {
								isOutside = false;
								tvRecordCancelTip.setText(R.string.chat_text_slide_up_to_cancel);
								btnRecord.setText(R.string.chat_text_release_to_send);

							}
						}
						break;
				}
				// Returning true consumes the DOWN, so this listener keeps getting the MOVE and UP
				// events of the same gesture.
				return true;
			}
		});
		// The recorder callbacks drive the record-tip overlay and reset the button once recording
		// stops.
		Recorder.setListener(new Recorder.RecorderListener() {
			@Override
			public void onStart() {
				btnRecord.setText(R.string.chat_text_release_to_send);
				btnRecord.setBackgroundResource(R.drawable.chat_btn_record_shape_pressed);
				ViewUtils.visibleAnimator(layoutRecordTip, 300);
				tvRecordTime.setText("0:00");
			}

			@Override
			public void onCancel() {
				ViewUtils.goneAnimator(layoutRecordTip, 300);
				btnRecord.setBackgroundResource(R.drawable.chat_btn_record_shape_normal);
				btnRecord.setText(R.string.chat_text_hold_to_talk);
			}

			@Override
			public void onEnd(int duration, File file) {
				ViewUtils.goneAnimator(layoutRecordTip, 300);
				btnRecord.setBackgroundResource(R.drawable.chat_btn_record_shape_normal);
				btnRecord.setText(R.string.chat_text_hold_to_talk);
				// Durations here are compared against 1000, so a recording of 800 only hides the
				// overlay and nothing is sent.
				if (duration >= 1000) {
					sendVoiceMessage(file.getAbsolutePath(), duration);
				}
			}

			@Override
			public void durationChange(int duration) {
				String time = duration + "";
				if (time.length() == 1) {
					// The int 0 plus a String concatenates, which pads a single digit to two
					// characters.
					time = 0 + time;
				}
				if (duration == Recorder.MAX_DURATION) {
					tvRecordTime.setText("1:00");
				} else {
					tvRecordTime.setText("0:" + time);
				}
			}
		});
	}

	private void setSoftKeyBoardListener() {
		SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
			@Override
			public void onSoftInputVisible(int softInputHeight) {
				// A visible keyboard always means text mode.
				inputType = 0;
				int contentHeight = SoftInputListenerHelper.getContentHeight(ChatActivity.this);
				refreshBottomLayout();
				// If the content height plus the keyboard still fits within the screen height plus
				// 50 dp, the layout already makes room, so the list only scrolls. Otherwise the
				// bottom bar and the list are moved up by the keyboard height.
				if (contentHeight + softInputHeight <= ViewUtils.getScreenHeight() + Utils.d2p(50)) {
					smoothScrollToBottom(0);
				} else {
					ViewUtils.translationAnimator(layoutBottom, 1, layoutBottom.getTranslationY(), -softInputHeight, 300);
					ViewUtils.translationAnimator(swipeLayout, 1, swipeLayout.getTranslationY(), -softInputHeight, 300);
					// The list is moved up by softInputHeight, which hides its top part. Animating
					// the top padding to the same height keeps the oldest visible messages
					// reachable by scrolling.
					ValueAnimator animator = ValueAnimator.ofFloat(recyclerView.getPaddingTop(), softInputHeight);
					animator.setDuration(300);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float value = (float) animation.getAnimatedValue();
							recyclerView.setPadding(0, (int) value, 0, recyclerView.getPaddingBottom());
						}
					});
					animator.start();
				}
			}

			@Override
			public void onSoftInputHidden() {
				// Hiding the keyboard always animates all three values back to 0, whichever branch
				// ran when it was shown.
				ViewUtils.translationAnimator(layoutBottom, 1, layoutBottom.getTranslationY(), 0, 300);
				ViewUtils.translationAnimator(swipeLayout, 1, swipeLayout.getTranslationY(), 0, 300);
				ValueAnimator animator = ValueAnimator.ofFloat(recyclerView.getPaddingTop(), 0);
				animator.setDuration(300);
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						float value = (float) animation.getAnimatedValue();
						recyclerView.setPadding(0, (int) value, 0, recyclerView.getPaddingBottom());
					}
				});
				animator.start();
			}
		});
	}

	private void hideSoftKeyBoard() {
		InputMethodManager.hideSoftInput(mContext, editText);
	}

	/**
	 * Only touches whose raw y falls inside the message list's on-screen vertical span reach
	 * gestureDetector. A scroll or a tap on the list therefore hides the keyboard, while touches
	 * on the bottom bar do not. The event is always passed on to super afterwards.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (swipeLayout != null) {
			final int[] location = new int[2];
			swipeLayout.getLocationOnScreen(location);
			if (ev.getRawY() > location[1] && ev.getRawY() < location[1] + swipeLayout.getHeight()) {
				gestureDetector.onTouchEvent(ev);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Both callbacks return the default result, so the detector only watches the gesture and never
	 * consumes it.
	 */
	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			hideSoftKeyBoard();
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		public boolean onSingleTapUp(MotionEvent e) {
			hideSoftKeyBoard();
			return super.onSingleTapUp(e);
		}
	};

	private void initLayout() {
		layoutBottom = (ViewGroup) findViewById(R.id.chat_layout_bottom);
		layoutRecordTip = findViewById(R.id.chat_layout_record_tip);
		btnRecord = (TextView) findViewById(R.id.chat_btn_record);
		tvRecordCancelTip = (TextView) findViewById(R.id.chat_tv_record_cancel_tip);
		tvRecordTime = (TextView) findViewById(R.id.chat_tv_record_time);
		btnBottomLeft = (ImageView) findViewById(R.id.chat_btn_bottom_left);
		btnBottomRight = (ImageView) findViewById(R.id.chat_btn_bottom_right);
		btnBottomLeft.setOnClickListener(this);
		btnBottomRight.setOnClickListener(this);

		editText = (EditText) findViewById(R.id.chat_edittext);
		// Every edit re-evaluates which send-button image to show.
		editText.addTextChangedListener(new BaseTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				refreshBottomLayout();
				super.onTextChanged(s, start, before, count);
			}
		});
		// Restores the saved draft and puts the cursor at its end.
		editText.setText(MsgManager.getDraft(user.getUid()));
		editText.setSelection(editText.getText().length());

		tvTitle = (TextView) findViewById(R.id.actionbar_tv_title);
		ivHead = (ImageView) findViewById(R.id.actionbar_iv_head);
		ivHead.setOnClickListener(this);
		btnBack = (TextView) findViewById(R.id.actionbar_btn_back);
		// The default round head stays until refreshUserInfo loads the real avatar.
		ivHead.setImageBitmap(BitmapUtils.getRoundedBitmap(R.drawable.default_head_dark));

		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_layout);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setHasFixedSize(true);
		setUnreadCount();
		// The adapter gets the same list instance, so any add or remove on messages must be
		// followed by a notify call.
		adapter = new ChatAdapter(mContext, recyclerView, messages);
		recyclerView.setAdapter(adapter);
		// Pull-to-refresh prepends the next older page of up to 20 messages; the indicator is
		// dismissed 100 ms later.
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadData();
				adapter.notifyDataSetChanged();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeLayout.setRefreshComplete();
					}
				}, 100);
			}
		});
		refreshUserInfo();
		setSpeakerMode(isSpeakerMode());
		setItemChildViewClickEvent();
		setItemLongClickEvent();
	}

	/**
	 * Reads MsgManager's total unread count 100 ms later and shows it on the back button; for
	 * example, 3 becomes "（3）" and 0 gives empty text.
	 */
	private void setUnreadCount() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int count = MsgManager.getUnreadMessageCount();
				btnBack.setText(count > 0 ? ("（" + count + "）") : "");
			}
		}, 100);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Set to true around the initial load and back to false in onWindowVisible once the window
		// is shown.
		adapter.setScrolling(true);
		// Loads the first page only while nothing is shown, then jumps to the newest message.
		if (messages.isEmpty()) {
			loadData();
		}
		scrollToBottom(0);
	}

	@Override
	protected void onWindowVisible() {
		super.onWindowVisible();
		adapter.setScrolling(false);
	}

	private void setItemLongClickEvent() {
		// The long-press menu depends on the message type: copy and delete for text, speaker or
		// earpiece toggle and delete for voice, and only delete for anything else.
		adapter.setOnItemLongClickListener(new BaseRecyclerViewAdapter.OnItemLongClickListener<Message>() {
			@Override
			public void onLongClick(final Message item, View itemView, int position) {
				ListDialog dialog = new ListDialog(mContext);
				String[] data;
				if (item instanceof TextMessage) {
					data = new String[]{getString(R.string.chat_listdialog_copy), getString(R.string.chat_listdialog_delete)};
				} else if (item instanceof VoiceMessage) {
					data = new String[]{isSpeakerMode() ? getString(R.string.chat_listdialog_earphone) : getString(R.string.chat_listdialog_speaker), getString(R.string.chat_listdialog_delete)};
				} else {
					data = new String[]{getString(R.string.chat_listdialog_delete)};
				}
				dialog.setData(data);
				dialog.setItemClickListener(new ListDialog.OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// Position 0 maps to a different action per type, and for other types it
						// is delete. Position 1 exists only for text and voice, and there it is
						// always delete.
						if (position == 0) {
							if (item instanceof TextMessage) {
								StringUtils.copyToClipBoard(((TextMessage) item).getText());
								TopToast.make(R.string.chat_toptoast_message_copied).show();
							} else if (item instanceof VoiceMessage) {
								setSpeakerMode(!isSpeakerMode());// 开关听筒扬声器模式
								TopToast.make(isSpeakerMode() ? R.string.chat_toptoast_speaker_mode : R.string.chat_toptoast_earphone_mode).show();
							} else {
								deleteMessage(item);
							}
						} else if (position == 1) {
							deleteMessage(item);
						}
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Removes the message from storage and from the shown list. Playback is stopped only if the
	 * deleted message is the one playing.
	 */
	protected void deleteMessage(Message message) {
		MsgManager.deleteMessage(message);
		messages.remove(message);
		adapter.notifyDataSetChanged();
		if (message instanceof VoiceMessage && ((VoiceMessage) message).isPlaying()) {
			MessagePlayer.stop();
		}
	}

	private void setItemChildViewClickEvent() {
		adapter.setOnItemChildViewClickListener(new BaseRecyclerViewAdapter.OnItemChildViewClickListener<Message>() {
			@Override
			public void onClick(final Message item, View childView, int position) {
				switch (childView.getId()) {
					case R.id.chat_right_iv_resend: // 重发消息按钮
						// The resend path passes isResend = true, so the list is not scrolled to
						// the bottom.
						ListDialog dialog = new ListDialog(mContext);
						dialog.setData(new String[]{getString(R.string.chat_listdialog_resend)});
						dialog.setItemClickListener(new ListDialog.OnItemClickListener() {
							@Override
							public void onItemClick(int position) {
								sendMessage(item, true);
							}
						});
						dialog.show();
						break;

					case R.id.chat_right_layout_voice: // 语音聊
						VoiceMessage voiceMessage = (VoiceMessage) item;
						File voice = new File(voiceMessage.getFilePath());
						// A voice message is only playable when its local file is not empty;
						// tapping the one already playing stops it.
						if (!IOUtils.isEmpty(voice)) {
							if (MessagePlayer.isPlaying(voiceMessage)) {
								MessagePlayer.stop();
							} else {
								playVoiceMessage(voiceMessage);
							}
						}
						break;

					case R.id.chat_right_iv_image: // 点击图片，到相册
						// Collects every image message in list order, preferring the local file
						// when it exists with length > 0 and falling back to the url otherwise.
						// curIndex counts image messages only; for example, with [text, imgA,
						// voice, imgB], tapping imgB gives urls [A, B] and curIndex 1.
						ArrayList<String> urls = new ArrayList<>();
						int index = 0;
						int curIndex = 0;
						for (Message message : messages) {
							if (message instanceof ImageMessage) {
								ImageMessage imageMessage = (ImageMessage) message;
								String filePath = imageMessage.getFilePath();
								if (StringUtils.isNotEmpty(filePath)) {
									File file = new File(filePath);
									if (file.exists() && file.length() > 0) {
										urls.add(filePath);
									} else {
										urls.add(imageMessage.getUrl());
									}
								} else {
									urls.add(imageMessage.getUrl());
								}
								if (message.equals(item)) {
									curIndex = index;
								}
								index++;
							}
						}
						Intent intent = new Intent(mContext, AlbumActivity.class);
						intent.putExtra("isSelfAlbum", false);
						intent.putStringArrayListExtra("photos", urls);
						intent.putExtra("initIndex", curIndex);
						intent.putExtra("needAnimator", false);
						intent.putExtra("isSupportSave", true);
						startActivity(intent);
						break;
				}
			}
		});
	}

	private void playVoiceMessage(final VoiceMessage voiceMessage) {
		// Captured before playback, because onStart marks the message as played. Only a first
		// listen then chains on into the next unheard voice message.
		final boolean isPlayed = voiceMessage.isPlayed();
		MessagePlayer.play(voiceMessage, isSpeakerMode(), new MessagePlayer.PlayerListener() {
			@Override
			public void onStop(VoiceMessage voiceMessage) {
				voiceMessage.setPlaying(false);
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onCompletion(VoiceMessage voiceMessage) {
				onStop(voiceMessage);
				if (!isPlayed) {
					playNextVoice(voiceMessage);
				}
			}

			@Override
			public void onStart(VoiceMessage voiceMessage) {
				// The first play persists the played flag and notifies other listeners of the
				// change.
				if (!voiceMessage.isPlayed()) {
					voiceMessage.setPlayed(true);
					MsgManager.updateMessage(voiceMessage);
					MsgManager.notifyUpdate(voiceMessage);
				}
				voiceMessage.setPlaying(true);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Finds the first voice message after the one just finished that has not been played and
	 * starts it after 300 ms; the loop stops at that match. Nothing happens if the finished
	 * message is no longer in the list.
	 */
	private void playNextVoice(VoiceMessage voiceMessage) {
		if (messages.contains(voiceMessage)) {
			int index = messages.indexOf(voiceMessage);
			for (int i = index + 1; i < messages.size(); i++) {
				Message message = messages.get(i);
				if (message instanceof VoiceMessage) {
					final VoiceMessage mVoiceMessage = (VoiceMessage) message;
					if (!mVoiceMessage.isPlayed()) {
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								playVoiceMessage(mVoiceMessage);
							}
						}, 300);
						break;
					}
				}
			}
		}
	}

	/**
	 * The newest message and the newest message that shows a time label; the single-message
	 * computationTime reads and advances both for sends and incoming messages.
	 */
	Message lastMsg, lastShowTimeMsg;

	/**
	 * Pages backwards using the createTime of the oldest shown message as the cursor, or 0 when
	 * the list is empty. It asks for 20 messages and prepends whatever comes back.
	 */
	private void loadData() {
		long time = 0;
		if (messages != null && messages.size() > 0) {
			time = messages.get(0).getCreateTime();
		}
		List<Message> list = MsgManager.getMessagesByUserUid(user.getUid(), 20, time);
		if (list.size() > 0) {
			computationTime(list, messages.isEmpty());
			if (messages != null && messages.size() > 0) {
				// Adjusts the boundary between the new page and the messages already shown, so it
				// only runs when some are shown.
				joinTime(list, messages);
			}
		}
		messages.addAll(0, list);
	}

	/**
	 * Posted with a delay so it runs after the pending layout. The count > 0 test means it only
	 * scrolls when there are at least two items.
	 */
	private void scrollToBottom(int delay) {
		recyclerView.postDelayed(new Runnable() {
			@Override
			public void run() {
				int count = adapter.getItemCount() - 1;
				if (count > 0) {
					recyclerView.scrollToPosition(adapter.getItemCount() - 1);
				}
			}
		}, delay);
	}

	private void smoothScrollToBottom(int delay) {
		recyclerView.postDelayed(new Runnable() {
			@Override
			public void run() {
				int count = adapter.getItemCount() - 1;
				if (count > 0) {
					recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
				}
			}
		}, delay);
	}

	/**
	 * The trimmed text drives the send decision, the button image and the saved draft.
	 */
	private String getEditTextString() {
		return StringUtils.trim(editText.getText().toString());
	}

	/**
	 * Text mode shows the edit box and picks one of two button images depending on whether the
	 * trimmed text is empty. Voice mode shows the record button and the keyboard image.
	 */
	private void refreshBottomLayout() {
		if (inputType == 0) {
			btnRecord.setVisibility(View.GONE);
			editText.setVisibility(View.VISIBLE);
			btnBottomRight.setImageResource(getEditTextString().length() > 0 ? R.drawable.chat_anniuhong : R.drawable.chat_anniuhuise);
		} else if (inputType == 1) {
			btnRecord.setVisibility(View.VISIBLE);
			editText.setVisibility(View.GONE);
			btnBottomRight.setImageResource(R.drawable.chat_jianpan);
		}
	}

	/**
	 * The fixed uid gets a bundled avatar. Any other user's image url is requested at d2p(22) and
	 * loaded round, and an empty url keeps the default head.
	 */
	private void refreshUserInfo() {
		tvTitle.setText(user.getNick());
		if (user.getUid().equals("A6UNX8894302203621GD")) {
			ivHead.setImageBitmap(BitmapUtils.getRoundedBitmap(R.drawable.avatar_jaldavan));
		} else {
			String url = StringUtils.getDownloadImageUrl(user.getImgUrl(), Utils.d2p(22));
			if (StringUtils.isNotEmpty(url)) {
				imageLoader.loadImage(url, ivHead, Type.ROUND);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Fresh profile data is fetched before opening the profile screen. Coming from that
			// screen simply goes back, so profiles do not stack.
			case R.id.actionbar_iv_head:
				if (!user.getUid().equals("A6UNX8894302203621GD")) {
					if (fromOthersCenter) {
						onBackPressed();
					} else {
						UserApi userApi = new UserApi(mContext);
						userApi.getOtherUserInfo(user.getUid()).exec(new BaseCallBack() {
							@Override
							public void onComplete(ApiResult apiResult) {
								super.onComplete(apiResult);
								Intent intent = new Intent(mContext, OthersCenterActivity.class);
								intent.putExtra("user", apiResult.getParcelable("user"));
								startActivity(intent);
								ChatActivity.this.overridePendingTransitionEnter();
							}
						});
					}
				}
				break;

			case R.id.chat_btn_bottom_left:
				showDialog(1);
				break;

			case R.id.chat_btn_bottom_right:
				// The right button sends when in text mode with non-empty text. Otherwise it
				// toggles between text and voice input, showing or hiding the keyboard to match.
				if (inputType == 0 && getEditTextString().length() > 0) {
					sendTextMessage(getEditTextString());
				} else {
					if (inputType == 1) { // 键盘
						inputType = 0;
						refreshBottomLayout();
						editText.requestFocus();
						InputMethodManager.showSoftInput(mContext, editText);
					} else if (inputType == 0) { // 语音
						inputType = 1;
						InputMethodManager.hideSoftInput(mContext, editText);
						refreshBottomLayout();
					}
				}
				break;
		}
	}

	private void sendTextMessage(String text) {
		// The casts show that type codes 0, 1 and 2 yield TextMessage, ImageMessage and
		// VoiceMessage respectively.
		TextMessage message = (TextMessage) Message.getInstance(0);
		message.setText(text);
		prepareSendMessage(message);
		sendMessage(message);
		// Clearing the box fires the text watcher, which resets the send button image.
		editText.setText("");
	}

	private void sendImageMessage(File file, int w, int h) {
		ImageMessage message = (ImageMessage) Message.getInstance(1);
		// The content hash looks up an already known image url in MsgManager, which is set on the
		// message when found.
		String md5 = MD5.encode(file);
		message.setMd5(md5);
		String url = MsgManager.getImgUrlByMd5(md5);
		if (StringUtils.isNotEmpty(url)) {
			message.setUrl(url);
		}
		message.setFilePath(file.getAbsolutePath());
		message.setWidth(w);
		message.setHeight(h);
		prepareSendMessage(message);
		sendMessage(message);
	}

	private void sendVoiceMessage(String filePath, int duration) {
		VoiceMessage message = (VoiceMessage) Message.getInstance(2);
		message.setFilePath(filePath);
		message.setDuration(duration);
		// A voice message sent by the user counts as played, so the auto-play chain skips it.
		message.setPlayed(true);
		prepareSendMessage(message);
		sendMessage(message);
	}

	/**
	 * Must run before sendMessage. It timestamps the message with the current time, sets state 0,
	 * decides the time label against lastMsg and appends it to the end of the list.
	 */
	private void prepareSendMessage(Message message) {
		message.setSendByMe(true);
		message.setCreateTime(System.currentTimeMillis());
		message.setState(0);
		message.setUser(user);
		computationTime(message);
		messages.add(message);
	}

	private void sendMessage(Message message) {
		sendMessage(message, false);
	}

	private void sendMessage(final Message message, boolean isResend) {
		// Progress is reset to 0 on both first send and resend. The list is refreshed right away
		// so the pending message shows before the upload finishes. A cue tone plays only after a
		// voice upload completes, and errors are ignored.
		message.setSendProgress(0);
		msgApi.send(message).exec(new BaseCallBack() {
			@Override
			public void onComplete(ApiResult apiResult) {
				super.onComplete(apiResult);
				if (message instanceof VoiceMessage) {
					CueTonePlayer.play(CueTone.AFTER_UPLOAD_VOICE, isSpeakerMode());
				}
			}

			public void onError(ApiResult apiResult) {
			}
		});
		adapter.notifyDataSetChanged();
		if (!isResend) {
			smoothScrollToBottom(10);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 1 is the photo-source chooser opened from the bottom-left button. The request
			// codes 2 for camera and 1 for album match the cases in onActivityResult.
			case 1:
				ListDialog listDialog = new ListDialog(mContext);
				dialog = listDialog;
				listDialog.setData(getResources().getStringArray(R.array.add_pic_list_items));
				listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// Each choice gets a new timestamped .jpg in the cache dir to be filled by
						// the picker.
						tempFile = new File(Cache.getFileDiskCacheDir(mContext).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
						switch (position) {
							case 0: // 拍照
								ViewUtils.getPhotoFromCamera(mContext, tempFile, 2);
								break;

							case 1: // 相册
								ViewUtils.getPhotoFromAlbum(mContext, tempFile, 1);
								break;
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1: // 相册
				case 2: // 拍照
					// If the picker did not write into tempFile, the file is filled from the
					// returned uri's path by copying, or else from a "data" bitmap extra.
					if (IOUtils.isEmpty(tempFile)) {
						if (data != null) {
							Uri uri = data.getData();
							String filepath = IOUtils.getFilepathFromUri(mContext, uri);
							if (StringUtils.isNotEmpty(filepath)) {// 文件方式
								File source = new File(filepath);
								IOUtils.copyFile(source, tempFile);
							} else {// 流的方式
								Bitmap bitmap = data.getParcelableExtra("data");
								if (bitmap != null) {
									BitmapUtils.bitmapToFile(bitmap, tempFile);
								}
							}
						}
					}
					if (!IOUtils.isEmpty(tempFile)) {
						// 先按1000压缩
						File uploadFile = BitmapUtils.compressImage(tempFile, 1000);
						// 再压缩到最大尺寸
						BitmapUtils.compressImage(uploadFile, ChatImageParams.MAX_SIZE);
						// Cleared so the next pick starts with a new file.
						tempFile = null;
						Intent intent = new Intent(mContext, ImageSendPreviewActivity.class);
						intent.putExtra("filePath", uploadFile.getAbsolutePath());
						// Request 3 is the preview screen, which returns the final path and size
						// in case 3.
						startActivityForResult(intent, 3);
						overridePendingTransitionBottomEnter();
					}
					break;

				case 3:
					if (data != null) {
						File file = new File(data.getStringExtra("filePath"));
						// Width and height default to 0 when the preview did not return them.
						int w = data.getIntExtra("width", 0);
						int h = data.getIntExtra("height", 0);
						sendImageMessage(file, w, h);
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransitionBack();
	}

	@Override
	protected void transparentStatusBar(int statusBarH) {
		super.transparentStatusBar(statusBarH);
		// Adds the status bar height to the action bar's top padding and height so the title sits
		// below the transparent status bar.
		ViewUtils.addTopPaddingAndHeight(findViewById(R.id.actionbar_layout), statusBarH);
	}

	/**
	 * A message shows its time when it is more than 60 s after the previous message, or more than
	 * 5 min after the last labelled one. The first message is always labelled. For example,
	 * messages every 50 s at 0, 50, …, 300, 350 s get labels only at 0 and 350, since 350 − 0 >
	 * 300. With isInit, the trailing state is stored in the fields.
	 */
	private void computationTime(List<Message> messages, boolean isInit) {
		if (messages == null || messages.size() == 0) return;
		Message preMessage = messages.get(0);
		Message preShowTimeMessage = preMessage;
		preMessage.setShowTime(true);
		for (Message message : messages) {
			if (Math.abs(message.getCreateTime() - preMessage.getCreateTime()) > 60 * 1000
					|| Math.abs(message.getCreateTime() - preShowTimeMessage.getCreateTime()) > 5 * 60 * 1000) {
				message.setShowTime(true);
				preShowTimeMessage = message;
			}
			preMessage = message;
		}
		if (isInit) {
			lastShowTimeMsg = preShowTimeMessage;
			lastMsg = preMessage;
		}
	}

	private void computationTime(Message message) {
		// With no earlier message the new one is always labelled; otherwise the same 60 s and 5
		// min rules apply against the fields.
		if (lastMsg == null) {
			message.setShowTime(true);
			lastShowTimeMsg = message;
		} else {
			if (Math.abs(message.getCreateTime() - lastMsg.getCreateTime()) > 60 * 1000
					|| Math.abs(message.getCreateTime() - lastShowTimeMsg.getCreateTime()) > 5 * 60 * 1000) {
				message.setShowTime(true);
				lastShowTimeMsg = message;
			}
		}
		lastMsg = message;
	}

	/**
	 * 合并两段聊天记录时校准时间显示，间隔较短时不显示第二段首条消息的时间
	 */
	private void joinTime(List<Message> messages, List<Message> messages2) {
		Message lastMessage = messages.get(messages.size() - 1);
		Message firstMessage = messages2.get(0);
		// Only a gap of at most 60 s between these two messages clears firstMessage's label;
		// otherwise the label stays as computationTime set it.
		if (Math.abs(firstMessage.getCreateTime() - lastMessage.getCreateTime()) > 60 * 1000
				|| Math.abs(firstMessage.getCreateTime() - lastMessage.getCreateTime()) > 5 * 60 * 1000) {
		} else {
			firstMessage.setShowTime(false);
		}
	}

	public void setSpeakerMode(boolean isSpeakerMode) {
		// Stored under the class name, so the mode is shared by all chats and survives restarts.
		SharedPreferencesUtils.putBoolean(ChatActivity.class.getName(), "isSpeakerMode", isSpeakerMode);
		setSoundModeIcon(isSpeakerMode);
		MessagePlayer.setSpeakerphoneOn(isSpeakerMode);
	}

	private void setSoundModeIcon(boolean isSpeakerMode) {
		// Earpiece mode puts the mute drawable to the right of the title; speaker mode removes it.
		Drawable drawable = isSpeakerMode ? null : getResources().getDrawable(R.drawable.chat_iv_mute);
		tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	public boolean isSpeakerMode() {
		// Speaker mode is the default when nothing has been stored.
		return SharedPreferencesUtils.getBoolean(ChatActivity.class.getName(), "isSpeakerMode", true);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only in speaker mode does the sensor matter. A reading below the sensor's maximum range
		// switches output to the earpiece, and any other reading switches it back. In earpiece
		// mode the sensor is ignored.
		if (isSpeakerMode()) {
			if (event.values[0] < mSensor.getMaximumRange()) {
				MessagePlayer.setSpeakerphoneOn(false);
			} else {
				MessagePlayer.setSpeakerphoneOn(true);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Each callback does its work through runOnUiThread, so the list and the adapter are only
	 * touched on the UI thread.
	 */
	BaseMessageListener messageListener = new BaseMessageListener() {
		public void onUpdate(final Message message) {
			super.onUpdate(message);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 更新消息，是删掉原来的，添加新的
					int index = messages.indexOf(message);
					// The stored object is swapped for the updated instance at the same position,
					// found through equals.
					if (index >= 0) {
						messages.remove(index);
						messages.add(index, message);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}

		public void onChatting(final Message message) {
			super.onChatting(message);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
					int itemCount = adapter.getItemCount();
					// Measured before the new message is added, so a reader who has scrolled up is
					// not pulled down.
					boolean isAtBottom = lastVisibleItemPosition >= (itemCount - 1);
					computationTime(message);
					messages.add(message);
					adapter.notifyDataSetChanged();
					if (isAtBottom) {
						smoothScrollToBottom(10);
					}
					// The message arrived while this chat is open, so it is marked read at once.
					setMessagesRead();
				}
			});
		}

		public void onUnreadCountChange() {
			super.onUnreadCountChange();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-reads the total unread count for the back button.
					setUnreadCount();
				};
			});
		}
	};
}
