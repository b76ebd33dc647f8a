/*
 * Wraps the banner-config endpoint in an ApiTask that runs without a loading indicator. The task
 * posts the shared params and lets applyResponse fill the task's result. On success it parses the
 * reply's config object with fastjson into BannerContainerLayout.BannerConfig and stores it under
 * config.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;

import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.http.HttpResult;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.ui.view.banner.BannerContainerLayout;

import org.json.JSONObject;

/**
 * 首页横幅（小黑屋、活动、占卜）配置接口
 */
@SuppressLint("StaticFieldLeak")
public class BannerApi extends BaseApi {

    public BannerApi(Context context) {
        super(context);
    }

    /**
     * 获取横幅配置，结果放在 "config"；服务器没有配置时不放
     */
    public ApiTask getBannerConfig() {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("banner/getBannerConfig.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();
                    // A reply with no JSON body or no config object leaves config unset, so
                    // callers must treat a missing entry as no configuration.
                    JSONObject config = json == null ? null : json.optJSONObject("config");
                    if (config != null) {
                        // The org.json object is turned back into text because fastjson parses
                        // from a string.
                        result.putParcelable("config", JSON.parseObject(config.toString(),
                                BannerContainerLayout.BannerConfig.class));
                    }
                }
                return result;
            }
        };
    }
}
