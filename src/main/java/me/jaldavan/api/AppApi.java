/*
 * Builds unstarted ApiTask objects for app-level server calls: version check, client settings
 * download and upload, invitation record, question guide paging, log report and feedback upload.
 * Each task's request override appends parameters to pairs, posts them to a buildUrl path, and
 * copies the HTTP status into its result with applyResponse. Only after a successful response does
 * it parse the JSON, either into result or into local state. The version check response also picks
 * the push channel and syncs emoticon packages. That sync deletes packages the server no longer
 * lists, starts fetch tasks for missing or changed ones, and caches the server list to disk.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.content.Context;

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
import me.jaldavan.data.cache.CacheUtil;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.http.HttpResult;
import me.jaldavan.http.ProgressListener;
import me.jaldavan.app.SettingsManager;
import me.jaldavan.model.bean.EmoticonPackage;
import me.jaldavan.model.bean.QuestionGuideBean;
import me.jaldavan.model.bean.SettingConfigBean;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.service.push.PushManager2;
import me.jaldavan.service.push.PushService.PushType;
import me.jaldavan.util.Utils;
import me.jaldavan.widget.emoticon.EmoticonPackageManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用程序相关接口
 */
@SuppressLint("StaticFieldLeak")
public class AppApi extends BaseApi {

    public AppApi(Context context) {
        super(context);
    }

    /**
     * 检查新版本
     */
    public ApiTask checkVersionUpdate(boolean isShowLoading) {
        // The task is flagged as not needing login, so it can be built before the user signs in;
        // whether a loading indicator shows is left to the caller.
        RequestOptions options = RequestOptions.create()
                .setNeedLogin(false)
                .setShowLoading(isShowLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                // A fixed appId is sent with every version check; the other parameters come from
                // whatever pairs the ApiTask passes in.
                pairs.add(new NameValuePair("appId", "10011001"));

                // `result` is the task's own result object; applyResponse fills its status from
                // the HTTP response, and isSuccess then gates all parsing below.
                HttpResult httpResult = newRequester(context).post(buildUrl("version/update/tip.json"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();

                    // 新版本
                    if (json.has("versionInfo")) {
                        // The three version fields are copied as strings under "url", "version"
                        // and "tips"; if "versionInfo" is absent, none of these keys is set, so
                        // callers must test for them.
                        JSONObject versionInfo = json.optJSONObject("versionInfo");
                        result.putString("url", versionInfo.optString("url"));
                        result.putString("version", versionInfo.optString("version"));
                        result.putString("tips", versionInfo.optString("tips"));
                    }

                    // 表情列表
                    if (json.has("emojiPackages")) {
                        // Emoticon packages are synced only for a logged-in user, even though the
                        // version check itself does not need login. The cast assumes fastjson's
                        // parseArray returns an ArrayList, which syncEmoticonPackages requires.
                        if (UserSession.isLoggedIn()) {
                            JSONArray array = json.optJSONArray("emojiPackages");
                            ArrayList<EmoticonPackage> packageInfo = (ArrayList<EmoticonPackage>)
                                    JSON.parseArray(array.toString(), EmoticonPackage.class);
                            syncEmoticonPackages(packageInfo);
                        }
                    }

                    // 设置推送方式
                    if (json.has("pushChannel")) {
                        // parseArray yields null when there is nothing to parse, and that case
                        // leaves the push type unchanged.
                        JSONArray pushChannels = json.optJSONArray("pushChannel");
                        List<String> channels = JSON.parseArray(pushChannels.toString(), String.class);
                        if (channels != null) {
                            // MI_PUSH is chosen only if the list contains MI_PUSH's code as a
                            // decimal string; any other list, including an empty one, selects
                            // GT_PUSH. The current login state is passed along with the choice.
                            PushType pushType = (channels.contains(PushType.MI_PUSH.getCode() + "")
                                    ? PushType.MI_PUSH : PushType.GT_PUSH);
                            PushManager2.getInstance().setPushType(pushType, UserSession.isLoggedIn());
                        }
                    }
                }
                return result;
            }
        };
    }

