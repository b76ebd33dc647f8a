/*
 * Shows a full-width banner at the top of the current activity's window. It is added to the decor
 * view, slides down, stays for the set duration, then slides up and removes itself. A main-thread
 * Handler takes the delayed messages for hiding, status-bar tinting and removal. hide resets those
 * messages, so the latest call sets the timing. After showing, the banner can be dragged up to
 * dismiss it or tapped to reach the click listener. A single Callback hears the shown, hiding and
 * hidden events. Subclasses replace the content through createView, setText and getType.
 */
package me.jaldavan.widget.toast;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.RelativeLayout;

import me.jaldavan.App;
import me.jaldavan.AppManager;
import me.jaldavan.R;
import me.jaldavan.ui.activity.base.BaseActivity;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StatusBarUtils;
import me.jaldavan.util.helper.AnimationEndListener;
import me.jaldavan.util.helper.ErrorLogger;
import me.jaldavan.util.helper.ThreadUtils;
import me.jaldavan.widget.font.EmojiTextView;

public class TopToast {

    /**
     * Both colours are read from App.appContext when the class loads, so that context must be set
     * before TopToast is first used.
     */
    public static final int errorColor = App.appContext.getResources().getColor(R.color.toast_bg_error);
    public static final int normalColor = App.appContext.getResources().getColor(R.color.toast_bg_normal);


    /**
     * Empty implementations let a caller override only the events it needs.
     */
    public static class CallbackAdapter implements Callback {
        @Override
        public void onShown(TopToast toast, int type) {

        }

        @Override
        public void onHiding(TopToast toast, int type) {

        }

        @Override
        public void onHidden(TopToast toast, int type) {

        }
    }

    public interface Callback {

        void onShown(TopToast toast, int type);

        void onHiding(TopToast toast, int type);

        void onHidden(TopToast toast, int type);

    }


    /**
     * This duration in milliseconds is used whenever setDuration receives zero or a negative
     * value.
     */
    private static int DEFAULT_DURATION = 1500;

    protected EmojiTextView textView;

    private ViewGroup decorView;

    private RelativeLayout toastLayout;

    /**
     * The height is measured after layout in prepareAndAnimateIn, and both slide animations scale
     * their timing by it.
     */
    private int height;

    private long duration = DEFAULT_DURATION;

    /**
     * This becomes true at the start of show and false at the start of animateOut, not when the
     * view is actually removed.
     */
    private boolean showing;

    private Callback callback;

    private Window window;

    private View contentView;

    ValueAnimator showAnimator;

    private ValueAnimator hideAnimator;

    View.OnClickListener clickListener;

    final static int MSG_SHOW = 2000;
    final static int MSG_HIDE = 1000;

    final static int MSG_COLOR_SHOW = 4001;
    final static int MSG_COLOR_HIDE = 4000;
    final static int MSG_REMOVE = 3000;

    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case MSG_HIDE:
                    animateOut();
                    break;

                case MSG_SHOW:
                    show();
                    break;

                // Status-bar light mode is only touched when the decor view's light_status_bar tag
                // is Boolean true. Show passes false and hide passes true, which restores light
                // mode. The read is wrapped in try because the tag may not be a Boolean.
                case MSG_COLOR_HIDE:
                case MSG_COLOR_SHOW:
                    if (window != null) {
                        Boolean lightStatus = null;
                        try {
                            lightStatus = (Boolean) window.getDecorView().getTag(R.id.light_status_bar);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (lightStatus != null && lightStatus) {
                            boolean status = msg.what != MSG_COLOR_SHOW;
                            StatusBarUtils.setLightStatusBar(window, status, false);
                        }

                    }
                    break;

                // Removal waits for this message, which the hide animation's end listener posts,
                // so the view is only detached after sliding out.
                case MSG_REMOVE:
                    if (decorView != null) {
                        decorView.removeView(toastLayout);
                    }
                    break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Off the main thread nothing is built, so toastLayout stays null and later calls such as show
     * or setBackground throw.
     */
    protected TopToast() {
        if (ThreadUtils.isOffMainThread()) {
            ErrorLogger.reportMessage("请不要再子线程中执行TopToast");
        } else {
            buildContainer();
        }
    }

    public static final int TYPE_DEFAULT = 1;
    public static final int TYPE_CHAT = 2;

    protected int getType() {
        return TYPE_DEFAULT;
    }

    /**
     * The layout is full width and as tall as its content. The content view is only added if
     * createView did not attach it already; for example, an inflate with attachToRoot false
     * returns an unattached view.
     */
    private void buildContainer() {
        toastLayout = new RelativeLayout(App.appContext);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        toastLayout.setLayoutParams(lp);

        contentView = createView(toastLayout);
        toastLayout.setBackgroundColor(normalColor);
        toastLayout.setClickable(true);
        if (contentView.getParent() == null) {
            RelativeLayout.LayoutParams tvLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            toastLayout.addView(contentView, tvLp);
        }

        //始终穿透statusbar
        int pT = toastLayout.getPaddingTop() + StatusBarUtils.getStatusBarHeight(App.appContext);
        toastLayout.setPadding(toastLayout.getPaddingLeft(), pT, toastLayout.getPaddingRight(), toastLayout.getPaddingBottom());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toastLayout.setElevation(DensityUtils.dpToPx(1));
        }

    }

