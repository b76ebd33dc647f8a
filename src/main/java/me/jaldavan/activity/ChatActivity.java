/*
 * Runs one conversation screen: it shows the stored messages exchanged with one user, adds
 * incoming ones live, and sends text, image and voice messages. Stored pages are prepended to the
 * shared messages list, which the ChatAdapter renders. New messages, whether received through the
 * MsgManager listener or sent from here, are appended to the same list, and every change is
 * followed by notifyDataSetChanged. The bottom bar switches between three input modes: keyboard,
 * record button and emoji panel. inputType, hasBug, keyBoardHeight and expressPanelHeight decide
 * how the input bar, emoji panel and message area are moved when the keyboard or panel appears.
 * Two time anchors, lastMsg and lastShowTimeMsg, decide which messages carry a visible time label.
 */
package me.jaldavan.activity;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.R;
import me.jaldavan.activity.base.BaseActivity;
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
import me.jaldavan.view.emoji.EmojiPanel;
import me.jaldavan.view.emoji.EmojiReplaceFilter;
import me.jaldavan.view.emoji.EmoticonEditText;
import me.jaldavan.view.font.TextView;
import me.jaldavan.voice.CueTone;
import me.jaldavan.voice.CueTonePlayer;
import me.jaldavan.voice.MessagePlayer;
import me.jaldavan.voice.Recorder;

/**
 * Also listens to the proximity sensor to switch audio output, and handles clicks for the head
 * image, photo, emoji, text field and right-hand bottom buttons.
 */
public class ChatActivity extends BaseActivity implements SensorEventListener, View.OnClickListener {
    private User user;
    /**
     * When true, tapping the head image goes back instead of opening the profile screen again.
     */
    private boolean fromOthersCenter;

    private TextView tvTitle;
    private ImageView ivHead;
    private TextView btnBack;
    private SwipeRefreshLayout mSwipeLayout;
    private RecyclerView recyclerView;
    private ViewGroup mLayoutBottom;
    private ViewGroup mBottomPanel;
    private ImageView btnExpression;
    private ImageView btnTakePhoto;
    private ImageView btnBottomRight;
    private EmoticonEditText editText;
    private EmojiPanel mEmojiPanel;

    private View layoutRecordTip;
    private TextView btnRecord;
    private TextView tvRecordTime;
    private TextView tvRecordCancelTip;

    /**
     * The same list instance is handed to ChatAdapter, so any add, remove or replace here must be
     * followed by an adapter notify call for the screen to match.
     */
    private List<Message> messages = new ArrayList<>();
    private ChatAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ImageLoader imageLoader;
    private MsgApi msgApi = null;

    /*添加拍照图片缓存路径
     */
    private File tempFile;
    private SensorManager mSensorManager;

    private Sensor mSensor;
    /*表情面板高度*/
    private int expressPanelHeight = 0;

