/*
 * User notification and display settings, serialized with fastjson. The four notification flags
 * map to their own JSON keys through annotations on both the getter and the setter. loadSmallImage
 * is kept in a free-form extend object under "isLoadSmallImage". setExtend copies that key into
 * the field, and getExtend writes the field back before returning the object, so the two stay in
 * step.
 */
package me.jaldavan.model.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * 用户配置
 */
public class SettingConfigBean {

    /**
     * The four notification flags default to true, so any key absent from the input leaves its
     * notification enabled.
     */
    private boolean enableCommunityNotify = true;//论坛消息
    private boolean enableSystemNotify = true;//系统消息
    private boolean enableHeartNotify = true;//心跳消息
    private boolean enableChatNotify = true;//聊天消息
    private JSONObject extend;//拓展类
    private boolean loadSmallImage;//是否加载小图

    /**
     * The same name is placed on the getter and the setter, so one JSON key is both read and
     * written for each flag.
     */
    @JSONField(name = "forumCommentNotification")
    public boolean isEnableCommunityNotify() {
        return enableCommunityNotify;
    }

    @JSONField(name = "forumCommentNotification")
    public SettingConfigBean setEnableCommunityNotify(boolean enableCommunityNotify) {
        this.enableCommunityNotify = enableCommunityNotify;
        return this;
    }

    @JSONField(name = "systemNotification")
    public boolean isEnableSystemNotify() {
        return enableSystemNotify;
    }

    @JSONField(name = "systemNotification")
    public SettingConfigBean setEnableSystemNotify(boolean enableSystemNotify) {
        this.enableSystemNotify = enableSystemNotify;
        return this;
    }

    @JSONField(name = "heartNotification")
    public boolean isEnableHeartNotify() {
        return enableHeartNotify;
    }

    @JSONField(name = "heartNotification")
    public SettingConfigBean setEnableHeartNotify(boolean enableHeartNotify) {
        this.enableHeartNotify = enableHeartNotify;
        return this;
    }

    @JSONField(name = "chatNotification")
    public boolean isEnableChatNotify() {
        return enableChatNotify;
    }

    @JSONField(name = "chatNotification")
    public SettingConfigBean setEnableChatNotify(boolean enableChatNotify) {
        this.enableChatNotify = enableChatNotify;
        return this;
    }

    public JSONObject getExtend() {
        // The object is created lazily, so this never returns null.
        if (extend == null) {
            extend = new JSONObject();
        }
        // The current flag is written on every call, overwriting any stored "isLoadSmallImage". A
        // later setLoadSmallImage is therefore reflected the next time extend is read.
        extend.put("isLoadSmallImage", isLoadSmallImage());
        return extend;
    }

    public SettingConfigBean setExtend(String extend) {
        // The text is parsed into an object, replacing the previous extend entirely.
        this.extend = JSON.parseObject(extend);
        if (this.extend != null) {
            // getBooleanValue gives false when the key is missing. If parsing yields null,
            // loadSmallImage keeps its previous value.
            setLoadSmallImage(this.extend.getBooleanValue("isLoadSmallImage"));
        }
        return this;
    }

    public boolean isLoadSmallImage() {
        return loadSmallImage;
    }

    public SettingConfigBean setLoadSmallImage(boolean loadSmallImage) {
        this.loadSmallImage = loadSmallImage;
        return this;
    }

    @Override
    public String toString() {
        return "SettingConfigBean{" +
                "enableCommunityNotify=" + enableCommunityNotify +
                ", enableSystemNotify=" + enableSystemNotify +
                ", enableHeartNotify=" + enableHeartNotify +
                ", enableChatNotify=" + enableChatNotify +
                ", extend=" + extend +
                ", loadSmallImage=" + loadSmallImage +
                '}';
    }
}
