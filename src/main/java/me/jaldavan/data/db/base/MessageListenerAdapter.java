/*
 * No-op implementation of every MessageListener callback. A listener can extend it and override
 * only the events it needs.
 */
package me.jaldavan.data.db.base;

import me.jaldavan.model.bean.message.Message;

/**
 * 消息变化适配器
 */
public class MessageListenerAdapter implements MessageListener {
    @Override
    public void onMessageReceived(Message message) {

    }

    @Override
    public void onMessageSent(Message message) {

    }

    @Override
    public void onUnreadCountChanged(int unreadCount) {

    }

    @Override
    public void onListChanged() {

    }

    @Override
    public void onDataChanged() {

    }
}