    /**
     * Keeps the open conversation in step with MsgManager; every callback hands its work to the UI
     * thread because the list and adapter are only changed there.
     */
    BaseMessageListener messageListener = new BaseMessageListener() {
        @Override
        public void onUpdate(Message msg) {
            super.onUpdate(msg);
            runOnUiThread(new Runnable() {
                @Override
                       public void run() {
                    // indexOf matches by equals, so the updated instance replaces the stale one at
                    // the same position, keeping the order; messages not on screen are ignored.
                    int s = messages.indexOf(msg);
                    if (s >= 0) {
                        messages.remove(s);
                        messages.add(s, msg);
                        adapter.notifyDataSetChanged();
                    }
                }
            });

        }

        @Override
        public void onChatting(final Message msg) {
            super.onChatting(msg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The bottom check is made before appending: if the last item was visible, the
                    // view follows the new message; if the user had scrolled up to older messages,
                    // the position is kept.
                    int lastPosition = layoutManager
                            .findLastVisibleItemPosition();
                    int count = adapter.getItemCount();
                    boolean scrollToBottom = lastPosition >= count - 1;

                    // Decides the new message's time label from the lastMsg and lastShowTimeMsg
                    // anchors before it joins the list.
                    computationTime(msg);
                    messages.add(msg);
                    adapter.notifyDataSetChanged();
                    if (scrollToBottom) {
                        smoothScrollToBottom(10);
                    }

                    // A message that arrives while the chat is open is marked read at once, so it
                    // is not counted as unread.
                    setMessagesRead();
                }
            });
        }

        @Override
        public void onUnreadCountChange() {
            super.onUnreadCountChange();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setUnreadCount();
                }
            });
        }
    };

    private GestureDetector gestureDetector;
    /**
     * Fed only with touches over the message area (see dispatchTouchEvent); a tap or scroll there
     * closes the keyboard, and the super results are returned unchanged so nothing is consumed.
     */
    private GestureDetector.OnGestureListener onGestureListener
            = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            hideSoftKeyBoard();
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            hideSoftKeyBoard();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTransparentStatusBarVersion(23);
        setContentView(R.layout.activity_chat);
        user = getIntent().getParcelableExtra("user");
        fromOthersCenter = getIntent().getBooleanExtra("fromOthersCenter", false);

        // Finishing from onCreate sends the activity straight to onDestroy, so onStart and
        // onResume, which read user and adapter, never run without a user.
        if (user == null) {
            finish();
        } else {
            msgApi = new MsgApi(mContext);
            imageLoader = new ImageLoader(mContext);
            gestureDetector = new GestureDetector(mContext, onGestureListener);
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

            // Order matters: initLayout looks up the views that initEmoticon, the keyboard
            // listener and initRecord then use.
            initLayout();
            initEmoticon();
            setSoftKeyBoardListener();
            initRecord();

            // Only for the chat whose uid equals this fixed id, an extra server call is made on
            // open; its errors are ignored.
            String aliceMiniId = "A6UNX8894302203621GD";
            if (aliceMiniId.equals(user.getUid())) {
                msgApi.startChatWithCustomerService().exec(new BaseCallBack() {
                    @Override
                    public void onError(ApiResult result) {

                    }
                });
            }
        }
    }

    /**
     * Asks the server to mark all messages from this uid as read; a failure is silently ignored.
     */
    private void setMessagesRead() {
        msgApi.setMessagesReadByUid(user.getUid(), false).exec(new BaseCallBack() {
            @Override
            public void onError(ApiResult result) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setMessagesRead();
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Tells the push notification manager which uid is on screen while the chat is in front;
        // onDestroy clears it with an empty string.
        PushNotificationManager.getInstanse().setChattingUserId(user.getUid());
        MsgManager.addListener(messageListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSensorManager.unregisterListener(this);
        // Whatever is in the input field, trimmed, is saved as the draft for this uid; initLayout
        // restores it on the next open.
        MsgManager.editDraft(user.getUid(), getEditTextString());
    }

    @Override
    protected void onDestroy() {
        MsgManager.removeListener(messageListener);
        Recorder.setListener(null);
        // Clearing the chatting id and stopping playback here means no voice message keeps playing
        // after the screen is gone.
        PushNotificationManager.getInstanse().setChattingUserId("");
        MessagePlayer.stop();
        super.onDestroy();
    }

    private void initRecord() {
        // Recording is driven only by this touch listener: press starts it, release ends or
        // cancels it, and moving outside the button bounds switches to cancel-on-release.
        btnRecord.setOnTouchListener(new View.OnTouchListener() {
            // Lives in the anonymous listener and is reset only by ACTION_MOVE, so its value
            // decides whether releasing the finger cancels or ends the recording.
            boolean isOutside;
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Any voice message being played is stopped first so playback does not
                        // overlap the recording.
                        MessagePlayer.stop();
                        Recorder.start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release is acted on only while Recorder.STATE equals 1; otherwise the up
                        // or cancel event does nothing.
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
                            // Event coordinates are relative to the button, so a negative value or
                            // one past the width or height means the finger has left it; for
                            // example, y = -40 on a 120px-high button counts as outside.
                            if (ev.getX() < 0 || ev.getY() < 0
                                    || ev.getX() > btnRecord.getWidth()
                                    || ev.getY() > btnRecord.getHeight()) {
                                isOutside = true;
                                tvRecordCancelTip.setText(R.string.str_up_cancel_record);
                                btnRecord.setText(R.string.str_up_cancel_record);
                            } else {
                                isOutside = false;
                                tvRecordCancelTip.setText(R.string.str_slide_up_cancel);
                                btnRecord.setText(R.string.str_end_record);
                            }
                        }
                        break;
                }
                // Returning true consumes every event, so the button receives the whole gesture,
                // including move and up events.
                return true;
            }
        });

        Recorder.setListener(new Recorder.RecorderListener() {
            @Override
            public void onStart() {
                btnRecord.setText(R.string.str_end_record);
                btnRecord.setBackgroundResource(R.drawable.bg_button_normal_3);
                ViewUtils.visibleAnimator(layoutRecordTip, 300);
                tvRecordTime.setText("0:00");
            }

            @Override
            public void onCancel() {
                ViewUtils.goneAnimator(layoutRecordTip, 300);
                btnRecord.setBackgroundResource(R.drawable.bg_button_normal_4);
                btnRecord.setText(R.string.str_start_record);
            }

            @Override
            public void onEnd(int seconds, File file) {
                ViewUtils.goneAnimator(layoutRecordTip, 300);
                btnRecord.setBackgroundResource(R.drawable.bg_button_normal_4);
                btnRecord.setText(R.string.str_start_record);

                // Only a recording whose reported length is at least 1000 is sent; shorter ones
                // end without a message.
                if (seconds >= 1000) {
                    sendVoiceMessage(file.getAbsolutePath(), seconds);
                }
            }

            @Override
            public void durationChange(int time) {
                // Pads single digits to two places, so 5 becomes "0:05" and 42 becomes "0:42";
                // reaching Recorder.MAX_DURATION shows "1:00" instead.
                String s = time + "";
                if (s.length() == 1) {
                    s = 0 + s;
                }
                if (time == Recorder.MAX_DURATION) {
                    tvRecordTime.setText("1:00");
                } else {
                    tvRecordTime.setText("0:" + s);
                }
            }
        });
    }

    private void setSoftKeyBoardListener() {
        SoftInputListenerHelper.setListener(this, new SoftInputListenerHelper.SoftInputListener() {
            @Override
            public void onSoftInputVisible(int softInputHeight) {
                onSoftKeyBoardShow(softInputHeight);
            }

            @Override
            public void onSoftInputHidden() {
                onSoftKeyBoardClose();
            }
        });
    }

    private void hideSoftKeyBoard() {
        InputMethodManager.hideSoftInput(mContext, editText);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only touches whose raw screen Y lies inside the swipe layout's vertical bounds reach the
        // gesture detector, so taps on the input bar never close the keyboard; super is always
        // called, so normal dispatch goes on.
        if (mSwipeLayout != null) {
            int[] location = new int[2];
            mSwipeLayout.getLocationOnScreen(location);
            if (ev.getRawY() > location[1] && ev.getRawY() < location[1] + mSwipeLayout.getHeight()) {
                gestureDetector.onTouchEvent(ev);
            }
        }

        return super.dispatchTouchEvent(ev);
    }
    private void initLayout() {
        mLayoutBottom = (ViewGroup) findViewById(R.id.layout_bottom);
        mEmojiPanel = ((EmojiPanel) findViewById(R.id.emoji_panel));
        mBottomPanel = (ViewGroup) findViewById(R.id.ll_bottom_panel);
        layoutRecordTip = findViewById(R.id.layout_record_tip);
        btnRecord = ((TextView) findViewById(R.id.btn_record));
        tvRecordCancelTip = ((TextView) findViewById(R.id.tv_record_cancel_tip));
        tvRecordTime = ((TextView) findViewById(R.id.tv_record_time));
        btnExpression = ((ImageView) findViewById(R.id.btn_expression));
        btnTakePhoto = ((ImageView) findViewById(R.id.btn_take_photo));
        btnBottomRight = ((ImageView) findViewById(R.id.btn_bottom_right));

        btnExpression.setOnClickListener(this);
        btnTakePhoto.setOnClickListener(this);
        btnBottomRight.setOnClickListener(this);

        editText = ((EmoticonEditText) findViewById(R.id.et_text));
        editText.setOnClickListener(this);
        editText.addEmoticonFilter(new EmojiReplaceFilter());
        // Every text change refreshes the right-hand button, which switches between a send icon
        // and a more icon depending on whether the trimmed text is empty.
        editText.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshBottomLayout();
                super.onTextChanged(s, start, before, count);
            }
        });
        // Setting the draft fires the watcher above, which calls refreshBottomLayout; the record,
        // emoji and right-hand buttons must already be found by this point.
        editText.setText(MsgManager.getDraft(user.getUid()));
        // Puts the cursor after the restored draft.
        editText.setSelection(editText.getText().length());
        tvTitle = ((me.jaldavan.view.font.TextView) findViewById(R.id.tv_title));
        ivHead = ((ImageView) findViewById(R.id.iv_head));
        ivHead.setOnClickListener(this);
        btnBack = (me.jaldavan.view.font.TextView) findViewById(R.id.btn_back);

        ivHead.setImageBitmap(BitmapUtils.getRoundedBitmap(R.drawable.icon_default_avatar));

        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching down on the list while the emoji panel is open closes the panel and
                // returns to keyboard mode; returning false lets the list still scroll.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (inputType == INPUT_TYPE_EXPRESSION) {
                        inputType = INPUT_TYPE_SYSTEM;
                        refreshBottomLayout();
                        closeExpressionPanel(true);
                    }
                }
                return false;
            }
        });

        layoutManager =
                new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Fills the back button text with the unread count after a short delay.
        setUnreadCount();
        adapter = new ChatAdapter(mContext, recyclerView, messages, imageLoader);
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh loads the next older page of 20, prepends it, and ends the refresh
        // indicator 100 ms later.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
                adapter.notifyDataSetChanged();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeLayout.setRefreshComplete();
                    }
                }, 100);

            }
        });

        refreshUserInfo();
        // Applies the stored speaker preference to the title icon and the player when the screen
        // opens.
        setSpeakerMode(isSpeakerMode());
        setItemChildViewClickEvent();
        setItemLongClickEvent();
    }

    /**
     * The three bottom-bar modes: keyboard typing, hold-to-record button, and emoji panel.
     * inputType starts at 0, keyboard mode.
     */
    private static final int INPUT_TYPE_SYSTEM = 0;
    private static final int INPUT_TYPE_SOUND = 1;
    private static final int INPUT_TYPE_EXPRESSION = 2;

    private int inputType;

    /**
     * Height covers the panel's rows of square cells plus 30dp, for example 1080 / 7 = 154 per
     * cell (integer division) × 3 rows = 462px plus 30dp; if the screen width is unknown, it falls
     * back to 200dp.
     */
    private void initEmoticon() {
        int screenWidth = ViewUtils.getScreenWidth();
        if (screenWidth <= 0) {
            expressPanelHeight = Utils.d2p(200);
        } else {
            expressPanelHeight = screenWidth / mEmojiPanel.getColumns() * mEmojiPanel.getRow() + Utils.d2p(30);
        }
        ViewGroup.LayoutParams layoutParams = mEmojiPanel.getLayoutParams();
        layoutParams.height = expressPanelHeight;
        mEmojiPanel.setLayoutParams(layoutParams);
        // The 18dp is added after the panel's layout height is set, so every slide distance is
        // slightly larger than the panel itself.
        expressPanelHeight += Utils.d2p(18);
        // The bottom panel starts pushed down by its full distance, so it is hidden until
        // showExpressionPanel moves it to 0.
        mBottomPanel.setTranslationY(expressPanelHeight);
        mEmojiPanel.setTargetEditText(editText);
    }

    private void setUnreadCount() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int count = MsgManager.getUnreadMessageCount();
                // A count of 3 shows as "（3）" next to back; zero or less clears the text.
                btnBack.setText(count > 0 ? "（" + count + "）" : "");
            }
        }, 100);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scrolling mode is on while the first page is loaded and the list jumps to the bottom;
        // onWindowVisible turns it off again.
        adapter.setScrolling(true);
        // Loads the newest 20 messages only while nothing is shown; older pages come from
        // pull-to-refresh.
        if (messages.isEmpty()) {
            loadData();
        }
        adapter.notifyDataSetChanged();
        scrollToBottom(0);

    }

    @Override
    protected void onWindowVisible() {
        super.onWindowVisible();
        adapter.setScrolling(false);
    }

    private void setItemLongClickEvent() {
        adapter.setOnItemLongClickListener(new BaseRecyclerViewAdapter.OnItemLongClickListener<Message>() {
            @Override
            public void onLongClick(final Message item, View itemView, int position) {
                ListDialog dialog = new ListDialog(mContext);
                String[] data;
                if (item instanceof TextMessage) {
                    data = new String[]{
                            getString(R.string.str_copy),
                            getString(R.string.str_delete)
                    };
                } else if (item instanceof VoiceMessage) {
                    data = new String[]{
                            getString(isSpeakerMode() ? R.string.str_receiver_mode
                                    : R.string.str_speaker_mode),
                            getString(R.string.str_delete)
                    };
                } else {
                    data = new String[]{
                            getString(R.string.str_delete)
                    };
                }

                dialog.setData(data);
                dialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        if (position == 0) {
                            if (item instanceof TextMessage) {
                                StringUtils.copyToClipBoard(((TextMessage) item).getText());
                                TopToast.make(R.string.str_copy_success).show();
                            } else if (item instanceof VoiceMessage) {
                                setSpeakerMode(!isSpeakerMode());
                                TopToast.make(isSpeakerMode() ? R.string.str_speaker_success
                                        : R.string.str_receiver_success
                                ).show();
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
     * Removes the message from storage, the list and the screen, and stops playback if this voice
     * message is the one playing.
     */
    protected void deleteMessage(Message msg) {
        MsgManager.deleteMessage(msg);
        messages.remove(msg);
        adapter.notifyDataSetChanged();
        if (msg instanceof VoiceMessage) {
            if (((VoiceMessage) msg).isPlaying()) {
                MessagePlayer.stop();
            }
        }
    }

    private void setItemChildViewClickEvent() {
        adapter.setOnItemChildViewClickListener(new BaseRecyclerViewAdapter.OnItemChildViewClickListener<Message>() {
            @Override
            public void onClick(final Message item, final View childView, int position) {
                ArrayList<String> urls;
                switch (childView.getId()) {
                    case R.id.iv_image:

                        // Builds the gallery from every image message in list order, using the
                        // local file when it exists and is not empty, else the remote url. s is
                        // the clicked image's index among images only; for example, [image A,
                        // text, image B] with B tapped gives urls [A, B] and initIndex 1.
                        urls = new ArrayList<String>();
                        int s = 0;
                        int index = 0;
                        for (Message msg : messages) {
                            if (msg instanceof ImageMessage) {
                                ImageMessage message = (ImageMessage) msg;

                                String filePath = message.getFilePath();
                                if (StringUtils.isNotEmpty(filePath)) {
                                    File file = new File(filePath);
                                    if (file.exists() && file.length() > 0) {
                                        urls.add(filePath);
                                    } else {
                                        urls.add(message.getUrl());
                                    }
                                } else {
                                    urls.add(message.getUrl());
                                }

                                if (message.equals(item)) {
                                    s = index;
                                }
                                index++;
                            }

                        }

                        Intent i = new Intent(mContext, AlbumActivity.class);
                        i.putExtra("isSelfAlbum", false);
                        i.putStringArrayListExtra("photos", urls);
                        i.putExtra("initIndex", s);
                        i.putExtra("needAnimator", false);
                        i.putExtra("isSupportSave", true);
                        startActivity(i);

                        break;
                    case R.id.iv_show_enlarged:
                        ListDialog dialog = new ListDialog(mContext);
                        dialog.setData(new String[]{getString(R.string.str_resend)});
                        dialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // Resending reuses the same message object in place, so
                                // prepareSendMessage is skipped and, with isSecond true, the list
                                // does not scroll.
                                sendMessage(item, true);
                            }
                        });
                        dialog.show();
                        break;
                    case R.id.iv_list_sound_from:
                        VoiceMessage voiceMessage = (VoiceMessage) item;
                        File filePath = new File(voiceMessage.getFilePath());
                        // Voice taps do nothing while the local audio file is missing or empty;
                        // otherwise the tap toggles play and stop.
                        if (!IOUtils.isEmpty(filePath)) {
                            if (MessagePlayer.isPlaying(voiceMessage)) {
                                MessagePlayer.stop();
                            } else {
                                playVoiceMessage(voiceMessage);
                            }
                        }

                        break;
                    default:
                        break;

                }
            }
        });
    }

    private void playVoiceMessage(final VoiceMessage voiceMessage) {
        // Captured before play starts, because onStart marks the message played; only a message
        // that was unplayed at start continues into the next unplayed voice message.
        final boolean isPlayed = voiceMessage.isPlayed();
        MessagePlayer.play(voiceMessage, isSpeakerMode(), new MessagePlayer.PlayerListener() {
            @Override
            public void onStop(VoiceMessage message) {
                message.setPlaying(false);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onCompletion(VoiceMessage message) {
                onStop(message);
                if (!isPlayed) {
                    playNextVoice(message);
                }
            }

            @Override
            public void onStart(VoiceMessage message) {
                // The first play is saved to storage and broadcast, so onUpdate in every listener
                // swaps in the played copy.
                if (!message.isPlayed()) {
                    message.setPlayed(true);
                    MsgManager.updateMessage(message);
                    MsgManager.notifyUpdate(message);
                }
                message.setPlaying(true);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Looks forward from the finished message for the first voice message not yet played and
     * starts it after 300 ms; for example, in [V1, text, V2 played, V3 unplayed], finishing V1
     * skips to V3. Each such play then continues the chain.
     */
    private void playNextVoice(VoiceMessage message) {
        if (messages.contains(message)) {
            int s = messages.indexOf(message);
            for (int i = s + 1; i < messages.size(); i++) {
                Message msg = messages.get(i);
                if (msg instanceof VoiceMessage) {
                    final VoiceMessage voiceMessage = (VoiceMessage) msg;
                    if (!voiceMessage.isPlayed()) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playVoiceMessage(voiceMessage);
                            }
                        }, 300);
                        break;
                    }
                }
            }
        }
    }

    private void loadData() {
        // Uses the create time of the oldest loaded message as the anchor for the next page; 0 is
        // used when nothing is loaded yet.
        long s = 0;
        if (messages != null && messages.size() > 0) {
            s = messages.get(0).getCreateTime();
        }
        List<Message> list = MsgManager.getMessagesByUserUid(user.getUid(), 20, s);

        if (list.size() > 0) {

            // The anchors lastMsg and lastShowTimeMsg are set from this page only on the first
            // load, when the list is still empty.
            computationTime(list, messages == null || messages.size() == 0);

            if (messages != null && messages.size() > 0) {
                joinTime(list, messages);
            }
        }

        // The page goes in front of the current messages, since it holds what came before them.
        messages.addAll(0, list);

    }

    /**
     * Posted to the list so it runs after the pending layout; a list with fewer than two items is
     * not scrolled.
     */
    private void scrollToBottom(final int delay) {
        this.recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int size = adapter.getItemCount() - 1;
                if (size > 0 ) {
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        }, delay);
    }

    private void smoothScrollToBottom(final int delay) {
        this.recyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int size = adapter.getItemCount() - 1;
                if (size > 0 ) {
                    recyclerView.smoothScrollToPosition(size);
                }
            }
        }, delay);
    }

    /**
     * The trimmed text is what is sent, saved as a draft, and tested for emptiness.
     */
    private String getEditTextString() {
        return StringUtils.trim(editText.getText().toString());
    }

    private void refreshBottomLayout() {
        switch (inputType) {
            case INPUT_TYPE_SYSTEM:
            case INPUT_TYPE_EXPRESSION: {
                btnRecord.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                // Non-empty text shows ic_chat_more_text and empty text shows
                // ic_chat_more_send_btn; the click handler sends only when the text is non-empty.
                btnBottomRight.setImageResource(getEditTextString().length() > 0 ? R.drawable.ic_chat_more_text : R.drawable.ic_chat_more_send_btn);
                btnExpression.setSelected(inputType == INPUT_TYPE_EXPRESSION);
            }
            break;
            case INPUT_TYPE_SOUND: {
                btnRecord.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
                btnBottomRight.setImageResource(R.drawable.ic_chat_more_voice);
                btnExpression.setSelected(false);
            }
            break;
        }
    }

    /**
     * Tapping the emoji button moves keyboard or record mode to emoji mode, and emoji mode back to
     * the keyboard.
     */
    private void onChangingExpressionInput() {
        if (inputType == INPUT_TYPE_SYSTEM) {
            // inputType is set before the keyboard is hidden, so onSoftKeyBoardClose sees emoji
            // mode and opens the panel from the keyboard's position.
            inputType = INPUT_TYPE_EXPRESSION;
            // If hasBug is set and the keyboard is up, only the message area's shift is reset
            // here, and the panel is shown by onSoftKeyBoardClose; otherwise the panel slides in
            // at once.
            if (hasBug && isShowKeyBoard) {
                mSwipeLayout.setTranslationY(0);
            } else {
                showExpressionPanel();
            }

            InputMethodManager.hideSoftInput(mContext, editText);

            editText.requestFocus();
            refreshBottomLayout();
        } else if (inputType == INPUT_TYPE_SOUND) {
            inputType = INPUT_TYPE_EXPRESSION;
            showExpressionPanel();
            refreshBottomLayout();
            editText.requestFocus();
        } else if (inputType == INPUT_TYPE_EXPRESSION) {
            // Returning to the keyboard: if hasBug is set, the message area's shift and padding
            // are cleared right away. onSoftKeyBoardShow later sets keyboard mode.
            if (hasBug) {
                mSwipeLayout.setTranslationY(0);
                ViewUtils.paddingTopAnimator(recyclerView, mLayoutBottom.getHeight(), 0, 0);
            }

            editText.requestFocus();
            InputMethodManager.showSoftInput(mContext, editText);
            refreshBottomLayout();
        }
    }

    /**
     * With isAnim, the input bar, message area and list padding animate back to 0 over 300 ms and
     * the panel slides down; without it, only the panel is hidden at once, and the input bar is
     * reset only if hasBug is set.
     */
    private void closeExpressionPanel(boolean isAnim) {
        if (isAnim) {
            ViewUtils.translationAnimator(mLayoutBottom, 1, mLayoutBottom.getTranslationY(), 0, 300);
            ViewUtils.translationAnimator(mBottomPanel, 1, mBottomPanel.getTranslationY(), expressPanelHeight, 300);
            ViewUtils.translationAnimator(mSwipeLayout, 1, mSwipeLayout.getTranslationY(), 0, 300);
            ViewUtils.paddingTopAnimator(recyclerView, recyclerView.getPaddingTop(), 0, 300);

        } else {
            mBottomPanel.setTranslationY(expressPanelHeight);
            if (hasBug) {
                mLayoutBottom.setTranslationY(0);
            }
        }
    }

    /**
     * Lifts the input bar and message area by the panel distance and adds the same top padding to
     * the list so the top messages can still be reached.
     */
    private void showExpressionPanel() {
        ViewUtils.translationAnimator(mLayoutBottom, 1, mLayoutBottom.getTranslationY(), -expressPanelHeight, 300);
        ViewUtils.translationAnimator(mBottomPanel, 1, mBottomPanel.getTranslationY(), 0, 300);
        ViewUtils.translationAnimator(mSwipeLayout, 1, mSwipeLayout.getTranslationY(), -expressPanelHeight, 300);
        ViewUtils.paddingTopAnimator(recyclerView, recyclerView.getPaddingTop(), expressPanelHeight, 300);
    }

    private void showExpressionPanelForBug() {
        // When hasBug is set and a keyboard height is known, the input bar and message area start
        // from the keyboard's offset instead of their current one, and the padding starts at a
        // third of the height difference.
        if (hasBug && keyBoardHeight > 0) {
            ViewUtils.translationAnimator(mLayoutBottom, 1, -keyBoardHeight, -expressPanelHeight, 300);
            ViewUtils.translationAnimator(mSwipeLayout, 1, -keyBoardHeight, -expressPanelHeight, 300);
            ViewUtils.paddingTopAnimator(recyclerView, (keyBoardHeight - expressPanelHeight) / 3, expressPanelHeight, 300);

        } else {
            ViewUtils.translationAnimator(mLayoutBottom, 1, mLayoutBottom.getTranslationY(), -expressPanelHeight, 300);
            ViewUtils.translationAnimator(mSwipeLayout, 1, mSwipeLayout.getTranslationY(), -expressPanelHeight, 300);
            ViewUtils.paddingTopAnimator(recyclerView, recyclerView.getPaddingTop(), expressPanelHeight, 300);
        }

        ViewUtils.translationAnimator(mBottomPanel, 1, mBottomPanel.getTranslationY(), 0, 300);
    }


    /**
     * Starts true on API 22 and below; every keyboard appearance then recomputes it from measured
     * heights.
     */
    boolean hasBug = Build.VERSION.SDK_INT <= 22;

    private void onSoftKeyBoardShow(int softInputHeight) {
        isShowKeyBoard = true;
        keyBoardHeight = softInputHeight;

        int contentHeight = SoftInputListenerHelper.getContentHeight(this);

        // True when the content height plus the keyboard still fits within the screen plus 50dp,
        // meaning the window already shrank for the keyboard; for example, 1400 + 600 ≤ 1920 + 150
        // holds on a 1920px-high screen at 3× density. In that case the views are not shifted up
        // manually.
        hasBug = contentHeight + softInputHeight <= ViewUtils.getScreenHeight() + Utils.d2p(50);
        if (hasBug) {
            if (inputType == INPUT_TYPE_EXPRESSION) {
                closeExpressionPanel(false);
            }
            smoothScrollToBottom(10);
            // The input bar slides up from one bar height below its place to 0.
            ViewUtils.translationAnimator(mLayoutBottom, 1, mLayoutBottom.getHeight(), 0, 300);
        } else {
            // Otherwise the window did not shrink, so the input bar and message area are lifted by
            // the keyboard height, with matching list padding, and the emoji panel is hidden.
            ViewUtils.translationAnimator(mLayoutBottom, 1, mLayoutBottom.getTranslationY(), -softInputHeight, 300);
            ViewUtils.translationAnimator(mBottomPanel, 1, mBottomPanel.getTranslationY(), expressPanelHeight, 300);
            ViewUtils.translationAnimator(mSwipeLayout, 1, mSwipeLayout.getTranslationY(), -softInputHeight, 300);
            ViewUtils.paddingTopAnimator(recyclerView, recyclerView.getPaddingTop(), softInputHeight, 300);
        }

        inputType = INPUT_TYPE_SYSTEM;
        refreshBottomLayout();

        // A panel still in its shown position is hidden at once, so it never sits behind the
        // keyboard.
        if (mEmojiPanel.getTranslationY() == -expressPanelHeight) {
            closeExpressionPanel(false);
        }
    }

    /**
     * -1 until the first keyboard appearance reports a height; showExpressionPanelForBug uses it
     * only once it is above 0.
     */
    int keyBoardHeight = -1;
    boolean isShowKeyBoard;

    private void onSoftKeyBoardClose() {
        isShowKeyBoard = false;
        // Outside emoji mode, closing the keyboard undoes the manual shift only when one was
        // applied (hasBug false).
        if (inputType != INPUT_TYPE_EXPRESSION) {
            if (!hasBug) {
                ViewUtils.translationAnimator(mLayoutBottom, 1, mLayoutBottom.getTranslationY(), 0, 300);
                ViewUtils.translationAnimator(mBottomPanel, 1, mBottomPanel.getTranslationY(), expressPanelHeight, 300);
                ViewUtils.translationAnimator(mSwipeLayout, 1, mSwipeLayout.getTranslationY(), 0, 300);
                ViewUtils.paddingTopAnimator(recyclerView, recyclerView.getPaddingTop(), 0, 300);
            }
        } else {
            // In emoji mode, the keyboard closed because the panel is replacing it, so the message
            // area is first held at the keyboard offset and then moved to the panel position.
            mSwipeLayout.setTranslationY(-keyBoardHeight);
            showExpressionPanelForBug();
        }
    }

    private void refreshUserInfo() {
        tvTitle.setText(user.getNick());
        String aliceMiniId = "A6UNX8894302203621GD";
        // The chat whose uid equals aliceMiniId uses a fixed bundled head image; others load the
        // avatar url sized by d2p(22), and keep the default avatar if that url is empty.
        if (aliceMiniId.equals(user.getUid())) {
            ivHead.setImageBitmap(BitmapUtils.getRoundedBitmap(R.drawable.ic_small_mini_alice));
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
            case R.id.iv_head:
            {
                String aliceMiniId = "A6UNX8894302203621GD";
                // No profile opens for the aliceMiniId chat. Others fetch the user first and open
                // the profile with the returned user, or just go back when the chat was opened
                // from that profile.
                if (!user.getUid().equals(aliceMiniId)) {
                    if (fromOthersCenter) {
                        onBackPressed();
                    } else {
                        new UserApi(mContext).getOtherUserInfo(user.getUid()).exec(new BaseCallBack() {
                            @Override
                            public void onComplete(ApiResult result) {
                                super.onComplete(result);
                                Intent i = new Intent(mContext, OthersCenterActivity.class);
                                i.putExtra("user", (Parcelable) result.getParcelable("user"));
                                startActivity(i);
                                overridePendingTransitionEnter();
                            }
                        });

                    }
                }
            }
            break;
            case R.id.btn_take_photo:
                // Id 1 is created in onCreateDialog as the camera or album chooser.
                showDialog(1);
                break;
            case R.id.btn_expression:
                onChangingExpressionInput();
                break;
            case R.id.et_text:
                // If hasBug is set, a tap on the text field in emoji mode clears the message
                // area's shift, since the keyboard is about to replace the panel.
                if (inputType == INPUT_TYPE_EXPRESSION) {
                    if (hasBug) {
                        mSwipeLayout.setTranslationY(0);
                        ViewUtils.paddingTopAnimator(recyclerView, mLayoutBottom.getHeight(), 0, 0);
                    }
                }
                break;
            case R.id.btn_bottom_right:
                // With text present in keyboard or emoji mode, the button sends. Otherwise it
                // cycles: record mode goes to the keyboard, keyboard mode goes to record, and
                // emoji mode goes to record after the panel closes.
                if ((inputType == INPUT_TYPE_SYSTEM || inputType == INPUT_TYPE_EXPRESSION)
                        && getEditTextString().length() > 0) {
                    sendTextMessage(getEditTextString());
                } else {
                    if (inputType == INPUT_TYPE_SOUND) {
                        inputType = INPUT_TYPE_SYSTEM;
                        refreshBottomLayout();
                        editText.requestFocus();
                        InputMethodManager.showSoftInput(mContext, editText);
                    } else if (inputType == INPUT_TYPE_SYSTEM) {
                        inputType = INPUT_TYPE_SOUND;
                        InputMethodManager.hideSoftInput(mContext, editText);
                        refreshBottomLayout();
                    } else if (inputType == INPUT_TYPE_EXPRESSION) {
                        inputType = INPUT_TYPE_SOUND;
                        closeExpressionPanel(true);
                        refreshBottomLayout();
                    }
                }

                break;
        }
    }

    private void sendTextMessage(String content) {
        // The cast relies on getInstance(0) producing a TextMessage; the field is cleared only
        // after the message has been handed to sendMessage.
        TextMessage message = (TextMessage) Message.getInstance(0);
        message.setText(content);
        prepareSendMessage(message);
        sendMessage(message);
        editText.setText("");
    }

    private void sendImageMessage(File file, int  wight, int height) {
        ImageMessage message = (ImageMessage) Message.getInstance(1);
        // The file's MD5 is used to look up a url already stored for the same content; if one is
        // found, it is set on the message before sending.
        String md5 = MD5.encode(file);
        message.setMd5(md5);
        String url = MsgManager.getImgUrlByMd5(md5);
        if (StringUtils.isNotEmpty(url)) {
            message.setUrl(url);
        }

        message.setFilePath(file.getAbsolutePath());
        message.setWidth(wight);
        message.setHeight(height);

        prepareSendMessage(message);
        sendMessage(message);
    }

    private void sendVoiceMessage(String filePath, int duration) {
        VoiceMessage message = (VoiceMessage) Message.getInstance(2);
        message.setFilePath(filePath);
        message.setDuration(duration);
        // Own voice messages start as played, so playNextVoice never picks them up for automatic
        // playback.
        message.setPlayed(true);
        prepareSendMessage(message);
        sendMessage(message);
    }

    /**
     * Anchors for time labels: lastMsg is the newest message seen and lastShowTimeMsg the newest
     * that shows its time.
     */
    Message lastMsg, lastShowTimeMsg;

    /**
     * Must run before sendMessage: it stamps the message as outgoing, now-dated, state 0 and
     * addressed to this chat's user, sets its time label, and appends it to the list.
     */
    private void prepareSendMessage(Message message) {
        message.setSendByMe(true);
        message.setCreateTime(System.currentTimeMillis());
        message.setState(0);
        message.setUser(user);

        computationTime(message);

        messages.add(message);
    }

    private void sendMessage(final Message message) {
        sendMessage(message, false);
    }

    private void sendMessage(final Message message, boolean isSecond) {
        // Progress restarts at 0 on every send, including resends.
        message.setSendProgress(0);
        msgApi.send(message).exec(new BaseCallBack() {
            @Override
            public void onComplete(ApiResult result) {
                super.onComplete(result);
                if (message instanceof VoiceMessage) {
                    CueTonePlayer.play(CueTone.AFTER_UPLOAD_VOICE,isSpeakerMode());
                }
            }

            @Override
            public void onError(ApiResult result) {

            }
        });

        // The list is refreshed right after the request is started, so the message appears without
        // waiting for the server.
        adapter.notifyDataSetChanged();
        if (!isSecond) {
            smoothScrollToBottom(10);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 1: {
                ListDialog listDialog = new ListDialog(mContext);
                dialog = listDialog;
                listDialog.setData(getResources().getStringArray(R.array.pop_choose_pic));
                listDialog.setItemClickListener(new ListDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // Each choice gets a new cache file named by the current milliseconds;
                        // request code 2 is the camera and 1 the album, both handled together in
                        // onActivityResult.
                        tempFile = new File(Cache.getFileDiskCacheDir(mContext).getAbsolutePath() +
                                File.separator + System.currentTimeMillis() + ".jpg");
                        switch (position) {
                            case 0:
                                ViewUtils.getPhotoFromCamera(mContext, tempFile, 2);
                                break;
                            case 1:
                                ViewUtils.getPhotoFromAlbum(mContext, tempFile, 1);
                                break;
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                    // If the picker did not write into tempFile, the image is taken from the
                    // returned uri's file path, or else from a "data" bitmap extra, and written
                    // into tempFile.
                    if (IOUtils.isEmpty(tempFile)) {
                        if (data != null) {
                            Uri uri = data.getData();
                            String filepath = IOUtils.getFilepathFromUri(mContext, uri);
                            if (StringUtils.isNotEmpty(filepath)) {
                                File source = new File(filepath);
                                IOUtils.copyFile(source, tempFile);
                            } else {
                                Bitmap bitmap = data.getParcelableExtra("data");
                                if (bitmap != null) {
                                    BitmapUtils.bitmapToFile(bitmap, tempFile);
                                }
                            }
                        }
                    }
                    if (!IOUtils.isEmpty(tempFile)) {

                        // The first compressImage result is the file that is previewed and later
                        // sent; the second call further compresses that same file to
                        // ChatImageParams.MAX_SIZE, and its return value is not used.
                        File uploadFile = BitmapUtils.compressImage(tempFile, 1000);
                        BitmapUtils.compressImage(uploadFile, ChatImageParams.MAX_SIZE);
                        tempFile = null;
                        Intent i = new Intent(mContext, ImageSendPreviewActivity.class);
                        i.putExtra("filePath", uploadFile.getAbsolutePath());
                        // Request 3 returns from the preview with filePath, width and height; a
                        // missing width or height arrives as 0.
                        startActivityForResult(i, 3);
                        overridePendingTransitionBottomEnter();
                    }
                    break;
                case 3:
                    if (data != null) {
                        File file = new File(data.getStringExtra("filePath"));
                        sendImageMessage(file, data.getIntExtra("width", 0), data.getIntExtra("height", 0));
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
    public void finish() {
        super.finish();
    }

    @Override
    protected void transparentStatusBar(int statusBarH) {
        super.transparentStatusBar(statusBarH);
        ViewUtils.addTopPaddingAndHeight(findViewById(R.id.rl_title), statusBarH);
    }

    /**
     * @param isFirstInit 是否是第一次初始化数据
     */
    private void computationTime(List<Message> msgs, boolean isFirstInit) {
        if (msgs == null || msgs.size() == 0) {
            return ;
        }

        Message lastMessage = msgs.get(0);
        Message last = lastMessage;
        lastMessage.setShowTime(true);

        for (Message msg : msgs) {
            if (Math.abs(msg.getCreateTime() - lastMessage.getCreateTime()) > 60000
                    || Math.abs(msg.getCreateTime() - last.getCreateTime()) > 300000) {
                msg.setShowTime(true);
                last = msg;
            }
            lastMessage = msg;
        }

        if (isFirstInit) {
            lastShowTimeMsg = last;
            lastMsg = lastMessage;
        }
    }

    /**
     * Same rule for one appended message, measured against the lastMsg and lastShowTimeMsg
     * anchors; with no anchor yet, the message shows its time and becomes the first anchor.
     */
    private void computationTime(Message msg) {
        if (lastMsg == null) {
            msg.setShowTime(true);
            lastShowTimeMsg = msg;
        } else if (Math.abs(msg.getCreateTime() - lastMsg.getCreateTime()) > 60000
                || Math.abs(msg.getCreateTime() - lastShowTimeMsg.getCreateTime()) > 300000) {
            msg.setShowTime(true);
            lastShowTimeMsg = msg;
        }

        lastMsg = msg;

    }

    /**
     * Hides the time label of the first message in the existing list when its time is within 60 s
     * of the last message in addList.
     */
    private void joinTime(List<Message> addList, List<Message> messages) {
        Message lastMsg = addList.get(addList.size() - 1);
        Message newMsg = messages.get(0);

        if (Math.abs(newMsg.getCreateTime() - lastMsg.getCreateTime()) <= 60000
                && Math.abs(newMsg.getCreateTime() - lastMsg.getCreateTime()) <= 300000) {
            newMsg.setShowTime(false);
        }

    }

    public void setSpeakerMode(boolean isSpeakerMode) {
        // Saved under this class's name, so the choice applies to every chat and survives
        // restarts; the default is speaker mode.
        SharedPreferencesUtils.putBoolean(ChatActivity.class.getName(), "isSpeakerMode", isSpeakerMode);
        setSoundModeIcon(isSpeakerMode);
        MessagePlayer.setSpeakerphoneOn(isSpeakerMode);
    }

    private void setSoundModeIcon(boolean isSpeakerMode) {
        // Only earpiece mode shows an icon on the title, placed to the right of the name.
        Drawable drawable = isSpeakerMode ? null : getResources().getDrawable(R.drawable.ic_mode_receiver);
        tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    public boolean isSpeakerMode() {
        return SharedPreferencesUtils.getBoolean(ChatActivity.class.getName(), "isSpeakerMode", true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Applies only in speaker mode: a reading below the sensor's maximum range, meaning
        // something is close, routes audio to the earpiece; otherwise it goes back to the speaker.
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

    @Override
    protected int swipeBackMode() {
        return 1;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // The first Back press in emoji mode only closes the panel and returns to keyboard mode;
        // held-key repeats and all other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                && inputType == INPUT_TYPE_EXPRESSION) {
            inputType = INPUT_TYPE_SYSTEM;
            closeExpressionPanel(true);
            refreshBottomLayout();
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
}
