/*
 * Shows a full-width banner at the top of the screen in its own toast-type window: it slides down,
 * stays for a set time, then slides up and is removed. A make or makeError factory builds the
 * window parameters and a text view inside a layout. show adds that layout to the WindowManager
 * and starts a chain driven by the handler: measure and hide above the top edge, slide in, wait
 * the duration, slide out, then remove the view. The handler and both animators share toastHeight
 * and the text view's translation, so show must run before the rest.
 */
package me.jaldavan.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.StringRes;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

import me.jaldavan.App;
import me.jaldavan.R;
import me.jaldavan.util.Utils;
import me.jaldavan.view.emoji.EmojiTextView;

/**
 * 顶部弹框
 *
 */
public class TopToast {
    /**
     * Used by the make and makeError overloads that take no duration: 1200 ms of fully shown time
     * after the slide-in.
     */
    protected static int DEFAULT_DURATION = 1200;

    protected RelativeLayout   toastLayout;
    protected EmojiTextView   toastText;

    protected int toastHeight;

    /**
     * Milliseconds the banner stays fully shown between the end of the slide-in and the start of
     * the slide-out; each make overload overwrites this starting value.
     */
    protected int duration = 1000;
    /**
     * Created with no Looper argument, so it is bound to the thread that builds the toast, which
     * therefore needs a Looper. Message 1000 starts the slide-out and 2000 removes the window once
     * that ends.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    cancelAnimator();
                    break;
                case 2000:
                    wm.removeViewImmediate(toastLayout);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private WindowManager wm = (WindowManager) App.appContext.getSystemService(Context.WINDOW_SERVICE);
    protected WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();


    protected TopToast() {

        wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        wmParams.format = PixelFormat.RGBA_8888;
        // Without NOT_TOUCHABLE and NOT_FOCUSABLE the banner would take touches and focus from the
        // app beneath it; subclasses that need clicks replace these flags.
        wmParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = 0;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        toastLayout = new RelativeLayout(App.appContext);

        toastText = new EmojiTextView(App.appContext);
        toastText.setBackgroundColor(App.appContext.getResources().getColor(R.color.toast_normal));
        toastText.setTextColor(Color.WHITE);
        toastText.setTextSize(13);
        toastText.setMaxLines(3);
        toastText.setIncludeFontPadding(false);
        toastText.setGravity(Gravity.CENTER);
        // The background reaches under the status bar, so the top padding adds its height to keep
        // the text below it.
        int topPadding = d2p(15) + Utils.getStatusBarHeight(App.appContext.getResources());
        toastText.setPadding(d2p(10), topPadding, d2p(10), d2p(15));

        RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        toastLayout.addView(toastText, textLayoutParams);
    }

    /**
     * 转化dip为px
     */
    public static int d2p(float dipValue) {
        final float scale = App.appContext.getResources().getDisplayMetrics().density;
        // Truncates toward zero: 15 dp at density 2.75 gives 41.25, returned as 41.
        return (int) (dipValue * scale);
    }

    /**
     * @param text     文本
     * @param duration 显示时间 单位毫秒
     */
    public static TopToast make(final String text, int duration) {
        TopToast topToast = new TopToast();
        topToast.toastText.setText(text);
        topToast.duration = duration;
        return topToast;
    }

    /**
     * @param bgColor  背景色
     */
    public TopToast setBackgroundColor(int bgColor) {
        toastText.setBackgroundColor(bgColor);
        return this;
    }

    protected static String getString(int resId) {
        return App.appContext.getString(resId);
    }

    public static TopToast make(final String text) {
        return make(text, DEFAULT_DURATION);
    }

    public static TopToast make(@StringRes int resId, int duration) {
        return make(getString(resId), duration);
    }

    public static TopToast make(@StringRes int resId) {
        return make(resId, DEFAULT_DURATION);
    }

    public static TopToast makeError(@StringRes int resId) {
        return makeError(getString(resId), DEFAULT_DURATION);
    }

    public static TopToast makeError(final String text) {
        return makeError(text, DEFAULT_DURATION);
    }

    public static TopToast makeError(final String text, int duration) {
        // The error colour goes on the text view, which with its padding fills the whole banner.
        return make(text, duration).setBackgroundColor(App.appContext.getResources().getColor(R.color.toast_error));
    }

    public void show() {
        wm.addView(toastLayout, wmParams);
        // Deferred to a later pass of the handler's queue so the added layout has a chance to be
        // measured. The view is then moved up by its own height, fully off the top edge, before
        // sliding in.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toastHeight = toastText.getMeasuredHeight();
                toastText.setTranslationY(-toastHeight);
                showAnimator();
            }
        }, 0);
    }

    /**
     * @param duration 单位 毫秒
     */
    protected void cancel(int duration) {
        // Only posts the message; the slide-out itself runs when the handler receives what 1000
        // after the given delay.
        Message message = new Message();
        message.what = 1000;
        handler.sendMessageDelayed(message, duration);
    }

    private void cancelAnimator() {
        // Starts from the current offset rather than 0, and ends at minus the height measured in
        // show, leaving the banner just out of view.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(toastText.getTranslationY(), -toastHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                toastText.setTranslationY(value);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removal goes through the handler rather than happening here, so it runs as a
                // separate message after this animation callback returns.
                Message message = new Message();
                message.what = 2000;
                handler.sendMessage(message);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    private void showAnimator() {
        // Runs from minus toastHeight to 0; when it finishes, cancel schedules the slide-out after
        // duration, so the total time on screen is duration plus both animations.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(toastText.getTranslationY(), 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                toastText.setTranslationY(value);
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
               
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                cancel(duration);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }
}
