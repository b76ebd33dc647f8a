/*
 * Reads a saved debug proxy's host, port and enabled flag; callers get either null or an instance
 * filled once by load.
 */
package me.jaldavan.http;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 调试用 HTTP 代理设置，保存在 "ProxyConfig" 偏好里；没有设置时不使用代理
 */
public class ProxyConfig {

    String host;
    int port;
    private boolean enabled;

    private ProxyConfig() {
    }

    /**
     * 读取保存的代理设置，没有主机时返回 null
     */
    public static ProxyConfig load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ProxyConfig", Context.MODE_PRIVATE);
        String host = prefs.getString("host", null);
        // An empty host counts as unset, just like a missing one.
        if (host == null || host.length() == 0) {
            return null;
        }
        ProxyConfig config = new ProxyConfig();
        config.host = host;
        // Port falls back to 8888 and enabled to false, so a saved host alone yields a config that
        // reports itself disabled.
        config.port = prefs.getInt("port", 8888);
        config.enabled = prefs.getBoolean("enabled", false);
        return config;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
