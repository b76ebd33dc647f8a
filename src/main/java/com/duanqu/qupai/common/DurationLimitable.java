/*
 * Contract for an object with a duration, a settable duration limit, and a listener told of
 * progress and of reaching the limit.
 */
package com.duanqu.qupai.common;

public interface DurationLimitable {
    long getDuration();

    void setDurationLimit(long us);

    void setProgressListener(ProgressListener l);

    interface ProgressListener {
        void onLimitReached();

        void onProgress(long us);
    }
}
