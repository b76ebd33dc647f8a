/*
 * Fallback type that getInstance returns for unmatched codes, giving fixed list and notification
 * texts in place of the empty base summary.
 */
package me.jaldavan.model.bean.message;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 未知的Message
 */

public class UnknowMessage extends Message {
    public static final String UNKNOW_SUMMARY = "新的聊天消息";
    public static final String NOTICE_TEXT = "收到一条新的聊天消息";

    @Override
    @JSONField(serialize = false)
    public String getSummary() {
        return UNKNOW_SUMMARY;
    }

    @Override
    @JSONField(serialize = false)
    public String getNoticeText() {
        return NOTICE_TEXT;
    }
}
