/*
 * Counts down a fixed duration on the main looper, calling onTick about once per interval and
 * onFinish once the end time has passed. start stores the end time and sends message 1, and each
 * handled message schedules the next one until time runs out. cancel sets the paused flag and
 * removes pending messages. start, cancel and the handler all guard the flag and the end time with
 * the instance lock.
 */
package me.jaldavan.util.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimer {
    private final long interval;
    private final long duration;

    /**
     * isRunning reads only this flag. start clears it and cancel sets it; reaching the end does
     * not set it.
     */
    private boolean paused = true;

    private long endTime;

    public boolean isRunning() {
        return !this.paused;
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            long elapsedRealtime;
            long millisFromNow;
            synchronized (CountDownTimer.this) {
                // A message that arrives after cancel does nothing and schedules nothing, which
                // ends the chain.
                if (CountDownTimer.this.paused) {
                } else {
                    elapsedRealtime = CountDownTimer.this.endTime - SystemClock.elapsedRealtime();
                    if (elapsedRealtime <= 0) {
                        CountDownTimer.this.onFinish();
                    } else if (elapsedRealtime < CountDownTimer.this.interval) {
                        sendMessageDelayed(obtainMessage(1), elapsedRealtime);
                    } else {
                        long lastTickStart = SystemClock.elapsedRealtime();
                        CountDownTimer.this.onTick(elapsedRealtime);
                        // Subtracts onTick's own run time from the next delay, and if onTick
                        // overran, adds whole intervals until the delay is positive. Example: with
                        // an interval of 1000 and an onTick that takes 1300, 1000 - 1300 = -300,
                        // which becomes 700.
                        millisFromNow = (lastTickStart + CountDownTimer.this.interval) - SystemClock.elapsedRealtime();
                        while (millisFromNow < 0) {
                            millisFromNow += CountDownTimer.this.interval;
                        }
                        sendMessageDelayed(obtainMessage(1), millisFromNow);
                    }
                }
            }
        }
    };

    public final synchronized void cancel() {
        this.paused = true;
        this.handler.removeMessages(1);
    }

    public abstract void onFinish();

    public abstract void onTick(long millisUntilFinished);

    public final synchronized CountDownTimer start() {
        this.paused = false;
        this.handler.removeMessages(1);
        // A zero or negative duration finishes at once, on the caller's thread and without any
        // tick.
        if (this.duration <= 0) {
            onFinish();
        } else {
            this.endTime = SystemClock.elapsedRealtime() + this.duration;
            Handler handler = this.handler;
            handler.sendMessage(handler.obtainMessage(1));
        }
        return this;
    }

    public CountDownTimer(long duration, long interval) {
        this.duration = duration;
        this.interval = interval;
    }
}
