package me.jaldavan;

import java.util.Calendar;
import java.util.Date;

/**
 * The clock of the server: the device clock moved by the offset that the last syncTime measured.
 * Before any sync it is the device clock.
 */
public class ServerClock {

    private static ServerClock instance;

    /**
     * Server time minus device time, in milliseconds.
     */
    private volatile long offset;

    private ServerClock() {
    }

    public static ServerClock getInstance() {
        if (instance == null) {
            synchronized (ServerClock.class) {
                if (instance == null) {
                    instance = new ServerClock();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the server's present time in milliseconds; a value of 0 or less is ignored.
     */
    public void syncTime(long serverMillis) {
        if (serverMillis > 0) {
            offset = serverMillis - System.currentTimeMillis();
        }
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis() + offset;
    }

    public long getServerTime() {
        return currentTimeMillis();
    }

    public long getServerTimeMillis() {
        return currentTimeMillis();
    }

    public long getCurrentTime() {
        return currentTimeMillis();
    }

    public long getTime() {
        return currentTimeMillis();
    }

    public long now() {
        return currentTimeMillis();
    }

    public Date getCurrentDate() {
        return new Date(currentTimeMillis());
    }

    public Date currentDate() {
        return getCurrentDate();
    }

    public Date getDate() {
        return getCurrentDate();
    }

    public Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis());
        return calendar;
    }
}
