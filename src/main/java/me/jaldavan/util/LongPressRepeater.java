/*
 * Repeats an action while the delete button is held: a touch-down schedules a task after the
 * system long-press timeout, and the task calls back every 60 ms until the callback declines or
 * the finger lifts.
 */
package me.jaldavan.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import me.jaldavan.R;

/**
 * 监听长按 删除按钮
 */
public class LongPressRepeater implements View.OnTouchListener {

    private RepeatCallback callback;
    /**
     * `new Handler()` binds to the looper of the thread that builds this object, so construction
     * must happen on a looper thread such as the main thread.
     */
    private Handler handler = new Handler();
    private Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            if (callback != null && callback.shouldContinue()) {
                // The task reposts itself only while `shouldContinue()` returns true; with no
                // callback set, the first run stops the repeat.
                handler.postDelayed(this, 60);
            } else {
                stop();
            }
        }
    };

    public interface RepeatCallback {
        boolean shouldContinue();
    }

    public LongPressRepeater(View view) {
        view.setOnTouchListener(this);
    }

    public void stop() {
        handler.removeCallbacks(repeatTask);
    }

    public void setCallback(RepeatCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.btn_delete) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Only views whose id is `btn_delete` start a repeat; touches on any other
                    // view are ignored.
                    handler.postDelayed(repeatTask, ViewConfiguration.getLongPressTimeout());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    stop();
                    break;
            }
        }
        // Returning false leaves the touch unconsumed, so the view's normal click and long-click
        // handling still run.
        return false;
    }
}
