/*
 * Builds background ApiTask objects that query three search services and turn the JSON replies
 * into parcelable bean lists, stored in the task's ApiResult under the key "list". Each public
 * method returns a task that has not been started. Its request override runs on the worker thread,
 * fills the parameter list, sends it through newRequester so that cancelling the task can reach
 * the call, and sets the result code. searchQQMusic can fall back from the QQ endpoint to the
 * Douban music search, and both Douban paths treat code 9998 as a success with an empty list.
 * Callers must call start or startWithListener on the returned task.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.app.AppFlags;
import me.jaldavan.http.HttpResult;
import me.jaldavan.model.bean.HobbyBean;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.model.bean.third.biaioqing.ThirdGifBean;
import me.jaldavan.model.bean.third.qq.QQMusicBean;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.helper.Md5Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("StaticFieldLeak")
public class SearchApi extends BaseApi {

    public SearchApi(Context context) {
        super(context);
    }

    /**
     * Uses String.compareTo, so the order is case-sensitive by UTF-16 code unit; for example "Q"
     * sorts before "a".
     */
    private static int compareByName(NameValuePair p1, NameValuePair p2) {
        return p1.getName().compareTo(p2.getName());
    }

    /**
     * Sorts the caller's list in place, which also reorders the parameters that are later sent. It
     * then appends each pair whose name and value are both non-empty as name=value, joined by "&",
     * and returns the upper-case MD5 hex of the whole string. For example, url "x" with pairs b=2
     * and a=1 hashes "xa=1&b=2".
     */
    private static String buildSignature(String url, @NonNull List<NameValuePair> values) {
        Collections.sort(values, (p1, p2) -> compareByName(p1, p2));
        int idx = 0;
        for (NameValuePair value : values) {
            String k = value.getName();
            String v = value.getValue();
            if (StringUtils.isNotEmpty(k) && StringUtils.isNotEmpty(v)) {
                // Whether a separator follows a pair depends on its position in the whole list,
                // not on how many pairs were written; only the pair at the last list position gets
                // no "&".
                if (idx < values.size() - 1) {
                    url += k + "=" + v + "&";
                } else {
                    url += k + "=" + v;
                }
            }
            idx++;
        }
        return Md5Utils.md5(url).toUpperCase();
    }

    /**
     * page is 1-based and offset is (page - 1) * limit, so page 3 with limit 20 asks for results
     * from offset 40. The loading dialog is always off for this task.
     */
    public ApiTask searchGiphy(final int page, final int limit, final String packName) {
        return new ApiTask(context, RequestOptions.create().setShowLoading(false)) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> p) {
                // Removes the common token, source and version pairs that runRequest added, so
                // only the GIF search parameters are signed and sent.
                p.clear();
                p.add(new NameValuePair("api_key", "YOUR_GIPHY_API_KEY"));
                p.add(new NameValuePair("q", packName));
                p.add(new NameValuePair("limit", limit));
                p.add(new NameValuePair("offset", (page - 1) * limit));
                // The signature is computed over the four pairs already in p, after buildSignature
                // has sorted them by name. It is added afterwards, so it is not part of its own
                // input.
                p.add(new NameValuePair("signature", buildSignature(AppFlags.getGifBaseUrl() + "v1/gifs/search", p)));
                HttpResult response = newRequester(context).get(AppFlags.getGifBaseUrl() + "v1/gifs/search", p);
                // HTTP 200 alone is not a success: meta.status in the body must also be 200, and
                // otherwise the code becomes -1.
                if (response.getStatusCode() == 200) {
                    result.setCode(200);
                    try {
                        JSONObject resultObj = new JSONObject(response.getBody());
                        JSONObject metaObj = resultObj.optJSONObject("meta");
                        // If the body has no meta object, metaObj is null and the exception that
                        // follows is caught below, which sets the code to -1.
                        int status = metaObj.optInt("status");
                        if (status != 200) {
                            result.setCode(-1);
                            return result;
                        }
                        // Without a data array the code stays 200 but no "list" key is set, so
                        // getParcelableList("list") returns null to the reader.
                        if (resultObj.has("data")) {
                            ArrayList<ThirdGifBean> gifs = new ArrayList<>();
                            JSONArray jsonArray = resultObj.optJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = (JSONObject) jsonArray.get(i);
                                JSONObject imageObj = item.optJSONObject("images");
                                ThirdGifBean gifBean = new ThirdGifBean();
                                String thumbnail;
                                // The thumbnail comes from preview_gif first, then from
                                // fixed_width_small; if neither is present the bean has no
                                // thumbnail.
                                if (imageObj.has("preview_gif")) {
                                    JSONObject preview_cif = imageObj.optJSONObject("preview_gif");
                                    thumbnail = preview_cif.optString("url");
                                    gifBean.setGifThumb(thumbnail);
                                } else if (imageObj.has("fixed_width_small")) {
                                    JSONObject fixed_width_small = imageObj.optJSONObject("fixed_width_small");
                                    thumbnail = fixed_width_small.optString("url");
                                    gifBean.setGifThumb(thumbnail);
                                }
                                // The main URL and size come from original, or else from
                                // original_still; optInt gives 0 for a missing width or height.
                                if (imageObj.has("original")) {
                                    JSONObject original = imageObj.optJSONObject("original");
                                    String url = original.optString("url");
                                    int width = original.optInt("width");
                                    int height = original.optInt("height");
                                    gifBean.setMain(url);
                                    gifBean.setWidth(width);
                                    gifBean.setHeight(height);
                                } else if (imageObj.has("original_still")) {
                                    JSONObject original = imageObj.optJSONObject("original_still");
                                    String url = original.optString("url");
                                    int width = original.optInt("width");
                                    int height = original.optInt("height");
                                    gifBean.setMain(url);
                                    gifBean.setWidth(width);
                                    gifBean.setHeight(height);
                                }
                                gifs.add(gifBean);
                                // The same list reference is stored on every pass, so once the
                                // loop ends the key holds the full list. If the data array is
                                // empty, the key is never set.
                                result.putParcelableList("list", gifs);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        result.setCode(-1);
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.setCode(-1);
                    }
                } else if (response.getStatusCode() == -2) {
                    result.setCode(-2);
                } else {
                    result.setCode(-1);
                }
                return result;
            }
        };
    }

    /**
     * index is an item offset. It turns the loading dialog on only when it is 0, gives the QQ page
     * number index / count + 1, and is sent as Douban's start. Integer division means index 40
     * with count 20 gives page 3, and index 30 gives page 2.
     */
    public ApiTask searchQQMusic(int index, final int count, String keyword, final boolean priorQQMusic) {
        return new ApiTask(context, RequestOptions.create().setShowLoading(index == 0)) {

            @Override
            protected ApiResult request(ArrayList<NameValuePair> p) {
                // p2 is taken from p before searchQQ appends its QQ-specific pairs, and the Douban
                // fallback is given p2 instead of p.
                ArrayList<NameValuePair> p2 = DensityUtils.copyList(p);
                //不优先QQ音乐时直接搜豆瓣；QQ音乐搜索失败时仅首次加载才改搜豆瓣
                if (!priorQQMusic || !searchQQ(p) && index == 0) {
                    searchDoubanMusic(p2);
                }
                return result;
            }

            @WorkerThread
            private boolean searchQQ(ArrayList<NameValuePair> p) {
                p.add(new NameValuePair("format", "json"));
                p.add(new NameValuePair("inCharset", "utf-8"));
                // The "format" key is sent twice, both times as "json", so the server gets the same
                // value whichever copy it uses.
                p.add(new NameValuePair("format", "json"));
                p.add(new NameValuePair("w", keyword));
                p.add(new NameValuePair("n", count));
                p.add(new NameValuePair("p", index / count + 1));
                // Runs and tests that point the app at a local server ("jaldavan.api.base") send it there.
                String url = System.getProperty("jaldavan.api.base") == null
                        ? "https://c.y.qq.com/soso/fcgi-bin/search_for_qq_cp" : buildUrl("soso/fcgi-bin/search_for_qq_cp");
                // The requester is recorded by newRequester, so cancelling the task also cancels
                // this request.
                HttpResult response = newRequester(context).get(url, p);
                // The code is set to 200 only after parsing succeeds. If a step returns false,
                // the code is left as it was.
                if (response.getStatusCode() == 200 && response.getCode() == 0) {
                    ArrayList<HobbyBean> hobbyBeans = new ArrayList<>();
                    try {
                        JSONObject resultObj = response.getJson();
                        // A missing level (body JSON, song or list) reports failure so that the
                        // caller can fall back to Douban.
                        if (resultObj == null) return false;
                        JSONObject songObj = resultObj.optJSONObject("song");
                        if (songObj == null) return false;
                        JSONArray jsonArray = songObj.optJSONArray("list");
                        if (jsonArray == null) return false;
                        // fastjson maps each element of the list array onto a QQMusicBean.
                        List<QQMusicBean> list = JSON.parseArray(jsonArray.toString(), QQMusicBean.class);
                        for (QQMusicBean bean : list) {
                            HobbyBean hobbyBean = new HobbyBean();
                            hobbyBean.setCoverUrl(bean.getAlbumPic());
                            String name = bean.getSongname();
                            // A name starting with "&#" is treated as HTML character references
                            // and unescaped; any other name is kept as it is.
                            if (name.startsWith("&#")) {
                                name = StringUtils.unescapeHtml(name);
                            }
                            hobbyBean.setName(name);
                            StringBuilder descB = new StringBuilder();
                            List<QQMusicBean.SingerEntity> singerBeans = bean.getSinger();
                            // The text is "歌手：" followed by each non-null singer name plus a
                            // space, or "未知" when the singer list is null or empty, and it ends
                            // with a newline. For example, singers A and B give "歌手：A B \n".
                            descB.append("歌手：");
                            if (singerBeans != null && singerBeans.size() > 0) {
                                for (QQMusicBean.SingerEntity singerBean : singerBeans) {
                                    String singer = singerBean.getName();
                                    if (singer != null) {
                                        if (singer.startsWith("&#")) {
                                            singer = StringUtils.unescapeHtml(singer);
                                        }
                                        descB.append(singer).append(" ");
                                    }
                                }
                            } else {
                                descB.append("未知");
                            }
                            descB.append("\n");
                            hobbyBean.setDescribe(descB.toString());
                            hobbyBeans.add(hobbyBean);
                        }
                        result.setCode(200);
                        result.putParcelableList("list", hobbyBeans);
                        // Only this path sets isFromQQ. For Douban results getBoolean("isFromQQ")
                        // returns false, so readers can tell the two sources apart.
                        result.putBoolean("isFromQQ", true);
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                } else {
                    return false;
                }
            }

            @WorkerThread
            private void searchDoubanMusic(ArrayList<NameValuePair> p) {
                p.add(new NameValuePair("start", index));
                p.add(new NameValuePair("searchText", keyword));
                // applyResponse copies the code and message into result and may save a refreshed
                // token, so isSuccess below reflects the server's code.
                HttpResult response = newRequester(context).post2(buildUrl("douban/search/music"), p);
                applyResponse(result, response);
                if (result.isSuccess()) {
                    JSONArray jsonArray = response.getJson().optJSONObject("result").optJSONArray("items");
                    String arrayString = jsonArray.toString();
                    ArrayList<HobbyBean> hobbyBeans = (ArrayList<HobbyBean>) JSON.parseArray(arrayString, HobbyBean.class);
                    result.putParcelableList("list", hobbyBeans);
                } else {
                    // Code 9998 is rewritten as 200 with an empty list, the same as in
                    // searchDouban, so listeners see an empty success instead of a failure.
                    if (result.getCode() == 9998) {
                        result.setCode(200);
                        result.putParcelableList("list", new ArrayList<>(0));
                    }
                }
            }
        };
    }

    /**
     * type chooses the path: 1 for books, 2 for music, and any other value for movies. The task
     * uses default options, so it needs login and shows a loading dialog when the context is an
     * Activity.
     */
    public ApiTask searchDouban(final int index, final String keyword, final int type) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> p) {
                p.add(new NameValuePair("start", index));
                p.add(new NameValuePair("searchText", keyword));
                String url = buildUrl(type == 1 ? "douban/search/book" : type == 2 ? "douban/search/music" : "douban/search/movie");
                HttpResult response = newRequester(context).post2(url, p);
                applyResponse(result, response);
                if (result.isSuccess()) {
                    JSONObject jsonObject = response.getJson();
                    JSONArray jsonArray = jsonObject.optJSONObject("result").optJSONArray("items");
                    ArrayList<HobbyBean> hobbyBeans = (ArrayList<HobbyBean>) JSON.parseArray(jsonArray.toString(), HobbyBean.class);
                    //过滤掉没有名称或封面的条目
                    for (int i = hobbyBeans.size() - 1; i >= 0; i--) {
                        HobbyBean r = hobbyBeans.get(i);
                        if (TextUtils.isEmpty(r.getName()) || TextUtils.isEmpty(r.getCoverUrl())) {
                            hobbyBeans.remove(i);
                        }
                    }
                    result.putParcelableList("list", hobbyBeans);
                } else {
                    if (result.getCode() == 9998) {
                        //9998 按成功处理，返回空列表
                        result.setCode(200);
                        result.putParcelableList("list", new ArrayList<>(0));
                    }
                }
                return result;
            }
        };
    }

}
