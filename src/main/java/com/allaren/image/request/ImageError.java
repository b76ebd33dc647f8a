package com.allaren.image.request;

/**
 * Why a request was cancelled before it finished.
 */
public enum ImageError {
    /** Paused by the caller, for example when the page went to the background. */
    PAUSE_DOWNLOAD,
    /** The view started another request. */
    BE_REPLACED,
    /** Cancelled for no other stated reason. */
    NORMAL
}
