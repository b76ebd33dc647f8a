package me.jaldavan;

import android.os.Looper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.jaldavan.model.event.DateEvent;
import me.jaldavan.util.helper.TickDispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server clock (device time moved by the offset the last sync measured) and the app-wide
 * one-second tick that hands that time to its listeners and to DateEvent subscribers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerClockTest {

    /** A DateEvent subscriber, as the count-down views are. */
    public static class Subscriber {
        final List<Date> dates = new ArrayList<>();

        @Subscribe
        public void onDate(DateEvent event) {
            dates.add(event.getDate());
        }
    }

    @After
    public void backToDeviceTime() {
        ServerClock.getInstance().syncTime(System.currentTimeMillis());
    }

    @Test
    public void clockFollowsTheServerAndTheTimerTicksOnIt() {
        ServerClock clock = ServerClock.getInstance();
        long server = System.currentTimeMillis() + 3_600_000L;
        clock.syncTime(server);
        assertEquals(server, clock.currentTimeMillis(), 1000);
        clock.syncTime(0);
        assertEquals(server, clock.getCurrentDate().getTime(), 1000);
        assertEquals(server, clock.getCalendar().getTimeInMillis(), 1000);

        TickDispatcher timer = App.getTimer();
        assertSame(timer, App.getTimer());
        // Robolectric drops the main looper's queue between tests: restart the tick in this one.
        timer.cancel();
        timer.start();
        List<Date> kept = new ArrayList<>();
        List<Long> lefts = new ArrayList<>();
        List<Date> once = new ArrayList<>();
        TickDispatcher.TimerTickListener keeper = (left, now) -> {
            kept.add(now);
            lefts.add(left);
        };
        TickDispatcher.TimerTickListener leaver = new TickDispatcher.TimerTickListener() {
            @Override
            public void onTimerTick(long left, Date now) {
                once.add(now);
                timer.removeListener(this);
            }
        };
        Subscriber subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        try {
            timer.addListener(keeper);
            timer.addListener(leaver);
            timer.addListener(leaver);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        } finally {
            timer.removeListener(keeper);
            EventBus.getDefault().unregister(subscriber);
        }
        // A listener that leaves during its tick is called once and skips no other listener.
        assertEquals(1, once.size());
        assertTrue("ticks: " + kept.size(), kept.size() >= 3 && kept.size() <= 4);
        assertEquals(kept.size(), subscriber.dates.size());
        assertEquals(server, kept.get(0).getTime(), 5000);
        // One tick a second of the looper's clock (the wall clock does not move under idleFor).
        assertEquals(1000L, lefts.get(1) - lefts.get(2));
    }
}
