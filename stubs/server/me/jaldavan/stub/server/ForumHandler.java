package me.jaldavan.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import me.jaldavan.stub.server.ApiServer.ApiError;
import me.jaldavan.stub.server.ApiServer.Req;
import me.jaldavan.stub.server.ApiServer.Route;
import me.jaldavan.stub.server.Store.Account;
import me.jaldavan.stub.server.Store.Comment;
import me.jaldavan.stub.server.Store.ForumNotice;
import me.jaldavan.stub.server.Store.Post;

import static me.jaldavan.stub.server.PassportHandler.obj;

/**
 * forum/*: posts (text, photos or a vote) with labels, comments and replies, likes, votes,
 * deletion, reports, publish lists and the like/comment notices; common/getForumTopConfig.json is
 * served with the other common paths.
 */
final class ForumHandler {

    private final ApiServer server;
    private final Store store;

    ForumHandler(ApiServer server) {
        this.server = server;
        this.store = server.store;
    }

    void register(Map<String, Route> routes) {
        routes.put("forum/getForumList.json", r -> {
            List<Post> list = posts(p -> true);
            // listType as the app's sort menu: 0 newest posts, 1 newest replies, 2 hottest.
            if (r.integer("listType", 0) == 1) {
                list.sort((x, y) -> Long.compare(lastReply(y), lastReply(x)));
            } else if (r.integer("listType", 0) == 2) {
                list.sort((x, y) -> Integer.compare(y.ups.size() + count(y), x.ups.size() + count(x)));
            }
            return obj("postList", page(list, r));
        });
        routes.put("forum/getForumListByLabel.json", r -> {
            int label = r.integer("labelId", -1);
            return obj("postList", page(posts(p -> p.labelIds.contains(label)), r));
        });
        routes.put("forum/getLabels.json", r -> obj("labels", store.labels));
        routes.put("forum/getForumDetail.json", r -> obj("postDetail", post(store, need(r), r.me)));
        routes.put("forum/getCommentList.json", this::comments);
        routes.put("forum/createForum.json", this::create);
        routes.put("forum/deleteForum.json", r -> {
            Post p = need(r);
            if (!p.uid.equals(r.me.uid)) {
                throw new ApiError(50002, "只能删除自己的帖子");
            }
            p.deleted = true;
            return null;
        });
        routes.put("forum/createComment.json", r -> comment(r, null));
        routes.put("forum/replyComment.json", r -> comment(r, needComment(r.integer("parentId", -1))));
        routes.put("forum/deleteComment.json", r -> {
            Comment c = needComment(r.integer("commentId", -1));
            if (!c.uid.equals(r.me.uid)) {
                throw new ApiError(50002, "只能删除自己的评论");
            }
            c.deleted = true;
            // A comment goes with its replies, as the app counts it.
            for (Comment reply : store.comments.values()) {
                if (reply.topParentId == c.id) {
                    reply.deleted = true;
                }
            }
            return null;
        });
        routes.put("forum/forumUp.json", r -> {
            Post p = need(r);
            if (p.ups.add(r.me.uid)) {
                notify(p.uid, 1, r.me, 0, p.id, 0, 0);
            }
            return null;
        });
        routes.put("forum/cancelForumUp.json", r -> {
            need(r).ups.remove(r.me.uid);
            return null;
        });
        routes.put("forum/commentUp.json", r -> {
            Comment c = needComment(r.integer("commentId", -1));
            if (c.ups.add(r.me.uid)) {
                notify(c.uid, 1, r.me, 0, c.postId, c.id, 0);
            }
            return null;
        });
        routes.put("forum/cancelCommentUp.json", r -> {
            needComment(r.integer("commentId", -1)).ups.remove(r.me.uid);
            return null;
        });
        routes.put("forum/setVote.json", r -> {
            Post p = need(r);
            Integer voted = p.voters.get(r.me.uid);
            if (voted != null) {
                throw new ApiError(50004, "已经投过票了", obj("voteId", voted));
            }
            int voteId = r.integer("voteId", -1);
            for (JSONObject v : p.votes) {
                if (v.getIntValue("id") == voteId) {
                    v.put("count", v.getIntValue("count") + 1);
                    p.voters.put(r.me.uid, voteId);
                    return null;
                }
            }
            throw new ApiError(9998, "投票选项不存在");
        });
        routes.put("forum/getMyForumPublishList.json", r -> obj("postList", timePage(posts(p -> p.uid.equals(r.me.uid)), r)));
        routes.put("forum/getOtherForumPublishList.json", r -> {
            String uid = store.need(r.need("otherUid")).uid;
            return obj("postList", timePage(posts(p -> p.uid.equals(uid) && p.anonymous == 0), r));
        });
        routes.put("forum/getUpNoticeList.json", r -> notices(r, 1));
        routes.put("forum/getCommentNoticeList.json", r -> notices(r, 0));
        routes.put("forum/deleteNotice.json", r -> {
            for (ForumNotice n : store.forumNotices) {
                if (n.id == r.integer("id", -1) && n.owner.equals(r.me.uid) && !n.deleted) {
                    n.deleted = true;
                    return null;
                }
            }
            throw new ApiError(9998, "通知不存在");
        });
        routes.put("forum/deleteAllUpNotice.json", r -> deleteAll(r, 1));
        routes.put("forum/deleteAllCommentNotice.json", r -> deleteAll(r, 0));
        Route report = r -> {
            JSONObject o = obj("kind", r.path, "uid", r.me.uid);
            if (r.has("postId")) {
                o.put("postId", need(r).id);
            } else {
                o.put("commentId", needComment(r.integer("commentId", -1)).id);
            }
            o.put("reason", r.integer("reason", 0));
            o.put("description", r.str("description"));
            JSONArray urls = new JSONArray();
            for (ApiServer.Upload u : r.uploads("file")) {
                urls.add(store.saveFile(u));
            }
            o.put("files", urls);
            store.records.add(o);
            server.log("举报内容 " + o.toJSONString());
            return null;
        };
        routes.put("forum/forumReport.json", report);
        routes.put("forum/commentReport.json", report);
        routes.put("forum/v2/forumReport.json", report);
        routes.put("forum/v2/commentReport.json", report);
    }

