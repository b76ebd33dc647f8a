package com.allaren.image.util;

/**
 * Monitor for one-time checks of whether the image library is present.
 */
public final class LoaderLock {

    private LoaderLock() {
    }
}
