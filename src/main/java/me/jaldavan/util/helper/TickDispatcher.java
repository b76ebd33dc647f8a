/*
 * Runs a long fixed countdown whose ticks send out the current server time. Each onTick reads
 * ServerClock once, passes that same Date to every registered listener, and posts a DateEvent on
 * the default EventBus when something subscribes to it. The tick interval comes from the
 * constructor.
 */
package me.jaldavan.util.helper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.jaldavan.ServerClock;
import me.jaldavan.model.event.DateEvent;

public class TickDispatcher extends CountDownTimer {
    private final List<TimerTickListener> listeners = new ArrayList<>();

    @Override
    public void onFinish() {

    }

    @Override
    public final void onTick(long millisUntilFinished) {
        Date now = ServerClock.getInstance().getCurrentDate();

        if (!listeners.isEmpty()) {
            // Walking from the end means that a listener that removes itself during its callback
            // does not cause the next one to be skipped.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onTimerTick(millisUntilFinished, now);
            }
        }

        if (EventBus.getDefault().hasSubscriberForEvent(DateEvent.class)) {
            EventBus.getDefault().post(new DateEvent(now));
        }
    }

    public interface TimerTickListener {
        public void onTimerTick(long millisUntilFinished, Date now);
    }

    public void addListener(TimerTickListener listener) {
        // Adding the same listener again is ignored, so each listener gets one call per tick.
        if (listeners.contains(listener)) {
            return;
        }

        listeners.add(listener);
    }

    public void removeListener(TimerTickListener listener) {
        listeners.remove(listener);
    }

    public TickDispatcher(long countDownInterval) {
        // The countdown span is fixed, and onFinish is empty, so reaching the end simply stops the
        // ticks.
        super(31104000000L, countDownInterval);
    }
}
