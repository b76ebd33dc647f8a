/*
 * Empty AnimatorListenerAdapter subclass, so callers override only the animator callbacks they
 * need.
 */
package me.jaldavan.util.helper;

import android.animation.AnimatorListenerAdapter;

public class AnimationEndListener extends AnimatorListenerAdapter {
}
