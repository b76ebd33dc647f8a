package me.jaldavan.db;

import me.jaldavan.entity.message.Message;

/**
 * 消息观察类
 */
public class BaseMessageListener implements MessageListener {

    /**
     * 更新处理
     */
    @Override
    public void onUpdate(Message msg) {

    }

    /**
     * 消息内容发生变化
     */
    @Override
    public void onDataChange() {

    }

    /**
     * 未读消息数量变化
     */
    @Override
    public void onUnreadCountChange() {

    }

    /**
     * 接收新消息
     */
    @Override
    public void onChatting(Message msg) {

    }
}
