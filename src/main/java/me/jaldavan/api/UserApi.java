/*
 * Wraps the server's user, login, profile, media-upload, gift and list endpoints as ApiTask
 * objects for the UI to run. Each public method captures its arguments and returns an anonymous
 * ApiTask. That task's request() fills the given params list and posts or uploads to a path
 * resolved by buildUrl. It then hands the HttpResult to applyResponse to fill the task's result,
 * and on success parses the JSON body with fastjson or org.json into beans stored in the result
 * under string keys. Many calls also write back to shared UserSession state (the cached User, the
 * RegStep, the token or the uid), and login-like calls finish by notifying LoginNotifier and
 * starting a client-config task. setHeart, loginByCode and loginByPassword already act when
 * called; every other method does its work only inside request().
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.jaldavan.App;
import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.component.video.encode.VideoFrameExtractor;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.http.HttpResult;
import me.jaldavan.http.ProgressListener;
import me.jaldavan.model.bean.CarBean;
import me.jaldavan.model.bean.DegreeBean;
import me.jaldavan.model.bean.GiftBean;
import me.jaldavan.model.bean.GiverBean;
import me.jaldavan.model.bean.HobbyBean;
import me.jaldavan.model.bean.HouseBean;
import me.jaldavan.model.bean.MateStandardBean;
import me.jaldavan.model.bean.PassportBean;
import me.jaldavan.model.bean.RegStep;
import me.jaldavan.model.bean.SampleLabelBean;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.event.UserFilterEvent;
import me.jaldavan.service.audio.VoiceRecorder;
import me.jaldavan.ui.fragment.RecommendFragment;
import me.jaldavan.util.BitmapUtils;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.FileUtils;
import me.jaldavan.util.StringUtils;
import me.jaldavan.util.analytics.EventTracker;
import me.jaldavan.util.helper.Md5Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The lint suppression covers the anonymous ApiTask subclasses below, which keep a reference to
 * the enclosing UserApi and use its context when they run.
 */
@SuppressLint("StaticFieldLeak")
public class UserApi extends BaseApi {

    /**
     * The context handed to BaseApi is the one every task below is built with and passes to
     * newRequester; a few places use App.appContext instead, such as refreshAfterLogin, the heart
     * tracking and the voice and video cache paths.
     */
    public UserApi(Context context) {
        super(context);
    }

