/*
 * Builds request tasks for the category screen: one fetches the category list and one fetches the
 * users of a category. Each method returns an ApiTask that the caller must start, and the network
 * work happens in its request override. Each request posts to an endpoint and copies the response
 * status into result. On success it parses a JSON array with fastjson into beans and stores them
 * in result under "data". The category task also keeps the raw list JSON in CacheManager under
 * CategoryFragment's cache key.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.http.HttpResult;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.model.bean.discover.CarefullyCategoryBean;
import me.jaldavan.ui.fragment.CategoryFragment;
import me.jaldavan.util.DensityUtils;

import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class ClassApi extends BaseApi {

	public ClassApi(Context context) {
		super(context);
	}

	/**
	 * 获取分类的列表
	 */
	public ApiTask getClassList() {
		// Both tasks here run without the loading indicator.
		RequestOptions options = RequestOptions.create().setShowLoading(false);
		return new ApiTask(context, options) {

			@Override
			protected ApiResult request(ArrayList<NameValuePair> params) {
				HttpResult res = newRequester(context).post(buildUrl("userClass/getClassList.json"), params);
				// result gets its status from the response before isSuccess is checked, so a
				// failed post returns with no "data" entry and leaves the cache alone.
				applyResponse(result, res);

				if (result.isSuccess()) {
					JSONObject data = res.getJson();

					if (data.has("list")) {
						// The raw array text is kept so that the same string can go to the cache
						// below.
						String json = data.optJSONArray("list").toString();
						List<CarefullyCategoryBean> list = JSON.parseArray(json, CarefullyCategoryBean.class);
						result.putParcelableList("data", DensityUtils.toArrayList(list));
						CacheManager.getInstance().putString(CategoryFragment.cacheKey(), json);
					} else {
						// A successful reply without "list" deletes the cached copy, so a later
						// read of that key finds nothing rather than an older list.
						CacheManager.getInstance().remove(CategoryFragment.cacheKey());
					}
				}

				return result;
			}
		};
	}

	/**
	 * 获取此列表里面的用户
	 *
	 * @param classId classId
	 */
	public ApiTask getUserList(int classId) {
		RequestOptions options = RequestOptions.create().setShowLoading(false);
		return new ApiTask(context, options) {

			@Override
			protected ApiResult request(ArrayList<NameValuePair> params) {
				// These go into the params list handed in by the task, so the size of 5 is fixed
				// for every call.
				params.add(new NameValuePair("classId", classId));
				params.add(new NameValuePair("size", 5));

				HttpResult res = newRequester(context).post(buildUrl("userClass/getUserList.json"), params);
				applyResponse(result, res);

				if (result.isSuccess()) {
					JSONObject data = res.getJson();

					// When "users" is absent the task still succeeds, but result has no "data"
					// entry.
					if (data.has("users")) {
						String users = data.optJSONArray("users").toString();
						List<User> list = JSON.parseArray(users, User.class);
						result.putParcelableList("data", DensityUtils.toArrayList(list));
					}
				}

				return result;
			}
		};
	}
}
