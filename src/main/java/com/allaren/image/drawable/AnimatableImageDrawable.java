package com.allaren.image.drawable;

/**
 * An animated image that plays only while its page is visible.
 */
public interface AnimatableImageDrawable {

    void followPageVisible(boolean visible, boolean fromDisplayCompleted);
}
