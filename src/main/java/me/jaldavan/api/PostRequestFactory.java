/*
 * Builds deferred network tasks for the community forum: each public method captures its arguments
 * and returns an anonymous ApiTask that does nothing until that task runs. When it runs,
 * request(kv) appends form parameters to kv, posts to a forum endpoint through
 * newRequester(context), passes the HttpResult to applyResponse, and on success parses JSON with
 * fastjson into beans stored in the task's result under string keys. The first-page post lists and
 * the label list also write their raw JSON into CacheManager under keys supplied by UI classes.
 * They remove that entry when a successful response lacks the list, so a stale cache is not shown.
 * The context given to the constructor is shared by every task the factory creates.
 */
package me.jaldavan.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import me.jaldavan.api.request.ApiResult;
import me.jaldavan.api.request.ApiTask;
import me.jaldavan.api.request.BaseApi;
import me.jaldavan.api.request.RequestOptions;
import me.jaldavan.component.picture.model.PictureMedia;
import me.jaldavan.data.cache.CacheManager;
import me.jaldavan.data.cache.UserSession;
import me.jaldavan.http.ApiRequester;
import me.jaldavan.http.HttpResult;
import me.jaldavan.model.bean.User;
import me.jaldavan.model.bean.common.NameValuePair;
import me.jaldavan.model.bean.community.PostBean;
import me.jaldavan.model.bean.community.PostCommentBean;
import me.jaldavan.model.bean.community.PostLabelBean;
import me.jaldavan.model.bean.community.PostNoticeBean;
import me.jaldavan.model.bean.community.PostPublishRequest;
import me.jaldavan.model.bean.community.PostVoteBean;
import me.jaldavan.ui.activity.community.PostLabelActivity;
import me.jaldavan.ui.activity.community.PostLabelDetailsActivity;
import me.jaldavan.ui.fragment.CommunityFragment;
import me.jaldavan.ui.view.banner.BannerContainerLayout;
import me.jaldavan.util.DensityUtils;
import me.jaldavan.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's StaticFieldLeak check is suppressed for the whole class, covering the anonymous ApiTask
 * subclasses returned below; each keeps an implicit reference to this factory and uses its
 * context.
 */
@SuppressLint("StaticFieldLeak")
public class PostRequestFactory extends BaseApi {

    /**
     * The context is handed to BaseApi; every task built here reads it back as context, both for
     * the ApiTask constructor and for newRequester.
     */
    public PostRequestFactory(Context context) {
        super(context);
    }

