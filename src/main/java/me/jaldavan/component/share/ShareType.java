/*
 * Content kinds that ShareRequest.getShareType picks from which request fields are set.
 */
package me.jaldavan.component.share;

/**
 * 分享类型
 */
public enum ShareType {
    SHARE_TYPE_NONE,
    SHARE_TYPE_IMAGE,
    SHARE_TYPE_WEB_PAGER,
    SHARE_TYPE_TEXT
}
