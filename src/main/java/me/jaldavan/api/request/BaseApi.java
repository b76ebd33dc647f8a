/*
 * Base class for API classes. It stores the Context given to the tasks they build and offers
 * static helpers that join the configured base URLs with a path and copy an HttpResult into an
 * ApiResult. applyResponse is what decides success for server calls, because it sets the code.
 */
package me.jaldavan.api.request;

import android.content.Context;

import me.jaldavan.app.AppFlags;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.http.HttpResult;
import me.jaldavan.util.StringUtils;

import org.json.JSONObject;

/**
 * 在线接口基类
 *
 */
public abstract class BaseApi {

    /**
     * 上下文
     */
    protected Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    /**
     * For example, code 200 with body {"newToken":"abc"} saves abc and stores the body, while code
     * 200 with both newToken and token saves no token. On any non-200 code neither the token nor
     * the JSON is touched.
     */
    public static void applyResponse(ApiResult result, HttpResult response) {
        result.setCode(response.getCode());
        result.setMessage(response.getMessage());
        if (result.isSuccess()) {
            String token;
            JSONObject json = response.getJson();
            if (json != null && json.has("newToken") && !json.has("token")) {
                token = json.optString("newToken");
                if (StringUtils.isNotEmpty(token)) {
                    UserSession.saveToken(token);
                }
            }
            if (json != null) {
                result.setJson(json.toString());
            }
        }
    }

    /**
     * 根据 path 生成线上API请求地址
     *
     * @param path 请求 URL 后续路径
     * @return 拼接后的 URL 地址
     */
    public static String buildUrl(String path) {
        // The path is appended as it is, with no separator added, for example getBaseUrl() +
        // "douban/search/book".
        return getBaseUrl() + path;
    }

    public static String buildSecureUrl(String path) {
        return getSecureBaseUrl() + path;
    }

    public static String getBaseUrl() {
        return AppFlags.getApiBaseUrl();
    }

    public static String getSecureBaseUrl() {
        return AppFlags.getWebBaseUrl();
    }

}