    /**
     * 获取客户端设置参数
     */
    public ApiTask getClientConfig(boolean isShowLoading) {
        // Built with default options apart from the loading flag, so needLogin is left at the
        // RequestOptions default.
        RequestOptions options = RequestOptions.create()
                .setShowLoading(isShowLoading);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                HttpResult httpResult = newRequester(context).post(buildUrl("common/getClientConfig.json"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();

                    // The server's "config" object is parsed into SettingConfigBean and persisted
                    // through SettingsManager; result itself carries only the status.
                    SettingConfigBean config = JSON.parseObject(json.optJSONObject("config").toString(),
                            SettingConfigBean.class);
                    SettingsManager.saveConfig(config);
                }
                return result;
            }
        };
    }

    /**
     * 上传客户端设置参数
     */
    public ApiTask updateClientConfig(final SettingConfigBean config, boolean isShowLoading) {
        // Uploads the caller's whole config; the response body is not read, so the local copy is
        // not updated from it.
        RequestOptions options = RequestOptions.create()
                .setShowLoading(isShowLoading);

        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                // The four notification switches are sent as boolean values, and the extend object
                // is sent as its toString text.
                pairs.add(new NameValuePair("chatNotification", config.isEnableChatNotify()));
                pairs.add(new NameValuePair("forumCommentNotification", config.isEnableCommunityNotify()));
                pairs.add(new NameValuePair("heartNotification", config.isEnableHeartNotify()));
                pairs.add(new NameValuePair("systemNotification", config.isEnableSystemNotify()));
                pairs.add(new NameValuePair("extend", config.getExtend().toString()));

                HttpResult httpResult = newRequester(context).post(buildUrl("common/updateClientConfig.json"), pairs);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * 替换表情包
     */
    private ApiTask fetchEmoticonPackage(final String name) {
        // Private, used only by syncEmoticonPackages. It shows no loading indicator and is flagged
        // as not needing login, yet it still downloads only when the user is logged in.
        RequestOptions options = RequestOptions.create()
                .setNeedLogin(false)
                .setShowLoading(false);

        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("name", name));

                HttpResult httpResult = newRequester(context).post(buildUrl("emoji/getEmojiPackage.json"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();
                    if (json.has("emojiPackage")) {
                        if (UserSession.isLoggedIn()) {
                            JSONObject emojiPackage = json.optJSONObject("emojiPackage");
                            EmoticonPackage emoticonPackage = JSON.parseObject(emojiPackage
                                    .toString(), EmoticonPackage.class);
                            if (emoticonPackage != null) {
                                // The download itself is handed to EmoticonPackageManager; this
                                // task only resolves the package description by name.
                                EmoticonPackageManager.getInstance().downloadPackage(emoticonPackage);
                            }
                        }
                    }
                }
                return result;
            }
        };
    }


    /**
     * 同步表情包列表
     */
    private void syncEmoticonPackages(ArrayList<EmoticonPackage> updates) {
        // A null list leaves the local packages untouched and writes no package_info file.
        if (updates == null) return;

        // localPackages is loaded once, before any deletion. The second loop can still see deleted
        // entries, but their names are not in updates, so they never match.
        List<EmoticonPackage> localPackages = EmoticonPackageManager.getInstance().loadPackages(false);
        // 去除在线不存在的表情包
        for (EmoticonPackage localPackage : localPackages) {
            boolean needDelete = true;
            for (EmoticonPackage update : updates) {
                if (update.getName().equals(localPackage.getName())) {
                    needDelete = false;
                    break;
                }
            }
            if (needDelete) {
                EmoticonPackageManager.getInstance().deletePackage(localPackage.getName());
            }
        }

        // 获取本地缺失或版本不同的表情包
        for (EmoticonPackage update : updates) {
            boolean isExist = false;
            for (EmoticonPackage localPackage : localPackages) {
                if (localPackage.getName().equals(update.getName())) {
                    if (localPackage.getVersion() == update.getVersion()) {
                        isExist = true;
                        break;
                    }
                }
            }
            if (!isExist) {
                fetchEmoticonPackage(update.getName()).start();
            }
        }

        // The server list is cached as package_info in the emoticon directory right after the
        // fetches are started. This path uses App.appContext rather than the api's context.
        String dir = CacheUtil.getEmoticonDir(App.appContext).getAbsolutePath();
        CacheUtil.writeSerializable(updates, new File(dir, "package_info"));
    }


    /**
     * Uses default options. It posts the invitation code, and result reports only the request
     * status.
     */
    public ApiTask setInvitationRecord(final String code) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("code", code));

                HttpResult httpResult = newRequester(context).post(buildUrl("matchmaker/setInvitationRecord.json"), pairs);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }


    /**
     * Pages with a fixed pageSize of 20. pageDownTime is sent only when isUserPDT is true, so a
     * first-page request can leave it out.
     */
    public ApiTask getQuestionGuideList(final int type, final long pageDownTime, final boolean isUserPDT) {
        RequestOptions options = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("type", type));
                if (isUserPDT) {
                    pairs.add(new NameValuePair("pageDownTime", pageDownTime + ""));
                }
                pairs.add(new NameValuePair("pageSize", "20"));

                HttpResult httpResult = newRequester(context).post(buildUrl("questionGuide/getQuestionGuideList"), pairs);
                applyResponse(result, httpResult);
                if (result.isSuccess()) {
                    JSONObject json = httpResult.getJson();
                    // A successful response without a "list" array returns result with no "list"
                    // key; callers must treat a missing key as an empty page.
                    if (!json.has("list")) return result;

                    JSONArray array = json.optJSONArray("list");
                    if (array == null) return result;

                    List<QuestionGuideBean> list = JSON.parseArray(array.toString(), QuestionGuideBean.class);
                    // The cast assumes parseArray produced an ArrayList, as putParcelableList
                    // needs.
                    result.putParcelableList("list", (ArrayList<QuestionGuideBean>) list);
                }
                return result;
            }
        };
    }

    /**
     * Default options; the numeric reason is sent as a string, and only the status is returned.
     */
    public ApiTask reportLog(final int reason) {
        return new ApiTask(context) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                pairs.add(new NameValuePair("reason", reason + ""));
                HttpResult httpResult = newRequester(context).post(buildUrl("passport/logData.json"), pairs);
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

    /**
     * 用户反馈
     *
     * @param content 反馈内容
     * @param phone   用户手机号
     * @param mail    邮件箱
     */
    public ApiTask feedback(final String content, final String phone, final String mail, final List<PictureMedia> pictures) {
        // Feedback can be sent while logged out, because the task is flagged as not needing login.
        RequestOptions options = RequestOptions.create()
                .setNeedLogin(false);
        return new ApiTask(context, options) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> pairs) {
                // Device info is appended to the user's text after " >>> ", so the server receives
                // both in one field.
                pairs.add(new NameValuePair("content", content + " >>> " + Utils.getDeviceInfo(context)));
                pairs.add(new NameValuePair("phone", phone));
                pairs.add(new NameValuePair("mail", mail));
                // Each picture adds one "file" entry holding its compressed path; an empty list
                // uploads the form with no files.
                List<NameValuePair> files = new ArrayList<>(pictures.size());
                for (PictureMedia media : pictures) {
                    files.add(new NameValuePair("file", media.getCompressPath()));
                }
                // The upload goes through the multipart upload call, and its progress listener is
                // empty, so progress is never shown.
                HttpResult httpResult = (newRequester(context)).upload(buildUrl("user/v2/mailFeedBack.json"), pairs, files, new ProgressListener() {
                    @Override
                    public void progress(int progress) {
                    }
                });
                applyResponse(result, httpResult);
                return result;
            }
        };
    }

}
