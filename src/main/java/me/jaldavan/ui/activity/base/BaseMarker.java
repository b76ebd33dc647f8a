package me.jaldavan.ui.activity.base;

/**
 * Marker interface.
 */
public interface BaseMarker {
}
