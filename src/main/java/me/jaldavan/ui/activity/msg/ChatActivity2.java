/*
 * Runs a one-to-one chat screen. The conversation is held in an ordered in-memory list, filled
 * from the local message store in pages of older messages and batches of newer ones, and reported
 * to a recycler adapter that a subclass supplies. Outgoing text, image, emoticon, GIF and voice
 * messages are stamped by prepareOutgoing, appended, then sent through dispatchMessage, while
 * received and sent messages come back through a store listener registered in onResume. A single
 * inputMode value decides which input views show, and translation and padding animations lift the
 * bottom bar, search panel and list above the keyboard or the panel. Gifts take their own path:
 * the message is marked pending, its file is downloaded, and an overlay plays the GIF once before
 * the message settles into the list.
 */
package me.jaldavan.ui.activity.msg;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.allaren.image.display.DefaultImageDisplayer;
import com.allaren.image.drawable.GifDrawable;
import com.allaren.image.drawable.ImageSourceInfo;
import com.allaren.image.request.ImageLoadFailure;
import com.allaren.image.request.ImageOrigin;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.RequestExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.ServerClock;
import me.jaldavan.api.MessageApi;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.DefaultTaskListener;
import me.jaldavan.app.EnterSource;
import me.jaldavan.component.picture.PictureSelector;
import me.jaldavan.component.picture.model.PictureConfig;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.preview.AdoreImagePreview;
import me.jaldavan.component.preview.model.PreviewPhotoBean;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.data.db.base.MessageListenerAdapter;
import me.jaldavan.model.bean.EmoticonPreview;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.message.GiftMessage;
import me.jaldavan.model.bean.message.ImageMessage;
import me.jaldavan.model.bean.message.Message;
import me.jaldavan.model.bean.message.TextMessage;
import me.jaldavan.model.bean.message.UnknowMessage;
import me.jaldavan.model.bean.message.VoiceMessage;
import me.jaldavan.model.bean.third.biaioqing.ThirdGifBean;
import me.jaldavan.service.audio.AssetPlayer;
import me.jaldavan.service.audio.VoiceMessagePlayer;
import me.jaldavan.service.audio.VoiceRecorder;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.service.push.PushNotifier;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.ui.activity.base.TitleProvider;
import me.jaldavan.ui.activity.other.ImageSendPreviewActivity;
import me.jaldavan.ui.adapter.base.BaseRecyclerAdapter;
import me.jaldavan.ui.view.chat.EmojisSearchPanel;
import me.jaldavan.ui.view.other.EmoticonPanel;
import me.jaldavan.ui.view.other.GiftPanel;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.ClickThrottle;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.GifUtils;
import me.jaldavan.util.Logger;
import me.jaldavan.util.PrefsUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.SystemBarUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.KeyboardHeightHelper;
import me.jaldavan.util.helper.KeyboardUtils;
import me.jaldavan.util.helper.KeyboardWatcher;
import me.jaldavan.util.helper.SimpleImageListener;
import me.jaldavan.util.helper.SimpleTextWatcher;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.dialog.BottomListDialog;
import me.jaldavan.widget.dialog.ItemClickListener;
import me.jaldavan.widget.emoticon.EmoticonPackageManager;
import me.jaldavan.widget.emoticon.model.EmoticonBean;
import me.jaldavan.widget.emoticon.model.ImageDisplayParam;
import me.jaldavan.widget.emoticon.model.LargeEmoticonBean;
import me.jaldavan.widget.filter.EmoticonWatcher;
import me.jaldavan.widget.filter.LengthLimitFilter;
import me.jaldavan.widget.font.EmoticonEditText;
import me.jaldavan.widget.font.TextView;
import me.jaldavan.widget.gift.GiftManager;
import me.jaldavan.widget.image.AdoreImageView;
import me.jaldavan.widget.recyclerview.manager.FixLinearLayoutManager;
import me.jaldavan.widget.refresh.SwipeRefreshLayout;
import me.jaldavan.widget.toast.ToastManager;

/**
 * Abstract base for chat screens. Subclasses provide the adapter, the current chat partner and any
 * extra views through the three abstract methods. The class itself acts as the click, long-click,
 * secondary-click, emoticon, GIF-search and gift-purchase listener for the views it binds.
 */
