/*
 * Keeps the user's setting flags in one SettingConfigBean held in memory and stored as JSON under
 * the "config" key of the "Settings" preferences. getConfig loads the bean once and falls back to
 * a new default bean when nothing is stored. Every setter changes the cached bean and then writes
 * the whole bean back through persist.
 */
package me.jaldavan.app;

import com.alibaba.fastjson.JSON;

import me.jaldavan.model.bean.SettingConfigBean;
import me.jaldavan.util.PrefsUtils;

public class SettingsManager {

    private static SettingConfigBean cachedConfig;

    public static SettingConfigBean getConfig() {
        if (cachedConfig == null) {
            cachedConfig = loadConfig();
            if (cachedConfig == null) {
                cachedConfig = new SettingConfigBean();
            }
        }
        return cachedConfig;
    }

    /**
     * A null config is ignored, which leaves both the cache and the stored JSON unchanged.
     */
    public static void saveConfig(SettingConfigBean config) {
        if (config != null) {
            cachedConfig = config;

            PrefsUtils.putString("Settings", "config", JSON.toJSONString(config));
        }
    }

    public static void setSystemNotify(boolean isEnable) {
        getConfig().setEnableSystemNotify(isEnable);
        persist();
    }

    /**
     * Reads straight from preferences without touching the cached copy. It may return null when
     * nothing is stored, and getConfig handles that case.
     */
    public static SettingConfigBean loadConfig() {
        return PrefsUtils.getObject("Settings", "config", SettingConfigBean.class);
    }

    public static void setCommunityNotify(boolean isEnable) {
        getConfig().setEnableCommunityNotify(isEnable);
        persist();
    }

    public static void setLoadSmallImage2(boolean isSmallImage2) {
        getConfig().setLoadSmallImage(isSmallImage2);
        persist();
    }

    public static boolean isSystemNotify() {
        return getConfig().isEnableSystemNotify();
    }


    /**
     * 心形通知
     */
    public static void setHeartNotify(boolean isEnable) {
        getConfig().setEnableHeartNotify(isEnable);
        persist();
    }

    public static boolean isCommunityNotify() {
        return getConfig().isEnableCommunityNotify();
    }

    public static void setChatNotify(boolean isEnable) {
        getConfig().setEnableChatNotify(isEnable);
        persist();
    }

    public static boolean isLoadSmallImage2() {
        return getConfig().isLoadSmallImage();
    }

    /**
     * 心形通知
     */
    public static boolean isHeartNotify() {
        return getConfig().isEnableHeartNotify();
    }

    public static boolean isChatNotify() {
        return getConfig().isEnableChatNotify();
    }

    /**
     * Saving the cached bean itself keeps memory and preferences in step after each setter.
     */
    private static void persist() {
        saveConfig(getConfig());
    }
}