    private int count(Post p) {
        int n = 0;
        for (Comment c : store.comments.values()) {
            if (c.postId == p.id && !c.deleted) {
                n++;
            }
        }
        return n;
    }

    /** The time of the post's newest comment, or of the post itself when it has none. */
    private long lastReply(Post p) {
        long last = p.createTime;
        for (Comment c : store.comments.values()) {
            if (c.postId == p.id && !c.deleted) {
                last = Math.max(last, c.createTime);
            }
        }
        return last;
    }

    private List<Post> posts(Predicate<Post> filter) {
        List<Post> list = new ArrayList<>();
        for (Post p : store.posts.values()) {
            Account owner = store.byUid(p.uid);
            if (!p.deleted && owner != null && owner.bannedReason == null && filter.test(p)) {
                list.add(0, p);
            }
        }
        return list;
    }

    private JSONArray page(List<Post> list, Req r) {
        int size = r.integer("size", 20);
        int from = r.integer("page", 0) * size;
        JSONArray out = new JSONArray();
        for (int i = from; i < list.size() && out.size() < size; i++) {
            out.add(post(store, list.get(i), r.me));
        }
        return out;
    }

    private JSONArray timePage(List<Post> list, Req r) {
        Map<Post, Long> times = new LinkedHashMap<>();
        for (Post p : list) {
            times.put(p, p.createTime);
        }
        JSONArray out = new JSONArray();
        for (Post p : Store.timePage(times, r)) {
            out.add(post(store, p, r.me));
        }
        return out;
    }

    private Post need(Req r) throws ApiError {
        Post p = store.posts.get(r.integer("postId", -1));
        if (p == null || p.deleted) {
            throw new ApiError(9998, "帖子已被删除");
        }
        return p;
    }

    private Comment needComment(int id) throws ApiError {
        Comment c = store.comments.get(id);
        if (c == null || c.deleted) {
            throw new ApiError(9998, "评论已被删除");
        }
        return c;
    }

