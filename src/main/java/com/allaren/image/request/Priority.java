package com.allaren.image.request;

/**
 * Queue order of pending requests; a higher value runs first.
 */
public enum Priority {
    LOW, NORMAL, HIGH, IMMEDIATE
}