    /**
     * Shared by loginByCode (type 1) and loginByPassword (type 2), and run without a logged-in
     * session. Type 1 sends only the code and never touches password, so password may be null
     * there; any other type hashes password and ignores code. On success the token, user, uid and
     * registration step are stored in UserSession, the user and step are returned as parcelables,
     * the login kind is tracked and refreshAfterLogin fires.
     */
    private ApiTask login(final String phone, final int type, final String code, final String password) {
        final RequestOptions options = RequestOptions.create().setNeedLogin(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("phone", phone));
                params.add(new NameValuePair("type", "" + type));
                if (type == 1) {
                    params.add(new NameValuePair("code", code));
                } else {
                    // The password is lowercased before hashing, so "Secret" and "secret" produce
                    // the same value, and the digest from Md5Utils is lowercased again before it
                    // is sent.
                    String pwd = Md5Utils.md5(password.toLowerCase(), 32);
                    params.add(new NameValuePair("password", pwd.toLowerCase()));
                }
                // By now params holds phone, the type as a decimal string, and either code or
                // password, never both.
                HttpResult httpResult = newRequester(context).post(buildUrl("passport/login.json"), params);
                applyResponse(result, httpResult);
                // Success is judged on httpResult here, as in getUserStep, deleteVoice and
                // checkAccount, while most other tasks ask result after applyResponse.
                if (httpResult.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    // The token is saved before the user and step, which follow in that order.
                    UserSession.saveToken(jo.optString("token"));
                    // The user object goes to UserSession.loadUser as JSON text; only a non-null
                    // User updates the stored uid, but the result receives the user either way.
                    User user = UserSession.loadUser(jo.optJSONObject("user").toString());
                    if (user != null) {
                        UserSession.setUid(user.getUid());
                    }
                    // The step is parsed with fastjson from the nested "step" object and replaces
                    // the stored RegStep.
                    RegStep step = JSON.parseObject(jo.optJSONObject("step").toString(), RegStep.class);
                    UserSession.saveRegStep(step);
                    result.putParcelable("user", user);
                    result.putParcelable("step", step);
                    // Analytics distinguishes the two login kinds with the same type test that
                    // chose the request parameters.
                    if (type == 1) {
                        EventTracker.trackLoginByCode(context);
                    } else {
                        EventTracker.trackLoginByPassword(context);
                    }
                    // Runs only after token, user and step are stored, so the login notification
                    // and the config refresh happen with the new session already in place.
                    refreshAfterLogin();
                }
                return result;
            }
        };
    }

    /**
     * 登录成功后通知并重新拉取客户端配置
     */
    private void refreshAfterLogin() {
        // Called from both login and getUserStep. Listeners are told first; then a fresh AppApi
        // built on App.appContext requests the client config and is started at once, independent
        // of the calling task's own context.
        LoginNotifier.notifyLogin();
        new AppApi(App.appContext).getClientConfig(false).start();
    }

    //=============================APP相关===============================
    public ApiTask fetchDegreeConfig() {
        // Built with the plain constructor, without RequestOptions, unlike the list reads below
        // that pass options.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("common/getDegreeConfig.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    // "hasAutoVerify" is put only when the key is present, so callers must treat
                    // its absence on its own. A value of 1 gives true, 0 gives false, and a
                    // non-numeric value falls back to 1 through optInt and so also gives true.
                    if (jo.has("txOpenInvokePermission")) {
                        int authInvokeType = jo.optInt("txOpenInvokePermission", 1);
                        boolean hasAutoVerify = authInvokeType == 1;
                        result.putBoolean("hasAutoVerify", hasAutoVerify);
                    }
                }
                return result;
            }
        };
    }


    //=============================资料/数据相关===============================
    public ApiTask getLabels(final int type) {
        // The loading indicator is off. Type selects the label catalogue: 1 tour, 2 food, 3 pet,
        // and 0 or any other value sports, the same mapping saveLabels uses when writing.
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                String url;
                switch (type) {
                    case 1:
                        url = "user/getTourLabels.json";
                        break;
                    case 2:
                        url = "user/getDeliciousFoodLabels.json";
                        break;
                    case 3:
                        url = "user/getPetLabels.json";
                        break;
                    default:
                        url = "user/getSportLabels.json";
                }
                HttpResult httpResult = newRequester(context).post(buildUrl(url), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    // "labels" is filled only when the body has "list"; otherwise the result
                    // carries no labels key at all.
                    if (jo.has("list")) {
                        JSONArray ja = jo.optJSONArray("list");
                        ArrayList<SampleLabelBean> labels = new ArrayList<>();
                        try {
                            // Each entry is either a plain string, added as a normal label, or a
                            // group object, added as a header label (flag true) followed by one
                            // normal label per value. Example: ["a",
                            // {"type":"G","values":["x","y"]}] yields a, G as header, x, y in that
                            // order. Entries of any other kind are skipped.
                            for (int i = 0; i < ja.length(); i++) {
                                Object obj = ja.get(i);
                                if (obj instanceof String) {
                                    labels.add(new SampleLabelBean(false, (String) obj));
                                } else if (obj instanceof JSONObject) {
                                    // This local type is the group name read from the entry and
                                    // shadows the method's int type inside this block.
                                    String type = ((JSONObject) obj).optString("type");
                                    labels.add(new SampleLabelBean(true, type));
                                    List<String> sublist = JSON.parseArray(((JSONObject) obj).optJSONArray("values").toString(), String.class);
                                    for (String s : sublist) {
                                        labels.add(new SampleLabelBean(false, s));
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The list is stored even when empty, as long as "list" was present.
                        result.putParcelableList("labels", labels);
                    }
                }
                return result;
            }
        };
    }

    public ApiTask getUserList(final int page, final int size) {
        // Page and size are passed as ints rather than strings, and the loading indicator is
        // turned off.
        RequestOptions options = RequestOptions.create();
        options.setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("page", page));
                params.add(new NameValuePair("size", size));
                HttpResult httpResult = newRequester(context).post(buildUrl("arithmetic/getUserListV2.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    //暂时只缓存首页首次进入的推荐列表,其他情况下不建立缓存
                    if (jo.has("userList")) {
                        // The raw array text is kept so the cache can store it unchanged, and the
                        // same text is parsed into User objects for the result.
                        String json = jo.optJSONArray("userList").toString();
                        List<User> userList = JSON.parseArray(json, User.class);
                        result.putParcelableList("users", DensityUtils.toSerializableList(userList));
                        // Only page 0 is cached, under the key from
                        // RecommendFragment.getCacheKey(). If page 0 comes back without
                        // "userList", the stale cache entry is removed.
                        if (page == 0) {
                            CacheManager.getInstance().putString(RecommendFragment.getCacheKey(), json);
                        }
                    } else if (page == 0) {
                        CacheManager.getInstance().remove(RecommendFragment.getCacheKey());
                    }
                }
                return result;
            }
        };
    }

    /**
     * Type selects both the list and the heart state stamped on each user: 0 loads getHeartMeList
     * with state 2, 2 loads getMeHeartList with state 1, 1 loads getHeartList with state 3, and
     * any other value loads getHeartList and leaves the parsed state alone. Paging is time based
     * with a fixed page size of 20.
     */
    public ApiTask getHeartList(final int type, final long time, final boolean isPageDown) {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // The same time value goes out as pageDownTime when paging down and as pageUpTime
                // otherwise; only one of the two is ever present.
                if (isPageDown) {
                    params.add(new NameValuePair("pageDownTime", "" + time));
                } else {
                    params.add(new NameValuePair("pageUpTime", "" + time));
                }
                String url = buildUrl("user/getHeartList.json");
                if (type == 2) {//获取我心动的
                    url = buildUrl("user/getMeHeartList.json");
                } else if (type == 0) {//获取心动我的列表
                    url = buildUrl("user/getHeartMeList.json");
                }
                params.add(new NameValuePair("pageSize", "20"));
                HttpResult httpResult = newRequester(context).post(url, params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo.has("userList")) {
                        List<User> userList = JSON.parseArray(jo.optJSONArray("userList").toString(), User.class);
                        for (User user : userList) {
                            // The state is written after parsing, overriding any heart state
                            // fastjson read into these users.
                            if (type == 1) {
                                user.setHeartState(3);
                            } else if (type == 2) {//我心动的
                                user.setHeartState(1);
                            } else if (type == 0) {//心动我的
                                user.setHeartState(2);
                            }
                        }
                        result.putParcelableList("users", DensityUtils.toSerializableList(userList));
                    }
                }
                return result;
            }
        };
    }

    /**
     * Works without login and caches every successful list under the caller's key, not only the
     * first page as getUserList does. A success without "userList" deletes that key, so the cache
     * does not keep an older list.
     */
    public ApiTask getPreviewList(final int sex, final String key) {
        RequestOptions options = RequestOptions.create()
                .setShowLoading(false).setNeedLogin(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // sex is sent as its decimal string.
                params.add(new NameValuePair("sex", "" + sex));
                HttpResult httpResult = newRequester(context).post(buildUrl("arithmetic/getPreviewListV2.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo.has("userList")) {
                        String json = jo.optJSONArray("userList").toString();
                        List<User> userList = JSON.parseArray(json, User.class);
                        result.putParcelableList("users", DensityUtils.toSerializableList(userList));
                        CacheManager.getInstance().putString(key, json);
                    } else {
                        CacheManager.getInstance().remove(key);
                    }
                }
                return result;
            }
        };
    }

    /**
     * Each label becomes {"name": ...} in a JSON array sent as "jsonData"; the endpoint follows
     * the getLabels mapping. On success the user's list for that category is replaced by the
     * server's HobbyBean list and the user is saved. A type other than 0 to 3 posts to the sports
     * endpoint but matches no case below, so the cached user is saved without change.
     */
    public ApiTask saveLabels(final int type, final List<SampleLabelBean> labelList) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                JSONArray ja = new JSONArray();
                for (SampleLabelBean label : labelList) {
                    JSONObject jo = new JSONObject();
                    // If put throws, that label is left out and the others are still sent.
                    try {
                        jo.put("name", label.getName());
                        ja.put(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                params.add(new NameValuePair("jsonData", ja.toString()));
                String url;
                switch (type) {
                    case 1:
                        url = "user/setTravels.json";
                        break;
                    case 2:
                        url = "user/setDeliciousFoods.json";
                        break;
                    case 3:
                        url = "user/setPets.json";
                        break;
                    default:
                        url = "user/setSports.json";
                }
                HttpResult httpResult = newRequester(context).post(buildUrl(url), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    // Without a cached user the local update is skipped; the result still reflects
                    // the server's answer.
                    User user = UserSession.getUser();
                    if (user != null) {
                        switch (type) {
                            case 0:
                                user.setMySportList(JSON.parseArray(jo.optJSONArray("mySportList").toString(), HobbyBean.class));
                                break;
                            case 1:
                                user.setMyTravelList(JSON.parseArray(jo.optJSONArray("myTravelList").toString(), HobbyBean.class));
                                break;
                            case 2:
                                user.setMyDeliciousFoodList(JSON.parseArray(jo.optJSONArray("myDeliciousFoodList").toString(), HobbyBean.class));
                                break;
                            case 3:
                                user.setMyPetList(JSON.parseArray(jo.optJSONArray("myPetList").toString(), HobbyBean.class));
                                break;
                        }
                        UserSession.saveUser(user);
                    }
                }
                return result;
            }
        };
    }

    /**
     * 黑名单列表
     */
    public ApiTask getBlacklist(final long time, final boolean isPageDown) {
        // Same time-paging contract as getHeartList: one of pageDownTime or pageUpTime, page size
        // 20, and users under "users" only when the body has "userList".
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                if (isPageDown) {
                    params.add(new NameValuePair("pageDownTime", "" + time));
                } else {
                    params.add(new NameValuePair("pageUpTime", "" + time));
                }
                params.add(new NameValuePair("pageSize", "20"));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/getBlacklist.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo.has("userList")) {
                        List<User> userList = JSON.parseArray(jo.optJSONArray("userList").toString(), User.class);
                        result.putParcelableList("users", DensityUtils.toSerializableList(userList));
                    }
                }
                return result;
            }
        };
    }

    /**
     * 添加黑名单
     */
    public ApiTask addBlacklist(final String uid) {
        // Only the status from applyResponse comes back and no local state changes;
        // cancelBlacklist is the reverse call.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("destUid", uid));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/addBlacklist.json"), params);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * The score is sent as a string and echoed into the result only on success, while the
     * submission is tracked whether or not the call succeeded.
     */
    public ApiTask addFaceScore(final String uid, final int score) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("destUid", uid));
                params.add(new NameValuePair("score", "" + score));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/addFaceScore.json"), params);
                applyResponse(result, httpResult);
                EventTracker.trackCommitFaceScore(context);
                if (result.isSuccess()) {
                    result.putInt("score", score);
                }
                return result;
            }
        };
    }

    /**
     * 举报(附带图片和描述)
     */
    public ApiTask reportUserWithPictures(final String uid, final int reason, final List<PictureMedia> pictures, final String description) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("destUid", uid));
                params.add(new NameValuePair("reason", "" + reason));
                params.add(new NameValuePair("description", description));
                // Every picture is sent by its compressed path under the same field name "file";
                // uid, reason and description go as plain parameters.
                List<NameValuePair> fileParams = new ArrayList<>(pictures.size());
                for (PictureMedia media : pictures) {
                    fileParams.add(new NameValuePair("file", media.getCompressPath()));
                }
                // The progress callback is empty, so upload progress of a report is not shown
                // anywhere.
                HttpResult httpResult = newRequester(context).upload(buildUrl("user/v2/addReport.json"), params, fileParams, progress -> {
                });
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * 上传图片接口(上传完成后更新本地数据)
     *
     * @param path         文件本地路径, 如果使用内部存储文件, 请使用绝对路径
     * @param type         上传图片的类型，1、3=头像，2=相册照片
     * @param showLoading  是否显示加载框
     * @param loadListener 加载回调监听
     * @return ApiTask请求
     */
    public ApiTask uploadImage(final String path, final int type, final boolean showLoading, final ProgressListener loadListener) {
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // Only one file goes up here, through the single-pair upload overload, and its
                // progress goes to loadListener.
                NameValuePair nvp = new NameValuePair("file", path);
                params.add(new NameValuePair("type", String.valueOf(type)));
                HttpResult httpResult = newRequester(context).upload(buildUrl("upload/file.json"), params, nvp, loadListener);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo != null) {
                        String url = "";
                        // Types 1 and 3 both replace the avatar URL on the cached user and track a
                        // successful upload; only type 1 is tracked on failure below.
                        if (type == 1 || type == 3) {
                            User user = UserSession.getUser();
                            url = jo.optString("url");
                            user.setImgUrl(url);
                            UserSession.saveUser(user);
                            //打点
                            EventTracker.trackPortraitUpload(context, true);
                        } else if (type == 2) {
                            User user = UserSession.getUser();
                            List<String> photosList = user.getPhotosList();
                            // For album photos the server returns the full list. The new URL is
                            // found by removing the old local URLs from it: local [a, b] and
                            // server [a, b, c] leave [c], so url is c. If more or fewer than one
                            // remain, url stays empty and no cache copy is made. With no local
                            // list, the server list must hold exactly one entry.
                            ArrayList<String> destPhotosList = (ArrayList<String>) JSON.parseArray(jo.optJSONArray("photosList").toString(), String.class);
                            if (photosList == null) {
                                if (destPhotosList != null && destPhotosList.size() == 1) {
                                    url = destPhotosList.get(0);
                                }
                            } else {
                                if (destPhotosList != null) {
                                    List<String> copyList = DensityUtils.toSerializableList(destPhotosList);
                                    copyList.removeAll(photosList);
                                    if (copyList.size() == 1) {
                                        url = copyList.get(0);
                                    }
                                }
                            }
                            // The server list replaces the local one whether or not a single new
                            // URL was found.
                            user.setPhotosList(destPhotosList);
                            UserSession.saveUser(user);
                        }
                        // The uploaded local file is passed to FileUtils.saveFileToCache together
                        // with the returned URL; an empty url skips this step.
                        if (!TextUtils.isEmpty(url)) {
                            FileUtils.saveFileToCache(context, url, new File(path), true);
                        }
                    }
                } else {
                    if (type == 1) {
                        //打点
                        EventTracker.trackPortraitUpload(context, false);
                    }
                }
                return result;
            }
        };
    }

    /**
     * A voice recording is uploaded with the recorder's sample rate and a duration, and on success
     * the cached user's voice path is updated and the local file moved into the cache.
     */
    public ApiTask uploadVoice(final String path, final long duration) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // Unlike uploadImage this uses the list overload of upload with a null progress
                // listener.
                ArrayList<NameValuePair> fileParams = new ArrayList<>();
                fileParams.add(new NameValuePair("file", path));
                // The reported rate is the recorder's, from VoiceRecorder.getSampleRate(false),
                // not read from the file itself.
                params.add(new NameValuePair("rate", String.valueOf(VoiceRecorder.getSampleRate(false))));
                //duration<=0时根据文件获取时长
                if (duration > 0) {
                    params.add(new NameValuePair("duration", duration));
                } else {//获取不到时长则返回失败
                    VideoFrameExtractor extractor = null;
                    try {
                        extractor = new VideoFrameExtractor(path);
                        params.add(new NameValuePair("duration", extractor.readDuration()));
                        // The extractor is released in finally, also when readDuration throws.
                    } catch (Exception e) {
                        e.printStackTrace();
                        // When the duration cannot be read, the task ends before any upload: a
                        // local HttpResult with code -1 and a message is applied, so the caller
                        // sees an ordinary failure.
                        HttpResult httpResult = new HttpResult();
                        httpResult.setCode(-1);
                        httpResult.setMessage("音频文件处理失败");
                        applyResponse(result, httpResult);
                        return result;
                    } finally {
                        if (extractor != null) extractor.release();
                    }
                }
                HttpResult httpResult = newRequester(context).upload(buildUrl("user/uploadVoice.json"), params, fileParams, null);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo != null) {
                        User user = UserSession.getUser();
                        // The new voice location comes from the returned user object; when it is
                        // empty, the local user and the recording file are left as they are.
                        JSONObject userObj = jo.optJSONObject("user");
                        if (user != null) {
                            String voicePath = userObj.optString("voice");
                            if (!TextUtils.isEmpty(voicePath)) {
                                user.setVoice(voicePath);
                                UserSession.saveUser(user);
                                // The recording is moved to the cache path that CacheUtil derives
                                // from the server's voice path, after the user was saved with that
                                // path.
                                File newFile = new File(CacheUtil.getCacheFile(App.appContext, voicePath));
                                FileUtils.renameFile(new File(path), newFile);
                            }
                        }
                    }
                }
                return result;
            }
        };
    }

    /**
     * 检测验证码是否有效
     */
    public ApiTask checkCode(final String mobile, final String code) {
        // Runs without a login session; only the status comes back and nothing is stored.
        RequestOptions options = RequestOptions.create().setNeedLogin(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("phone", mobile));
                params.add(new NameValuePair("code", code));
                HttpResult httpResult = newRequester(context).post(buildUrl("passport/checkCode.json"), params);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * 账号申诉
     */
    public ApiTask setAccountAppeal(final String uid, final String phone, final String newPhone, final String name
            , final String idCard, final int idCardType, final String file1, final String file2) {
        // The task cannot be cancelled and needs no login. The two documents are optional: each is
        // attached under "file" only when FileUtils.isEmptyPath reports a non-empty path.
        RequestOptions options = RequestOptions.create().setCancelable(false).setNeedLogin(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                ArrayList<NameValuePair> fileParams = new ArrayList<>();
                if (!FileUtils.isEmptyPath(file1)) {
                    fileParams.add(new NameValuePair("file", file1));
                }
                if (!FileUtils.isEmptyPath(file2)) {
                    fileParams.add(new NameValuePair("file", file2));
                }
                params.add(new NameValuePair("uid", uid));
                // The id card type index is sent plus one, so 0 goes out as 1 and 1 as 2;
                // setOverseasCertificate applies the same shift.
                params.add(new NameValuePair("idCardType", String.valueOf(idCardType + 1)));
                params.add(new NameValuePair("idCard", idCard));
                params.add(new NameValuePair("phone", phone));
                params.add(new NameValuePair("newPhone", newPhone));
                params.add(new NameValuePair("name", name));
                HttpResult httpResult = newRequester(context).upload(buildUrl("passport/setAccountAppeal.json")
                        , params, fileParams, null);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    // After success both paths are passed to FileUtils.ensureCacheFile, including
                    // one that may not have been attached.
                    FileUtils.ensureCacheFile(new File(file1));
                    FileUtils.ensureCacheFile(new File(file2));
                }
                return result;
            }
        };
    }

    /**
     * 提交身份证信息
     */
    public ApiTask updateIdCard(final String name, final String idCard, final boolean isAuthDegree
            , final boolean isAuthOffer) {
        // The verification type is a comma list: degree adds "1", offer adds "2". Both give "1,2,"
        // trimmed to "1,2"; only offer gives "2"; neither gives an empty string, which is still
        // sent.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("name", name));
                params.add(new NameValuePair("idCard", idCard));
                StringBuilder sb = new StringBuilder();
                if (isAuthDegree) {
                    //认证提交,埋点
                    sb.append("1,");
                    EventTracker.trackDegreeAuthWithId(context);
                }
                if (isAuthOffer) {
                    sb.append("2,");
                }
                if (sb.length() > 0) {//去掉末尾的逗号
                    // Removes just the last character, the comma left by the final append.
                    sb.delete(sb.length() - 1, sb.length());
                }
                String verificationType = sb.toString();
                params.add(new NameValuePair("verificationType", verificationType));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/updateIdCardV2.json"), params);
                applyResponse(result, httpResult);
                // isSuccess mirrors result.isSuccess() and feeds the identity-auth tracking below.
                boolean isSuccess = true;
                JSONObject jo = httpResult.getJson();
                if (result.isSuccess()) {
                    if (jo != null) {
                        // The returned user is loaded into the session, and the stored step is
                        // marked with idCardState 1 even when the body is missing.
                        UserSession.loadUser(jo.optJSONObject("user").toString());
                        int identityCount = jo.optInt("identityCount", -1);
                        result.putInt("identityCount", identityCount);
                    }
                    RegStep step = UserSession.getRegStep();
                    step.setIdCardState(1);
                    UserSession.saveRegStep(step);
                } else {
                    isSuccess = false;
                }
                //打点
                EventTracker.trackIdAuth(context, isSuccess);
                //根据返回结果解析identityCount
                if (jo != null) {
                    // identityCount is put again whenever a body exists, so failure responses that
                    // carry one also report it; -1 marks a missing value.
                    int identityCount = jo.optInt("identityCount", -1);
                    result.putInt("identityCount", identityCount);
                }
                return result;
            }
        };
    }

    /**
     * Fetches one user's profile for display without storing it in the session.
     */
    public ApiTask getUserInfo(final String uid, final boolean showLoading) {
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // A uid starting with "MC_" is sent in the form StringUtils.normalize gives it,
                // and the parsed user gets the original uid back, so callers keep working with the
                // prefixed id.
                boolean isCompUid = uid.startsWith("MC_");
                params.add(new NameValuePair("uid", isCompUid ? StringUtils.normalize(uid) : uid));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/getUserInfo.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    String userJson = jo.optJSONObject("user").toString();
                    User user = JSON.parseObject(userJson, User.class);
                    //带"MC_"前缀的uid保留原值
                    if (isCompUid) {
                        user.setUid(uid);
                    }
                    // The latest post, when present and an object, is attached to the user
                    // together with its "total" count, 0 if absent.
                    if (jo.has("post")) {
                        JSONObject postJo = jo.optJSONObject("post");
                        if (postJo != null) {
                            PostBean latelyPost = JSON.parseObject(postJo.toString(), PostBean.class);
                            user.setLatelyPost(latelyPost);
                            user.setLatelyPostCount(postJo.optInt("total", 0));
                        }
                    }
                    result.putParcelable("user", user);
                }
                return result;
            }
        };
    }

    /**
     * Adds or cancels a heart on another user and returns the new heart state and count.
     */
    public ApiTask setHeart(final String uid, final boolean heart, final boolean showLoading) {
        // The heart action is tracked as soon as the task is built, before and regardless of any
        // request.
        EventTracker.trackHeart(App.appContext, heart);
        // Loading visibility follows the caller, and setCacheTime(400) is applied to this task's
        // options.
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading).setCacheTime(400);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("destUid", uid));
                // heart true calls addHeart and false calls cancelHeart; both answers are read
                // with optInt, so a missing heartState or heartCount reads as 0.
                HttpResult httpResult = newRequester(context).post(buildUrl(heart ? "user/addHeart.json" : "user/cancelHeart.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    result.putInt("heartState", jo.optInt("heartState"));
                    result.putInt("heartCount", jo.optInt("heartCount"));
                }
                return result;
            }
        };
    }

    /**
     * Requests a verification code for a phone number without a login session.
     */
    public ApiTask sendAuthCode(final String phone, final boolean isVoice, final int type) {
        RequestOptions options = RequestOptions.create().setNeedLogin(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("phone", phone));
                // The delivery channel is "voice" or "msg"; type is passed through unchanged as a
                // string.
                if (isVoice) {
                    params.add(new NameValuePair("authType", "voice"));
                } else {
                    params.add(new NameValuePair("authType", "msg"));
                }
                params.add(new NameValuePair("type", type + ""));
                HttpResult httpResult = newRequester(context).post(buildUrl("passport/sendAuthCode.json"), params);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * Each photo is sent by absolute path under "file"; on success the server's carList replaces
     * the cached user's cars and the user is saved.
     */
    public ApiTask authVehicle(final List<File> photos) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                ArrayList<NameValuePair> fileParams = new ArrayList<>();
                for (File photo : photos) {
                    fileParams.add(new NameValuePair("file", photo.getAbsolutePath()));
                }
                HttpResult httpResult = newRequester(context).upload(buildUrl("user/authVehicle.json"), params, fileParams, null);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    ArrayList<CarBean> cars = (ArrayList<CarBean>) JSON.parseArray(jo.optJSONArray("carList").toString(), CarBean.class);
                    User user = UserSession.getUser();
                    user.setCarList(cars);
                    UserSession.saveUser(user);
                }
                return result;
            }
        };
    }

    /**
     * verifyForeign selects the foreign or domestic endpoint, and school and degree go with both.
     * On success the server's degreeList replaces the cached one.
     */
    public ApiTask authDegree(final List<File> photos, final String school, final int degree, final boolean verifyForeign) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                ArrayList<NameValuePair> fileParams = new ArrayList<>();
                for (File photo : photos) {
                    fileParams.add(new NameValuePair("file", photo.getAbsolutePath()));
                }
                params.add(new NameValuePair("school", school));
                params.add(new NameValuePair("degree", degree + ""));
                String url = verifyForeign ? "user/authForeignIDegree.json" : "user/authDomesticDegree.json";
                HttpResult httpResult = newRequester(context).upload(buildUrl(url), params, fileParams, null);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    ArrayList<DegreeBean> degrees = (ArrayList<DegreeBean>) JSON.parseArray(jo.optJSONArray("degreeList").toString(), DegreeBean.class);
                    User user = UserSession.getUser();
                    user.setDegreeList(degrees);
                    UserSession.saveUser(user);
                }
                return result;
            }
        };
    }

    /**
     * Sends only the criteria that are set and, on success, stores the passed-in standard on the
     * cached user as given, not read back from the response.
     */
    public ApiTask saveMateStandard(final MateStandardBean mateStandard) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                //保存至服务器
                //身高
                if (mateStandard.getMinHeight() > 0 && mateStandard.getMaxHeight() > 0) {
                    // Height, weight and age are sent as pairs only when both bounds are positive;
                    // with min 160 and max 0 neither height field goes out.
                    params.add(new NameValuePair("maxHeight", mateStandard.getMaxHeight() + ""));
                    params.add(new NameValuePair("minHeight", mateStandard.getMinHeight() + ""));
                }
                //体重
                if (mateStandard.getMinWeight() > 0 && mateStandard.getMaxWeight() > 0) {
                    params.add(new NameValuePair("maxWeight", mateStandard.getMaxWeight() + ""));
                    params.add(new NameValuePair("minWeight", mateStandard.getMinWeight() + ""));
                }
                //年龄
                if (mateStandard.getMinAge() > 0 && mateStandard.getMaxAge() > 0) {
                    params.add(new NameValuePair("maxAge", mateStandard.getMaxAge() + ""));
                    params.add(new NameValuePair("minAge", mateStandard.getMinAge() + ""));
                }

                //月收入
                if (mateStandard.getIncome() >= 0) {
                    // A negative value marks an unset choice and is left out; degree, drink, smoke
                    // and singleChild below follow the same rule.
                    params.add(new NameValuePair("income", mateStandard.getIncome() + ""));
                }
                //籍贯
                if (mateStandard.getBirthPlace() >= 1000) {
                    // Birth place is sent only from 1000 upward; smaller values, 0 included, are
                    // left out.
                    params.add(new NameValuePair("birthPlace", mateStandard.getBirthPlace() + ""));
                }
                //学历
                if (mateStandard.getDegree() >= 0) {
                    params.add(new NameValuePair("degree", mateStandard.getDegree() + ""));
                }
                //喝酒
                if (mateStandard.getDrink() >= 0) {
                    params.add(new NameValuePair("drink", mateStandard.getDrink() + ""));
                }
                //抽烟
                if (mateStandard.getSmoke() >= 0) {
                    params.add(new NameValuePair("smoke", mateStandard.getSmoke() + ""));
                }
                //独生子女
                if (mateStandard.getSingleChild() >= 0) {
                    params.add(new NameValuePair("singleChild", mateStandard.getSingleChild() + ""));
                }
                HttpResult httpResult = newRequester(context).post(buildUrl("user/addStandard.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    User user = UserSession.getUser();
                    user.setMateStandard(mateStandard);
                    UserSession.saveUser(user);
                }
                return result;
            }
        };
    }

    public ApiTask setOverseasCertificate(final PassportBean passport) {
        // Not cancelable. Each of the two document files is attached under "file" only when its
        // path is non-empty; the other passport fields go as plain parameters.
        RequestOptions options = RequestOptions.create().setCancelable(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                ArrayList<NameValuePair> fileParams = new ArrayList<>();
                if (!TextUtils.isEmpty(passport.getFile1())) {
                    fileParams.add(new NameValuePair("file", passport.getFile1()));
                }
                if (!TextUtils.isEmpty(passport.getFile2())) {
                    fileParams.add(new NameValuePair("file", passport.getFile2()));
                }
                params.add(new NameValuePair("address", passport.getAddress()));
                // Same plus-one shift of the id card type as in setAccountAppeal.
                params.add(new NameValuePair("idCardTypeTemp", (passport.getIdCardTypeTemp() + 1) + ""));
                params.add(new NameValuePair("bornTime", passport.getBornTime()));
                params.add(new NameValuePair("sex", passport.getSex()));
                params.add(new NameValuePair("name", passport.getName()));
                params.add(new NameValuePair("idCard", passport.getIdCard()));
                HttpResult httpResult = newRequester(context).upload(buildUrl("user/setOverseasCertificate.json"), params, fileParams, null);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    // Success is handled like login: the user is loaded into the session, the uid
                    // is set when the user is non-null, and the step is parsed and saved; both are
                    // returned, and both file paths then go to ensureCacheFile.
                    User user = UserSession.loadUser(jo.optJSONObject("user").toString());
                    if (user != null) {
                        UserSession.setUid(user.getUid());
                    }
                    RegStep step = JSON.parseObject(jo.optJSONObject("step").toString(), RegStep.class);
                    UserSession.saveRegStep(step);
                    result.putParcelable("user", user);
                    result.putParcelable("step", step);
                    FileUtils.ensureCacheFile(new File(passport.getFile1()));
                    FileUtils.ensureCacheFile(new File(passport.getFile2()));
                }
                return result;
            }
        };
    }

    /**
     * Nick, avatar, height, marriage, address, industry and income are always sent; hasChild only
     * when marriage is above 0; each other numeric field only when it is 0 or more; profession
     * only when non-empty. On success exactly these eighteen fields are copied from the server's
     * user onto the cached user, leaving its other fields untouched.
     */
    public ApiTask updateUser(final User info) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                //保存至服务器
                params.add(new NameValuePair("nick", info.getNick()));
                params.add(new NameValuePair("imgUrl", info.getImgUrl()));
                params.add(new NameValuePair("height", info.getHeight() + ""));
                params.add(new NameValuePair("marriage", info.getMarriage() + ""));
                // With marriage 0 hasChild is not sent at all; any positive marriage value sends
                // it.
                if (info.getMarriage() > 0) {
                    params.add(new NameValuePair("hasChild", info.getHasChild() + ""));
                }
                params.add(new NameValuePair("address", info.getAddress() + ""));
                params.add(new NameValuePair("industry", info.getIndustry() + ""));
                params.add(new NameValuePair("income", info.getIncome() + ""));
                //体重
                if (info.getWeight() >= 0) {
                    params.add(new NameValuePair("weight", info.getWeight() + ""));
                }
                //星座
                if (info.getConstellation() >= 0) {
                    params.add(new NameValuePair("constellation", info.getConstellation() + ""));
                }
                //民族
                if (info.getNation() >= 0) {
                    params.add(new NameValuePair("nation", info.getNation() + ""));
                }
                //籍贯
                if (info.getBirthPlace() >= 0) {
                    params.add(new NameValuePair("birthPlace", info.getBirthPlace() + ""));
                }
                //期望结婚时间
                if (info.getExpectMarryTime() >= 0) {
                    params.add(new NameValuePair("expectMarryTime", info.getExpectMarryTime() + ""));
                }
                //饮酒
                if (info.getDrink() >= 0) {
                    params.add(new NameValuePair("drink", info.getDrink() + ""));
                }
                //是否抽烟
                if (info.getSmoke() >= 0) {
                    params.add(new NameValuePair("smoke", info.getSmoke() + ""));
                }
                //宗教
                if (info.getFaith() >= 0) {
                    params.add(new NameValuePair("faith", info.getFaith() + ""));
                }
                //独生子女
                if (info.getSingleChild() >= 0) {
                    params.add(new NameValuePair("singleChild", info.getSingleChild() + ""));
                }
                //职业
                if (StringUtils.isNotEmpty(info.getProfession())) {
                    params.add(new NameValuePair("profession", info.getProfession()));
                }
                HttpResult httpResult = newRequester(context).post(buildUrl("user/updateUser.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    // The response user is parsed on its own and merged field by field instead of
                    // replacing the session user; without a cached user the merge is skipped.
                    String userJson = httpResult.getJson().optJSONObject("user").toString();
                    User user = UserSession.getUser();
                    if (user != null) {
                        User destUser = JSON.parseObject(userJson, User.class);
                        user.setProfession(destUser.getProfession());
                        user.setSingleChild(destUser.getSingleChild());
                        user.setFaith(destUser.getFaith());
                        user.setSmoke(destUser.getSmoke());
                        user.setDrink(destUser.getDrink());
                        user.setExpectMarryTime(destUser.getExpectMarryTime());
                        user.setBirthPlace(destUser.getBirthPlace());
                        user.setNation(destUser.getNation());
                        user.setConstellation(destUser.getConstellation());
                        user.setWeight(destUser.getWeight());
                        user.setIncome(destUser.getIncome());
                        user.setIndustry(destUser.getIndustry());
                        user.setAddress(destUser.getAddress());
                        user.setHasChild(destUser.getHasChild());
                        user.setMarriage(destUser.getMarriage());
                        user.setHeight(destUser.getHeight());
                        user.setImgUrl(destUser.getImgUrl());
                        user.setNick(destUser.getNick());
                        UserSession.saveUser(user);
                    }
                }
                return result;
            }
        };
    }

    /**
     * Searches users page by page; the filter appends its own parameters after page and size, and
     * results are not cached, unlike getUserList.
     */
    public ApiTask searchUserList(final UserFilterEvent filter, final int page, final int size) {
        RequestOptions options = RequestOptions.create();
        options.setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("page", page));
                params.add(new NameValuePair("size", size));
                filter.setRequestParam(params);
                HttpResult httpResult = newRequester(context).post(buildUrl("arithmetic/searchUserList.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo.has("userList")) {
                        List<User> userList = JSON.parseArray(jo.optJSONArray("userList").toString(), User.class);
                        result.putParcelableList("users", DensityUtils.toSerializableList(userList));
                    }
                }
                return result;
            }
        };
    }

    /**
     * 获取认证相关信息(房产/车辆/视频)
     */
    public ApiTask getAuthInfo(final boolean showLoading) {
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // Posts to getUserInfo without a uid and loads the returned user into the session.
                HttpResult httpResult = newRequester(context).post(buildUrl("user/getUserInfo.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    UserSession.loadUser(jo.optJSONObject("user").toString());
                    //认证房产/车辆等信息
                    if (jo.has("sendMember")) {
                        JSONObject smJo = jo.optJSONObject("sendMember");
                        // The three states arrive as strings, defaulting to "-1" when a key is
                        // missing, and are parsed to ints; they are put only when "sendMember" is
                        // present.
                        int authHouse = Integer.parseInt(smJo.optString("house", "-1"));
                        int authCar = Integer.parseInt(smJo.optString("vehicle", "-1"));
                        int authVideo = Integer.parseInt(smJo.optString("video", "-1"));
                        result.putInt("authHouse", authHouse);
                        result.putInt("authVehicle", authCar);
                        result.putInt("authVideo", authVideo);

                    }
                }
                return result;
            }
        };
    }

    //==================认证========================
    public ApiTask authDegreeById() {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("user/checkIDegree.json"), params);
                applyResponse(result, httpResult);
                // Everything below needs the cached user; without one the task returns after
                // applyResponse with no extra keys.
                User user = UserSession.getUser();
                if (user == null) return result;
                JSONObject jo = httpResult.getJson();
                if (result.isSuccess()) {
                    if (jo.has("degreeList")) {
                        ArrayList<DegreeBean> degrees = (ArrayList<DegreeBean>) JSON.parseArray(jo.optJSONArray("degreeList").toString(), DegreeBean.class);
                        user.setDegreeList(degrees);
                    }
                }
                // For code 21017 degreeNumber starts at 0; a "degreeNumber" in the body then
                // overrides it and is also stored on the user. These checks run on failure too, as
                // long as a body exists.
                if (result.getCode() == 21017) {
                    result.putInt("degreeNumber", 0);
                }
                if (jo != null && jo.has("degreeNumber")) {
                    int degreeNumber = Integer.parseInt(jo.optString("degreeNumber", "2"));
                    user.setDegreeNumber(degreeNumber);
                    result.putInt("degreeNumber", degreeNumber);
                }
                // AuthError is set on every path, true only for code 21010.
                if (result.getCode() == 21010) {
                    result.putBoolean("AuthError", true);
                } else {
                    result.putBoolean("AuthError", false);
                }
                // The user is saved on every path past the null check, whether the call succeeded
                // or not.
                UserSession.saveUser(user);
                return result;
            }
        };
    }

    /**
     * On success the server's user replaces the session user; only when it parses to null is the
     * cached user used instead, with video and thumbnail cleared.
     */
    public ApiTask deleteVideo() {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("user/deleteVideo.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    String videoJson = httpResult.getJson().optJSONObject("user").toString();
                    User user = JSON.parseObject(videoJson, User.class);
                    if (user == null) {
                        user = UserSession.getUser();
                        if (user != null) {
                            user.setVideo("");
                            user.setVideoThumbnail("");
                        }
                    }
                    UserSession.saveUser(user);
                }
                return result;
            }
        };
    }

    /**
     * Same upload shape as authVehicle; the server's houseList replaces the cached list when a
     * user is cached.
     */
    public ApiTask authHouse(final List<File> photos) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                ArrayList<NameValuePair> fileParams = new ArrayList<>();
                for (File photo : photos) {
                    fileParams.add(new NameValuePair("file", photo.getAbsolutePath()));
                }
                HttpResult httpResult = newRequester(context).upload(buildUrl("user/authHouse.json"), params, fileParams, null);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    ArrayList<HouseBean> houses = (ArrayList<HouseBean>) JSON.parseArray(jo.optJSONArray("houseList").toString(), HouseBean.class);
                    User user = UserSession.getUser();
                    if (user != null) {
                        user.setHouseList(houses);
                        UserSession.saveUser(user);
                    }
                }
                return result;
            }
        };
    }

    /**
     * Lists givers of one gift with the same time paging and page size 20 as the other lists, plus
     * giftId.
     */
    public ApiTask getGiftGivers(final int giftId, final long time, final boolean isPageDown) {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                if (isPageDown) {
                    params.add(new NameValuePair("pageDownTime", "" + time));
                } else {
                    params.add(new NameValuePair("pageUpTime", "" + time));
                }
                params.add(new NameValuePair("pageSize", "20"));
                params.add(new NameValuePair("giftId", giftId));
                HttpResult httpResult = newRequester(context).post(buildUrl("gift/getGiftGivers.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo.has("givers")) {
                        List<GiverBean> givers = JSON.parseArray(jo.optJSONArray("givers").toString(), GiverBean.class);
                        result.putParcelableList("givers", DensityUtils.toSerializableList(givers));
                    }
                }
                return result;
            }
        };
    }

    /**
     * Each hobby becomes {"name", "coverUrl"} in "jsonData". Type 1 posts books, 2 music, anything
     * else movies. On success the matching list is reloaded for types 0, 1 and 2, while other
     * types post to the movies endpoint and save the user unchanged.
     */
    public ApiTask saveHobbies(final int type, final List<HobbyBean> hobbies) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                JSONArray ja = new JSONArray();
                for (HobbyBean hobby : hobbies) {
                    JSONObject jo = new JSONObject();
                    try {
                        jo.put("name", hobby.getName());
                        jo.put("coverUrl", hobby.getCoverUrl());
                        ja.put(jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                params.add(new NameValuePair("jsonData", ja.toString()));
                String url;
                switch (type) {
                    case 1:
                        url = "user/setBooks.json";
                        break;
                    case 2:
                        url = "user/setMusics.json";
                        break;
                    default:
                        url = "user/setMovies.json";
                }
                HttpResult httpResult = newRequester(context).post(buildUrl(url), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    User user = UserSession.getUser();
                    if (user != null) {
                        switch (type) {
                            case 0:
                                user.setMyMovieList(JSON.parseArray(jo.optJSONArray("myMovieList").toString(), HobbyBean.class));
                                break;
                            case 1:
                                user.setMyBookList(JSON.parseArray(jo.optJSONArray("myBookList").toString(), HobbyBean.class));
                                break;
                            case 2:
                                user.setMyMusicList(JSON.parseArray(jo.optJSONArray("myMusicList").toString(), HobbyBean.class));
                                break;
                        }
                        UserSession.saveUser(user);
                    }
                }
                return result;
            }
        };
    }

    /**
     * Lists recent visitors with the same time paging and page size 20 as the blacklist.
     */
    public ApiTask getRecentVisitList(final long time, final boolean isPageDown) {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                if (isPageDown) {
                    params.add(new NameValuePair("pageDownTime", "" + time));
                } else {
                    params.add(new NameValuePair("pageUpTime", "" + time));
                }
                params.add(new NameValuePair("pageSize", "20"));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/getRecentVisitList.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo.has("userList")) {
                        List<User> userList = JSON.parseArray(jo.optJSONArray("userList").toString(), User.class);
                        result.putParcelableList("users", DensityUtils.toSerializableList(userList));
                    }
                }
                return result;
            }
        };
    }

    /**
     * 取消黑名单
     */
    public ApiTask cancelBlacklist(final String uid) {
        // Reverses addBlacklist for destUid; only the status comes back.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("destUid", uid));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/cancleBlacklist.json"), params);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * 举报功能
     */
    public ApiTask reportUser(final String uid, final int reason) {
        // Plain report without description or pictures, sent to user/addReport.json rather than
        // the v2 path used by reportUserWithPictures.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("destUid", uid));
                params.add(new NameValuePair("reason", "" + reason));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/addReport.json"), params);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * 修改手机号码
     */
    public ApiTask updatePhone(final String phone, final String code) {
        // The cached user's phone changes only after the server accepts the code.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("phone", phone));
                params.add(new NameValuePair("code", code));
                HttpResult httpResult = newRequester(context).post(buildUrl("passport/updatePhone.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    //保存到本地
                    User user = UserSession.getUser();
                    user.setPhone(phone);
                    UserSession.saveUser(user);
                }
                return result;
            }
        };
    }

    /**
     * Same "MC_" uid handling as getUserInfo, but without the latest-post data.
     */
    public ApiTask getSimpleUserInfo(final String uid, final boolean showLoading) {
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                boolean isCompUid = uid.startsWith("MC_");
                params.add(new NameValuePair("uid", isCompUid ? StringUtils.normalize(uid) : uid));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/getSimpleUserInfo.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    String userJson = jo.optJSONObject("user").toString();
                    User user = JSON.parseObject(userJson, User.class);
                    //带"MC_"前缀的uid保留原值
                    if (isCompUid) {
                        user.setUid(uid);
                    }
                    result.putParcelable("user", user);
                }
                return result;
            }
        };
    }

    /**
     * 完善个人信息
     */
    public ApiTask updateUserInfo(final User info) {
        // Unlike updateUser, every field except hasChild is always sent, profession included. On
        // success the returned user is loaded into the session and the step is marked as having
        // completed the info update.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                //保存至服务器
                params.add(new NameValuePair("nick", info.getNick()));
                params.add(new NameValuePair("imgUrl", info.getImgUrl()));
                params.add(new NameValuePair("height", info.getHeight() + ""));
                params.add(new NameValuePair("marriage", info.getMarriage() + ""));
                if (info.getMarriage() > 0) {
                    params.add(new NameValuePair("hasChild", info.getHasChild() + ""));
                }
                params.add(new NameValuePair("address", info.getAddress() + ""));
                params.add(new NameValuePair("industry", info.getIndustry() + ""));
                params.add(new NameValuePair("profession", info.getProfession() + ""));
                params.add(new NameValuePair("income", info.getIncome() + ""));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/updateUserInfo.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo != null) {
                        String userJson = jo.optJSONObject("user").toString();
                        UserSession.loadUser(userJson);
                    }
                    RegStep step = UserSession.getRegStep();
                    step.setUpdateInfo(true);
                    UserSession.saveRegStep(step);
                }
                return result;
            }
        };
    }

    /**
     * Refreshes the session from the server after a step change and, on success, runs the same
     * after-login refresh as a login.
     */
    public ApiTask getUserStep(final boolean showLoading) {
        RequestOptions options = RequestOptions.create().setShowLoading(showLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // A stored step must exist before the request, since its idCardState picks the
                // endpoint: 3 or 4 calls setIdCardStep, any other value getUserStep.
                RegStep step = UserSession.getRegStep();
                String url = step.getIdCardState() == 3 || step.getIdCardState() == 4
                        ? buildUrl("user/setIdCardStep.json") : buildUrl("user/getUserStep.json");
                HttpResult httpResult = newRequester(context).post(url, params);
                applyResponse(result, httpResult);
                // The success path matches login: user, uid and step are stored and returned, and
                // refreshAfterLogin notifies listeners and reloads the client config.
                if (httpResult.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    User user = UserSession.loadUser(jo.optJSONObject("user").toString());
                    if (user != null) {
                        UserSession.setUid(user.getUid());
                    }
                    RegStep destStep = JSON.parseObject(jo.optJSONObject("step").toString(), RegStep.class);
                    UserSession.saveRegStep(destStep);
                    result.putParcelable("user", user);
                    result.putParcelable("step", destStep);
                    refreshAfterLogin();
                }
                return result;
            }
        };
    }

    /**
     * Deletes the voice on the server and clears it locally.
     */
    public ApiTask deleteVoice() {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("user/deleteVoice.json"), params);
                applyResponse(result, httpResult);
                if (httpResult.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    User user = UserSession.getUser();
                    if (user != null) {
                        // The voice is cleared without reading the body; "user" is put in the
                        // result even when no user is cached, as null.
                        user.setVoice(null);
                        UserSession.saveUser(user);
                    }
                    result.putParcelable("user", user);
                }
                return result;
            }
        };
    }

    /**
     * The cached user's toSay is set to the sent text only after success.
     */
    public ApiTask toSay(final String toSay) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("toSay", toSay));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/toSay.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    User user = UserSession.getUser();
                    if (user != null) {
                        user.setToSay(toSay);
                        UserSession.saveUser(user);
                    }
                }
                return result;
            }
        };
    }

    /**
     * Uploads a video with a thumbnail and, on success, stores the returned video data on the
     * cached user.
     */
    public ApiTask uploadVideo(final String filePath, final String thumbFilePath) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                ArrayList<NameValuePair> fileParams = new ArrayList<>();
                NameValuePair nvp = new NameValuePair("file", filePath);
                fileParams.add(nvp);
                // Without a caller thumbnail, a frame is taken from the video and saved as a JPEG
                // named by the current time in the files cache dir, compressed through BitmapUtils
                // with 1024.0f. Any exception there just leaves out the thumbnail and the video
                // still uploads. Both thumbnail paths use the field name "thumFile".
                if (TextUtils.isEmpty(thumbFilePath)) {
                    VideoFrameExtractor extractor = null;
                    try {
                        extractor = new VideoFrameExtractor(filePath);
                        Bitmap bitmap = extractor.getFrame();
                        if (bitmap != null) {
                            //将封面存储到本地文件
                            File thumbFile = new File(CacheUtil.getFilesCacheDir(App.appContext).getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg");
                            BitmapUtils.saveCompressedBitmap(bitmap, thumbFile, 1024.0f);
                            fileParams.add(new NameValuePair("thumFile", thumbFile.getAbsolutePath()));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (extractor != null) extractor.release();
                    }
                } else {
                    File file = new File(thumbFilePath);
                    // A caller thumbnail goes to BitmapUtils.compressImage when its size in whole
                    // kilobytes exceeds 500: 614400 bytes gives 600 and is compressed, while
                    // 512999 bytes gives 500 by integer division and is sent as is.
                    if (file.length() / 1024 > 500) {
                        BitmapUtils.compressImage(file, 400f, 50);
                    }
                    fileParams.add(new NameValuePair("thumFile", thumbFilePath));
                }
                HttpResult httpResult = newRequester(context).upload(buildUrl("user/uploadVideo.json"), params, fileParams, null);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo != null) {
                        User user = UserSession.getUser();
                        JSONObject userObj = jo.optJSONObject("user");

                        //向缓存存入数据并修改文件名
                        user.setVideo(userObj.optString("video"));
                        user.setVideoThumbnail(userObj.optString("videoThumbnail"));
                        user.setVideoState(userObj.optInt("videoState"));
                        // The local video file is moved to the cache path for the returned video
                        // URL before the user is saved.
                        File newFile = new File(CacheUtil.getCacheFile(App.appContext, user.getVideo()));
                        FileUtils.renameFile(new File(filePath), newFile);
                        UserSession.saveUser(user);
                    }
                }
                return result;
            }
        };
    }

    /**
     * Loads the gift catalogue with the loading indicator off and merges in which gifts the user
     * can use.
     */
    public ApiTask getGiftList() {
        RequestOptions options = RequestOptions.create();
        options.setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("gift/getGiftList.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo.has("list")) {
                        List<GiftBean> list = JSON.parseArray(jo.optJSONArray("list").toString(), GiftBean.class);
                        // The usable-gift merge runs only when the catalogue is non-empty and
                        // "usableGifts" is present.
                        if (list != null && list.size() > 0 && jo.has("usableGifts")) {
                            // usableGifts names its key "giftId", and the raw text is rewritten to
                            // "id" before parsing. indexOf then matches through GiftBean.equals: a
                            // usable entry with giftId 7 finds the catalogue gift with id 7 and
                            // copies its buyIds there. Unmatched entries are dropped.
                            List<GiftBean> usableGifts = JSON.parseArray(jo.optJSONArray("usableGifts").toString().replaceAll("\"giftId\"", "\"id\""), GiftBean.class);
                            for (GiftBean usableGift : usableGifts) {
                                int index = list.indexOf(usableGift);
                                if (index >= 0) {
                                    list.get(index).setBuyIds(usableGift.getBuyIds());
                                }
                            }
                        }
                        result.putParcelableList("list", DensityUtils.toSerializableList(list));
                    }
                }
                return result;
            }
        };
    }

    /**
     * 编辑家庭情况
     */
    public ApiTask setFamilySituation(final String familySituation) {
        // The cached user's family situation is updated only after success.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("familySituation", familySituation));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/familySituation.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    User user = UserSession.getUser();
                    if (user != null) {
                        user.setFamilySituation(familySituation);
                        UserSession.saveUser(user);
                    }
                }
                return result;
            }
        };
    }

    /**
     * 修改密码
     */
    public ApiTask updatePassword(final String password, final String code) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // Hashed exactly as in login: lowercased, MD5 from Md5Utils, lowercased again. The
                // code is sent only when non-empty, and success marks the step as having a
                // password.
                String pwd = Md5Utils.md5(password.toLowerCase(), 32).toLowerCase();
                params.add(new NameValuePair("password", pwd));
                if (!StringUtils.isEmpty(code)) {
                    params.add(new NameValuePair("code", code));
                }
                HttpResult httpResult = newRequester(context).post(buildUrl("user/updatePassword.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    RegStep step = UserSession.getRegStep();
                    step.setPassword(true);
                    UserSession.saveRegStep(step);
                }
                return result;
            }
        };
    }

    /**
     * Same "giftId" to "id" rewrite as getGiftList, returned under "usableGifts" without any
     * merging.
     */
    public ApiTask getUsableGifts() {
        RequestOptions options = RequestOptions.create();
        options.setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                HttpResult httpResult = newRequester(context).post(buildUrl("gift/getUsableGifts.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    if (jo.has("usableGifts")) {
                        List<GiftBean> usableGifts = JSON.parseArray(jo.optJSONArray("usableGifts").toString().replaceAll("\"giftId\"", "\"id\""), GiftBean.class);
                        result.putParcelableList("usableGifts", DensityUtils.toSerializableList(usableGifts));
                    }
                }
                return result;
            }
        };
    }

    /**
     * 编辑自由时间
     */
    public ApiTask setFreeTime(final String freeTime) {
        // The free-time text is sent as given and copied to the cached user on success.
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("freeTime", freeTime));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/freeTime.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    User user = UserSession.getUser();
                    if (user != null) {
                        user.setFreeTime(freeTime);
                        UserSession.saveUser(user);
                    }
                }
                return result;
            }
        };
    }

    /**
     * UserSession.logout runs right away, when the task is built and not when it runs, so a task
     * that is never started still has cleared the session.
     */
    public ApiTask loginByCode(String usernumber, final String code) {
        UserSession.logout();
        return login(usernumber, 1, code, null);
    }

    /**
     * Same immediate logout as loginByCode, then the password form of login with a null code.
     */
    public ApiTask loginByPassword(final String phone, final String password) {
        UserSession.logout();
        return login(phone, 2, null, password);
    }

    /**
     * 检测用户状态
     */
    public ApiTask checkUserState(final String uid) {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                // A null uid is simply not sent.
                if (uid != null) {
                    params.add(new NameValuePair("uid", uid));
                }
                HttpResult httpResult = newRequester(context).post(buildUrl("user/checkUserState.json"), params);
                applyResponse(result, httpResult);
                // The reason is read only for code 21104 on httpResult, regardless of success;
                // getString throws when the key is missing, which leaves the result without
                // "reason".
                if (httpResult.getCode() == 21104) {
                    JSONObject jo = httpResult.getJson();
                    if (jo != null) {
                        try {
                            String reason = jo.getString("reason");
                            result.putString("reason", reason);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return result;
            }
        };
    }

    /**
     * 删除当前用户的相册照片
     */
    public ApiTask deletePhotos(final String photoUrl) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("url", photoUrl));
                HttpResult httpResult = newRequester(context).post(buildUrl("user/deletePhotos.json"), params);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    User user = UserSession.getUser();
                    // The URL is removed from the cached photo list by equality, and the other
                    // photos stay.
                    user.getPhotosList().remove(photoUrl);
                    UserSession.saveUser(user);
                }
                return result;
            }
        };
    }

    /**
     * 检查账号
     */
    public ApiTask checkAccount(final String phone) {
        RequestOptions options = RequestOptions.create().setNeedLogin(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> params) {
                params.add(new NameValuePair("phone", phone));
                HttpResult httpResult = newRequester(context).post(buildUrl("passport/checkAccount.json"), params);
                applyResponse(result, httpResult);
                // Runs without login; the returned user is parsed for the result only and is not
                // written to UserSession.
                if (httpResult.isSuccess()) {
                    JSONObject jo = httpResult.getJson();
                    User user = JSON.parseObject(jo.optJSONObject("user").toString(), User.class);
                    result.putParcelable("user", user);
                }
                return result;
            }
        };
    }

}
