/*
 * Keys under which ImageLoader registers and looks up display presets.
 */
package me.jaldavan.component.imageloader;

public enum ImageShape {
    RECT, CIRCLE, CIRCLE_BLUR, RECT_BLUR, ROUND_MINI_RECT, ROUND_RECT, TOP_ROUND_RECT, TOP_ROUND_RECT_BLUR, CHAT_LEFT, CHAT_RIGHT
}
