package me.jaldavan.db;

import me.jaldavan.entity.message.Message;

/**
 * 消息观察类
 */
public interface MessageListener {

    /**
     * 更新处理
     */
    void onUpdate(Message msg);

    /**
     * 消息内容发生变化
     */
    void onDataChange();

    /**
     * 未读消息数量变化
     */
    void onUnreadCountChange();

    /**
     * 接收新消息
     */
    void onChatting(Message msg);
}
