/*
 * Selects ImageLoader's bitmap transform and forms part of every cache key.
 */
package me.jaldavan.loader;

public enum Type {
    CHAT_LEFT, CHAT_RIGHT, ROUND, TOP_ROUND, TOP_ROUND_BLUR, NORMAL, NORMAL_BLUR, ROUND_RECTANGLE, ROUND_RECTANGLE_BLUR
}