    protected View createView(ViewGroup target) {

        textView = new EmojiTextView(App.appContext);
        setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getContext().getResources().getDimension(R.dimen.text_size_13));
        textView.setMaxLines(1);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        int padding = DensityUtils.dpToPx(10);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    protected void setTextColor(int color) {
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    /**
     * The banner slides from its current translation to 0, taking time in proportion to the
     * distance left, up to 300 ms. Example: a height of 120 and a translation of -60 gives 150 ms.
     * When the height is 0, ValueAnimator's default duration is used. Only the first show passes
     * canPend true, which starts the hide timer and notifies shown. A snap-back after a drag
     * passes false and leaves the existing timer alone.
     */
    private void animateIn(boolean canPend) {

        showAnimator = ValueAnimator.ofFloat(toastLayout.getTranslationY(), 0);
        if (height > 0) {
            showAnimator.setDuration(Math.max(0, Math.min((long) (Math.abs(toastLayout.getTranslationY() / height) * 300), 300)));
        }
        showAnimator.addUpdateListener(animation -> applyShowFrame(animation));
        showAnimator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                toastLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canPend) {
                    hide(duration);
                    notifyShown();
                }
            }

        });
        showAnimator.start();
    }

    public void setDuration(long durationMillis) {
        duration = (durationMillis <= 0 ? DEFAULT_DURATION : durationMillis);
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public static TopToast makeText(CharSequence msg) {
        TopToast topToast = new TopToast();
        topToast.setText(msg);
        return topToast;
    }

    protected void setText(CharSequence msg) {
        if (textView == null) return;
        textView.setText(msg);
    }

    public static TopToast makeErrorText(String msg) {
        TopToast t = makeText((CharSequence) msg);
        return t.setBackground(errorColor);
    }

    /**
     * Only one callback is kept, and a new one replaces the old. If a show animation exists and is
     * not running, onShown fires at once, including after the toast has hidden, so a late
     * subscriber still gets the event.
     */
    public void setCallback(Callback cb) {
        this.callback = cb;
        if (callback != null && showAnimator != null && !showAnimator.isRunning()) {
            this.callback.onShown(this, getType());
        }
    }

    /**
     * This colours the container. It fails if the constructor ran off the main thread, because the
     * container is then null.
     */
    public final TopToast setBackground(int color) {
        View container = getContainer();
        container.setBackgroundColor(color);
        return this;
    }

    /**
     * If the current activity is a destroyed BaseActivity, the previous activity is used instead.
     * show returns early when that one is missing or destroyed, but showing stays true. Without an
     * activity, decorView keeps the value from an earlier show, if there was one.
     */
    public void show() {

        showing = true;
        Activity activity = AppManager.getInstance().getCurrentActivity();
        if (activity instanceof BaseActivity) {
            if (activity.isDestroyed()) {
                activity = AppManager.getInstance().getPreviousActivity();
                if (activity == null) return;
                if (activity.isDestroyed()) return;
            }
        }
        if (activity != null) {
            window = activity.getWindow();
            decorView = (ViewGroup) window.getDecorView();
        }
        // The banner stays invisible until the slide starts, so its first layout pass does not
        // flash it at its final position.
        toastLayout.setVisibility(View.INVISIBLE);
        if (decorView != null) {
            ViewParent parent = toastLayout.getParent();
            // The banner is detached from any old parent first, because adding a view that already
            // has a parent throws.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(toastLayout);

            }
            decorView.addView(toastLayout);
        }
        // post runs after layout, so prepareAndAnimateIn can read a real height.
        toastLayout.post(() -> prepareAndAnimateIn());

        handler.sendEmptyMessage(MSG_COLOR_SHOW);
    }


    /**
     * Moving the banner up by its own height hides it above the top edge. Example: a height of 150
     * gives a translation of -150, and animateIn then takes the full 300 ms.
     */
    private void prepareAndAnimateIn() {
        height = toastLayout.getHeight();
        toastLayout.setTranslationY(-height);
        animateIn(true);
    }

    /**
     * A negative delay means the current duration. Pending hide and colour messages are removed
     * first, so repeated calls reset the timer instead of stacking hides.
     */
    public final void hide(long delayMillis) {

        if (delayMillis < 0) {
            delayMillis = duration;
        }
        handler.removeMessages(MSG_HIDE);
        handler.removeMessages(MSG_COLOR_HIDE);

        handler.sendEmptyMessageDelayed(MSG_HIDE, delayMillis);
        handler.sendEmptyMessageDelayed(MSG_COLOR_HIDE, delayMillis);
    }

    /**
     * The slide-out still animates. Only the waiting time is skipped.
     */
    public void dismiss() {
        hide(0);
    }

    public boolean isShowing() {
        return showing;
    }


    /**
     * This returns null when the subclass did not build textView.
     */
    public String getText() {
        if (textView != null) {
            return textView.getText().toString();
        }
        return null;
    }

    public final TopToast withText(CharSequence text) {
        setText(text);
        return this;
    }

    /**
     * A running show is cancelled first so the two animations do not fight over translationY. The
     * height is floored at 1 to avoid dividing by zero. The duration scales with the distance
     * left: a height of 120 and a translation of -30 gives (120-30)/120*300, which is 225 ms.
     */
    private void animateOut() {

        if (showAnimator != null && showAnimator.isRunning()) {
            showAnimator.cancel();
        }
        if (height <= 0) {
            height = 1;
        }
        showing = false;
        hideAnimator = ValueAnimator.ofFloat(toastLayout.getTranslationY(), -height);
        hideAnimator.setDuration(Math.max(0, Math.min((long) ((height - Math.abs(toastLayout.getTranslationY())) / height * 300), 300)));
        hideAnimator.addUpdateListener(animation -> applyHideFrame(animation));
        hideAnimator.addListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                //可以移除view了～
                handler.sendEmptyMessage(MSG_REMOVE);
                if (callback != null) {
                    callback.onHidden(TopToast.this, getType());
                }
            }
        });
        hideAnimator.start();
        // onHiding fires right after the slide starts, which is before onHidden.
        if (callback != null) {
            callback.onHiding(this, getType());
        }
    }


    /**
     * The touch listener is installed each time the banner has shown. It returns false, so the
     * container's own touch handling still runs.
     */
    protected void notifyShown() {
        if (callback != null) {
            callback.onShown(TopToast.this, getType());
        }

        getContainer().setOnTouchListener(new View.OnTouchListener() {

            private long downTime;
            public float downY;
            public float moveY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                View container = getContainer();
                if (container == null) {
                    return false;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:

                        // On release, a drag of more than 25 dp upward hides the banner at once. A
                        // smaller drag snaps it back without starting a new timer. A tap counts as
                        // a click only if the banner is within 5 dp of its resting place and the
                        // press lasted under 400 ms.
                        if (container.getTranslationY() < -DensityUtils.dpToPx(25)) {
                            hide(0);
                        } else {
                            animateIn(false);
                        }
                        if (clickListener != null && (container.getTranslationY() > -DensityUtils.dpToPx(5)) && (System.currentTimeMillis() - downTime) < 400) {
                            clickListener.onClick(v);
                        }

                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:

                        break;
                    case MotionEvent.ACTION_MOVE:
                        moveY = event.getY();
                        // The pointer's travel since the down event is added to the current
                        // translation. The result is applied only while it stays at or above the
                        // resting position and the toast is showing, so the banner can be dragged
                        // up but never down.
                        float translationY = container.getTranslationY() + moveY - downY;
                        if (translationY <= 0 && isShowing()) {
                            container.setTranslationY(translationY);
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void applyShowFrame(ValueAnimator animation) {
        float ty = (Float) animation.getAnimatedValue();
        toastLayout.setTranslationY(ty);
    }

    private void applyHideFrame(ValueAnimator animation) {
        float ty = (Float) animation.getAnimatedValue();
        toastLayout.setTranslationY(ty);
    }

    /**
     * This returns null if the constructor ran off the main thread.
     */
    public final View getContainer() {
        return toastLayout;
    }
}