    /**
     * 获取首页顶部样式信息
     */
    public ApiTask getForumTopConfig() {
        // No loading indicator is requested, so this config fetch runs without blocking the
        // screen.
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                ApiRequester requester = newRequester(context);
                HttpResult rst = requester.post2(buildUrl("common/getForumTopConfig.json"), kv);
                // applyResponse receives the raw HttpResult before result.isSuccess() is
                // consulted, so all parsing below depends on what it records in result.
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    // optJSONArray yields null when "list" is absent or not an array; the null
                    // check below then skips the loop and an empty config is still stored.
                    JSONArray jsonArray = rst.getJson().optJSONArray("list");
                    // The config is created before the list is inspected so that a successful
                    // response always yields a "config" entry, even with nothing switched on.
                    BannerContainerLayout.BannerConfig config = new BannerContainerLayout.BannerConfig();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        try {
                            // Positions count only entries that are open, carry a forumTop object
                            // and have type 0, 1 or 2. For example, entries [type 0 open, type 1
                            // closed, type 2 open] give datePosition 0 and divinationPosition 1,
                            // while the closed event entry takes no slot.
                            int indexPosition = 0;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // JSONArray.get can throw JSONException, which is caught outside
                                // the loop, so a failure stops processing at that entry while
                                // banners set from earlier entries stay in the config.
                                JSONObject obj = (JSONObject) jsonArray.get(i);
                                // A missing type defaults to -1, which matches none of the
                                // branches, so such an entry is ignored even if open.
                                int type = obj.optInt("type", -1);
                                // Only an isOpen value of exactly 1 enables an entry; a missing
                                // value defaults to 0 and counts as closed.
                                boolean isOpen = obj.optInt("isOpen", 0) == 1;
                                if (isOpen) {
                                    JSONObject forumTopObj = obj.optJSONObject("forumTop");
                                    // An open entry without a forumTop object is skipped before
                                    // any branch runs, so it neither shows a banner nor consumes a
                                    // position.
                                    if (forumTopObj == null) {
                                        continue;
                                    }
                                    if (type == 0) {
                                        config.setShowDateBanner(true);
                                        // The optString fallbacks supply default title and
                                        // description text when the server omits these keys.
                                        config.setTitle(forumTopObj.optString("matchBannerTitle", "每晚9点"));
                                        config.setDescribe(forumTopObj.optString("matchBannerDescribe", "有缘人不见不散"));
                                        config.setDatePosition(indexPosition++);
                                    } else if (type == 1) {
                                        config.setShowEventBanner(true);
                                        config.setEventTitle(forumTopObj.optString("eventBannerTitle", "活动"));
                                        config.setEventPosition(indexPosition++);
                                    } else if (type == 2) {
                                        config.setShowDivinationBanner(true);
                                        config.setDivinationTitle(forumTopObj.optString("divinationBannerTitle", "占卜屋"));
                                        // These optString calls have no fallback, so a missing key
                                        // gives an empty string rather than null.
                                        config.setDivinationSubtitle(forumTopObj.optString("divinationBannerDescribe"));
                                        config.setDivinationUrl(forumTopObj.optString("divinationZhenMingv2"));
                                        config.setLotReportUrl(forumTopObj.optString("divinationLotReport"));
                                        config.setDivinationPosition(indexPosition++);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // The exception is only printed; the partly filled config is still
                            // stored and the task still reports success.
                            e.printStackTrace();
                        }
                    }
                    // The config must be Parcelable to go into the result; callers read it back
                    // under the key "config".
                    result.putParcelable("config", config);
                }
                return result;
            }
        };
    }

    /**
     * 删除消息
     *
     * @param id 帖子通知Id
     */
    public ApiTask deleteNotice(final int id) {
        // Deletion shows a loading indicator, unlike the read-only list requests in this class.
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // The notice id is the only parameter sent; the response is not parsed beyond
                // applyResponse.
                kv.add(new NameValuePair("id", id));
                ApiRequester requester = newRequester(context);
                HttpResult rst = requester.post2(buildUrl("forum/deleteNotice.json"), kv);
                applyResponse(result, rst);
                return result;
            }
        };
    }

    /**
     * 获取帖子列表
     *
     * @param page  分页
     * @param size  单页请求数量
     * @param type  列表显示模式
     */
    public ApiTask getForumList(final int page, final int size, final int type) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // The caller's type is sent as "listType" and also chooses the cache key below, so
                // each list mode keeps its own cached first page.
                kv.add(new NameValuePair("page", page));
                kv.add(new NameValuePair("size", size));
                kv.add(new NameValuePair("listType", type));
                ApiRequester requester = newRequester(context);
                HttpResult rst = requester.post2(buildUrl("forum/getForumList.json"), kv);
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    if (json.has("postList")) {
                        // The array is turned back into a JSON string so fastjson can map it to
                        // PostBean, and the same string is what gets cached.
                        String postInfo = json.optJSONArray("postList").toString();
                        List<PostBean> postList = JSON.parseArray(postInfo, PostBean.class);
                        // DensityUtils.toArrayList converts the parsed list into the ArrayList
                        // form that putParcelableList takes.
                        result.putParcelableList("postList", DensityUtils.toArrayList(postList));
                        // Only page 0 is written so that loading later pages never replaces the
                        // cached first screen for this list type.
                        if (page == 0) {
                            //page=0 缓存
                            CacheManager.getInstance().putString(CommunityFragment.cacheKey(type), postInfo);
                        }
                    } else if (page == 0) {
                        // A successful first page without "postList" clears the cache for this
                        // type, so an emptied list is not later shown from old data.
                        CacheManager.getInstance().remove(CommunityFragment.cacheKey(type));
                    }
                }
                return result;
            }
        };
    }

    /**
     * 提醒上传者列表
     * @param noticeType 提醒类型：0评论 1点赞
     */
    public ApiTask getNoticeList(final int noticeType,final long pageTime,final boolean isLoadOlderItem) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, requestOptions) {

            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // Paging is by timestamp: loading older items sends pageTime as "pageDownTime",
                // otherwise as "pageUpTime", in both cases converted to a string.
                kv.add(isLoadOlderItem ? new NameValuePair("pageDownTime", pageTime + "") : new NameValuePair("pageUpTime", pageTime + ""));
                // The page size is fixed at 10 here and cannot be set by the caller.
                kv.add(new NameValuePair("pageSize", 10));
                HttpResult rst;
                // Only noticeType 1 selects the upvote notice list; every other value, not just 0,
                // requests comment notices.
                if (noticeType == 1) {
                    rst = newRequester(context).post2(buildUrl("forum/getUpNoticeList.json"), kv);
                } else {
                    rst = newRequester(context).post2(buildUrl("forum/getCommentNoticeList.json"), kv);
                }
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    // Notices are not cached; when "noticeList" is missing the result simply has
                    // no such key.
                    if (json.has("noticeList")) {
                        String noticeInfo = json.optJSONArray("noticeList").toString();
                        List<PostNoticeBean> noticeList = JSON.parseArray(noticeInfo, PostNoticeBean.class);
                        result.putParcelableList("noticeList", DensityUtils.toArrayList(noticeList));
                    }
                }
                return result;
            }
        };
    }

    /**
     * 删除所有提醒消息
     * @param noticeType  提醒类型：0评论 1点赞*/
    public ApiTask deleteAllNotice(final int noticeType) {
        // setCacheTime(200L) is passed to RequestOptions; what it governs is decided inside
        // ApiTask.
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true).setCacheTime(200L);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                String url;
                // Here only 0 selects comment notices and any other value deletes upvote notices,
                // whereas getNoticeList treats values other than 1 as comments, so only 0 and 1
                // mean the same in both methods.
                if (noticeType == 0) {
                    url = buildUrl("forum/deleteAllCommentNotice.json");
                } else {
                    url = buildUrl("forum/deleteAllUpNotice.json");
                }
                ApiRequester requester = newRequester(context);
                // No parameters are added by this method; kv carries only what ApiTask supplies
                // before calling request.
                HttpResult rst = requester.post2(url, kv);
                applyResponse(result, rst);
                return result;
            }
        };
    }

    /** 按标签获取帖子列表 */
    public ApiTask getForumListByLabel(final int labelId, final int page, final int size) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, requestOptions) {

            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                kv.add(new NameValuePair("page", page));
                kv.add(new NameValuePair("size", size));
                // Same flow as getForumList, but filtered by labelId and sent to the label
                // endpoint.
                kv.add(new NameValuePair("labelId", labelId));
                ApiRequester requester = newRequester(context);
                HttpResult rst = requester.post2(buildUrl("forum/getForumListByLabel.json"), kv);
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    if (json.has("postList")) {
                        String postInfo = json.optJSONArray("postList").toString();
                        List<PostBean> postList = JSON.parseArray(postInfo, PostBean.class);
                        result.putParcelableList("postList", DensityUtils.toArrayList(postList));
                        // Page 0 is cached per label through
                        // PostLabelDetailsActivity.getCacheKey(labelId), and cleared below when a
                        // successful first page has no "postList".
                        if (page == 0) {
                            CacheManager.getInstance().putString(PostLabelDetailsActivity.getCacheKey(labelId), postInfo);
                        }
                    } else if (page == 0) {
                        CacheManager.getInstance().remove(PostLabelDetailsActivity.getCacheKey(labelId));
                    }
                }
                return result;
            }
        };
    }

    /** 帖子评论点赞 */
    public ApiTask setCommentUp(final int commentId, final boolean isZan) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, requestOptions) {

            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                kv.add(new NameValuePair("commentId", commentId));
                HttpResult rst;
                // isZan chooses between the up and cancel endpoints; both receive the same
                // commentId parameter.
                if (isZan) {
                    rst = newRequester(context).post2(buildUrl("forum/commentUp.json"), kv);
                } else {
                    rst = newRequester(context).post2(buildUrl("forum/cancelCommentUp.json"), kv);
                }
                applyResponse(result, rst);
                return result;
            }
        };
    }

    /** 获取帖子标签列表
     */
    public ApiTask getLabels() {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, requestOptions) {

            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                ApiRequester requester = newRequester(context);
                HttpResult rst = requester.post2(buildUrl("forum/getLabels.json"), kv);
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    // The label list has no paging, so every successful response either refreshes
                    // the single cache entry or, when "labels" is missing, removes it.
                    if (json.has("labels")) {
                        String labelInfo = json.optJSONArray("labels").toString();
                        List<PostLabelBean> postLabels = JSON.parseArray(labelInfo, PostLabelBean.class);
                        result.putParcelableList("labels", DensityUtils.toArrayList(postLabels));
                        CacheManager.getInstance().putString(PostLabelActivity.getCacheKey(), labelInfo);
                    } else {
                        CacheManager.getInstance().remove(PostLabelActivity.getCacheKey());
                    }
                }
                return result;
            }
        };
    }

    /** 用户帖子列表
     *  uid 为空时为当前用户
     * */
    public ApiTask getPublishList(final String uid, final long time, final boolean isLoadOlderItem) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, requestOptions) {

            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // Paging mirrors getNoticeList: timestamps as strings and a fixed page size of 10.
                kv.add(isLoadOlderItem ? new NameValuePair("pageDownTime", time + "") : new NameValuePair("pageUpTime", time + ""));
                kv.add(new NameValuePair("pageSize", 10));
                HttpResult rst;
                String path;
                // TextUtils.isEmpty treats both null and "" as no uid, which requests the current
                // user's own posts; otherwise the uid is sent as "otherUid".
                if(TextUtils.isEmpty(uid)) {
                    path = "forum/getMyForumPublishList.json";
                    rst = newRequester(context).post2(buildUrl(path), kv);
                } else {
                    kv.add(new NameValuePair("otherUid", uid));
                    path = "/forum/getOtherForumPublishList.json";
                    rst = newRequester(context).post2(buildUrl(path), kv);
                }
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    // Publish lists are never cached, unlike the main and label feeds.
                    if (json.has("postList")) {
                        String postInfo = json.optJSONArray("postList").toString();
                        List<PostBean> postList = JSON.parseArray(postInfo, PostBean.class);
                        result.putParcelableList("postList", DensityUtils.toArrayList(postList));
                    }
                }
                return result;
            }
        };
    }

    /** 删除帖子 */
    public ApiTask deleteForum(final int postId) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // Only the post id is sent; success is reported through applyResponse alone.
                kv.add(new NameValuePair("postId", postId));
                HttpResult rst = newRequester(context).post2(buildUrl("forum/deleteForum.json"), kv);
                applyResponse(result, rst);
                return result;
            }
        };
    }

    /** 获取帖子详情 */
    public ApiTask getForumDetail(final int postId, boolean showLoading) {
        // The caller decides whether a loading indicator appears, and the options also carry
        // setCacheTime(200L).
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(showLoading).setCacheTime(200L);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                kv.add(new NameValuePair("postId", postId));
                HttpResult rst = newRequester(context).post2(buildUrl("forum/getForumDetail.json"), kv);
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    // If the response lacks "postDetail" the task can still succeed, so callers
                    // must handle a missing "postDetail" entry.
                    if (json.has("postDetail")) {
                        PostBean post = JSON.parseObject(json.optJSONObject("postDetail").toString(), PostBean.class);
                        result.putParcelable("postDetail", post);
                    }
                }
                return result;
            }
        };
    }

    /** 帖子详情评论列表 */
    public ApiTask getCommentList(final int postId, final int page, final int size) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                kv.add(new NameValuePair("postId", postId));
                kv.add(new NameValuePair("page", page));
                kv.add(new NameValuePair("size", size));
                HttpResult rst = newRequester(context).post2(buildUrl("forum/getCommentList.json"), kv);
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    // The comment data sits inside a nested "post" object; if getJSONObject
                    // throws, json keeps pointing at the outer object and the reads below use it
                    // instead.
                    if (json.has("post")) {
                        try {
                            json = json.getJSONObject("post");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Comments are parsed from the "comments" array, each carrying its replies
                        // in a child list.
                        List<PostCommentBean> commentList = JSON.parseArray(json.optJSONArray("comments").toString(), PostCommentBean.class);
                        // This pass fills in each reply's parentAnonymous from the reply it
                        // answers. Example: a child list holding id 11 with anonymous 1 and id 12
                        // with parentId 11 and parentAnonymous -1 ends with comment 12's
                        // parentAnonymous set to 1.
                        for (PostCommentBean comment : commentList) {
                            List<PostCommentBean> childList = comment.getChild();
                            if (childList == null || childList.isEmpty()) {
                                continue;
                            }
                            for (PostCommentBean childComment : childList) {
                                int parentId = childComment.getParentId();
                                // Only replies whose parentAnonymous is still -1 are filled; a
                                // value already set by the server is kept.
                                if (parentId > 0 && childComment.getParentAnonymous() == -1) {
                                    // The parent is searched only among siblings in the same child
                                    // list, so a parent outside that list leaves the value at -1;
                                    // the loop does not stop at a match, so with duplicate ids the
                                    // last match wins.
                                    for (PostCommentBean parentComment : childList) {
                                        if (parentId == parentComment.getId()) {
                                            childComment.setParentAnonymous(parentComment.getAnonymous());
                                        }
                                    }
                                }
                            }
                        }
                        result.putParcelableList("comments", DensityUtils.toArrayList(commentList));
                        // Each count is copied only when present, so callers must not assume these
                        // int entries exist.
                        if (json.has("commentCount")) {
                            result.putInt("commentCount", json.optInt("commentCount"));
                        }
                        if (json.has("postId")) {
                            result.putInt("postId", json.optInt("postId"));
                        }
                        if (json.has("upCount")) {
                            result.putInt("upCount", json.optInt("upCount"));
                        }
                    }
                }
                return result;
            }
        };
    }

    /** 帖子点赞 */
    public ApiTask setForumUp(final int postId, final boolean isZan) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(false);
        return new ApiTask(context, requestOptions) {

            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                kv.add(new NameValuePair("postId", postId));
                HttpResult rst;
                // As with comment likes, isZan picks the up or cancel endpoint while sending the
                // same postId.
                if (isZan) {
                    rst = newRequester(context).post2(buildUrl("forum/forumUp.json"), kv);
                } else {
                    rst = newRequester(context).post2(buildUrl("forum/cancelForumUp.json"), kv);
                }
                applyResponse(result, rst);
                return result;
            }
        };
    }

    /**
     * 举报帖子或评论
     * @param targetId 帖子或帖子评论Id
     * @param reason   举报理由
     * @param type     举报类型：1 帖子举报，其他 评论举报
     */
    public ApiTask reportPostOrComment(final int targetId, final int reason, final int type) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // The reason code is always sent; only the name of the id parameter and the
                // endpoint depend on type.
                kv.add(new NameValuePair("reason", reason));
                String path;
                HttpResult rst;
                // Only type 1 is treated as a post report; every other value reports a comment.
                if(type == 1) {
                    kv.add(new NameValuePair("postId", targetId));
                    path = "forum/forumReport.json";
                    rst = newRequester(context).post2(buildUrl(path), kv);
                } else {
                    kv.add(new NameValuePair("commentId", targetId));
                    path = "forum/commentReport.json";
                    rst = newRequester(context).post2(buildUrl(path), kv);
                }
                applyResponse(result, rst);
                return result;
            }
        };
    }

    /**
     * 举报帖子或帖子评论
     * @param targetId   帖子或评论Id
     * @param reason     举报理由
     * @param type       举报类型：1 帖子举报，其他 评论举报
     * @param images     举报图片
     * @param content    举报描述
     */
    public ApiTask reportWithImages(String targetId, int reason, int type, final List<PictureMedia> images, String content) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // Unlike reportPostOrComment, this version also sends a text description and uses
                // the v2 report endpoints.
                kv.add(new NameValuePair("reason", reason));
                kv.add(new NameValuePair("description", content));
                HttpResult rst;
                // Each image adds one "file" pair holding its compressed file path, in list order;
                // images must not be null, and an empty list sends no file pairs.
                List<NameValuePair> kvs = new ArrayList<>(images.size());
                for (PictureMedia media : images) {
                    NameValuePair pair = new NameValuePair("file", media.getCompressPath());
                    kvs.add(pair);
                }
                // Both branches call upload rather than post2, passing the form pairs and file
                // pairs separately and routing progress to the two no-op methods below.
                if (type == 1) {
                    kv.add(new NameValuePair("postId", targetId));
                    rst = newRequester(context).upload(buildUrl("forum/v2/forumReport.json"), kv, kvs, progress -> reportPostProgress(progress));
                } else {
                    kv.add(new NameValuePair("commentId", targetId));
                    rst = newRequester(context).upload(buildUrl("forum/v2/commentReport.json"), kv, kvs, progress -> reportCommentProgress(progress));
                }
                applyResponse(result, rst);
                return result;
            }

            private void reportPostProgress(int progress) {
                // upload progress is ignored
            }

            private void reportCommentProgress(int progress) {
                // upload progress is ignored
            }
        };
    }

    /** 创建帖子 */
    public ApiTask createForum(final PostPublishRequest request) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // The PostPublishRequest writes its own fields into kv, so the parameters sent
                // depend entirely on that class.
                request.setRequestParam(kv);
                HttpResult rst = newRequester(context).post2(buildUrl("forum/createForum.json"), kv);
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    if (json.has("post")) {
                        PostBean post = JSON.parseObject(json.optJSONObject("post").toString(), PostBean.class);
                        // The returned post gets the signed-in user from UserSession, and the
                        // labels chosen in the request, so the caller can show it at once.
                        post.setUser(UserSession.getUser());
                        // Labels are copied only when the request has them; otherwise the post
                        // keeps whatever labels fastjson parsed from the server.
                        if (request.getPostLabel() != null) {
                            post.setLabels(DensityUtils.toArrayList(request.getPostLabel()));
                        }
                        result.putParcelable("postResult", post);
                        Logger.info("帖子发布成功" + post);
                    }
                }
                return result;
            }
        };
    }

    /** 创建评论 */
    public ApiTask createComment(final int postId, final String content, final boolean isAnonymous) {
        // Comment creation also uses setCacheTime, with 400L instead of the 200L used for details.
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true).setCacheTime(400L);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                kv.add(new NameValuePair("content", content));
                // Anonymity is sent as 1 or 0 rather than as a boolean.
                kv.add(new NameValuePair("anonymous", isAnonymous ? 1 : 0));
                kv.add(new NameValuePair("postId", postId));
                HttpResult rst = newRequester(context).post2(buildUrl("forum/createComment.json"), kv);
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    if (json.has("comment")) {
                        PostCommentBean comment = JSON.parseObject(json.optJSONObject("comment").toString(), PostCommentBean.class);
                        // The parsed comment is given the current session user so the new comment
                        // can be shown right away.
                        comment.setUser(UserSession.getUser());
                        result.putParcelable("comment", comment);
                    }
                }
                return result;
            }
        };
    }

    /**
     *
     * @param comment 被回复的评论
     * @param content 回复内容
     * @param isAnonymous 是否匿名
     */

    /** 评论回复 */
    public ApiTask replyComment(final PostCommentBean comment, final String content, final boolean isAnonymous) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true).setCacheTime(400L);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                kv.add(new NameValuePair("content", content));
                kv.add(new NameValuePair("anonymous", isAnonymous ? 1 : 0));
                kv.add(new NameValuePair("postId", comment.getPostId()));
                kv.add(new NameValuePair("parentId", comment.getId()));
                // A comment whose topParentId is 0 or less is treated as the top of its thread.
                // Replying to top-level comment 7 sends parentId 7 and topParentId 7; replying to
                // comment 9 whose topParentId is 7 sends parentId 9 and topParentId 7.
                if (comment.getTopParentId() <= 0) {
                    kv.add(new NameValuePair("topParentId", comment.getId()));
                } else {
                    kv.add(new NameValuePair("topParentId", comment.getTopParentId()));
                }
                User replyUser = comment.getUser();
                // parentUid is sent only when the replied-to comment has a user object; otherwise
                // the parameter is left out.
                if(replyUser != null) {
                    kv.add(new NameValuePair("parentUid", replyUser.getUid()));
                }
                HttpResult rst = newRequester(context).post2(buildUrl("forum/replyComment.json"), kv);
                applyResponse(result, rst);
                if (result.isSuccess()) {
                    JSONObject json = rst.getJson();
                    if (json.has("comment")) {
                        PostCommentBean replyCommentBean = JSON.parseObject(json.optJSONObject("comment").toString(), PostCommentBean.class);
                        replyCommentBean.setUser(UserSession.getUser());
                        // The new reply is linked locally to the comment it answers, taking the
                        // reply user and the parentAnonymous flag from it, which matches what
                        // getCommentList fills in for loaded replies.
                        replyCommentBean.setReplyUser(comment.getUser());
                        replyCommentBean.setParentAnonymous(comment.getAnonymous());
                        result.putParcelable("comment", replyCommentBean);
                    }
                }
                return result;
            }
        };
    }

    /** 设置投票 */
    public ApiTask setVote(final PostVoteBean vote) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // Both the post id and the chosen vote option id come from the PostVoteBean.
                kv.add(new NameValuePair("postId", vote.getPostId()));
                kv.add(new NameValuePair("voteId", vote.getId()));
                HttpResult rst = newRequester(context).post2(buildUrl("forum/setVote.json"), kv);
                applyResponse(result, rst);
                // The "voteId" entry is read only when the response code is 50004, and this check
                // does not depend on result.isSuccess().
                if (rst.getCode() == 50004) {
                    JSONObject json = rst.getJson();
                    if (json.has("voteId")) {
                        result.putInt("voteId", json.optInt("voteId"));
                    }
                }
                return result;
            }
        };
    }

    /** 删除评论 */
    public ApiTask deleteComment(final int commentId) {
        RequestOptions requestOptions = RequestOptions.create().setShowLoading(true);
        return new ApiTask(context, requestOptions) {
            @Override
            protected ApiResult request(ArrayList<NameValuePair> kv) {
                // Only the comment id is sent; the caller learns the outcome from the result
                // status set by applyResponse.
                kv.add(new NameValuePair("commentId", commentId));
                HttpResult rst = newRequester(context).post2(buildUrl("forum/deleteComment.json"), kv);
                applyResponse(result, rst);
                return result;
            }
        };
    }
}
