package me.jaldavan.ui.activity.msg;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Date;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.ServerClock;
import me.jaldavan.api.MatchApi;
import me.jaldavan.app.EnterSource;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.data.db.MessageDao;
import me.jaldavan.data.db.base.MessageListenerAdapter;
import me.jaldavan.model.bean.MatchTimeBean;
import me.jaldavan.model.event.DateEvent;
import me.jaldavan.model.event.MatchTimeEvent;
import me.jaldavan.ui.activity.MainActivity;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.UserDataUtils;
import me.jaldavan.util.ViewUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.AnimationEndListener;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.BlurBgView;
import me.jaldavan.widget.RippleHeadView;
import me.jaldavan.widget.TimeBoardView;
import me.jaldavan.widget.font.TextView;

import org.greenrobot.eventbus.Subscribe;

/**
 * Match screen. It shows either a countdown board before the match starts (displayState 0) or the
 * ripple head during the match (displayState 1), driven by server-time DateEvent ticks.
 */
public class MatchActivity extends BaseActivity implements View.OnClickListener {
    private View titleBar;
    private View contentLayout;
    private BlurBgView blurBgView;
    private ViewGroup rippleHeadContainer;
    private RippleHeadView rippleHeadView;
    private ImageView headImage;
    private ImageView newImage;
    private TextView tvCloseTime;
    private View btnStartChat;
    private TimeBoardView timeBoardView;
    /**
     * 0 shows the timeBoardView, 1 shows the ripple head and enables chat.
     */
    private int displayState = 0;
    /**
     * True until the enter animation ends, so state switches made before that are applied
     * instantly rather than cross-faded.
     */
    private boolean animating = true;
    /**
     * Guards onMatchEnded so closeMatch runs once per activity.
     */
    private boolean notified = false;
    private MatchTimeBean matchTime;
    private TextView tvMonth;
    private TextView tvWeek;
    private TextView tvLuck;
    private Calendar calendar = Calendar.getInstance();
    private MessageListenerAdapter cacheListener = new MessageListenerAdapter() {
        private void postBadgeUpdate(final int count) {
            runOnUiThread(() -> updateBadge(count));
        }

        private void updateBadge(int count) {
            newImage.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public void onUnreadCountChanged(final int count) {
            super.onUnreadCountChanged(count);
            // The unread count can arrive on any thread; the hop goes to a background thread and
            // then back to the UI thread to touch the view.
            ThreadUtils.runInBackground(() -> postBadgeUpdate(count));
        }
    };

    private void resizeHead(float scale, float radius) {
        ViewGroup.LayoutParams lp = headImage.getLayoutParams();
        // The head image is 1 dp larger than the ripple's diameter, e.g. radius 50 px and 1 dp = 3
        // px gives 103 px.
        lp.width = (int) (radius * 2 + DensityUtils.dpToPx(1.0F));
        lp.height = (int) (radius * 2 + DensityUtils.dpToPx(1.0F));
        headImage.setLayoutParams(lp);
    }

    private void showCountdown(long millisInFuture) {
        // Stops an opposite cross-fade still running so two animators never fight over the same
        // views.
        if (showBoardAnimator != null && showBoardAnimator.isRunning()) {
            showBoardAnimator.end();
            showBoardAnimator.cancel();
        }
        // While paused or still entering, or when already showing the head, views are set
        // directly; only a live switch from 0 to 1 cross-fades.
        if (!resumed || animating || displayState == 1) {
            displayState = 1;
            rippleHeadContainer.setVisibility(View.VISIBLE);
            timeBoardView.setVisibility(View.INVISIBLE);
            // Leaves alpha and scale alone while the head fade-in is running so it is not cut
            // short.
            if (showHeadAnimator == null || !showHeadAnimator.isRunning()) {
                rippleHeadContainer.setAlpha(1f);
                rippleHeadContainer.setScaleX(1f);
                rippleHeadContainer.setScaleY(1f);
            }
            setContentAlpha(1f);
        } else {
            displayState = 1;
            showHeadAnimator = ViewUtils.crossFade(rippleHeadContainer, timeBoardView, new OvershootInterpolator(1f));
            showHeadAnimator.addUpdateListener(scaleUpdateListener);
        }
        tvCloseTime.setText(StringUtils.formatCountDown(millisInFuture, "距离关闭时间 %02d:%02d:%02d"));
        // The ripple runs only while the activity is resumed.
        if (resumed) {
            rippleHeadView.start();
        } else {
            rippleHeadView.stop();
        }
    }

    private void showMatchState(long currentTime, long matchStartTime) {
        if (showHeadAnimator != null && showHeadAnimator.isRunning()) {
            showHeadAnimator.end();
            showHeadAnimator.cancel();
        }
        // Mirror of showCountdown for the board, including the direct-set rule.
        if (!resumed || animating || displayState == 0) {
            displayState = 0;
            timeBoardView.setVisibility(View.VISIBLE);
            rippleHeadContainer.setVisibility(View.INVISIBLE);
            rippleHeadView.stop();
            if (showBoardAnimator == null || !showBoardAnimator.isRunning()) {
                timeBoardView.setAlpha(1f);
                timeBoardView.setScaleX(1f);
                timeBoardView.setScaleY(1f);
            }
            setContentAlpha(1f);
        } else {
            displayState = 0;
            showBoardAnimator = ViewUtils.crossFade(timeBoardView, rippleHeadContainer, new OvershootInterpolator(1f));
            showBoardAnimator.addUpdateListener(scaleUpdateListener);
        }
        timeBoardView.setCurrentTime(currentTime);
        // The board animates digit changes only while resumed.
        timeBoardView.setNeedAnim(resumed);
    }

    private void bindViews() {
        titleBar = findViewById(R.id.title_bar);
        contentLayout = findViewById(R.id.layout_content);
        // Starts hidden and enlarged; alphaUpdateListener brings it to alpha 1 and scale 1 during
        // the enter animation.
        contentLayout.setAlpha(0f);
        contentLayout.setScaleX(1.5f);
        contentLayout.setScaleY(1.5f);
        blurBgView = findViewById(R.id.view_blur);
        blurBgView.setTargetView(AppManager.getInstance().getContentView());

        tvCloseTime = findViewById(R.id.tv_close_time);
        btnStartChat = findViewById(R.id.btn_start_chat);
        btnStartChat.setOnClickListener(this);
        newImage = findViewById(R.id.iv_new);
        newImage.setOnClickListener(this);
        rippleHeadContainer = findViewById(R.id.activity_ripple_head);
        rippleHeadView = rippleHeadContainer.findViewById(R.id.ripple_head);
        headImage = rippleHeadContainer.findViewById(R.id.iv_head);
        // Sex 1 gets the woman image, any other value the man image.
        headImage.setImageResource(UserSession.getUser().getSex() == 1 ? R.drawable.ic_match_head_woman : R.drawable.ic_match_head_man);
        headImage.setOnClickListener(this);
        rippleHeadView.setOnSizeChange(this::resizeHead);
        // Posted so the ripple starts after layout has given it a size.
        rippleHeadView.post(this::resetRipple);
        rippleHeadView.setOnClickListener(this);
        timeBoardView = findViewById(R.id.timer_view);
        // Assumes matchTime is non-null; shouldAbortCreate aborts creation otherwise.
        timeBoardView.setTitle(matchTime.getDetailTitle());
        timeBoardView.setHint(matchTime.getDetailDescribe());
        timeBoardView.setOnClickListener(this);
        tvMonth = findViewById(R.id.tv_month);
        tvMonth.setTypeface(ViewUtils.getNumberFont(activity));
        tvWeek = findViewById(R.id.tv_week);
        tvLuck = findViewById(R.id.tv_luck);
    }

    private void startEnterAnimation() {
        ValueAnimator anim = ValueAnimator.ofFloat(0.0F, 1.0F);
        // setFrameDelay is static and affects all ValueAnimators in the process.
        ValueAnimator.setFrameDelay(10L);
        anim.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                animating = false;
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                animating = true;
                // The visible panel is set fully opaque while the whole content fades in around
                // it.
                if (displayState == 0) {
                    timeBoardView.setAlpha(1f);
                } else {
                    rippleHeadContainer.setAlpha(1f);
                }
            }
        });
        anim.addUpdateListener(alphaUpdateListener);
        anim.start();
    }

    private void startExitAnimation() {
        float startValue = 1f;
        // Reverses from the current value when an exit fade is already running, so repeated back
        // presses do not jump back to 1.
        if (!(hideAnimator == null || !hideAnimator.isRunning())) {
            startValue = ((Float) hideAnimator.getAnimatedValue()).floatValue();
            hideAnimator.cancel();
        }
        hideAnimator = ValueAnimator.ofFloat(startValue, 0.0F);
        ValueAnimator.setFrameDelay(10L);
        hideAnimator.addUpdateListener(alphaUpdateListener);
        hideAnimator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // The activity finishes only after the fade has reached 0.
                finish();
                fadeOut();
                animating = false;
            }

            @Override
            public void onAnimationStart(Animator animator) {
                super.onAnimationStart(animator);
                animating = true;
                if (displayState == 0) {
                    timeBoardView.setAlpha(1f);
                } else {
                    rippleHeadContainer.setAlpha(1f);
                }
            }
        });
        hideAnimator.start();
    }

    private void onMatchEnded() {
        if (notified) {
            return;
        }
        notified = true;
        MatchApi.closeMatch(this, resumed);
    }

    private void startChat() {
        EventTracker.trackMatchClickChat(App.appContext);
        // Chat opens only while the match is live and a partner uid exists.
        if (displayState != 1 || matchTime == null || TextUtils.isEmpty(matchTime.getUid())) {
            return;
        }
        finish();
        Intent intent = new Intent(activity, MatchChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        enterFromRight();
    }

    private void resetRipple() {
        rippleHeadView.start();
    }

    private void loadMatchInfo() {
        cacheListener.onUnreadCountChanged(MessageDao.countUnreadForChat(matchTime.getUid()));
    }

    protected void updateCountDown(Date currentTime) {
        // Calendar is updated even without matchTime so the date fields stay current.
        calendar.setTime(currentTime);
        if (matchTime == null) {
            return;
        }
        long startTime = matchTime.getStartTime();
        long endTime = matchTime.getEndTime();
        long currentTimeLong = currentTime.getTime();
        // Before start the board counts toward start time; after end the match is closed; in
        // between the head counts down to end time.
        if (currentTimeLong < startTime) {
            showMatchState(startTime - currentTimeLong, startTime);
        } else if (currentTimeLong < startTime || currentTimeLong > endTime) {
            onMatchEnded();
        } else {
            showCountdown(endTime - currentTimeLong);
        }
        // Calendar.MONTH is zero-based, so 1 is added, e.g. March 5 shows "3/5".
        tvMonth.setText(String.format("%s/%s", calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
        tvWeek.setText(UserDataUtils.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
    }

    @Override
    protected boolean shouldAbortCreate(Bundle savedInstanceState) {
        // The base result is ignored; only a missing match decides the abort.
        super.shouldAbortCreate(savedInstanceState);
        this.matchTime = getIntent().getParcelableExtra("MatchTimeBean");
        if (this.matchTime == null) {
            this.matchTime = MatchApi.getMatchTime();
            if (this.matchTime == null) {
                // With no match known, this opens the main screen at index 2 and creation is
                // aborted.
                MainActivity.startWithIndex(this, 2, true);
                return true;
            }
        }
        isFromShortcut();
        long currentTime = ServerClock.getInstance().getServerTimeMillis();
        // Marks the match as opened only when the server time falls inside [start, end).
        if (currentTime >= this.matchTime.getStartTime() && currentTime < this.matchTime.getEndTime()) {
            MatchApi.setOpenedMatch(true);
        }

        return false;
    }


    @Override
    protected int getLayoutRes() {
        return R.layout.activity_match;
    }

    @Override
    protected boolean hasTitleBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyStatusBarMode(findViewById(R.id.layout_content), 1);
        }
        return false;
    }

    protected void setContentAlpha(float contentAlpha) {
        // The head state makes chat controls clickable with the animated alpha; the board state
        // inverts the alpha, so the controls fade as the board appears, and disables them.
        if (displayState == 1) {
            if (!tvCloseTime.isClickable()) {
                btnStartChat.setClickable(true);
                newImage.setClickable(true);
            }
        } else {
            contentAlpha = 1f - contentAlpha;
            if (tvCloseTime.isClickable()) {
                btnStartChat.setClickable(false);
                newImage.setClickable(false);
            }
        }
        tvCloseTime.setAlpha(contentAlpha);
        btnStartChat.setAlpha(contentAlpha);
    }


    @Override
    protected void initData(Bundle savedInstanceState) {
        bindViews();
    }

    @Override
    protected void onFirstFocus() {
        super.onFirstFocus();
        startEnterAnimation();
    }

    /**
     * Returns false only when started from a shortcut while the main screen is on top; in that
     * case the stack is first trimmed back to MainActivity.
     */
    protected boolean isFromShortcut() {
        if (fromSource == EnterSource.FROM_SHORTCUT.getValue()) {
            Activity activity = AppManager.getInstance().getCurrentActivity();
            if (activity != null && activity.getClass() == MainActivity.class) {

                AppManager.getInstance().finishTo(getClass(), MainActivity.class);
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // When isFromShortcut returns false, the main screen is reopened at index 2 instead of
        // fading out.
        if (!isFromShortcut()) {
            MainActivity.startWithIndex(this, 2, true);
        } else {
            startExitAnimation();
        }
        enterFromLeft();
    }

    @Override
    public void onClick(View v) {
        // A 800 ms click lock stops double taps from opening chat twice.
        ViewUtils.disableClickTemporarily(v, 800L);
        int id = v.getId();
        if (id == R.id.btn_start_chat || id == R.id.iv_head || id == R.id.iv_new) {
            startChat();
        }
    }

    @Subscribe
    public void onCountDown(DateEvent event) {
        // Ticks are ignored until the first focus and after destroy.
        if (hasFocused && !isDestroyed()) {
            updateCountDown(event.getDate());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (showBoardAnimator != null && showBoardAnimator.isRunning()) {
            showBoardAnimator.cancel();
        }
        if (showHeadAnimator != null && showHeadAnimator.isRunning()) {
            showHeadAnimator.cancel();
        }
    }

    @Subscribe
    public void onMatchTimeChange(MatchTimeEvent event) {
        MatchTimeBean timeBean = event.getMatchTime();
        if (timeBean != null && !timeBean.equals(this.matchTime)) {
            this.matchTime = timeBean;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is registered only between onResume and onPause, so badge updates stop
        // while the screen is hidden.
        MessageDao.unregisterListener(cacheListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCountDown(ServerClock.getInstance().getCurrentDate());
        // The unread count is read off the main thread, then delivered through the same listener
        // path as live changes.
        ThreadUtils.runInBackground(this::loadMatchInfo);
        MessageDao.registerListener(cacheListener);
        if (displayState == 1) {
            rippleHeadView.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private ValueAnimator showBoardAnimator;
    private ValueAnimator showHeadAnimator;
    ValueAnimator.AnimatorUpdateListener scaleUpdateListener = animation -> {
        float value = (float) animation.getAnimatedValue();
        // the overshoot interpolator can leave the 0..1 range
        if (value < 0f) {
            value = 0f;
        } else if (value > 1f) {
            value = 1f;
        }
        setContentAlpha(value);
    };
    private ValueAnimator hideAnimator;
    ValueAnimator.AnimatorUpdateListener alphaUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Float value = (Float) animation.getAnimatedValue();
            blurBgView.setAlpha(value);
            titleBar.setAlpha(value);
            contentLayout.setAlpha(value);
            // Scale runs from 1.5 at value 0 down to 1 at value 1, e.g. 0.5 gives 1.25.
            contentLayout.setScaleX(1f + (1f - value) * 0.5f);
            contentLayout.setScaleY(1f + (1f - value) * 0.5f);
        }
    };
}
