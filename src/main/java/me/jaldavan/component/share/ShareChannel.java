/*
 * Share targets; ShareHandler.HandlerFactory maps each constant to a platform handler class.
 */
package me.jaldavan.component.share;

public enum ShareChannel {
    SINA,
    QZONE,
    QQ,
    WEIXIN,
    WEIXIN_CIRCLE,
    SMS,
    SYSTEM;

    @Override
    public String toString() {
        return super.toString();
    }
}
