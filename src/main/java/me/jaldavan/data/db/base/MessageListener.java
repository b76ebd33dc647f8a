package me.jaldavan.data.db.base;

import me.jaldavan.model.bean.message.Message;

/**
 * 消息监听事件
 */
public interface MessageListener {

    /**
     * 接受到消息
     */
    void onMessageReceived(Message message);

    /**
     * 消息发送
     */
    void onMessageSent(Message message);

    /**
     * @param unreadCount 未读条数
     */
    void onUnreadCountChanged(int unreadCount);

    /**
     * 对话列表变化
     */
    void onListChanged();

    /**
     * 数据变化
     */
    void onDataChanged();
}