public abstract class ChatActivity2 extends BaseActivity implements
        View.OnClickListener,
        BaseRecyclerAdapter.OnItemSecondaryClickListener,
        BaseRecyclerAdapter.OnItemLongClickListener<Message>,
        TitleProvider,
        EmojisSearchPanel.OnItemClickListener,
        EmoticonPanel.OnEmoticonSelectListener,
        GiftPanel.PurchaseListener {

    /**
     * Conversation in display order, oldest first: older pages are inserted at index 0 and newer
     * messages are appended. Adapter positions are taken as indexes into this list, so any change
     * here must be followed by the matching insert, change or remove call on the adapter.
     */
    protected final List<Message> messages = new ArrayList<>();

    /**
     * Created by the subclass in createAdapter; it is notified by position through insertItem,
     * insertItemsAtHead, changeItem and removeItem.
     */
    private BaseRecyclerAdapter adapter;
    /**
     * Built on the activity and used for read-marking and gift sending; a second instance built on
     * the application context carries outgoing messages.
     */
    protected MessageApi chatService = null;
    protected MessageApi sendService = null;
    protected GestureDetector gestureDetector;

    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    protected TextView titleView;
    protected TextView backButton;
    protected View recordLayout;
    protected TextView recordButton;
    protected TextView recordCancelTip;
    protected TextView recordTimeView;

    protected ViewGroup bottomLayout;
    protected View bottomPanel;
    protected EmoticonPanel expressionPanel; // 表情键盘
    protected GiftPanel giftPanel;
    protected View backgroundLayout;
    protected View foregroundLayout; // 容纳礼物动画
    protected AdoreImageView giftImage;
    protected View giftForeground;

    protected ImageView voiceButton;
    protected EmoticonEditText inputEdit;
    protected ImageView expressionButton;
    protected ImageView giftButton;
    protected View sendButton;
    protected EmojisSearchPanel searchPanel;

    /**
     * Input modes stored in inputMode, together with INPUT_MODE_NORMAL (0) declared further down:
     * 1 shows the hold-to-record button, 2 the emoticon panel and 3 the gift panel below the input
     * bar.
     */
    protected static final int INPUT_MODE_VOICE = 1;
    protected static final int INPUT_MODE_EXPRESSION = 2;
    protected static final int INPUT_MODE_GIFT = 3;

    /**
     * Height shared by the emoticon and gift panels, read from the emoticon panel in initPanels.
     * While a panel is showing, the bottom bar, search panel and list are shifted up by this
     * amount.
     */
    protected int panelHeight = 0;
    /**
     * Starts at 0, the normal keyboard mode, because int fields default to zero. updateInputViews
     * reads it to pick visible views and selected buttons.
     */
    protected int inputMode;

    /**
     * Started in onResume, stopped in onPause and released in onDestroy.
     */
    private KeyboardWatcher keyboardWatcher;
    /**
     * Set when the keyboard height listener reports a height and cleared when it reports the
     * keyboard hidden. The panel-opening methods use it to skip lifting the layout when the
     * keyboard already holds it up.
     */
    private boolean keyboardShown;
    /**
     * Gift message whose animation is waiting to download or play. The gift download callbacks
     * match it by GIF URL, and it is cleared when the overlay opens, when the overlay is closed,
     * or when an update for the same gift arrives while the screen is resumed.
     */
    private GiftMessage pendingGiftMessage;
    /**
     * Newest message shown with a timestamp and the newest message seen. markShowTime compares
     * each new message against both to decide whether to show its time.
     */
    Message lastTimedMessage;
    Message lastMessage;

    /**
     * Handles for the five animations started by animateLayoutUp. They are kept only so a second
     * lift is refused while any of them is still running.
     */
    private ValueAnimator panelAnimator;
    private ValueAnimator searchAnimator;
    private ValueAnimator bottomAnimator;
    private ValueAnimator refreshAnimator;
    private ValueAnimator listAnimator;

    /**
     * Builds the API clients, the gesture detector and the keyboard watcher before initViews,
     * because initViews and the listeners it installs rely on them.
     */
    @Override
    protected void initData(Bundle saved) {
        chatService = new MessageApi(activity);
        sendService = new MessageApi(App.appContext);
        gestureDetector = new GestureDetector(activity, gestureListener);
        keyboardWatcher = new KeyboardWatcher(App.appContext);
        initViews();

        // The push service is started only when ClickThrottle reports no earlier call under the
        // push key within 10000 ms, so repeated openings of chat screens do not restart it each
        // time.
        if (!ClickThrottle.isClickTooFast(this, 10000L, R.id.push)) {
            PushManager2.getInstance().start(App.appContext, UserSession.getUid());
        }
    }

    /**
     * Binds every view and listener, restores the saved draft, sets up the list, panels, record
     * button and keyboard tracking, lets the subclass add its views, and finally loads the first
     * page of history. The subclass hook runs after the shared views exist, so it can use them.
     */
    private void initViews() {
        searchPanel = findView(R.id.layout_search_panel);
        searchPanel.setListener(this);
        backgroundLayout = findViewById(R.id.layout_background);
        foregroundLayout = findViewById(R.id.layout_foreground);
        giftImage = foregroundLayout.findViewById(R.id.iv_gift);
        giftForeground = foregroundLayout.findViewById(R.id.layout_foreground_gift);
        giftForeground.setOnClickListener(this);
        setClickListeners(this);
        titleView = findViewById(R.id.tv_title);

        bottomLayout = findViewById(R.id.layout_bottom);
        expressionPanel = findViewById(R.id.layout_expression);
        giftPanel = findViewById(R.id.layout_gift);
        giftPanel.setPurchaseListener(this);
        bottomPanel = findViewById(R.id.bottom_panel);

        backButton = findViewById(R.id.btn_back);
        recordLayout = findViewById(R.id.layout_record_tip);
        recordButton = findViewById(R.id.btn_record);
        recordCancelTip = findViewById(R.id.tv_record_cancel_tip);
        recordTimeView = findViewById(R.id.tv_record_time);

        setClickListeners(this,
                R.id.btn_seletephoto,
                R.id.btn_takephoto,
                R.id.btn_search_gif
        );

        expressionButton = findViewById(R.id.btn_expression);
        expressionButton.setOnClickListener(this);
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        voiceButton = findViewById(R.id.btn_voice);
        voiceButton.setOnClickListener(this);
        giftButton = findViewById(R.id.btn_gift);
        giftButton.setOnClickListener(this);

        inputEdit = findViewById(R.id.et_content);
        // Input is capped at 300 characters, and emoticon codes are handled by the emoticon
        // watcher.
        inputEdit.addInputFilter(new LengthLimitFilter(300));
        inputEdit.addEmoticonTextWatcher(new EmoticonWatcher());
        // Every text change re-runs refreshInputState, so the send button is enabled or disabled
        // as the trimmed text becomes non-empty or empty.
        inputEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshInputState();
                super.onTextChanged(s, start, before, count);
            }
        });
        // Restores the unsent draft stored for this partner; onPause saves it through
        // MessageDao.updateLastMessage. Passing false keeps the keyboard closed.
        setInputText(MessageDao.getLastMessageContent(getTargetUid()), false);

        swipeRefresh = findViewById(R.id.swipe_refresh);
        recyclerView = findViewById(R.id.recycler_view);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        layoutManager = new FixLinearLayoutManager(activity, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        adapter = createAdapter();
        adapter.setSecondaryClickListener(this);
        adapter.setItemLongClickListener(this);
        recyclerView.setAdapter(adapter);
        // Pulling down on the list loads the next older page through refreshHistory.
        swipeRefresh.setOnRefreshListener(()-> refreshHistory());

        // Re-applies the stored speaker setting so the title icon and the voice player match it
        // when the screen opens.
        setSpeakerMode(isSpeakerMode());
        initPanels();
        initRecordButton();
        initKeyboardListener();

        initChildViews();

        // Initial history page; the list jumps to its end with no delay only when at least one
        // message was loaded.
        if (loadOlderMessages(getTargetUid()) > 0) {
            scrollToLastDelayed(0);
        }
    }

    /**
     * Keeps the input views in step with the text, and calls getInputText only after the activity
     * has started.
     */
    private void refreshInputState() {
        updateInputViews();
        if (!started) return;
        getInputText();
    }

    /**
     * Asks chatService to mark this partner's messages through setMessagesReadByIds with false as
     * the flag. The task is kept in requestTasks while it runs and removed when it finishes.
     */
    private void addStopRecordTask() {
        ApiTask task = chatService.setMessagesReadByIds(getTargetUid(), false).startWithListener(new DefaultTaskListener() {
            @Override
            public void onFinish(ApiTask request) {
                super.onFinish(request);
                requestTasks.remove(request);
            }
        });
        requestTasks.add(task);
    }

    /**
     * Auto-scrolls only when the user is already near the bottom. Example: a scroll range of 5000
     * px, a visible extent of 1500 px and a last row 100 px high give a threshold of 5000 − 1500 −
     * 200 = 3300, so an offset of 3400 scrolls and an offset of 3000 does not. An empty list
     * returns early.
     */
    private void scrollToBottomIfNear() {
        if (recyclerView.getChildCount() == 0) return;
        // 已接近底部（不超过最后一项高度的2倍）时才自动滚动
        if (recyclerView.computeVerticalScrollOffset() > recyclerView.computeVerticalScrollRange()
                - recyclerView.computeVerticalScrollExtent()
                - recyclerView.getChildAt(recyclerView.getChildCount() - 1).getHeight() * 2) {
            scrollToLastDelayedTask(100);
        }
    }

    /**
     * The shared panel is sized to the emoticon panel's height and then pushed down by that same
     * height, so it starts fully below its resting place until animateLayoutUp slides it to 0.
     */
    private void initPanels() {
        panelHeight = expressionPanel.getPanelHelght();
        bottomPanel.getLayoutParams().height = panelHeight;
        bottomPanel.setTranslationY(panelHeight);
        expressionPanel.bindEditor(this, inputEdit);
        expressionPanel.setOnSelectEmoticon(this);
    }

    /**
     * Voice button logic: from voice mode it returns to the keyboard, from normal mode it closes
     * the keyboard, and from a panel mode it slides the panel away. Each path that enters voice
     * mode refreshes the views.
     */
    private void toggleVoiceMode() {
        if (inputMode == INPUT_MODE_VOICE) {
            showInputKeyboard();
        } else if (inputMode == INPUT_MODE_NORMAL) {
            // 切换到语音输入模式并收起键盘
            inputMode = INPUT_MODE_VOICE;
            KeyboardUtils.hideKeyboard(activity, inputEdit);
            updateInputViews();
        } else if (inputMode == INPUT_MODE_EXPRESSION || inputMode == INPUT_MODE_GIFT) {
            inputMode = INPUT_MODE_VOICE;
            hidePanels(true);
            updateInputViews();
        }
    }

    /**
     * Hold-to-record handling. A press stops any voice playback and starts the recorder, and moves
     * while recording switch the tip and button texts depending on whether the finger is inside
     * the button. Release or cancel ends the recording through the branch picked by the
     * outsideArea flag left by the last move. Every path returns true, so the button consumes all
     * of its touches.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initRecordButton() {
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            boolean outsideArea;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        VoiceMessagePlayer.stopPlayer();
                        VoiceRecorder.start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!VoiceRecorder.isRecording()) return true;
                        if (outsideArea) {
                            VoiceRecorder.stopAndSave();
                        } else {
                            VoiceRecorder.cancel();
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (!VoiceRecorder.isRecording()) return true;
                        // Touch coordinates are relative to the button, so anything below 0 or
                        // beyond its width or height means the finger has left it.
                        if (event.getX() < 0 || event.getY() < 0
                                || event.getX() > recordButton.getWidth() || event.getY() > recordButton.getHeight()) {
                            outsideArea = true;
                            recordCancelTip.setText(R.string.chat_btn_record_cancel);
                            recordButton.setText(R.string.chat_btn_record_cancel);
                            return true;
                        }
                        outsideArea = false;
                        recordCancelTip.setText(R.string.chat_record_cancel_tip);
                        recordButton.setText(R.string.chat_btn_record_send);
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Keyboard height reports move the layout above the keyboard, and hide reports let
     * animateLayoutDown decide whether to drop the layout or hand it over to a panel.
     */
    private void initKeyboardListener() {
        KeyboardHeightHelper.attach(this, new KeyboardHeightHelper.KeyboardHeightListener() {
            @Override
            public void onHeightChanged(int height) {
                onKeyboardShown(height);
            }
            @Override
            public void onKeyboardHidden() {
                animateLayoutDown();
            }
        });
    }

    private void hideKeyboard() {
        KeyboardUtils.hideKeyboard(activity, inputEdit);
    }

    /**
     * Applies inputMode to the views. The three text modes show the edit box and the voice icon,
     * and emoticon or gift mode also picks which panel is visible. Voice mode shows the record
     * button, shows the keyboard icon on the voice button and disables send. The emoticon and gift
     * buttons appear selected only in their own mode.
     */
    private void updateInputViews() {
        if (inputMode == INPUT_MODE_EXPRESSION
                || inputMode == INPUT_MODE_GIFT
                || inputMode == INPUT_MODE_NORMAL) {
            recordButton.setVisibility(View.GONE);
            inputEdit.setVisibility(View.VISIBLE);
            voiceButton.setImageResource(voiceIconRes());
            // Send is enabled only for non-empty trimmed text, so input made only of whitespace
            // cannot be sent.
            sendButton.setEnabled(getInputText().length() > 0);
            if (inputMode == INPUT_MODE_EXPRESSION) {
                giftPanel.setVisibility(View.INVISIBLE);
                expressionPanel.setVisibility(View.VISIBLE);
            } else if (inputMode == INPUT_MODE_GIFT) {
                giftPanel.setVisibility(View.VISIBLE);
                expressionPanel.setVisibility(View.INVISIBLE);
            }
        } else if (inputMode == INPUT_MODE_VOICE) {
            recordButton.setVisibility(View.VISIBLE);
            inputEdit.setVisibility(View.GONE);
            voiceButton.setImageResource(keyboardIconRes());
            sendButton.setEnabled(false);
        }
        expressionButton.setSelected(inputMode == INPUT_MODE_EXPRESSION);
        giftButton.setSelected(inputMode == INPUT_MODE_GIFT);
    }

    /**
     * Emoticon button logic. From normal mode the mode is set before the keyboard is hidden, so
     * the later keyboard-hidden callback sees emoticon mode and keeps the layout lifted for the
     * panel. Tapping again in emoticon mode brings the keyboard up, and its height report switches
     * the mode back to normal. From gift mode only the visible panel changes.
     */
    private void showEmoticonPanel() {
        if (inputMode == INPUT_MODE_NORMAL) {
            inputMode = INPUT_MODE_EXPRESSION;
            // When the keyboard is already up it holds the layout lifted, and animateLayoutDown
            // performs the lift once the keyboard is gone.
            if (!keyboardShown) animateLayoutUp();
            hideKeyboard();
            inputEdit.requestFocus();
        } else if (inputMode == INPUT_MODE_VOICE) {
            inputMode = INPUT_MODE_EXPRESSION;
            animateLayoutUp();
            updateInputViews();
            inputEdit.requestFocus();
            return;
        }
        else if (inputMode == INPUT_MODE_EXPRESSION) {
            inputEdit.requestFocus();
            KeyboardUtils.showKeyboard(activity, inputEdit);
        }
        else if (inputMode == INPUT_MODE_GIFT) {
            inputMode = INPUT_MODE_EXPRESSION;
        } else {
            return;
        }
        updateInputViews();
    }

    /**
     * Mirrors showEmoticonPanel with the gift and emoticon roles swapped: the same mode
     * transitions, the same lift handling and the same keyboard toggle on a second tap.
     */
    private void showGiftPanel() {
        if (inputMode == INPUT_MODE_NORMAL) {
            inputMode = INPUT_MODE_GIFT;
            if (!keyboardShown) animateLayoutUp();
            hideKeyboard();
            inputEdit.requestFocus();
        } else if (inputMode == INPUT_MODE_VOICE) {
            inputMode = INPUT_MODE_GIFT;
            animateLayoutUp();
            updateInputViews();
            inputEdit.requestFocus();
            return;
        }
        else if (inputMode == INPUT_MODE_GIFT) {
            inputEdit.requestFocus();
            KeyboardUtils.showKeyboard(activity, inputEdit);
        }
        else if (inputMode == INPUT_MODE_EXPRESSION) {
            inputMode = INPUT_MODE_GIFT;
        } else {
            return;
        }
        updateInputViews();
    }

    /**
     * Slides the bottom bar, search panel and list container up by panelHeight, brings the panel
     * to its resting offset of 0, and pads the list top by panelHeight, all over 300 ms.
     */
    private void animateLayoutUp() {
        // 有动画在执行，则不要开启另一个
        if (searchAnimator != null && searchAnimator.isRunning()) return;
        if (panelAnimator != null && panelAnimator.isRunning()) return;
        if (bottomAnimator != null && bottomAnimator.isRunning()) return;
        if (refreshAnimator != null && refreshAnimator.isRunning()) return;
        if (listAnimator != null && listAnimator.isRunning()) return;

        bottomAnimator = ViewUtils.animateTranslationAxis(bottomLayout, 1, bottomLayout.getTranslationY(), -panelHeight, 300);
        searchAnimator = ViewUtils.animateTranslationAxis(searchPanel, 1, searchPanel.getTranslationY(), -panelHeight, 300);
        refreshAnimator = ViewUtils.animateTranslationAxis(swipeRefresh, 1, swipeRefresh.getTranslationY(), -panelHeight, 300);
        panelAnimator = ViewUtils.animateTranslationAxis(bottomPanel, 1, bottomPanel.getTranslationY(), 0, 300);
        listAnimator = ViewUtils.animatePaddingTop(recyclerView, recyclerView.getPaddingTop(), panelHeight, 300);
    }

    /**
     * Runs when the keyboard disappears. Outside the panel modes everything slides back to 0 and
     * the list padding is removed. In a panel mode the list container is first set to the old
     * keyboard offset, and the layout then lifts to the panel height.
     */
    private void animateLayoutDown() {
        keyboardShown = false;
        if (inputMode != INPUT_MODE_EXPRESSION && inputMode != INPUT_MODE_GIFT) {
            ViewUtils.animateTranslationAxis(bottomLayout, 1, bottomLayout.getTranslationY(), 0, 300);
            ViewUtils.animateTranslationAxis(searchPanel, 1, searchPanel.getTranslationY(), 0, 300);
            ViewUtils.animateTranslationAxis(swipeRefresh, 1, swipeRefresh.getTranslationY(), 0, 300);
            ViewUtils.animatePaddingTop(recyclerView, recyclerView.getPaddingTop(), 0, 300);
        } else {
            // keyboardHeight is −1 until a keyboard height has been reported, so before any
            // keyboard has shown this sets an offset of 1 px.
            swipeRefresh.setTranslationY(-keyboardHeight);
            animateLayoutUp();
        }
    }
    /**
     * Touches above the status bar plus 40 dp, the title area, are not fed to the chat gesture
     * detector.
     */
    private int touchTopLimit = StatusBarUtils.getStatusBarHeight(App.appContext) + DensityUtils.dp2px(40.0F);

    /**
     * Gestures on the chat area: a tap or a downward drag collapses the keyboard or panel, and an
     * upward drag at the end of the list opens the keyboard.
     */
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        // With a 2000 px screen the threshold is 250 px, so a downward drag of more than 125 px
        // counts as a blank tap and an upward drag needs more than 250 px.
        private int dragThreshold = ViewUtils.getScreenHeightDefault() / 8;
        private boolean scrolled;
        @Override
        public boolean onDown(MotionEvent e) {
            scrolled = false;
            return super.onDown(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Scroll callbacks can arrive without a start event; those are ignored.
            if (e1 == null || e2 == null) return false;
            if(e2.getY() - e1.getY() > dragThreshold / 2) {
                onBlankAreaTap();
            }
            // 列表已到底部时上滑才弹出键盘
            else if (!scrolled && e1.getY() - e2.getY() > dragThreshold
                    && !ViewCompat.canScrollVertically(recyclerView, 1)
                    && giftForeground.getVisibility() != View.VISIBLE) {
                // The flag, reset in onDown, allows only one keyboard opening per gesture, even
                // though onScroll keeps firing while the finger moves. The upward drag only counts
                // when the list cannot scroll further down and no gift overlay is showing.
                scrolled = true;
                showInputKeyboard();
                return true;
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onBlankAreaTap();
            return super.onSingleTapUp(e);
        }
    };

    /** 空白点击 */
    protected void onBlankAreaTap() {
        // In normal mode only the keyboard is hidden, and in a panel mode the mode returns to
        // normal and the panel slides away. In voice mode nothing happens and the views are not
        // refreshed.
        if (inputMode == INPUT_MODE_NORMAL) {
            // 普通模式，直接收起键盘
            hideKeyboard();
        } else if (inputMode == INPUT_MODE_EXPRESSION || inputMode == INPUT_MODE_GIFT) {
            // 收起面板
            inputMode = INPUT_MODE_NORMAL;
            hidePanels(true);
        } else {
            return;
        }
        updateInputViews();
    }

    /** 平滑滚到底部 */
    private void scrollToLastSmooth() {
        // Long jumps are shortened before smooth scrolling. Example: 50 items give position 49; if
        // row 20 is the last visible, 20 + 8 < 49, so the list first jumps to 41 and then animates
        // the last eight rows. With 11 items or fewer it always animates the whole way, and a list
        // of one item does not scroll.
        int position = adapter.getItemCount() - 1;

        if (position > 0) {
            // 条数多，先跳到倒数第八条，再平滑滚到末尾
            if (position > 10 && layoutManager.findLastVisibleItemPosition() + 8 < position) {
                layoutManager.scrollToPosition(position - 8);
            }
            recyclerView.smoothScrollToPosition(position);
        }
    }

    /** 滚到底部 */
    private void scrollToLast() {
        // A list with zero or one item is not scrolled.
        int position = adapter.getItemCount() - 1;
        if (position > 0) recyclerView.scrollToPosition(position);
    }

    /**
     * Pull-to-refresh handler. Loaded rows are inserted at the head, and the list scrolls to the
     * newest of them, which sits just above the rows already shown. The refresh indicator is
     * closed after 200 ms even when nothing was loaded.
     */
    private void refreshHistory() {
        int count = loadOlderMessages(getTargetUid());
        if (count > 0) {
            adapter.insertItemsAtHead(count);
            recyclerView.smoothScrollToPosition(count - 1);
        }
        swipeRefresh.setRefreshComplete(200L);
    }

    /**
     * Sends a gift tip for the given count to the current partner, then queues the given gift
     * message for download and display through loadGiftMessage.
     */
    private void sendGiftTip(final int count, final GiftMessage giftMessage) {
        MessageApi.sendGiftTipMessage(count, currentUser(), -1L);
        loadGiftMessage(giftMessage);
    }

    /**
     * Shown when the permission library asks for a reason. The executor is handed to the confirm
     * dialog so confirming can resume the request.
     */
    private void onRecordPermissionRationale(Context context, List<String> permissions, RequestExecutor executor) {
        ViewUtils.showConfirmDialog(this, "需要录音权限才能发送语音！", executor);
    }

    /**
     * Last keyboard height reported by onKeyboardShown, −1 until then. animateLayoutDown reuses it
     * after the keyboard is gone.
     */
    private int keyboardHeight = -1;
    /**
     * Opens the gift overlay and plays the gift's downloaded GIF once. The keyboard is closed
     * first, and an overlay that is already visible makes the call return without change.
     */
    private void showGiftForeground(final GiftBean gift) {
        if (keyboardShown) hideKeyboard();
        if (giftForeground.getVisibility() == View.VISIBLE) return;

        // The pending gift is cleared as the overlay opens. A non-null pending message at
        // animation end therefore means another gift was queued through loadGiftMessage during
        // playback.
        pendingGiftMessage = null;
        giftForeground.setBackgroundColor(0);
        giftForeground.setVisibility(View.VISIBLE);
        giftForeground.setAlpha(1f);
        giftImage.setImageDrawable(null);
        // GIF decoding must be on for the drawable to arrive as a GifDrawable, which the
        // completion callback checks before attaching its animation listener.
        giftImage.getOptions().setImageDisplayer(new DefaultImageDisplayer()).setDecodeGif(true);
        giftImage.setDisplayListener(new SimpleImageListener() {
            @Override
            public void onCompleted(Drawable drawable, ImageOrigin origin, ImageSourceInfo sourceInfo) {
                super.onCompleted(drawable, origin, sourceInfo);
                hideLoading();
                // The translucent black backdrop is applied only once the image has loaded, so a
                // failed load never darkens the screen.
                giftForeground.setBackgroundColor(0xCA000000);

                if (drawable instanceof GifDrawable) {
                    GifDrawable animationDrawable = (GifDrawable) drawable;
                    // Plays a single loop. When it ends, either the queued gift takes over by
                    // hiding the overlay at once, or the overlay fades out. In both cases the gift
                    // panel can send again.
                    animationDrawable.setLoopCount(1);
                    animationDrawable.setAnimationListener(new GifDrawable.AnimationListener() {
                        @Override
                        public void onAnimationEnd(int loopNumber) {
                            if (pendingGiftMessage != null && pendingGiftMessage.getGiftBean() != null) {
                                // 播完后显示为消息内容
                                giftForeground.setVisibility(View.INVISIBLE);
                                giftForeground.setAlpha(0);
                                loadGiftMessage(pendingGiftMessage);
                            } else {
                                ViewUtils.fadeViewNoDelay(giftForeground, false);
                            }
                            giftPanel.setSendEnabled(true);
                        }
                    });
                }
            }

            @Override
            public void onFailed(ImageLoadFailure failure) {
                super.onFailed(failure);
                // On a load failure the overlay is hidden, an error is shown and sending is
                // re-enabled.
                giftForeground.setVisibility(View.INVISIBLE);
                ToastManager.showError("");
                giftPanel.setSendEnabled(true);

                // 解码失败，删除本地礼物文件
                if (ImageLoadFailure.DECODE_FAIL.equals(failure)) {
                    // For a decoding failure the local gift file is deleted.
                    GiftManager.getInstance().getGiftFile(gift).delete();
                }
            }
        });
        // The file path comes from the same GiftManager lookup that the failure handler uses to
        // delete the file.
        giftImage.displayImage(GiftManager.getInstance().getGiftFile(gift).getAbsolutePath());
    }

    /**
     * Makes the given gift message the pending one. A previously pending gift has its progress
     * reset to −1 and its row refreshed, the new one shows progress 0, and the download request is
     * passed to GiftManager, whose callbacks continue the flow.
     */
    private void loadGiftMessage(final @NonNull GiftMessage giftMessage) {
        // addMessageToList refreshes a row only when the message is already in messages, so a
        // message not yet in the list gets no row update here.
        if (pendingGiftMessage != null) {
            pendingGiftMessage.setLoadProgress(-1);
            addMessageToList(pendingGiftMessage);
        }
        pendingGiftMessage = giftMessage;

        // 显示加载进度
        pendingGiftMessage.setLoadProgress(0);
        addMessageToList(pendingGiftMessage);

        GiftManager.getInstance().ensureGiftDownloaded(pendingGiftMessage.getGiftBean());
    }

    /**
     * Plays one voice message with the current speaker setting. The start callback marks the
     * message played, saves it and notifies listeners, and playing-state changes are posted to the
     * main thread as row updates.
     */
    private void playVoiceMessage(final VoiceMessage message) {
        // Captured before playback starts, because the start callback marks the message played.
        // Only messages that were unplayed before this call continue to the next unplayed voice
        // message.
        final boolean played = message.isPlayed();
        VoiceMessagePlayer.playMessage(message, isSpeakerMode(), new VoiceMessagePlayer.VoiceMessageListener() {
            @Override
            public void onStart(final VoiceMessage message) {
                Logger.debug("onStart " + message.getDbID());
                if (isDestroyed()) return;
                // A message is written to the store and broadcast only the first time it is
                // played.
                if (!message.isPlayed()) {
                    message.setPlayed(true);
                    MessageDao.updateMessage(message);
                    MessageDao.notifyMessageReceived(message);
                }
                // messages.indexOf finds the row by the list's equality check on the message
                // passed to the callback.
                ThreadUtils.runOnMainThread(()-> markPlaying(message));
            }

            private void markPlaying(VoiceMessage message) {
                message.setPlaying(true);
                adapter.changeItem(messages.indexOf(message));
            }

            @Override
            public void onStop(final VoiceMessage message) {
                Logger.debug("onStop " + message.getDbID());
                ThreadUtils.runOnMainThread(()-> markStopped(message));
            }

            private void markStopped(VoiceMessage message) {
                message.setPlaying(false);
                adapter.changeItem(messages.indexOf(message));
            }

            @Override
            public void onCompleted(final VoiceMessage message) {
                Logger.debug("onCompletion " + message.getDbID());
                if (isDestroyed()) return;
                // Completion reuses onStop to clear the playing flag and then, for a previously
                // unplayed message, moves on to the next one.
                onStop(message);
                if (!played) {
                    playNextUnreadVoice(message);
                }
            }
        });
    }

    /**
     * Receives VoiceRecorder events while this screen is in front; onResume installs it and
     * startActivityForResult and onDestroy remove it. Each callback returns early once the
     * activity is destroyed.
     */
    VoiceRecorder.RecordListener recordListener = new VoiceRecorder.RecordListenerAdapter() {

        @Override
        public void onStart() {
            if (isDestroyed() || recordButton == null) return;

            recordButton.setText(R.string.chat_btn_record_send);
            recordButton.setBackgroundResource(recordPressedBackground());
            ViewUtils.fadeIn(recordLayout, 300);
            recordTimeView.setText("0:00");
        }

        // Shared reset used by finish, stop and cancel: it hides the recording tip and restores
        // the button background and text.
        protected void resetRecordButton() {
            ViewUtils.fadeOutView(recordLayout, 300);
            recordButton.setBackgroundResource(recordDefaultBackground());
            recordButton.setText(R.string.chat_btn_record_default);
        }

        @Override
        public void onAmplitude(int milliSeconds) {
            if (isDestroyed()) return;
            // The value is divided by 1000 to whole seconds and padded to two digits. Example:
            // 7500 gives 7 and the text 0:07, and 42000 gives 0:42. From
            // VoiceRecorder.maxDurationSeconds upward the text is fixed at 1:00.
            milliSeconds = milliSeconds / 1000;
            String second = milliSeconds + "";
            if (second.length() == 1) {
                second = "0" + second;
            }

            recordTimeView.setText(milliSeconds < VoiceRecorder.maxDurationSeconds
                    ? "0:" + second
                    : "1:00");
        }

        @Override
        public void onFinished(long duration, File file) {
            if (isDestroyed() || recordButton == null) return;

            resetRecordButton();
            // A finished recording is sent as a voice message with its file path and duration.
            addVoiceMessage(file.getAbsolutePath(), duration);
        }

        @Override
        public void onStop() {
            if (isDestroyed() || recordButton == null) return;

            resetRecordButton();
        }

        @Override
        public void onCancel() {
            if (isDestroyed() || recordButton == null) return;

            resetRecordButton();
            // A cancelled recording resets the button and shows an error toast.
            ToastManager.showError("");
        }
    };

    /**
     * Searches forward from the finished message for the first unplayed voice message and plays it
     * after 300 ms. A message no longer in the list stops the chain.
     */
    private void playNextUnreadVoice(VoiceMessage voiceMessage) {
        if (messages.contains(voiceMessage)) {
            int nextIndex = messages.indexOf(voiceMessage);
            for (int i = nextIndex + 1; i < messages.size(); i++) {
                Message nextMessage = messages.get(i);
                if (nextMessage instanceof VoiceMessage) {
                    VoiceMessage nextVoiceMessage = (VoiceMessage) nextMessage;
                    if (!nextVoiceMessage.isPlayed()) {
                        ThreadUtils.runOnMainThread(()-> startVoicePlayback(nextVoiceMessage), 300L);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Runs on each resume. It appends messages newer than the newest one held, asks for the latest
     * messages from the store, queues the read-marking task, and redraws the whole list when new
     * messages arrived.
     */
    private void loadInitialMessages() {
        // 新的
        int unreadCount = loadNewerMessages(getTargetUid());

        // Fetched before the UI work is queued, so the gift tip below uses the store's state at
        // resume time.
        final ArrayList<Message> latestMessages = MessageDao.getChatMessages(getTargetUid(), 4, 0);

        runOnUiThread(()-> addStopRecordTask());

        if (unreadCount > 0) {
            runOnUiThread(()-> reloadMessages());
        }
        // When any latest messages come back, the newest one is swapped for the matching instance
        // already in messages, if there is one, so later row updates reach the displayed object.
        // The gift tip is then posted 50 ms later with the number of messages fetched.
        if (latestMessages.size() > 0) {
            final int count = latestMessages.size();
            Message lastMessage = latestMessages.get(count - 1);
            int index = messages.indexOf(lastMessage);
            if (index >= 0) {
                lastMessage = messages.get(index);
            }
            final GiftMessage finalGiftMessage = (GiftMessage) lastMessage;
            ThreadUtils.runOnMainThread(()-> sendGiftTip(count, finalGiftMessage), 50L);
        }
    }

    /**
     * The scroll is posted first and the full redraw runs now, so the posted jump lands on the
     * refreshed list.
     */
    private void reloadMessages() {
        scrollToLastDelayed(0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Posting through the list lets the jump run after the pending layout pass.
     */
    private void scrollToLastDelayed(int delay) {
        recyclerView.postDelayed(()-> scrollToLast(), delay);
    }

    /**
     * Single-pick result from request code 2. A valid compressed path opens the send preview under
     * request code 3, whose result is sent from onActivityResult; any other result shows an error.
     */
    private void handlePictureResult(Intent data) {
        List<PictureMedia> mediaList = PictureSelector.obtainResult(data);

        if (mediaList.size() > 0) {
            String path = mediaList.get(0).getCompressPath();
            if (!FileUtils.isEmptyPath(path)) {
                Intent intent = new Intent(activity, ImageSendPreviewActivity.class);
                intent.putExtra("filePath", path);
                startActivityForResult(intent, 3);
                enterFromTop();
                return;
            }
        }

        ToastManager.showErrorDelayed("", 50L);
    }

    /**
     * Multi-pick result from request code 1. Each path is added at index 0, which reverses the
     * selection: picks A, B, C give [C, B, A], sent in that order.
     */
    private void handleMultiPictureResult(Intent data) {
        List<String> images = new ArrayList<>();
        for (PictureMedia media : PictureSelector.obtainResult(data)) {
            String path = media.getCompressPath();
            if (!FileUtils.isEmptyPath(path)) {
                images.add(0, path);
            }
        }
        if (images.size() == 0) {
            ToastManager.showErrorDelayed("", 50L);
        }
        addImagePaths(images);

    }

    /**
     * Once recording permission is granted, the voice button action carries on as if it had been
     * allowed from the start.
     */
    private void onAudioPermissionGranted(List<String> grantedPermissions) {
        toggleVoiceMode();
    }

    /**
     * A permanent denial sends the user to the settings dialog; a plain denial only shows a toast.
     */
    private void onAudioPermissionDenied(List<String> deniedPermissions) {
        if (AndPermission.hasAlwaysDeniedPermission(this, deniedPermissions)) {
            ViewUtils.showPermissionSettingsDialog(this, "需要录音权限才能发送语音，去设置一下？", false);
        } else {
            ToastManager.showError("需要录音权限才能发送语音！");
        }
    }

    /**
     * Entry point used by the delayed auto-play chain.
     */
    private void startVoicePlayback(VoiceMessage voiceMessage) {
        playVoiceMessage(voiceMessage);
    }

    /** 消息长按菜单 */
    @Override
    public boolean onItemLongClick(final Message message, View view, int position) {
        // Builds the long-press menu per message kind. Text offers copy and delete, voice offers a
        // speaker or earpiece switch and delete, an unknown type offers an update check and
        // delete, and every other type offers only delete.
        BottomListDialog dialog = new BottomListDialog(activity);
        String[] items;
        if (message instanceof TextMessage) {
            // The clicked view is tagged with the message kind.
            view.setTag("TextMessage");
            items = new String[] {getString(R.string.str_copy), getString(R.string.str_delete)};
        }
        else if (message instanceof VoiceMessage) {
            view.setTag("VoiceMessage");
            items = new String[] {getString(isSpeakerMode()
                    ? R.string.chat_voice_mode_earpiece
                    : R.string.chat_voice_mode_speaker), getString(R.string.str_delete)};
        }
        else if (message instanceof UnknowMessage) {
            view.setTag("UnknowMessage");
            items = new String[] {getString(R.string.str_check_update), getString(R.string.str_delete)};
        } else {
            items = new String[] {getString(R.string.str_delete)};
        }

        dialog.setItems(items);
        dialog.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(int index) {
                // Item 0 is the kind-specific action, except for types whose menu has only delete,
                // where item 0 deletes. Item 1 is always delete, and any other index does nothing.
                if (index == 0) {
                    int toastId;
                    if (message instanceof TextMessage) {
                        StringUtils.copyToClipBoard(((TextMessage)message).getText());
                        toastId = R.string.toast_chat_text_copy_success;
                    }
                    else if (message instanceof VoiceMessage) {
                        setSpeakerMode(!isSpeakerMode());
                        // The toast is chosen after the switch, so it names the mode now in
                        // effect.
                        toastId = isSpeakerMode()
                                ? R.string.toast_chat_voice_mode_speaker
                                : R.string.toast_chat_voice_mode_earpiece;
                    }
                    else if (message instanceof UnknowMessage) {
                        SystemBarUtils.checkUpdate(activity, true);
                        return;
                    }
                    else {
                        // 仅有删除一项
                        deleteMessage(message);
                        return;
                    }
                    ToastManager.showRes(toastId);
                    return;
                } else if (index != 1) return;
                deleteMessage(message);
            }
        });
        dialog.show();
        // Returning false leaves the long press unconsumed after the menu is shown.
        return false;
    }

    /**
     * 加载更早的消息
     * @return 加载的条数
     */
    protected final int loadOlderMessages(String to) {
        // Finds the cutoff time: it starts from the first message's time and lowers it to any
        // smaller positive creation time. An empty list passes 0.
        long lastTime = 0;
        if (messages.size() > 0) {
            lastTime = messages.get(0).getCreateTime();
            for (Message message : messages) {
                long createTime = message.getCreateTime();
                if (createTime > 0 && createTime < lastTime) {
                    lastTime = createTime;
                }
            }
        }

        // Fetches up to 20 messages older than the cutoff.
        ArrayList<Message> result = MessageDao.getMessagesBefore(to, 20, lastTime);
        if (result.size() > 0) {
            markShowTimes(result);
            // Time flags are set within the new page first, then the page's newest message is
            // checked against the current head so the seam between old and new rows follows the
            // one-minute rule.
            if (messages.size() > 0) markBoundaryTime(result, messages, true);
        }
        // Inserted at the head without notifying the adapter; callers do that, as refreshHistory
        // does with insertItemsAtHead.
        messages.addAll(0, result);

        return result.size();
    }

    /**
     * Hook called with an unread count by the message listener; it does nothing here, and
     * subclasses can override it.
     */
    protected void loadMoreLocal(int count) {

    }

    protected static final int INPUT_MODE_NORMAL = 0;

    /**
     * With no current partner the target id is the empty string, which the message listener checks
     * to skip its work.
     */
    public String getTargetUid() {
        User user = currentUser();
        return user == null ? "" : user.getUid();
    }

    /** 发送礼物并更新待显示消息 */
    protected void sendGift(final int giftId, int time) {
        // Sends a gift to the current partner. On success the usable gift list is updated, the
        // returned gift message is time-stamped, appended, inserted, scrolled to and refreshed. On
        // failure the panel can send again, and the loading state always ends when the task
        // finishes.
        chatService.sendGift(currentUser(), giftId, time)
                .startWithListener(new DefaultTaskListener() {
                    @Override
                    public void onSuccess(ApiResult result) {
                        super.onSuccess(result);
                        if (isDestroyed()) return;

                        // The response carries both the remaining usable gifts, passed on to
                        // GiftManager, and the created gift message.
                        ArrayList gifts = result.getParcelableList("usableGifts");
                        GiftManager.getInstance().updateBuyIds(gifts);
                        GiftMessage giftMessage = (GiftMessage) result.getParcelable("msg");
                        markShowTime(giftMessage);
                        messages.add(giftMessage);
                        adapter.insertItem(messages.size() - 1);
                        scrollToLastDelayedTask(100);
                        addMessageToList(giftMessage);
                    }

                    @Override
                    public void onFailure(ApiResult result, boolean systemOrNetwork) {
                        super.onFailure(result, true);
                        if (isDestroyed()) return;
                        // For these three result codes the gift catalogue is reloaded before
                        // sending is re-enabled.
                        if (result.getCode() == 60001
                                || result.getCode() == 50003
                                || result.getCode() == 60003) {
                            GiftManager.getInstance().refreshGifts();
                        }

                        giftPanel.setSendEnabled(true);
                    }

                    @Override
                    public void onFinish(ApiTask request) {
                        super.onFinish(request);
                        giftPanel.dismissLoading();
                    }
                });
    }

    @Override
    public void onPurchase(int count, int payType, boolean success) {
        // Sending is disabled and a loading state is shown before the request starts. It is
        // enabled again when the request fails, when a gift animation ends or fails, or when the
        // overlay is closed.
        giftPanel.setSendEnabled(false);
        String text = (success ? "" : "") + "";
        giftPanel.showLoading(text);
        sendGift(count, payType);
    }

    @Override
    public void onEmoticonSelected(int fromPage, EmoticonBean emoticon) {
        // Only large emoticons picked from page 1 are sent here as emoji image messages, sized
        // from the local file and scaled by the package's display parameters. Other selections are
        // left to the panel and the bound editor.
        if (fromPage == 1
                && emoticon instanceof LargeEmoticonBean) {
            LargeEmoticonBean largeEmoticon = (LargeEmoticonBean) emoticon;
            String path = largeEmoticon.getFilePath();
            Rect size = BitmapUtils.getImageSize(path);

            ImageDisplayParam param = EmoticonPackageManager.getInstance().getDisplayParam(largeEmoticon.getUrl());
            addEmoticonImage(largeEmoticon.getUrl(), param.getDisplayScale(),
                    path, size.width(), size.height(), ImageMessage.IMAGE_MESSAGE_TYPE_EMOJI);
        }
    }

    /**
     * Local image message: the file path and size are set, the message is stamped and listed by
     * prepareOutgoing, and then it is sent.
     */
    protected void addLocalImage(File imageFile, int width, int height, int imageType) {
        ImageMessage message = Message.getInstance(Message.MESSAGE_TYPE_IMAGE);
        message.setSubType(imageType);
        message.setFilePath(imageFile.getAbsolutePath());
        message.setWidth(width);
        message.setHeight(height);
        prepareOutgoing(message);
        sendMessage(message);
    }

    /**
     * Emoticon image: the package URL is stored as the message URL next to the local file path,
     * and the package display scale is kept so the row can draw it at the intended size.
     */
    protected void addEmoticonImage(String emoticonPackageId,
                                    float scale,
                                    String emoticonPath,
                                    int width, int height, int imageType) {
        ImageMessage message = Message.getInstance(Message.MESSAGE_TYPE_IMAGE);
        message.setSubType(imageType);
        message.setDisplayScale(scale);
        message.setUrl(emoticonPackageId);
        message.setFilePath(emoticonPath);
        message.setWidth(width);
        message.setHeight(height);
        prepareOutgoing(message);
        sendMessage(message);
    }

    /**
     * Remote image, used for GIFs from search: only a URL and a size are set, with no local file.
     */
    protected void addRemoteImage(String imagePath, int width, int height, int imageType) {
        ImageMessage message = Message.getInstance(Message.MESSAGE_TYPE_IMAGE);
        message.setSubType(imageType);
        message.setUrl(imagePath);
        message.setWidth(width);
        message.setHeight(height);
        prepareOutgoing(message);
        sendMessage(message);
    }

    /**
     * Own voice messages are marked played at creation, so the auto-play chain skips them.
     */
    protected void addVoiceMessage(String voicePath, long duration) {
        VoiceMessage message = Message.getInstance(Message.MESSAGE_TYPE_VOICE);
        message.setFilePath(voicePath);
        message.setDuration((int) duration);
        message.setPlayed(true);
        prepareOutgoing(message);
        sendMessage(message);
    }

    /**
     * Replaces the input text and puts the caret at the end. With isAT set and the keyboard
     * hidden, the keyboard is also opened. Subclasses that override this must call this version.
     */
    @CallSuper
    protected void setInputText(String text, boolean isAT) {
        inputEdit.setText(text);
        inputEdit.setSelection(inputEdit.getText().length());
        if (isAT && !keyboardShown) showInputKeyboard();
    }

    /**
     * Sets time flags across a batch in creation order. The first message always shows its time. A
     * later one shows its time when it is more than 60 s after the previous message or more than 5
     * min after the last timed one. Example: messages at 0 s, 50 s, 100 s, …, 300 s, 350 s give
     * times at 0 s and 350 s only, since 300 s is not more than 5 min.
     */
    protected void markShowTimes(List<Message> messages) {
        if (messages == null || messages.size() == 0) return;
        Message lastTimedMessage = messages.get(0);
        lastTimedMessage.setShowTime(true);
        Message lastMessage = lastTimedMessage;
        for (Message message : messages) {
            if (Math.abs(message.getCreateTime() - lastMessage.getCreateTime()) > 60 * 1000
                    || Math.abs(message.getCreateTime() - lastTimedMessage.getCreateTime()) > 5 * 60 * 1000) {
                message.setShowTime(true);
                lastTimedMessage = message;
            }
            lastMessage = message;
        }
        // The activity-wide anchors only move forward in time, so loading an older page never
        // replaces the anchors used by markShowTime for new messages.
        if (this.lastTimedMessage == null
                || lastTimedMessage.getCreateTime() > this.lastTimedMessage.getCreateTime()) {
            this.lastTimedMessage = lastTimedMessage;
        }
        if (this.lastMessage == null
                || lastMessage.getCreateTime() > this.lastMessage.getCreateTime()) {
            this.lastMessage = lastMessage;
        }
    }

    /**
     * Compares the fetched message that borders the existing list with the existing message it
     * will sit next to: for an older page, the page's last message against the list's first; for a
     * newer batch, the batch's first against the list's last. The fetched message shows its time
     * only when the gap exceeds 60 s.
     */
    protected void markBoundaryTime(List<Message> got, List<Message> existing, boolean isOlder) {
        Message base, end;
        base = existing.get(isOlder ? 0 : existing.size() - 1);
        end = got.get(isOlder ? got.size() - 1 : 0);
        if (Math.abs(end.getCreateTime() - base.getCreateTime()) > 60 * 1000) {
            end.setShowTime(true);
        } else {
            end.setShowTime(false);
        }
    }

    @Override
    public void onPreviewChanged(EmoticonPreview preview) {

    }

    /**
     * Replaces the listed message equal to the given one, which may be a fresher copy from the
     * store, and redraws only that row. Null or messages not in the list are ignored.
     */
    protected void addMessageToList(Message message) {
        if (message == null) return;
        int index = messages.indexOf(message);
        if (index < 0) return;
        messages.set(index, message);
        adapter.changeItem(index);
    }

    /**
     * Sends a message that prepareOutgoing has already placed in messages. localUpdate false is a
     * first send, so its row is inserted at the end and scrolled to. True is a resend, so the
     * existing row is redrawn with its progress reset to 0.
     */
    protected void dispatchMessage(final Message message, boolean localUpdate) {
        message.setSendProgress(0);
        sendService.send(message).startWithListener(new DefaultTaskListener() {
            @Override
            public void onSuccess(ApiResult result) {
                super.onSuccess(result);
                // Voice messages play an upload sound on success; while the screen is not resumed,
                // the message's row is also refreshed.
                if (isDestroyed()) return;
                if (message instanceof VoiceMessage) {
                    AssetPlayer.playAsset(
                            AssetPlayer.AssetSound.AFTER_UPLOAD_VOICE,
                            isSpeakerMode());
                }

                // 页面不在前台时刷新该条消息
                if (!resumed) addMessageToList(message);
            }

            @Override
            public void onFailure(ApiResult result, boolean systemOrNetwork) {

            }
        });
        // The adapter calls run right after the send starts, not in the callbacks, so the row
        // appears with progress 0 before any result arrives.
        if (!localUpdate) {
            adapter.insertItem(messages.size() - 1);
            scrollToLastDelayedTask(100);
        } else {
            adapter.changeItem(messages.indexOf(message));
        }
    }

    @Override
    public void onItemClick(EmojisSearchPanel panel, ThirdGifBean data) {
        // Picking a search result clears the search panel, sends the GIF by URL and empties the
        // input.
        panel.setData(null);
        addRemoteImage(
                data.getMain(), data.getWidth(), data.getHeight(),
                ImageMessage.IMAGE_MESSAGE_TYPE_GIF);
        inputEdit.setText("");
    }

    /**
     * The choice is stored under the ChatActivity preferences, shown as a title icon, and applied
     * to the voice player.
     */
    public void setSpeakerMode(boolean isSpeaker) {
        PrefsUtils.putBoolean("ChatActivity", "isSpeakerMode", isSpeaker);
        updateSoundModeIcon(isSpeaker);
        VoiceMessagePlayer.setSpeakerOn(isSpeaker);
    }

    /**
     * The title shows the sound-mode icon only in earpiece mode.
     */
    private void updateSoundModeIcon(boolean isSpeaker) {
        Drawable drawable = isSpeaker ? null : getResources().getDrawable(R.drawable.ic_chat_sound_mode);
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * Posted with a delay so a just-inserted row is laid out before the smooth scroll measures the
     * list.
     */
    private void scrollToLastDelayedTask(int delay) {
        recyclerView.postDelayed(()-> scrollToLastSmooth(), delay);
    }

    /**
     * 加载更新的消息
     * @return 加载的条数
     */
    public final int loadNewerMessages(String to) {
        // Finds the newest positive creation time held, starting from the last message, or 0 for
        // an empty list.
        long lastTime = 0;
        if (messages.size() > 0) {
            lastTime = messages.get(messages.size() - 1).getCreateTime();
            for (Message message : messages) {
                long createTime = message.getCreateTime();
                if (createTime > 0 && createTime > lastTime) {
                    lastTime = createTime;
                }
            }
        }

        // Loads messages after that time with −1 as the count argument, then applies the same
        // time-flag rules as for older pages, checked against the current tail.
        ArrayList<Message> result = MessageDao.getMessagesAfter(to, -1, lastTime);
        if (result.size() > 0) {
            markShowTimes(result);
            if (messages.size() > 0) markBoundaryTime(result, messages, false);
        }
        // Appended without notifying the adapter; loadInitialMessages redraws the whole list when
        // anything was added.
        messages.addAll(messages.size(), result);

        return result.size();
    }

    @Override
    public void onClick(Object object, View clickView, int position) {
        // Secondary clicks come from views inside a row and are routed by view id.
        handleItemClick((Message) object, clickView, position);
    }

    /**
     * Handles clicks on views inside a message row; the cast for each case assumes the row's
     * message type.
     */
    public void handleItemClick(final Message message, View clickView, int position) {
        switch (clickView.getId()) {
            case R.id.btn_update:
                SystemBarUtils.checkUpdate(activity, true);
                break;
            case R.id.btn_gift_express:
                setInputText(UserDataUtils.getRandomGiftExpress(), false);
                break;
            case R.id.iv_gift_cover:
            case R.id.tv_gift_name:
            case R.id.btn_play:
                loadGiftMessage((GiftMessage)message);
                break;
            case R.id.iv_photo:
                // Opens a viewer over every image message in the conversation except emoji images,
                // with the clicked one selected.
                final ArrayList<PreviewPhotoBean> images = new ArrayList<>();
                int selectedIndex = 0;
                int i = 0;
                for (Message msg : messages) {
                    if (msg instanceof ImageMessage) {
                        ImageMessage photoMessage = (ImageMessage) msg;
                        if (photoMessage.getSubType() == ImageMessage.IMAGE_MESSAGE_TYPE_EMOJI) {
                            continue;
                        }

                        PreviewPhotoBean photo = new PreviewPhotoBean();
                        // Any subtype other than the default image is shown as animated.
                        photo.setGif(photoMessage.getSubType() != ImageMessage.IMAGE_MESSAGE_TYPE_DEFAULT);
                        photo.setWidth(photoMessage.getWidth());
                        photo.setHeight(photoMessage.getHeight());

                        // A local file is preferred and the remote URL is the fallback; images
                        // with neither are skipped.
                        String uri = photoMessage.getFilePath();
                        if (FileUtils.isEmptyPath(uri)) {
                            if (TextUtils.isEmpty(photoMessage.getUrl())) {
                                continue;
                            }
                            uri = photoMessage.getUrl();
                        }
                        photo.setUri(uri);
                        if (photo.getUri() != null) {
                            images.add(photo);
                        }
                        // The selected position counts collected images, so it matches the clicked
                        // image's place in the viewer's list.
                        if (photoMessage.equals(message)) {
                            selectedIndex = i;
                        }
                        i++;
                    }
                }

                AdoreImagePreview.showPhotoBeans(this, images, selectedIndex, false, null);
                break;

            case R.id.iv_send_fail:
                // The failure icon offers a single resend item, which sends the same message again
                // and redraws its row in place.
                BottomListDialog dialog = new BottomListDialog(activity);
                dialog.setItems(new String[] {getString(R.string.chat_resend)});
                dialog.setItemClickListener(new ItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                        dispatchMessage(message, true);
                    }
                });
                dialog.show();
                break;
            case R.id.tv_voice:
                VoiceMessage voiceMessage = (VoiceMessage) message;
                File file = new File(voiceMessage.getFilePath());
                // An empty or missing voice file makes the tap do nothing; otherwise the tap
                // toggles between stopping the player and playing.
                if (FileUtils.isEmptyFile(file)) {
                    return;
                }
                if (VoiceMessagePlayer.isMessagePlaying(voiceMessage)) {
                    VoiceMessagePlayer.stopPlayer();
                } else {
                    playVoiceMessage(voiceMessage);
                }
                break;
        }
    }

    /**
     * Sends each path as a local image, sized from the file and typed as GIF or a default image by
     * its content. A null list sends nothing.
     */
    protected void addImagePaths(List<String> imagePaths) {
        if (imagePaths != null) {
            Rect bounds;
            File file;
            for (String filePath : imagePaths) {
                file = new File(filePath);
                bounds = BitmapUtils.getImageSize(filePath);
                addLocalImage(file, bounds.width(), bounds.height(), GifUtils.isGifFile(file)
                        ? ImageMessage.IMAGE_MESSAGE_TYPE_GIF : ImageMessage.IMAGE_MESSAGE_TYPE_DEFAULT);
            }
        }
    }

    /**
     * Adds a message reported by the store. The near-bottom check runs before the insert, so it
     * measures the list as the user last saw it. The read-marking task is queued again, and gift
     * messages also start their download and animation flow.
     */
    protected void handleNewMessage(Message emMessage) {
        scrollToBottomIfNear();
        markShowTime(emMessage);
        messages.add(emMessage);
        adapter.insertItem(messages.size() - 1);
        addStopRecordTask();

        // 礼物
        if (emMessage.getType() == Message.MESSAGE_TYPE_GIFT) {
            loadGiftMessage((GiftMessage) emMessage);
        }
    }

    /**
     * Sends the text as a message and clears the input, which disables send again through the text
     * watcher.
     */
    protected void sendText(final String content) {
        TextMessage message = Message.getInstance(Message.MESSAGE_TYPE_TEXT);
        message.setText(content);
        prepareOutgoing(message);
        sendMessage(message);
        inputEdit.setText("");
    }

    /**
     * Single-message form of markShowTimes. A message shows its time when nothing came before it,
     * when it is more than 60 s after the previous message, or when it is more than 5 min after
     * the last timed one. Example: with the previous message at 10:00:00 and the last timed one at
     * 9:56:00, a message at 10:00:30 is more than 5 min after 9:56:00 and shows its time.
     */
    protected void markShowTime(Message message) {
        if (lastMessage == null
                || Math.abs(message.getCreateTime() - lastMessage.getCreateTime()) > 60 * 1000
                || Math.abs(message.getCreateTime() - lastTimedMessage.getCreateTime()) > 5 * 60 * 1000) {
            message.setShowTime(true);
            lastTimedMessage = message;
        }
        lastMessage = message;
    }

    /**
     * Removes the message from the store, the list and the adapter. The index is read before
     * removal because removing shifts later rows. A voice message that is playing also stops the
     * player.
     */
    protected void deleteMessage(Message message) {
        MessageDao.deleteMessage(message);
        int index = messages.indexOf(message);
        messages.remove(message);
        adapter.removeItem(index);
        if (message instanceof VoiceMessage && ((VoiceMessage) message).isPlaying()) {
            VoiceMessagePlayer.stopPlayer();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 表情面板处理了触摸则直接消耗事件
        if (expressionPanel != null && expressionPanel.dispatchTouch(ev)) {
            // A touch handled by the emoticon panel goes no further, not even to the activity's
            // normal dispatch.
            return true;
        }
        // Only touches between the title area and the bottom of the list container on screen are
        // inspected.
        if (swipeRefresh != null) {
            int[] location = new int[2];
            swipeRefresh.getLocationOnScreen(location);
            int y2 = location[1] + swipeRefresh.getHeight();

            // With the search panel hidden, these touches feed the chat gesture detector. With it
            // showing, a touch above the panel's area clears its results. Either way the event
            // continues to the normal dispatch.
            if (ev.getRawY() > touchTopLimit
                    && ev.getRawY() < y2) {
                if (searchPanel.getVisibility() != View.VISIBLE) {
                    gestureDetector.onTouchEvent(ev);
                } else if (ev.getRawY() < y2 - searchPanel.getHeight()) {
                    searchPanel.setData(null);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Default send path for new messages; resends go straight to dispatchMessage with localUpdate
     * true.
     */
    protected void sendMessage(Message message) {
        dispatchMessage(message, false);
    }

    /**
     * Called from initViews after the shared views are bound and before the first history page
     * loads.
     */
    protected abstract void initChildViews();
    protected abstract BaseRecyclerAdapter createAdapter();
    /**
     * Partner of this chat; a null partner makes getTargetUid return the empty string.
     */
    protected abstract User currentUser();

    /**
     * Background of the record button while recording; subclasses can restyle it, along with the
     * default background and the icon hooks below.
     */
    protected int recordPressedBackground() {
        return R.drawable.btn_chat_record_pressed;
    }

    /**
     * Only RESULT_OK results are handled. 1001 is the gift payment result; 1 and 2 are picker
     * results, 3 is the preview's image to send and 4 the GIF search result. The superclass always
     * receives the result afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                if (giftPanel != null) giftPanel.onPayResult(resultCode);
            } else switch (requestCode) {
                case 1:
                    handleMultiPictureResult(data);
                    break;
                case 2:
                    handlePictureResult(data);
                    break;
                case 3:
                    // 发送图片
                    if (data != null) {
                        // The preview reports the final file, its size and whether it is a GIF, so
                        // the image is sent without measuring it again.
                        String filePath = data.getStringExtra("filePath");
                        int width = data.getIntExtra("width", 0);
                        int height = data.getIntExtra("height", 0);
                        int imageType;
                        if (data.getBooleanExtra("isGif", false)) {
                            imageType = ImageMessage.IMAGE_MESSAGE_TYPE_GIF;
                        } else {
                            imageType = ImageMessage.IMAGE_MESSAGE_TYPE_DEFAULT;
                        }
                        addLocalImage(new File(filePath), width, height, imageType);
                    }
                    break;

                case 4:
                    // 发送gif
                    ThirdGifBean gif = data.getParcelableExtra("result");
                    if (gif != null) {
                        addRemoteImage(gif.getMain(), gif.getWidth(), gif.getHeight(),
                                ImageMessage.IMAGE_MESSAGE_TYPE_GIF);
                    }
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // The clicked view is disabled briefly before anything else, so double taps do not start
        // an action twice.
        ViewUtils.disableClickTemporarily(view);
        switch (view.getId()) {
            case R.id.btn_voice:
                // Voice mode requires recording permission. Without it, a runtime request is made
                // whose grant callback performs the same toggle.
                if (AndPermission.hasPermissions(this, Manifest.permission.RECORD_AUDIO)) {
                    toggleVoiceMode();
                } else {
                    AndPermission.with(this).runtime()
                            .permission(Manifest.permission.RECORD_AUDIO)
                            .rationale(this::onRecordPermissionRationale)
                            .onDenied(this::onAudioPermissionDenied)
                            .onGranted(this::onAudioPermissionGranted)
                            .start();
                }
                break;
            case R.id.btn_expression:
                showEmoticonPanel();
                break;
            case R.id.btn_gift:
                // Purchased gift ids are refreshed each time the gift panel is opened.
                GiftManager.getInstance().refreshBuyIds();
                showGiftPanel();
                break;
            case R.id.btn_send:
                // Sending is allowed in the three text modes; voice mode sends through the record
                // button instead.
                if (inputMode == INPUT_MODE_NORMAL
                        || inputMode == INPUT_MODE_EXPRESSION
                        || inputMode == INPUT_MODE_GIFT) {
                    if (getInputText().length() > 0) {
                        sendText(getInputText());
                    }
                }
                break;
            // Opens the picker for one compressed image of at most 1000 × 1000; the result returns
            // under request code 2.
            case R.id.btn_takephoto:
                PictureSelector.open(this, new PictureConfig.Builder()
                        .setCompressH( 1000)
                        .setCompressW(1000)
                        .setShowCamera( false)
                        .setEnableCrop(false)
                        .setCompress( true)
                        .setSelectMode(3)
                        .build(), 2);
                break;
            case R.id.tv_title:
                onTitleClick();
                break;
            case R.id.btn_seletephoto:
                // Opens the picker for up to six compressed images; the result returns under
                // request code 1.
                PictureSelector.open(this, new PictureConfig.Builder()
                        .setCompressFlag(1)
                        .setCompressH( 1000)
                        .setCompressW(1000)
                        .setShowCamera( false)
                        .setEnableCrop(false)
                        .setCompress( true)
                        .setSelectMode(1)
                        .setMaxSelectNum(6)
                        .setBtnText("")
                        .build(), 1);
                break;

            case R.id.btn_search_gif:
                // GIF search opens under request code 4, and the click is logged as an analytics
                // event.
                Intent intent = new Intent(this, HotGifActivity.class);
                startActivityForResult(intent, 4);
                enterFromTop();

                EventTracker.trackEvent(EventTracker.AnalyticsEvent.CHAT_CLICK_GIF);
                break;

            case R.id.btn_close_gift:
                // Closing the overlay also drops the pending gift, so its animation-end callback
                // fades out instead of loading another gift.
                if (giftForeground.getVisibility() == View.VISIBLE) {
                    ViewUtils.fadeViewNoDelay(giftForeground, false);
                    pendingGiftMessage = null;
                }
                giftPanel.setSendEnabled(true);
                break;
            default:
        }
    }

    /**
     * Trimmed input text; the send button, the send action and the saved draft all use this value.
     */
    protected String getInputText() {
        return StringUtils.trim(inputEdit.getText().toString());
    }

    /**
     * Releases everything registered while running: the keyboard watcher, the recorder listener,
     * the voice player, the store and gift listeners, and the current-chat mark used by push
     * notifications.
     */
    @Override
    protected void onDestroy() {
        if (keyboardWatcher != null) {
            keyboardWatcher.stop();
            keyboardWatcher = null;
        }
        VoiceRecorder.setListener(null);
        VoiceMessagePlayer.stopPlayer();
        MessageDao.unregisterListener(messageListener);
        GiftManager.getInstance().removeCallback(giftListener);
        PushNotifier.clearCurrentChat(getTargetUid(), this.toString());
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back without key repeat first closes the gift overlay, then any open panel; each case
        // consumes the key. Otherwise the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // 礼物动画显示时，关闭
            if (giftForeground.getVisibility() == View.VISIBLE) {
                ViewUtils.fadeViewNoDelay(giftForeground, false);
                return true;
            }
            else if(inputMode == INPUT_MODE_EXPRESSION || inputMode == INPUT_MODE_GIFT) {
                inputMode = INPUT_MODE_NORMAL;
                hidePanels(true);
                updateInputViews();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the trimmed input as this partner's draft, which initViews restores the next time
        // the screen opens.
        MessageDao.updateLastMessage(currentUser(), getInputText());
        if (keyboardWatcher != null) {
            keyboardWatcher.stop();
        }
        searchPanel.setData(null);
    }

    /**
     * Store events for the open chat. Each is ignored once the activity is destroyed or when there
     * is no partner, and its work is posted to the main thread.
     */
    MessageListenerAdapter messageListener = new MessageListenerAdapter() {
        @Override
        public void onUnreadCountChanged(final int unreadCount) {
            super.onUnreadCountChanged(unreadCount);
            if (isDestroyed()) return;
            if (TextUtils.isEmpty(getTargetUid())) return;
            // Unread-count changes are handled only for special partner ids, and list changes only
            // for other ids. Each counts unread messages outside this chat and passes a positive
            // count to loadMoreLocal.
            if (!StringUtils.isSpecialUid(getTargetUid())) return;
            int count = MessageDao.countUnreadExcluding(getTargetUid());
            if (count > 0) ThreadUtils.runOnMainThread(()-> handleUnreadCount(count));
        }

        private void handleUnreadCount(int count) {
            loadMoreLocal(count);
        }

        @Override
        public void onMessageReceived(final Message message) {
            super.onMessageReceived(message);
            if (isDestroyed()) return;
            if (TextUtils.isEmpty(getTargetUid())) return;
            // A received update replaces the matching row in place; it does not add new rows.
            ThreadUtils.runOnMainThread(()-> handleMessageReceived(message));
        }

        private void handleMessageReceived(Message message) {
            addMessageToList(message);
        }

        @Override
        public void onListChanged() {
            super.onListChanged();
            if (isDestroyed()) return;
            if (TextUtils.isEmpty(getTargetUid())) return;
            if (StringUtils.isSpecialUid(getTargetUid())) return;
            int count = MessageDao.countUnreadExcluding(getTargetUid());
            if (count > 0) ThreadUtils.runOnMainThread(()-> handleListUnreadCount(count));
        }

        private void handleListUnreadCount(int count) {
            loadMoreLocal(count);
        }

        @Override
        public void onMessageSent(final Message message) {
            super.onMessageSent(message);
            if (isDestroyed()) return;
            if (TextUtils.isEmpty(getTargetUid())) return;
            ThreadUtils.runOnMainThread(()-> handleMessageSent(message));
        }

        private void handleMessageSent(Message message) {
            // A message reported as sent is added as a new row through handleNewMessage.
            handleNewMessage(message);
        }
    };

    /**
     * Animated: the search panel, bottom bar and list container slide back to 0, the panel slides
     * down by its height, and the list padding is removed. Not animated: only the panel jumps to
     * its hidden offset.
     */
    private void hidePanels(boolean animate) {
        if (animate) {
            ViewUtils.animateTranslationAxis(searchPanel, 1, searchPanel.getTranslationY(), 0, 300);
            ViewUtils.animateTranslationAxis(bottomLayout, 1, bottomLayout.getTranslationY(), 0, 300);
            ViewUtils.animateTranslationAxis(bottomPanel, 1, bottomPanel.getTranslationY(), panelHeight, 300);
            ViewUtils.animateTranslationAxis(swipeRefresh, 1, swipeRefresh.getTranslationY(), 0, 300);
            ViewUtils.animatePaddingTop(recyclerView, recyclerView.getPaddingTop(), 0, 300);
        } else {
            bottomPanel.setTranslationY(panelHeight);
        }
    }

    /**
     * Lifts the layout by the keyboard height and switches to normal mode.
     */
    private void onKeyboardShown(int keyboardHeight) {
        // If a panel had lifted the layout to exactly −panelHeight, the panel is dropped out of
        // view at once so it does not show behind the keyboard.
        if (bottomLayout.getTranslationY() == -panelHeight) {
            hidePanels(false);
        }
        keyboardShown = true;
        this.keyboardHeight = keyboardHeight;
        ViewUtils.animateTranslationAxis(bottomLayout, 1, bottomLayout.getTranslationY(), -keyboardHeight, 300);
        ViewUtils.animateTranslationAxis(searchPanel, 1, searchPanel.getTranslationY(), -keyboardHeight, 300);
        ViewUtils.animateTranslationAxis(swipeRefresh, 1, swipeRefresh.getTranslationY(), -keyboardHeight, 300);
        ViewUtils.animatePaddingTop(recyclerView, recyclerView.getPaddingTop(), keyboardHeight, 300);
        // A showing keyboard always means normal mode, which is how a second tap on the emoticon
        // or gift button ends up back at the keyboard.
        inputMode = INPUT_MODE_NORMAL;
        updateInputViews();
    }

    /**
     * Registers the listeners that startActivityForResult and onDestroy remove, marks this chat as
     * current for push notifications, and reloads newer messages. All of this runs again each time
     * the screen returns from another activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (keyboardWatcher != null) {
            keyboardWatcher.start();
        }

        PushNotifier.setCurrentChat(getTargetUid(), this.toString());
        MessageDao.registerListener(messageListener);
        GiftManager.getInstance().addCallback(giftListener);

        VoiceRecorder.setListener(recordListener);
        // loadInitialMessages is handed to ThreadUtils.runOnMainThread.
        ThreadUtils.runOnMainThread(()-> loadInitialMessages());
    }

    /**
     * On every start the gift panel rechecks pending payments and all shown push notifications are
     * cleared.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (giftPanel != null) giftPanel.recheckPay();
        PushNotifier.getInstance().cancelAll();
    }

    protected int recordDefaultBackground() {
        return R.drawable.btn_chat_record_default;
    }

    /**
     * Stamps an outgoing message as sent by this user with the current server time, state 0 and
     * the partner, then appends it. The time must be set before markShowTime reads it, and the
     * append must come before dispatchMessage inserts the last adapter position.
     */
    private void prepareOutgoing(Message message) {
        message.setSendByMe(true);
        message.setCreateTime(ServerClock.getInstance().getServerTime());
        message.setState(0);
        message.setUser(currentUser());
        markShowTime(message);
        messages.add(message);
    }

    /**
     * Download events from GiftManager, matched to the pending gift by GIF URL.
     */
    private GiftManager.GiftListener giftListener = new GiftManager.GiftListener() {
        @Override
        public void onGiftUpdated(GiftBean gift) {
            // An update for the pending gift while resumed shows an error, sets the row's progress
            // to −1 and clears the pending gift.
            if (pendingGiftMessage != null
                    && pendingGiftMessage.getGiftBean() != null
                    && resumed
                    && pendingGiftMessage.getGiftBean().getGifUrl().equals(gift.getGifUrl())) {
                if (resumed) ToastManager.showError("");
                pendingGiftMessage.setLoadProgress(-1);
                addMessageToList(pendingGiftMessage);
                pendingGiftMessage = null;
            }
        }

        @Override
        public void onGiftDownloaded(GiftBean gift, String path) {
            if (isDestroyed()) return;
            // Once the pending gift's file is ready, its row shows progress 100, and the overlay
            // plays only while the screen is resumed. Otherwise the pending gift waits until the
            // user taps its row.
            if (pendingGiftMessage != null
                    && pendingGiftMessage.getGiftBean() != null
                    && gift.getGifUrl().equals(pendingGiftMessage.getGiftBean().getGifUrl())) {
                // 下载成功，显示前景
                pendingGiftMessage.setLoadProgress(100);
                addMessageToList(pendingGiftMessage);

                if (resumed) showGiftForeground(gift);
            }
        }
    };

    /**
     * Before any child activity opens, the recording UI is reset and the recorder and store
     * listeners are detached; onResume attaches them again on return.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        recordListener.onStop();
        VoiceRecorder.setListener(null);
        MessageDao.unregisterListener(messageListener);
        super.startActivityForResult(intent, requestCode);
    }

    /**
     * Leaves voice or panel modes for normal mode, then focuses the input and opens the keyboard;
     * the keyboard height report then lifts the layout.
     */
    protected void showInputKeyboard() {
        if (inputMode != INPUT_MODE_NORMAL) {
            inputMode = INPUT_MODE_NORMAL;
            updateInputViews();
        }
        inputEdit.requestFocus();
        KeyboardUtils.showKeyboard(activity, inputEdit);
    }

    /**
     * Speaker mode is on unless the user has switched it off.
     */
    public boolean isSpeakerMode() {
        return PrefsUtils.getBoolean2("ChatActivity", "isSpeakerMode", true);
    }

    /**
     * Icon shown on the voice button while in voice mode, offering a switch back to the keyboard.
     */
    protected int keyboardIconRes() {
        return R.drawable.ic_chat_keyboard;
    }

    // 从通知、快捷方式或分享进入时，按前一个页面决定返回方式
    @Override
    protected boolean isSwipeBackEnabled() {
        // Entries other than a notification, a shortcut or a share always allow swipe back. For
        // those three, swipe back is allowed only when the previous activity is MainActivity,
        // after asking AppManager to finish back to it.
        if (enterSource != EnterSource.FROM_NOTIFICATION.getValue()
                && enterSource != EnterSource.FROM_SHORTCUT.getValue()
                && enterSource != EnterSource.FROM_SHARE.getValue()) {
            return true;
        }
        Activity previousActivity = AppManager.getInstance().getPreviousActivity();
        if (previousActivity != null && previousActivity.getClass() == MainActivity.class) {
            AppManager.getInstance().finishToActivity(getClass(), MainActivity.class);
            return true;
        }
        return false;
    }

    /**
     * Icon shown on the voice button in the text modes.
     */
    protected int voiceIconRes() {
        return R.drawable.ic_chat_voice;
    }

    /**
     * Title click hook, a no-op here for subclasses to override.
     */
    protected void onTitleClick() {}

}
