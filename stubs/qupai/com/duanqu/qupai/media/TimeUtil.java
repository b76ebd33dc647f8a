package com.duanqu.qupai.media;

/**
 * Stands in for the Qupai SDK's time unit helper.
 */
public final class TimeUtil {

    private TimeUtil() {
    }

    /**
     * 2,500,000,000 ns gives 2500.0 ms.
     */
    public static double nanosToMilliseconds(long nanos) {
        return nanos / 1000000.0;
    }
}
