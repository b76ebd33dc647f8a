package com.allaren.image.download;

import java.io.IOException;

/**
 * Decides whether a failed download (or the decode of what it fetched) is worth another try.
 */
public class ErrorTracker {

    public boolean shouldRetry(Throwable e) {
        return e instanceof IOException;
    }
}
