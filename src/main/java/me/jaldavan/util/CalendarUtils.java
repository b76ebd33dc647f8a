/*
 * Date helpers that compare calendar days, step a calendar forward by whole days, trim a timestamp
 * to midnight and format durations as minutes and seconds. Timestamps become Calendars in the
 * device's default time zone, and day comparisons look only at the year, month and day-of-month
 * fields, so the time of day never matters. The reference for today comes from ServerClock rather
 * than the device clock.
 */
package me.jaldavan.util;

import android.support.annotation.NonNull;

import java.util.Calendar;
import java.util.Date;

import me.jaldavan.ServerClock;

public class CalendarUtils {

    public static boolean isSameDayAsToday(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        return isSameDate(calendar, ServerClock.getInstance().getCalendar());
    }

    /**
     * Both timestamps are read in the default zone, so a pair can match in one zone and not in
     * another.
     */
    public static boolean isSameDay(long date1, long date2) {
        Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(date1);
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTimeInMillis(date2);
        return isSameDate(calendar1, calendar2);
    }

    public static boolean isSameDate(Calendar cal1, Calendar cal2) {
        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameDay = cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
        return sameYear && sameMonth && sameDay;
    }

    public static Date getDayStart(long time) {
        return getDayStartCalendar(time).getTime();
    }

    public static boolean isSameYear(Calendar cal1, Calendar cal2) {
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
    }

    /**
     * Truncates to whole seconds and zero-pads minutes and seconds to two digits; minutes are not
     * capped at 59. Example: 125000 ms gives "02:05" and 3725000 ms gives "62:05". Anything under
     * one second, including negatives, gives "00:00".
     */
    public static String formatDuration(long totalMs) {
        long totalSeconds = totalMs / 1000;
        if (totalSeconds <= 0) {
            return "00:00";
        } else {
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;

            StringBuilder sb = new StringBuilder();
            if (minutes >= 10) {
                sb.append(String.valueOf(minutes));
            } else {
                sb.append("0").append(String.valueOf(minutes));
            }
            sb.append(":");
            if (seconds >= 10) {
                sb.append(String.valueOf(seconds));
            } else {
                sb.append("0").append(String.valueOf(seconds));
            }
            return sb.toString();
        }
    }

    /**
     * Works on a copy, so cal is not changed. Adding one day rolls over month and year ends, so 31
     * Dec followed by 1 Jan counts as the next day.
     */
    public static boolean isNextDay(Calendar cal, Calendar calNext) {
        Calendar calCopy = Calendar.getInstance();
        calCopy.setTimeInMillis(cal.getTimeInMillis());
        calCopy.add(Calendar.DAY_OF_MONTH, 1);
        return isSameDate(calCopy, calNext);
    }

    /**
     * Zeroes the time fields in the default zone, so the result is local midnight of that day.
     */
    @NonNull
    private static Calendar getDayStartCalendar(long time) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(time);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance;
    }

    public static boolean isDayAfterNext(Calendar cal, Calendar calDayAfter) {
        Calendar calCopy = Calendar.getInstance();
        calCopy.setTimeInMillis(cal.getTimeInMillis());
        calCopy.add(Calendar.DAY_OF_MONTH, 2);
        return isSameDate(calCopy, calDayAfter);
    }

    /**
     * Only a toJudge strictly before today can pass; an equal or later time returns false at once.
     */
    public static boolean isWithinFourDaysBefore(Calendar toJudge, Calendar today){
        if(toJudge.before(today)){
            Calendar todayStartCalendar = Calendar.getInstance();
            todayStartCalendar.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            todayStartCalendar.set(Calendar.MILLISECOND, 0);
            // four days in milliseconds
            if(Math.abs(toJudge.getTimeInMillis()-todayStartCalendar.getTimeInMillis()) < 345600000L){
                return true;
            }
        }
        return false;
    }
}