    /** A post as a viewer sees it (the app hides the author of an anonymous post itself). */
    static JSONObject post(Store store, Post p, Account viewer) {
        JSONObject o = obj("id", p.id, "type", p.type, "content", p.content, "anonymous", p.anonymous,
                "createTime", p.createTime, "user", store.user(store.byUid(p.uid), viewer));
        int comments = 0;
        for (Comment c : store.comments.values()) {
            if (c.postId == p.id && !c.deleted) {
                comments++;
            }
        }
        o.put("commentCount", comments);
        o.put("upCount", p.ups.size());
        o.put("up", viewer != null && p.ups.contains(viewer.uid));
        JSONArray labels = new JSONArray();
        for (JSONObject l : store.labels) {
            if (p.labelIds.contains(l.getIntValue("id"))) {
                labels.add(l);
            }
        }
        o.put("labels", labels);
        o.put("photos", p.photos);
        o.put("votes", p.votes);
        Integer voted = viewer == null ? null : p.voters.get(viewer.uid);
        o.put("voteId", voted == null ? 0 : voted);
        o.put("editorRecommend", 0);
        return o;
    }

    private JSONObject comment(Comment c, Account viewer) {
        JSONObject o = obj("id", c.id, "postId", c.postId, "content", c.content, "anonymous", c.anonymous,
                "createTime", c.createTime, "state", 1, "upCount", c.ups.size(),
                "up", viewer != null && c.ups.contains(viewer.uid), "user", store.user(store.byUid(c.uid), viewer),
                "parentId", c.parentId, "topParentId", c.topParentId);
        if (c.parentUid != null && store.byUid(c.parentUid) != null) {
            o.put("replyUser", store.user(store.byUid(c.parentUid), viewer));
        }
        return o;
    }

    private JSONObject comments(Req r) throws ApiError {
        Post p = need(r);
        List<JSONObject> top = new ArrayList<>();
        for (Comment c : store.comments.values()) {
            if (c.postId == p.id && !c.deleted && c.topParentId == 0) {
                JSONObject o = comment(c, r.me);
                JSONArray child = new JSONArray();
                for (Comment reply : store.comments.values()) {
                    if (reply.topParentId == c.id && !reply.deleted) {
                        child.add(comment(reply, r.me));
                    }
                }
                o.put("child", child);
                o.put("childCount", child.size());
                top.add(o);
            }
        }
        int size = r.integer("size", 20);
        JSONArray page = new JSONArray();
        for (int i = r.integer("page", 0) * size; i < top.size() && page.size() < size; i++) {
            page.add(top.get(i));
        }
        JSONObject post = obj("comments", page, "commentCount", count(p), "postId", p.id, "upCount", p.ups.size());
        return obj("post", post);
    }

    /** type 0: text with photos, 1: a vote with at least two options. */
    private JSONObject create(Req r) throws ApiError {
        Post p = new Post();
        p.id = store.nextId();
        p.uid = r.me.uid;
        p.type = r.integer("type", 0);
        p.content = r.str("content").trim();
        p.anonymous = r.integer("anonymous", 0);
        p.createTime = System.currentTimeMillis();
        if (r.has("label")) {
            JSONArray labels = JSONArray.parseArray(r.str("label"));
            for (int i = 0; i < labels.size(); i++) {
                p.labelIds.add(labels.getJSONObject(i).getIntValue("id"));
            }
        }
        if (p.type == 1) {
            JSONArray options = r.has("vote") ? JSONArray.parseArray(r.str("vote")) : new JSONArray();
            if (options.size() < 2 || p.content.isEmpty()) {
                throw new ApiError(10002, "投票需要标题和至少两个选项");
            }
            for (int i = 0; i < options.size(); i++) {
                JSONObject v = obj("id", store.nextId(), "content", options.getJSONObject(i).getString("content"),
                        "count", 0, "postId", p.id);
                p.votes.add(v);
            }
        } else {
            JSONArray photos = r.has("photo") ? JSONArray.parseArray(r.str("photo")) : new JSONArray();
            if (p.content.isEmpty() && photos.isEmpty()) {
                throw new ApiError(10002, "帖子内容不能为空");
            }
            for (int i = 0; i < photos.size(); i++) {
                photos.getJSONObject(i).put("id", store.nextId());
                photos.getJSONObject(i).put("postId", p.id);
            }
            p.photos = photos;
        }
        store.posts.put(p.id, p);
        return obj("post", post(store, p, r.me));
    }

