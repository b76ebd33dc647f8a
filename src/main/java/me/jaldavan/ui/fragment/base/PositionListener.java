/*
 * Callback notified with a new int position.
 */
package me.jaldavan.ui.fragment.base;

public interface PositionListener {
    void onPositionChanged(int position);
}
