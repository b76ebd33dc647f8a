/*
 * Lists the places a screen can be opened from, each with a fixed int code from 0 to 8 that
 * getValue returns.
 */
package me.jaldavan.app;

public enum EnterSource {
    FROM_MAIN(0),
    FROM_CHAT(1),
    FROM_MATCH_CHAT(2),
    FROM_OTHER_CENTER(3),//其他个人中心
    FROM_NOTIFICATION(4), //来自消息通知
    FROM_OTHER(5),//来自其他地方
    FROM_PASSPORT_APPLY(6),//来自护照
    FROM_SHORTCUT(7), //从外部快捷方式进入
    FROM_SHARE(8); // 来自分享

    int value = -1;

    EnterSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