    /** A comment on a post, or a reply to a comment (then parentId/topParentId/parentUid). */
    private JSONObject comment(Req r, Comment parent) throws ApiError {
        Post p = need(r);
        String content = r.need("content");
        Comment c = new Comment();
        c.id = store.nextId();
        c.postId = p.id;
        c.uid = r.me.uid;
        c.content = content;
        c.anonymous = r.integer("anonymous", 0);
        c.createTime = System.currentTimeMillis();
        if (parent != null) {
            c.parentId = parent.id;
            c.topParentId = parent.topParentId > 0 ? parent.topParentId : parent.id;
            c.parentUid = parent.uid;
        }
        store.comments.put(c.id, c);
        notify(parent != null ? parent.uid : p.uid, 0, r.me, c.anonymous, p.id, c.id, parent != null ? parent.id : 0);
        return obj("comment", comment(c, r.me));
    }

    private void notify(String owner, int kind, Account from, int anonymous, int postId, int commentId, int replyTo) {
        if (owner.equals(from.uid)) {
            return;
        }
        ForumNotice n = new ForumNotice();
        n.id = store.nextId();
        n.owner = owner;
        n.kind = kind;
        n.fromUid = from.uid;
        n.anonymous = anonymous;
        n.postId = postId;
        n.commentId = commentId;
        n.replyCommentId = replyTo;
        n.createTime = System.currentTimeMillis();
        store.forumNotices.add(n);
        String what = kind == 0 ? (replyTo > 0 ? "回复了你的评论" : "评论了你的帖子") : (commentId > 0 ? "赞了你的评论" : "赞了你的帖子");
        server.push(store.byUid(owner), obj("type", 5, "content", obj("content",
                (anonymous != 0 ? "匿名用户" : from.p.getString("nick")) + " " + what)));
    }

    private JSONObject notices(Req r, int kind) {
        Map<ForumNotice, Long> times = new LinkedHashMap<>();
        for (ForumNotice n : store.forumNotices) {
            if (n.owner.equals(r.me.uid) && n.kind == kind && !n.deleted) {
                times.put(n, n.createTime);
                n.read = true;
            }
        }
        JSONArray list = new JSONArray();
        for (ForumNotice n : Store.timePage(times, r)) {
            // type as the app's notice menus and rows read it: 0 a comment on my post, 1 a reply to my
            // comment, 2 a like of my post, 3 a like of my comment.
            int type = n.kind == 0 ? (n.replyCommentId > 0 ? 1 : 0) : (n.commentId > 0 ? 3 : 2);
            JSONObject o = obj("id", n.id, "type", type, "anonymous", n.anonymous, "createTime", n.createTime,
                    "user", store.user(store.byUid(n.fromUid), r.me));
            Post p = store.posts.get(n.postId);
            if (p != null) {
                o.put("post", post(store, p, r.me));
            }
            if (store.comments.containsKey(n.commentId)) {
                o.put("comment", comment(store.comments.get(n.commentId), r.me));
            }
            if (store.comments.containsKey(n.replyCommentId)) {
                o.put("replyComment", comment(store.comments.get(n.replyCommentId), r.me));
            }
            list.add(o);
        }
        return obj("noticeList", list);
    }

    private JSONObject deleteAll(Req r, int kind) throws ApiError {
        int deleted = 0;
        for (ForumNotice n : store.forumNotices) {
            if (n.owner.equals(r.me.uid) && n.kind == kind && !n.deleted) {
                n.deleted = true;
                deleted++;
            }
        }
        if (deleted == 0) {
            throw new ApiError(9998, "没有可删除的通知");
        }
        return null;
    }
}
